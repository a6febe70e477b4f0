/*
 * Shared base for the app's Robolectric tests. Before each test it starts a softswitch on free
 * ports, points AppPrefs at it, feeds a fake microphone, zeroes the speaker shadow, creates the
 * SipEngine service and registers a contacts provider; after each test it tears these down in
 * order. Subclasses act as a user through loginScreen, logIn, dialScreen and type, and use waitFor
 * to let background threads and main-looper tasks run before they assert. engine, service and dial
 * are shared with subclasses, so a test can call the engine directly or restart it with an intent.
 */
package com.selsafen;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.AudioTrack;
import android.net.Uri;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.jeoprime.dialer.app.R;
import com.selsafen.sip.SipEngine;
import com.selsafen.ui2.AppPrefs;
import com.selsafen.ui2.MainActivity;
import com.selsafen.ui2.SettingsPreferenceActivity;
import com.selsafen.ui2.StartActivity;

import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

import softswitch.Softswitch;

/* The app on Robolectric against a fresh softswitch stand-in, with the steps a user takes. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DialerTest.Speaker.class)
public abstract class DialerTest
{
	protected Softswitch softswitch;
	protected SipEngine engine;
	ServiceController<SipEngine> service;
	protected ActivityController<MainActivity> dial;

	@Before
	public void startSwitchAndEngine() throws Exception
	{
		// Two ports come from freePort, which probes UDP, and the HTTP port comes from a TCP
		// ServerSocket, since HTTP listens on TCP. Each probe socket is closed before the
		// softswitch binds the number.
		int sip = freePort(), http;
		try (ServerSocket socket = new ServerSocket(0))
		{
			http = socket.getLocalPort();
		}
		this.softswitch = new Softswitch("stubs/softswitch/seed.properties", sip, freePort(), http);
		this.softswitch.start();
		// The app reads these statics to know where to provision and which HTTP base to call, so
		// they are set before any screen is built.
		AppPrefs.provisioningPort = sip;
		AppPrefs.baseUrl = "http://127.0.0.1:" + http + "/";
		// the microphone: a square wave of amplitude 1000, at about the pace of real audio
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource()
		{
			@Override
			public int readInShortArray(short[] buffer, int offset, int size, boolean blocking)
			{
				try
				{
					// A 20 ms pause per read paces samples roughly like a live recorder. An
					// interrupt ends the read with 0 samples.
					Thread.sleep(20);
				}
				catch (InterruptedException stop)
				{
					return 0;
				}
				// Samples alternate for i = 0, 1, 2, 3, so a buffer of four reads 1000, -1000,
				// 1000, -1000.
				for (int i = 0; i < size; i++)
					buffer[offset + i] = (short) (i % 2 == 0 ? 1000 : -1000);
				return size;
			}
		});
		// loudest is static, so it is zeroed here; otherwise a previous test's playback would
		// count in this one.
		Speaker.loudest = 0;
		// Only create() runs here. A test that needs onStartCommand calls
		// service.withIntent(...).startCommand itself.
		this.engine = (this.service = Robolectric.buildService(SipEngine.class).create()).get();
		// Registering under the authority com.android.contacts sends the app's contact and phone
		// lookups to this provider.
		Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
	}

	/** The speaker: it keeps the loudest sample that the app has played. */
	@Implements(AudioTrack.class)
	public static class Speaker extends ShadowAudioTrack
	{
		/**
		 * Volatile because the audio thread writes it while the test thread may read it.
		 */
		static volatile int loudest;

		@Implementation
		protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking)
		{
			// Scans only data[offset, offset + size) for the largest absolute sample, and always
			// reports the whole size as written.
			for (int i = offset; i < offset + size; i++)
				loudest = Math.max(loudest, Math.abs(data[i]));
			return size;
		}
	}

	/** The phone's contacts: one, Alice, whose number is +1 (555) 0100. */
	public static class Contacts extends ContentProvider
	{
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order)
		{
			// Columns depend on the path: /phone_lookup gives display_name and photo_uri,
			// /contacts gives _id and has_phone_number, and anything else gives data1. Only
			// /phone_lookup/15550100 has a row, so a lookup of any other number returns an empty
			// cursor.
			String path = uri.getPath();
			MatrixCursor cursor = new MatrixCursor(path.startsWith("/phone_lookup") ? new String[] { "display_name", "photo_uri" }
					: path.startsWith("/contacts") ? new String[] { "_id", "has_phone_number" } : new String[] { "data1" });
			if (path.equals("/phone_lookup/15550100"))
				cursor.addRow(new Object[] { "Alice", null });
			else if (path.startsWith("/contacts"))
				cursor.addRow(new Object[] { "7", "1" });
			else if (path.startsWith("/data"))
				cursor.addRow(new Object[] { "+1 (555) 0100" });
			return cursor;
		}

		@Override
		public boolean onCreate()
		{
			return true;
		}

		@Override
		public String getType(Uri uri)
		{
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values)
		{
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args)
		{
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args)
		{
			return 0;
		}
	}

	@After
	public void stopAll() throws Exception
	{
		// Destroys the service first, then waits for the sip-register thread to end before the
		// switch stops. callState is static on MainActivity, so it is reset here or it would carry
		// into the next test.
		this.service.destroy();
		waitFor("the engine's work", () -> Thread.getAllStackTraces().keySet().stream().noneMatch(thread -> thread.getName().equals("sip-register")));
		this.softswitch.stop();
		MainActivity.callState = "1";
	}

	/** A port that nothing uses now, so that test runs side by side do not meet. */
	static int freePort() throws Exception
	{
		// Port 0 lets the system choose an unused UDP port. The socket closes at once so the port
		// is free for its real user.
		try (DatagramSocket socket = new DatagramSocket(0))
		{
			return socket.getLocalPort();
		}
	}

	protected static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main thread until the condition holds, for at most ten seconds. */
	protected static void waitFor(String what, Callable<Boolean> condition) throws Exception
	{
		// Idles once before the first check so that tasks already posted to the main looper run.
		// After each failed check it sleeps 20 ms for background threads, idles again, and fails
		// with the given description after 10 s.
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
		// Polls for up to 6 s, since the login answer comes back asynchronously. It returns null
		// if no screen was started, which tests read as a refused login.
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
		// Operator code 1234 is the one the softswitch accepts. The intent the login started is
		// reused to build MainActivity, whose controller is kept in dial.
		Intent main = logIn(loginScreen(), "1234", user, password);
		final ActivityController<MainActivity> controller = this.dial = Robolectric.buildActivity(MainActivity.class, main).setup();
		waitFor("registration", () -> this.softswitch.isRegistered(user));
		// Waits on both the switch and the screen, since the softswitch can record the
		// registration before the status text changes.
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
