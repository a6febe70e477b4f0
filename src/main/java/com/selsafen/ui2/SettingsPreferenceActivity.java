/*
 * Holds the status broadcast action and the texts for the engine's status codes. It also builds a
 * SipAccount from the default shared preferences, using keys held by MainActivity, StartActivity
 * and AppPrefs as well as its own.
 */
package com.selsafen.ui2;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.selsafen.account.SipAccount;

/* The statuses the SIP engine broadcasts, their texts, and the saved account. */
public final class SettingsPreferenceActivity
{
	/**
	 * IncomingCallActivity registers for this action and reads the broadcast's int "status" extra.
	 */
	public static final String statusAction = "com.jeoprime.dialer.app.STATUS";
	public static final String opcodePref = "opcode";

	public static final int registered = 1000;

	public static String getStatusMessage(int status)
	{
		switch (status)
		{
		case registered: return "Registered";
		case 403: return "Invalid username or password";
		case 1001: return "Not registered";
		case 2003: return "Call failed";
		case 2004: return "Call ended";
		case 2005: return "Busy";
		case 2007: return "Call declined";
		case 2008: return "Connected";
		case 2009: return "Ringing...";
		case 2011: return "Reconnecting...";
		case 2013: return "Calling...";
		case 2016: return "Account blocked";
		case 2017: return "Call limit exceeded";
		case 2018: return "Server changed, reloading...";
		case 2019: return "Request timeout";
		// A code without a text gives null, so callers must check for null before showing it.
		default: return null;
		}
	}

	public static SipAccount getAccount(Context context)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SipAccount account = new SipAccount();
		account.userName = prefs.getString(MainActivity.userNameKey, "");
		account.password = prefs.getString(MainActivity.passwordKey, "");
		account.displayName = prefs.getString(StartActivity.displayNameKey, "");
		account.host = prefs.getString(AppPrefs.serverHostKey, "");
		// An unset port falls back to 5060. A saved value that is not an integer throws
		// NumberFormatException, and the outbound port below behaves the same way.
		account.port = Integer.parseInt(prefs.getString(AppPrefs.serverPortKey, "5060"));
		account.outboundHost = prefs.getString(AppPrefs.outboundHostKey, "");
		account.outboundPort = Integer.parseInt(prefs.getString(AppPrefs.outboundPortKey, "5060"));
		// myaccount reads this same "opcode" key by its literal.
		account.code = prefs.getString(opcodePref, "");
		return account;
	}
}
