/*
 * Stand-in for the SIP library's message class, which reaches the app under the
 * obfuscated name org.zoolu.b.f.e and which no registry serves. It holds one SIP
 * message as text: the first line, the headers in order and the body.
 * e(name) gives a header, whose e() gives its value.
 */
package org.zoolu.b.f;

import java.util.ArrayList;
import java.util.List;

public class e
{
	public static final String CRLF = "\r\n";

	/** One header line: its name and its value. */
	public static final class Header
	{
		public final String name;
		final String value;

		Header(String name, String value)
		{
			this.name = name;
			this.value = value;
		}

		public String e()
		{
			return this.value;
		}

		/** A ";name=value" or ", name=\"value\"" parameter of the value, or null. */
		public String param(String param)
		{
			for (String part : this.value.split("[;,]"))
			{
				String[] pair = part.trim().split("=", 2);
				if (pair.length == 2 && pair[0].trim().replaceAll("^.*\\s", "").equalsIgnoreCase(param))
					return pair[1].trim().replace("\"", "");
			}
			return null;
		}
	}

	public final String firstLine;
	private final List<Header> headers = new ArrayList<Header>();
	public String body = "";

	public e(String firstLine)
	{
		this.firstLine = firstLine;
	}

	/** Parses a message as it arrives on the wire. */
	public static e parse(String raw)
	{
		int split = raw.indexOf(CRLF + CRLF);
		String head = split < 0 ? raw : raw.substring(0, split);
		String[] lines = head.split(CRLF);
		e message = new e(lines[0].trim());
		for (int i = 1; i < lines.length; i++)
		{
			int colon = lines[i].indexOf(':');
			if (colon > 0)
				message.add(lines[i].substring(0, colon).trim(), lines[i].substring(colon + 1).trim());
		}
		if (split >= 0)
			message.body = raw.substring(split + 4);
		return message;
	}

	public e add(String name, String value)
	{
		this.headers.add(new Header(name, value));
		return this;
	}

	/** The first header of that name, or null. */
	public Header e(String name)
	{
		for (Header header : this.headers)
			if (header.name.equalsIgnoreCase(name))
				return header;
		return null;
	}

	/** The value of the first header of that name, or "" where there is none. */
	public String value(String name)
	{
		Header header = this.e(name);
		return header == null ? "" : header.value;
	}

	/** All the headers of that name, in order. */
	public List<Header> all(String name)
	{
		List<Header> found = new ArrayList<Header>();
		for (Header header : this.headers)
			if (header.name.equalsIgnoreCase(name))
				found.add(header);
		return found;
	}

	public boolean isRequest()
	{
		return !this.firstLine.startsWith("SIP/");
	}

	/** The request's method, or for a response the method that its CSeq names. */
	public String method()
	{
		return this.isRequest() ? this.firstLine.split(" ")[0] : this.value("CSeq").replaceAll("^\\S+\\s+", "");
	}

	public String requestUri()
	{
		return this.firstLine.split(" ")[1];
	}

	public int status()
	{
		return this.isRequest() ? 0 : Integer.parseInt(this.firstLine.split(" ")[1]);
	}

	/** A response to this request: its Via, From, To, Call-ID and CSeq, with the tag given where To has none. */
	public e reply(String status, String toTag)
	{
		e response = new e("SIP/2.0 " + status);
		for (Header via : this.all("Via"))
			response.add("Via", via.value);
		String to = this.value("To");
		if (toTag != null && !to.contains(";tag="))
			to += ";tag=" + toTag;
		return response.add("From", this.value("From")).add("To", to).add("Call-ID", this.value("Call-ID")).add("CSeq", this.value("CSeq"));
	}

	/** The user part of a sip: address in a header value or a URI. */
	public static String user(String address)
	{
		int start = address.indexOf("sip:") + 4;
		int at = address.indexOf('@', start);
		return at < 0 ? "" : address.substring(start, at);
	}

	@Override
	public String toString()
	{
		StringBuilder text = new StringBuilder(this.firstLine).append(CRLF);
		for (Header header : this.headers)
			if (!header.name.equalsIgnoreCase("Content-Length"))
				text.append(header.name).append(": ").append(header.value).append(CRLF);
		return text.append("Content-Length: ").append(this.body.getBytes().length).append(CRLF).append(CRLF).append(this.body).toString();
	}
}
