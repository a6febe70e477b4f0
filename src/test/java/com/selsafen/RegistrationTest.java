/*
 * Tests how the engine's registration outcomes show on the dial screen: the status message for
 * success and each failure code, the dial button while unregistered, a blocked account, an
 * operator move, a switch that stops answering or goes away, and sign-out and exit. Most tests log
 * in through dialScreen, change the switch or the stored settings, call engine.register()
 * directly, and wait for the status text that SettingsPreferenceActivity.getStatusMessage gives
 * for the expected code.
 */
package com.selsafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.content.DialogInterface;

import com.jeoprime.dialer.app.R;
import com.selsafen.sip.SipEngine;
import com.selsafen.ui2.AppPrefs;
import com.selsafen.ui2.MainActivity;
import com.selsafen.ui2.SettingsPreferenceActivity;
import com.selsafen.ui2.StartActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

public class RegistrationTest extends DialerTest
{
	@Test
	public void theRightPasswordRegistersWhileAWrongOneOrNoNetworkStopsTheCallButton() throws Exception
	{
		MainActivity main = dialScreen("1001", "amber1001pw");
		assertEquals("Registered", status(main));

		// commit writes synchronously, so the wrong password is stored before register() runs.
		android.preference.PreferenceManager.getDefaultSharedPreferences(main).edit().putString("userName_password", "wrong").commit();
		this.engine.register();
		waitFor("403", () -> status(main).equals(SettingsPreferenceActivity.getStatusMessage(403)));
		type(main, R.id.dailedNumber, "4420");
		main.findViewById(R.id.phone_dial).performClick();
		// While the account is refused, pressing dial must not start a call.
		assertFalse(this.engine.callManager.isInCall());

		// Without an active network, registration ends in status 1001, and dial still starts no
		// call.
		shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		this.engine.register();
		waitFor("1001", () -> status(main).equals(SettingsPreferenceActivity.getStatusMessage(1001)));
		main.findViewById(R.id.phone_dial).performClick();
		assertFalse(this.engine.callManager.isInCall());
	}

	@Test
	public void aBlockedSubscriberIsToldToContactTheAdministrator() throws Exception
	{
		Intent next = logIn(loginScreen(), "1234", "1003", "cedar1003pw");
		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		// 1003 is a blocked account. Besides the 2016 status, an alert points the user to the
		// administrator.
		waitFor("2016", () -> status(main).equals(SettingsPreferenceActivity.getStatusMessage(2016)));
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("Administrator"));
	}

	@Test
	public void whenTheOperatorMovesTheDialScreenReloadsTheCodeAndRegistersThere() throws Exception
	{
		MainActivity main = dialScreen("1001", "amber1001pw");
		// After the move the stored server is out of date. A first register() against an unused
		// provisioning port shows the reload timing out. Restoring the port lets the next
		// register() fetch the new server, whose port differs from the provisioning port, and
		// register there.
		this.softswitch.moveOperator();
		int provisioning = AppPrefs.provisioningPort;
		AppPrefs.provisioningPort = freePort();
		this.engine.register();
		waitFor("the reload's timeout", () -> "Connection Timeout!".equals(ShadowToast.getTextOfLatestToast()));
		AppPrefs.provisioningPort = provisioning;
		this.engine.register();
		waitFor("the new server", () -> !pref("userName_port").equals(String.valueOf(AppPrefs.provisioningPort)));
		waitFor("registration there", () -> status(main).equals("Registered"));
	}

	@Test
	public void noAnswerFromTheSwitchGoesBackToTheLoginScreenWhichLogsInAgain() throws Exception
	{
		MainActivity main = dialScreen("1001", "amber1001pw");
		// A silent switch gives status 2019. The dial screen then finishes and starts a screen
		// with change_In_Server set, the flag that makes the login screen log in again.
		this.softswitch.setAnswering(false);
		this.engine.register();
		waitFor("2019", () -> status(main).equals(SettingsPreferenceActivity.getStatusMessage(2019)));
		waitFor("the login screen", () -> main.isFinishing());
		Intent login = shadowOf(main).getNextStartedActivity();
		assertTrue(login.getBooleanExtra("change_In_Server", false));
	}

	@Test
	public void aFailedTransportStartsTheEngineAgainWhichRegistersOnceTheSwitchIsBack() throws Exception
	{
		MainActivity main = dialScreen("1001", "amber1001pw");
		// A stopped switch gives the transport failure 2011, and the app asks for SipEngine to
		// start. The test restarts the switch and replays that start intent on the existing
		// service, which Robolectric only recorded.
		this.softswitch.stop();
		this.engine.register();
		waitFor("2011", () -> status(main).equals(SettingsPreferenceActivity.getStatusMessage(2011)));
		Intent start = shadowOf(main.getApplication()).getNextStartedService();
		assertEquals(SipEngine.class.getName(), start.getComponent().getClassName());
		this.softswitch.start();
		this.service.withIntent(start).startCommand(0, 1);
		waitFor("registered again", () -> status(main).equals("Registered"));
	}

	@Test
	public void signOutUnregistersAndReturnsToTheLoginScreen() throws Exception
	{
		MainActivity main = dialScreen("1001", "amber1001pw");
		main.onOptionsItemSelected(new RoboMenuItem(R.id.action_signout));
		// The negative answer must change nothing, so the stored host remains. The positive one
		// unregisters, opens the login screen and turns auto-login off.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertEquals("127.0.0.1", pref("user_host"));
		main.onOptionsItemSelected(new RoboMenuItem(R.id.action_signout));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("unregistered", () -> !this.softswitch.isRegistered("1001"));
		assertEquals(StartActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertFalse(android.preference.PreferenceManager.getDefaultSharedPreferences(main).getBoolean("user_autologin", true));
	}

	@Test
	public void exitByTheBackButtonOrTheExitButtonUnregistersAndStopsTheService() throws Exception
	{
		// Both exit paths run on a fresh dial screen each. Back needs a confirmation and the exit
		// button does not. Either way the app must unregister, finish, stop SipEngine and kill its
		// own process.
		for (boolean back : new boolean[] { true, false })
		{
			MainActivity main = dialScreen("1001", "amber1001pw");
			if (back)
			{
				main.onBackPressed();
				ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			}
			else
				main.onExistsClick(null);
			waitFor("unregistered", () -> !this.softswitch.isRegistered("1001"));
			waitFor("finished", () -> main.isFinishing());
			assertEquals(SipEngine.class.getName(), shadowOf(main).getNextStoppedService().getComponent().getClassName());
			assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
			// Cleared so that the second pass checks its own kill, not the first pass's.
			ShadowProcess.clearKilledProcesses();
		}
	}
}
