/*
 * Holds a proximity screen-off wake lock for as long as the service lives: it is taken in onCreate
 * and released in onDestroy. The service is started rather than bound, since onBind returns null.
 */
package com.selsafen.utils;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;

/* Runs while a call is up: the proximity sensor turns the screen off at the ear. */
public class ProximityService extends Service
{
	PowerManager.WakeLock wakeLock;

	@Override
	public void onCreate()
	{
		super.onCreate();
		PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// The tag only labels the lock in system diagnostics.
		this.wakeLock = powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "dialer:proximity");
		this.wakeLock.acquire();
	}

	@Override
	public void onDestroy()
	{
		this.wakeLock.release();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}
}
