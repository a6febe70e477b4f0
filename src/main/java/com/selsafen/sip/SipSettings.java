/*
 * Holds one flag: set by the last REGISTER's 200, cleared on a failed registration, a shutdown or
 * a transport loss.
 */
package com.selsafen.sip;

/* Registration state that the screens read. */
public final class SipSettings
{
	public static boolean loggedIn = false;
}
