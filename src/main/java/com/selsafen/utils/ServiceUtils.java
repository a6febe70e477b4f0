/*
 * Starts the SipEngine service. If it is already running, Android delivers a new start command to
 * it instead of creating a second instance.
 */
package com.selsafen.utils;

import android.content.Context;
import android.content.Intent;

import com.selsafen.sip.SipEngine;

public final class ServiceUtils
{
	/** Starts the SIP engine again, as after its transport failed. */
	public static void start(Context context)
	{
		context.startService(new Intent(context, SipEngine.class));
	}
}
