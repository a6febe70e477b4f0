/*
 * State of one call that CallManager creates and updates: the opening INVITE, the dialog's CSeq
 * and tags, whether the call was answered, and the agreed media with its player. Media reads and
 * writes the minimal SDP that the two ends exchange, limited to PCMU and PCMA.
 */
package com.selsafen.sip.session;

import com.selsafen.sip.media.RtpPlayer;

import org.zoolu.b.f.e;

/* One call: its dialog, the media that the two ends agreed and the player that carries it. */
public final class CallSession
{
	/** The media that an SDP body describes: where the audio goes and in which codec. */
	public static final class Media
	{
		/**
		 * Stays PCMU when the SDP lists neither G.711 format.
		 */
		public Codec codec = Codec.PCMU;
		public String host;
		public int port;

		/** The media of an SDP body; the first G.711 format that it lists is the codec. */
		public static Media fromSdp(String sdp)
		{
			Media media = new Media();
			// Lines may end in CRLF or LF; a later c= or m= line overwrites an earlier one.
			for (String line : sdp.split("\r?\n"))
			{
				if (line.startsWith("c=IN IP4 "))
					media.host = line.substring(9).trim();
				else if (line.startsWith("m=audio "))
				{
					// Formats start at the fourth field, so "m=audio 4000 RTP/AVP 8 0" gives port
					// 4000 and PCMA.
					String[] fields = line.trim().split(" ");
					media.port = Integer.parseInt(fields[1]);
					for (int i = 3; i < fields.length; i++)
						if (fields[i].equals("0") || fields[i].equals("8"))
						{
							media.codec = Codec.forId(Integer.parseInt(fields[i]));
							break;
						}
				}
			}
			return media;
		}

		/** An SDP body offering or answering this codec (or both G.711 codecs when codec is null) at host:port. */
		public static String sdp(String host, int port, Codec codec)
		{
			// A null codec offers 0 and 8; both rtpmap lines are written either way.
			String formats = codec == null ? "0 8" : String.valueOf(codec.getCodecId());
			return "v=0\r\no=- 0 0 IN IP4 " + host + "\r\ns=-\r\nc=IN IP4 " + host + "\r\nt=0 0\r\nm=audio " + port + " RTP/AVP " + formats
					+ "\r\na=rtpmap:0 PCMU/8000\r\na=rtpmap:8 PCMA/8000\r\n";
		}
	}

	public final String number;
	public final boolean incoming;
	/** The INVITE that opened the call, sent or received. */
	public final e invite;
	/**
	 * The last CSeq used in the dialog; inDialog increments it before each request.
	 */
	public int cseq;
	/** The far end's address and tag, as the answer to a call made here names it. */
	public String remote;
	/** This side's tag, for a call from the switch. */
	public String localTag;
	/**
	 * Set when an outgoing call gets its 200, or when answer() sends its 200.
	 */
	public boolean answered;
	public Media media;
	public RtpPlayer player;

	public CallSession(String number, boolean incoming, e invite)
	{
		this.number = number;
		this.incoming = incoming;
		this.invite = invite;
	}
}
