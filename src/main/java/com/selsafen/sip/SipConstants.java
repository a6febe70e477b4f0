package com.selsafen.sip;

/* Values of the current call that the screens read. */
public final class SipConstants
{
	/** The number of the caller of the incoming call. */
	public static String callNumber = "";
}
