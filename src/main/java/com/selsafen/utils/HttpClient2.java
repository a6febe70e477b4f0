package com.selsafen.utils;

import java.io.IOException;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/* Plain HTTP calls: GET, or a form-encoded POST; the body comes back as text. */
public final class HttpClient2
{
	public static String request(final String url, final List<NameValuePair> form) throws IOException
	{
		final HttpUriRequest request;
		if (form == null)
		{
			request = new HttpGet(url);
		}
		else
		{
			final HttpPost post = new HttpPost(url);
			post.setEntity(new UrlEncodedFormEntity(form, "UTF-8"));
			request = post;
		}
		final DefaultHttpClient client = new DefaultHttpClient();
		try
		{
			final HttpResponse response = client.execute(request);
			final int status = response.getStatusLine().getStatusCode();
			final String body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), "UTF-8");
			if (status < 200 || status > 299)
			{
				throw new IOException("HTTP " + status + " from " + url);
			}
			return body;
		}
		finally
		{
			client.getConnectionManager().shutdown();
		}
	}

	public static String postForm(final String url, final List<NameValuePair> form) throws IOException
	{
		return request(url, form);
	}
}
