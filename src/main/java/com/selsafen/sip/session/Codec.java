/*
 * The two G.711 payload types as constants; forId gives PCMA for 8 and PCMU for any other id, and
 * both sample at 8000 Hz.
 */
package com.selsafen.sip.session;

/* A G.711 codec the call can use: its RTP payload type is its id. */
public enum Codec
{
	PCMU(0), PCMA(8);

	final int codecId;

	Codec(int codecId)
	{
		this.codecId = codecId;
	}

	public int getCodecId()
	{
		return this.codecId;
	}

	public int getSampleRate()
	{
		return 8000;
	}

	public static Codec forId(int id)
	{
		return id == 8 ? PCMA : PCMU;
	}
}
