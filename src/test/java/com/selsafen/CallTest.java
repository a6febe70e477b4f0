/*
 * Places and takes calls through the dial screen against the softswitch. Each test checks the
 * status codes broadcast on SettingsPreferenceActivity.statusAction, what the screens show, and
 * what the switch recorded. The codes read as in getStatusMessage: 2013 Calling, 2009 Ringing,
 * 2008 Connected, 2004 Call ended, 2007 Call declined, 2005 Busy, 2003 Call failed, 2017 Call
 * limit exceeded.
 */
package com.selsafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import com.jeoprime.dialer.app.R;
import com.selsafen.sip.media.RtpPlayer;
import com.selsafen.ui2.AfterCall;
import com.selsafen.ui2.AppPrefs;
import com.selsafen.ui2.IncomingCallActivity;
import com.selsafen.ui2.MainActivity;
import com.selsafen.ui2.SettingsPreferenceActivity;
import com.selsafen.utils.ProximityService;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.zoolu.b.f.e;

public class CallTest extends DialerTest
{
	/**
	 * Returns the dial screen right after the dial click, before any status has arrived, so
	 * callers wait for what they need.
	 */
	MainActivity call(String user, String password, String number) throws Exception
	{
		MainActivity main = dialScreen(user, password);
		type(main, R.id.dailedNumber, number);
		main.findViewById(R.id.phone_dial).performClick();
		return main;
	}

	/**
	 * Robolectric keeps every broadcast sent since the test began, in order, so codes from earlier
	 * calls in the same test stay in the list. A broadcast without the extra adds -1.
	 */
	List<Integer> statuses()
	{
		List<Integer> statuses = new ArrayList<Integer>();
		for (Intent broadcast : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
			statuses.add(broadcast.getIntExtra("status", -1));
		return statuses;
	}

	/**
	 * The test takes the presence of the dialed-number field as being back on the keypad.
	 */
	boolean onKeypad(MainActivity main)
	{
		return main.findViewById(R.id.dailedNumber) != null;
	}

	@Test
	public void aCallRingsIsAnsweredCarriesAudioBothWaysAndEnds() throws Exception
	{
		MainActivity main = call("1001", "amber1001pw", "9001");
		assertEquals("Dialer\n9001", ((TextView) main.findViewById(R.id.phno)).getText().toString());
		waitFor("the answer", () -> status(main).equals("Connected"));
		waitFor("audio back", () -> Speaker.loudest >= 900);
		assertTrue(this.softswitch.rtpPacketsEchoed() > 0);
		// The proximity service must have been started for the call.
		assertTrue(shadowOf(main.getApplication()).getAllStartedServices().stream().anyMatch(started -> started.getComponent().getClassName().equals(ProximityService.class.getName())));
		List<Integer> events = statuses();
		// Calling must come before Ringing, and Ringing before Connected. indexOf gives -1 for a
		// missing code, so a missing 2009 or 2008 fails this check.
		assertTrue(events.indexOf(2013) < events.indexOf(2009) && events.indexOf(2009) < events.indexOf(2008));
		Thread.sleep(1000);
		main.findViewById(R.id.phone_end).performClick();
		assertTrue(onKeypad(main));
		// After the hang-up, exactly one receiver for the status action is still registered, so
		// the call left no extra receivers behind.
		assertEquals(1, shadowOf(main.getApplication()).getReceiversForIntent(new Intent(SettingsPreferenceActivity.statusAction)).size());
		// 1001's balance at the switch moves off 25.00 once the end of the call reaches it.
		waitFor("the far end told", () -> !this.softswitch.balance("1001").equals("25.00"));
		assertFalse(this.engine.callManager.isInCall());
		assertTrue(Robolectric.buildActivity(AfterCall.class).setup().get().findViewById(R.id.phno) != null);
	}

	@Test
	public void theInCallControlsMuteSwitchAudioSendDtmfAndBoost() throws Exception
	{
		MainActivity main = call("1001", "amber1001pw", "4420");
		waitFor("the answer", () -> status(main).equals("Connected"));
		AudioManager audio = (AudioManager) main.getSystemService(Context.AUDIO_SERVICE);
		main.findViewById(R.id.call_mute).performClick();
		// Mute switches RtpPlayer.sending off, and a second click turns it back on.
		assertFalse(RtpPlayer.sending);
		main.findViewById(R.id.call_mute).performClick();
		assertTrue(RtpPlayer.sending);
		main.findViewById(R.id.call_loud).performClick();
		assertTrue(audio.isSpeakerphoneOn());
		main.findViewById(R.id.call_bluetooth).performClick();
		assertTrue(audio.isBluetoothScoOn());

		main.findViewById(R.id.show_dtmf).performClick();
		assertEquals(View.VISIBLE, main.findViewById(R.id.dtmf_Num_layout).getVisibility());
		main.findViewById(R.id.num_five).performClick();
		main.findViewById(R.id.num_hash).performClick();
		// Both digits must reach the switch for 1001, in the order they were pressed.
		waitFor("the digits at the far end", () -> this.softswitch.dtmf("1001").size() == 2);
		assertEquals("[5, #]", this.softswitch.dtmf("1001").toString());

		main.findViewById(R.id.settings_pad).performClick();
		View dialog = ShadowAlertDialog.getLatestDialog().getWindow().getDecorView();
		((CheckBox) dialog.findViewById(R.id.checkbox_MicBooster)).performClick();
		((SeekBar) dialog.findViewById(R.id.seek_volume)).setProgress(1000);
		((CheckBox) dialog.findViewById(R.id.checkbox_SpkBooster)).performClick();
		((SeekBar) dialog.findViewById(R.id.seek_spk_volume)).setProgress(500);
		// Ticking the mic booster is saved in the default shared preferences under
		// AppPrefs.micBoostKey.
		assertTrue(android.preference.PreferenceManager.getDefaultSharedPreferences(main).getBoolean(AppPrefs.micBoostKey, false));
		// Reset here so that only audio played after the boost counts.
		Speaker.loudest = 0;
		// sent twice as loud, played half as loud again
		waitFor("boosted audio", () -> Speaker.loudest >= 2800);
		// The upper bound fails the test if the boost comes out stronger than expected.
		assertTrue(Speaker.loudest < 3300);
	}

	@Test
	public void anIncomingCallIsAnsweredAndThenOneIsRejected() throws Exception
	{
		MainActivity main = dialScreen("1001", "amber1001pw");
		// The first pass answers and the second rejects, each against a fresh call from 5551234.
		for (int answer = 1; answer >= 0; answer--)
		{
			// The switch's call runs asynchronously so the test thread stays free to work the
			// ringing screen. Its result is the final SIP code: 200 when answered, 603 when
			// declined.
			CompletableFuture<Integer> outcome = CompletableFuture.supplyAsync(() -> this.softswitch.callSubscriber("1001", "5551234"));
			// The one-element array lets the lambda hand out the intent it found.
			ShadowActivity.IntentForResult[] started = { null };
			waitFor("the ringing screen", () -> (started[0] = shadowOf(main).getNextStartedActivityForResult()) != null && started[0].requestCode == 2);
			ShadowActivity.IntentForResult ringing = started[0];
			IncomingCallActivity screen = Robolectric.buildActivity(IncomingCallActivity.class, ringing.intent).setup().get();
			assertEquals("5551234", ((TextView) screen.findViewById(R.id.caller_number)).getText().toString());
			screen.findViewById(answer == 1 ? R.id.answer : R.id.reject).performClick();
			// The dial screen is paused and resumed around the result, matching Android, which
			// delivers onActivityResult just before onResume.
			this.dial.pause();
			shadowOf(main).receiveResult(ringing.intent, shadowOf(screen).getResultCode(), null);
			this.dial.resume();
			assertEquals(answer == 1 ? 200 : 603, (int) outcome.get());
			if (answer == 1)
			{
				assertEquals("connected", status(main));
				// After the answer, the dialed-number field holds the caller's number and the end
				// button is shown.
				assertEquals("5551234", ((TextView) main.findViewById(R.id.dailedNumber)).getText().toString());
				assertEquals(View.VISIBLE, main.findViewById(R.id.phone_end).getVisibility());
				waitFor("audio", () -> Speaker.loudest >= 900);
				this.softswitch.hangUp("1001");
				// The next pass starts only once the engine has left the call.
				waitFor("the end", () -> !this.engine.callManager.isInCall());
			}
		}
	}

	@Test
	public void theRingingScreenClosesWhenTheCallerGivesUp() throws Exception
	{
		MainActivity main = dialScreen("1002", "birch1002pw");
		CompletableFuture.runAsync(() -> this.softswitch.callSubscriber("1002", "4400000"));
		ShadowActivity.IntentForResult[] started = { null };
		waitFor("the ringing screen", () -> (started[0] = shadowOf(main).getNextStartedActivityForResult()) != null);
		IncomingCallActivity screen = Robolectric.buildActivity(IncomingCallActivity.class, started[0].intent).setup().get();
		// The switch ends the call before any answer, so the screen's 2004 receiver must close it.
		this.softswitch.hangUp("1002");
		waitFor("the screen closed", () -> screen.isFinishing());
		this.dial.pause();
		// No result was set, so the dial screen gets the default cancelled code and must stay on
		// the keypad.
		shadowOf(main).receiveResult(started[0].intent, shadowOf(screen).getResultCode(), null);
		this.dial.resume();
		assertNotEquals("connected", status(main));
		assertTrue(onKeypad(main));
	}

	@Test
	public void theSwitchsRefusalsAndHangUpEachEndTheCallWithTheirStatus() throws Exception
	{
		MainActivity main = call("1001", "amber1001pw", "4420");
		waitFor("the answer", () -> status(main).equals("Connected"));
		this.softswitch.hangUp("1001");
		// Each step waits for its own code and for the keypad, so the next dial starts from idle.
		// The codes all differ, so earlier broadcasts cannot satisfy a later check.
		waitFor("2004", () -> statuses().contains(2004) && onKeypad(main));

		type(main, R.id.dailedNumber, "999");
		main.findViewById(R.id.phone_dial).performClick();
		waitFor("2007", () -> statuses().contains(2007) && onKeypad(main));

		// 1002 is made busy first, so dialing it gives 2005.
		occupy("1002", "birch1002pw");
		type(main, R.id.dailedNumber, "1002");
		main.findViewById(R.id.phone_dial).performClick();
		waitFor("2005", () -> statuses().contains(2005) && onKeypad(main));
	}

	@Test
	public void noBalanceFailsTheCallAndTheLimitIsShown() throws Exception
	{
		MainActivity poor = call("1004", "delta1004pw", "4420");
		// 1004 has no balance, so the call fails with 2003 and the screen returns to the keypad.
		waitFor("2003", () -> statuses().contains(2003) && onKeypad(poor));
		MainActivity limited = call("1005", "ember1005pw", "4420");
		waitFor("2017", () -> statuses().contains(2017));
		assertEquals("Call Limit Exceed!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertNotEquals(null, limited);
	}

	/** Registers the subscriber from a phone of the test's own and has the switch ring it, unanswered. */
	void occupy(String user, String password) throws Exception
	{
		// A UDP socket owned by the test acts as a second phone for the subscriber and talks to
		// the switch on AppPrefs.provisioningPort.
		DatagramSocket phone = new DatagramSocket();
		phone.connect(new java.net.InetSocketAddress("127.0.0.1", AppPrefs.provisioningPort));
		String uri = "sip:127.0.0.1:" + AppPrefs.provisioningPort, authorization = null;
		// The first REGISTER goes without credentials. If the reply brings a challenge, the second
		// REGISTER carries a digest answer built from its nonce.
		for (int cseq = 1; cseq <= 2; cseq++)
		{
			// The branch and the CSeq change with each request, while the Call-ID stays the same.
			e register = new e("REGISTER " + uri + " SIP/2.0").add("Via", "SIP/2.0/UDP 127.0.0.1:" + phone.getLocalPort() + ";branch=z9hG4bK" + cseq)
					.add("From", "<sip:" + user + "@127.0.0.1>;tag=t").add("To", "<sip:" + user + "@127.0.0.1>").add("Call-ID", "occupy").add("CSeq", cseq + " REGISTER");
			if (authorization != null)
				register.add("Authorization", authorization);
			byte[] data = register.toString().getBytes();
			phone.send(new DatagramPacket(data, data.length));
			// receive blocks until a reply comes, and a reply longer than 4096 bytes is cut off.
			DatagramPacket reply = new DatagramPacket(new byte[4096], 4096);
			phone.receive(reply);
			e.Header challenge = e.parse(new String(reply.getData(), 0, reply.getLength())).e("WWW-Authenticate");
			// The digest is MD5(HA1:nonce:HA2), where HA1 = MD5(user:softswitch:password) and HA2
			// = MD5(REGISTER:uri).
			if (challenge != null)
				authorization = "Digest username=\"" + user + "\", realm=\"softswitch\", nonce=\"" + challenge.param("nonce") + "\", uri=\"" + uri + "\", response=\""
						+ md5(md5(user + ":softswitch:" + password) + ":" + challenge.param("nonce") + ":" + md5("REGISTER:" + uri)) + "\"";
		}
		assertTrue(this.softswitch.isRegistered(user));
		// The switch then rings this phone, which never answers, so the subscriber is busy for the
		// test's next call.
		CompletableFuture.runAsync(() -> this.softswitch.callSubscriber(user, "4420"));
		// The pause gives the switch time to start ringing before the test dials.
		Thread.sleep(300);
	}

	static String md5(String text) throws Exception
	{
		// A BigInteger with sign 1 keeps the digest positive, and %032x pads it with leading
		// zeros: a digest that starts with the byte 0x0a prints as "0a…", not "a…".
		return String.format("%032x", new java.math.BigInteger(1, java.security.MessageDigest.getInstance("MD5").digest(text.getBytes())));
	}
}
