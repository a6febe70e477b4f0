package com.selsafen;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.jeoprime.dialer.app.R;
import com.selsafen.sip.SipEngine;
import com.selsafen.ui2.MainActivity;
import com.selsafen.ui2.SettingsPreferenceActivity;
import com.selsafen.ui2.StartActivity;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import softswitch.Softswitch;

/* The app on Robolectric against a fresh softswitch stand-in, with the steps a user takes. */
@RunWith(RobolectricTestRunner.class)
public abstract class DialerTest
{
	protected Softswitch softswitch;
	protected SipEngine engine;

	@Before
	public void startSwitchAndEngine() throws Exception
	{
		this.softswitch = new Softswitch();
		this.softswitch.start();
		this.engine = Robolectric.buildService(SipEngine.class).create().get();
	}

	@After
	public void stopAll()
	{
		this.engine.shutdown();
		idle();
		this.softswitch.stop();
		MainActivity.callState = "1";
	}

	protected static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main thread until the condition holds, for at most ten seconds. */
	protected static void waitFor(String what, Callable<Boolean> condition) throws Exception
	{
		long end = System.currentTimeMillis() + 10000;
		idle();
		while (!condition.call())
		{
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			Thread.sleep(20);
			idle();
		}
	}

	protected static void type(Activity activity, int id, String text)
	{
		((EditText) activity.findViewById(id)).setText(text);
	}

	/** The login screen as the launcher opens it. */
	protected static StartActivity loginScreen()
	{
		return Robolectric.buildActivity(StartActivity.class).setup().get();
	}

	/** Logs in on the login screen; gives the intent of the screen that it opened, or null. */
	protected static Intent logIn(StartActivity login, String code, String user, String password) throws Exception
	{
		type(login, R.id.opTxt, code);
		type(login, R.id.username, user);
		type(login, R.id.password, password);
		login.findViewById(R.id.opButton).performClick();
		long end = System.currentTimeMillis() + 6000;
		Intent next;
		while ((next = shadowOf(login).getNextStartedActivity()) == null && System.currentTimeMillis() < end)
		{
			Thread.sleep(20);
			idle();
		}
		return next;
	}

	/** Logs in as the subscriber and opens the dial screen, registered. */
	protected MainActivity dialScreen(String user, String password) throws Exception
	{
		Intent main = logIn(loginScreen(), "1234", user, password);
		final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, main).setup();
		waitFor("registration", () -> this.softswitch.isRegistered(user));
		waitFor("status", () -> status(controller.get()).equals(SettingsPreferenceActivity.getStatusMessage(SettingsPreferenceActivity.registered)));
		return controller.get();
	}

	protected static String status(Activity activity)
	{
		return ((android.widget.TextView) activity.findViewById(R.id.statusMsg)).getText().toString();
	}

	protected static String pref(String key)
	{
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString(key, null);
	}
}
