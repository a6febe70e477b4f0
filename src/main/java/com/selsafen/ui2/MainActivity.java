/*
 * Runs the dial screen of a SIP calling app and switches between the dial layout (activity_main)
 * and the in-call layout (activity_aftercall). On setup it builds the keypad, the number field and
 * a custom action bar, then registers with SipEngine. Status broadcasts reach statusReceiver,
 * which updates the status line and, depending on the code, starts the call timer, ends the call,
 * restarts the service, reloads the opcode or forces a sign-out. Static fields such as instance,
 * appContext, opcode, loadingOpcode and callState are shared with other activities and with the
 * OpcodeCallback methods. Those callbacks store the returned configuration in the default
 * SharedPreferences and close the progressDialog that the receiver opened.
 */
package com.selsafen.ui2;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.text.Layout;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AlignmentSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.jeoprime.dialer.app.R;
import com.selsafen.account.SipAccount;
import com.selsafen.db.DatabaseHelper;
import com.selsafen.sip.SipConstants;
import com.selsafen.sip.SipEngine;
import com.selsafen.sip.SipSettings;
import com.selsafen.sip.media.AudioModeHelper;
import com.selsafen.sip.media.RtpPlayer;
import com.selsafen.utils.HttpClient2;
import com.selsafen.utils.ProximityService;
import com.selsafen.utils.ServiceUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;

import org.apache.http.message.BasicNameValuePair;
import org.zoolu.b.f.e;

public class MainActivity extends Activity implements OpcodeCallback
{
	/**
	 * Most recently created instance, set in onCreate. The OpcodeCallback methods reach the screen
	 * through it and post their UI work to it.
	 */
	public static MainActivity	instance;
	public static boolean		active;
	/**
	 * Application context saved in onCreate. onCallEnd and the callbacks use it, so it stays null
	 * until the first onCreate has run.
	 */
	public static Context		appContext;
	public static int			stateIdle;
	public static int			stateInCall;
	/**
	 * Registered in onCreate for SettingsPreferenceActivity.statusAction and unregistered in
	 * onCallEnd and onDestroy. Because onCallEnd calls onCreate again, each unregister there is
	 * followed by a fresh register.
	 */
	private final BroadcastReceiver statusReceiver;
	/**
	 * Keys into the default SharedPreferences, exposed as static fields so other classes use the
	 * same strings. Changing a value here leaves settings stored under the old key unread.
	 */
	public static String		semiPlatinumKey;
	public static String		userNameKey;
	public static String		passwordKey;
	public static String		portKey;
	public static String		switchTypeKey;
	public static String		hostKey;
	public static String		autoLoginKey;
	public static String		optimizationKey;
	public static String		footerTextKey;
	public static String		bgColorKey;
	public static String		balanceUrlKey;
	public static String		headerTextKey;
	public static String		settingsKey;
	public static String		micVolBoostKey;
	public static String		outboundHostKey;
	public static String		outboundPortKey;
	/**
	 * True while an opcode reload started by status 2018 is pending, which blocks a second reload.
	 * onOpcodeResponse, onInvalidOpcode and onConnectionTimeout clear it.
	 */
	public static boolean		loadingOpcode;
	public static boolean		pendingReload;
	/**
	 * When this is "2", onResume restores the in-call controls and timer. onResume always resets
	 * it to "1" afterwards, so the restore happens once per set.
	 */
	public static String		callState;
	/**
	 * Read from preferences in onCreate, sent with loadOpcode on status 2018, and saved again with
	 * the settings that onOpcodeResponse stores.
	 */
	public static String		opcode;
	public static String		opcodeKey;
	/**
	 * The class initializer runs once per process, so values changed at runtime, such as callState
	 * and loadingOpcode, carry over to later instances of this activity.
	 */
	static
	{
		MainActivity.active = false;
		MainActivity.stateIdle = 1;
		MainActivity.stateInCall = 2;
		MainActivity.semiPlatinumKey = "semiplatinum";
		MainActivity.userNameKey = "userName_preference";
		MainActivity.passwordKey = "userName_password";
		MainActivity.portKey = "userName_port";
		MainActivity.switchTypeKey = "switch_type";
		MainActivity.hostKey = "user_host";
		MainActivity.autoLoginKey = "user_autologin";
		MainActivity.optimizationKey = "optimization";
		MainActivity.footerTextKey = "footer_text";
		MainActivity.bgColorKey = "bgColor";
		MainActivity.balanceUrlKey = "balance_url";
		MainActivity.headerTextKey = "header_text";
		MainActivity.settingsKey = "settings";
		MainActivity.micVolBoostKey = "mic_vol_boost";
		MainActivity.outboundHostKey = "outbound_host";
		MainActivity.outboundPortKey = "outbound_port";
		MainActivity.loadingOpcode = false;
		MainActivity.pendingReload = false;
		MainActivity.callState = "1";
		MainActivity.opcode = null;
		MainActivity.opcodeKey = "opcode";
	}
	/**
	 * Created once in onCreate on the DTMF stream at maximum volume. pressKey plays 100 ms tones
	 * on it.
	 */
	ToneGenerator			toneGenerator;
	MainActivity			mainActivity;
	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult. They must
	 * stay distinct; the constructor gives them the values 1 to 5.
	 */
	int						contactRequest;
	int						numberRequest;
	int						callLogRequest;
	int						incomingCallRequest;
	/**
	 * Cursor position shared by pressKey and the delete listener. Each recomputes it from
	 * numberInput before use, so no stale value carries between presses.
	 */
	int						selectionStart;
	int						selectionEnd;
	String					numberText;
	EditText				numberInput;
	int						reconnectRequest;
	Chronometer				callTimer;
	DatabaseHelper			db;
	TableRow				beforeDialRow;
	TableRow				afterDialRow;
	TextView				footer;
	TextView				footerText;
	Dialog					volumeDialog;
	ImageView				callerImage;
	boolean					semiPlatinum;
	ProgressDialog			progressDialog;
	AudioManager			audioManager;
	Intent					serviceIntent;
	Intent					callIntent;
	/**
	 * Decides whether the first options menu item is visible.
	 */
	boolean					showSettings;
	TextView				balanceView;
	String					host;
	String					port;
	String					headerText;
	String					balanceUrl;
	CharSequence[]			optimizations;
	/**
	 * Volume stream in effect before onCreate changes anything. It is restored when a call ends or
	 * on sign-out, after the receiver has switched to STREAM_VOICE_CALL.
	 */
	int						defaultVolumeStream;
	TableLayout				dtmfLayout;
	/**
	 * Set when onCallClick places a call and cleared in onCallEnd. While it is true, pressKey
	 * sends DTMF instead of editing the number, and menu selections are ignored.
	 */
	boolean					inCall;
	boolean					keypadShown;
	String					phoneNumberExtra;
	/**
	 * onCallClick resets speakerOn and muted to false for each new call; onCallLoud and onCallmute
	 * toggle them.
	 */
	boolean					speakerOn;
	boolean					muted;

	/**
	 * Only assigns field defaults and builds the receiver. Views, preferences and services are
	 * bound later, in onCreate.
	 */
	public MainActivity()
	{
		super();
		this.toneGenerator = null;
		this.mainActivity = null;
		this.contactRequest = 1;
		this.numberRequest = 5;
		this.callLogRequest = 4;
		this.incomingCallRequest = 2;
		this.reconnectRequest = 3;
		this.autoLogin = false;
		this.bluetoothOn = false;
		this.prefs = null;
		this.volumeDialog = null;
		this.callerImage = null;
		this.semiPlatinum = false;
		this.progressDialog = null;
		this.audioManager = null;
		this.serviceIntent = null;
		this.callIntent = null;
		this.showSettings = false;
		this.headerText = null;
		this.balanceUrl = null;
		this.optimizations = new CharSequence[] { "No Optimzation", "Optimization 1", "Optimization 2" };
		this.inCall = false;
		this.keypadShown = false;
		this.statusReceiver = new BroadcastReceiver(){
			
			public final void onReceive(final Context context, final Intent intent)
			{
				// Intents without a status extra carry the sentinel -1 and are ignored. For every
				// other code the status text is shown first, then the code may trigger an action.
				if (intent.getIntExtra("status", -1) != -1)
				{
					MainActivity.this.setStatus(SettingsPreferenceActivity.getStatusMessage(intent.getIntExtra("status", -1)));
					switch (intent.getIntExtra("status", -1))
					{
					// 2008 moves the hardware volume keys to the call stream and starts the timer
					// from zero. 2009 only switches the stream.
					case 2008:
					{
						MainActivity.this.setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
						MainActivity.this.startCallTimer();
						break;
					}
					case 2009:
					{
						MainActivity.this.setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
						break;
					}
					// Codes 2004, 2005, 2007 and 2003 all end the call through onCallEnd, which
					// hangs up and rebuilds the dial screen.
					case 2004:
					{
						MainActivity.this.onCallEnd(null);
						break;
					}
					case 2011:
					{
						// 2011 restarts the background service through ServiceUtils and then sends
						// a broadcast with a custom action.
						ServiceUtils.start(MainActivity.appContext);
						final Intent broadcast = new Intent();
						broadcast.setAction("com.tutorialspoint.CUSTOM_INTENT");
						MainActivity.this.sendBroadcast(broadcast);
						break;
					}
					case 2005:
					{
						MainActivity.this.onCallEnd(null);
						break;
					}
					case 2007:
					{
						MainActivity.this.onCallEnd(null);
						break;
					}
					case 2003:
					{
						MainActivity.this.onCallEnd(null);
						break;
					}
					case 2013:
					{
						// Posted to the UI thread because callTimer is a view. The catch keeps a
						// missing timer view from crashing the receiver.
						MainActivity.this.runOnUiThread(new Runnable(){
							
							public final void run()
							{
								try
								{
									MainActivity.this.callTimer.setText("0:00");
								}
								catch (Exception e)
								{
									e.printStackTrace();
								}
							}
						});
						break;
					}
					case 2016:
					{
						// 2016 shows a dialog that signs the user out on OK. The 2017 dialog below
						// only informs.
						MainActivity.this.showMessageDialog("Please Contact Administrator", true);
						break;
					}
					case 2017:
					{
						MainActivity.this.showMessageDialog("Call Limit Exceed!", false);
						break;
					}
					case 2018:
					{
						// 2018 reloads the opcode only when no call is active and no reload is
						// already running. The loadingOpcode guard stops repeated broadcasts from
						// stacking progress dialogs and requests.
						if (!SipEngine.getInstance().callManager.isInCall() && !MainActivity.loadingOpcode)
						{
							final NetworkInfo activeNetworkInfo = ((ConnectivityManager)MainActivity.this.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
							// A connected and available network is required. Otherwise only a
							// toast is shown, and loadingOpcode stays false so a later broadcast
							// can retry.
							if (activeNetworkInfo != null && activeNetworkInfo.isConnected() && activeNetworkInfo.isAvailable())
							{
								// Marks the session logged out and flags the configuration for
								// reload before the request goes out. The progress dialog stays up
								// until one of the three OpcodeCallback methods dismisses it.
								SipSettings.loggedIn = false;
								AppPrefs.reloadConfig = true;
								MainActivity.loadingOpcode = true;
								MainActivity.this.progressDialog = new ProgressDialog(MainActivity.this);
								MainActivity.this.progressDialog.setTitle("Loading");
								MainActivity.this.progressDialog.setCancelable(false);
								MainActivity.this.progressDialog.setMessage("Please wait loading...");
								MainActivity.this.progressDialog.show();
								SipEngine.getInstance().loadOpcode(MainActivity.opcode);
								break;
							}
							Toast.makeText(MainActivity.this.getApplicationContext(), "Please Check your Internet Connection", Toast.LENGTH_SHORT).show();
							break;
						}
						break;
					}
					case 2019:
					{
						// Outside a call, 2019 disables auto-login, marks the session logged out
						// and restarts at StartActivity with change_In_Server set to true.
						if (!SipEngine.getInstance().callManager.isInCall())
						{
							final SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit();
							edit.putBoolean(MainActivity.autoLoginKey, false);
							edit.commit();
							edit.apply();
							SipSettings.loggedIn = false;
							final MainActivity mainActivity = MainActivity.this;
							final ProgressDialog dialog = new ProgressDialog(mainActivity);
							dialog.setMessage(" Request timeout ! Please wait... ");
							dialog.show();
							new Thread(){
								
								public final void run()
								{
									try
									{
										// After a 2-second pause the thread restores the volume
										// stream and audio state, shuts down SipEngine and stops
										// the SIP service, then finishes and opens StartActivity.
										Thread.sleep(2000L);
										mainActivity.setVolumeControlStream(mainActivity.defaultVolumeStream);
										AudioModeHelper.restoreAudioState();
										SipEngine.getInstance().shutdown();
										mainActivity.stopService(AppPrefs.sipServiceIntent);
										dialog.dismiss();
										mainActivity.finish();
										mainActivity.startActivity(new Intent(mainActivity, StartActivity.class).putExtra("change_In_Server", true));
									}
									catch (Exception e)
									{
										e.printStackTrace();
									}
								}
							}.start();
							break;
						}
						break;
					}
					}
				}
			}
		};
		this.dtmfLayout = null;
		this.phoneNumberExtra = null;
		this.speakerOn = false;
		this.muted = false;
	}
	
	/**
	 * Fetches the balance on a new thread and shows it on the UI thread. The request carries one
	 * form field, key, whose value is the Base64 of an object literal built from the account code
	 * and the stored user name and password. The response is Base64-decoded, shown as Balance:$
	 * followed by the text, and cached in AppPrefs.balance. As a side effect it refreshes host,
	 * port and balanceUrl from preferences; onCallClick later uses host for the call log. Request
	 * failures are ignored and leave the previous balance text.
	 */
	private void fetchBalance(final Context context)
	{
		new Thread(new Runnable() {
			@Override
			public final void run()
			{
				final SipAccount account = SettingsPreferenceActivity.getAccount(MainActivity.this.getApplicationContext());
				final SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
				MainActivity.this.host = defaultSharedPreferences.getString(MainActivity.hostKey, "");
				MainActivity.this.port = defaultSharedPreferences.getString(MainActivity.portKey, "");
				MainActivity.this.balanceUrl = defaultSharedPreferences.getString(MainActivity.balanceUrlKey, "");
				// Example: code 7, user a'b and password x give {code:7,pin:'a\'b',password:'x'}.
				// quoted escapes the quote so each single-quoted value stays closed.
				final String key = "{code:" + account.code + ",pin:'" + quoted(defaultSharedPreferences.getString(MainActivity.userNameKey, "")) + "',password:'" + quoted(defaultSharedPreferences.getString(MainActivity.passwordKey, "")) + "'}";
				try
				{
					final String response = HttpClient2.request(MainActivity.this.balanceUrl, Arrays.asList(new BasicNameValuePair("key", Base64.encodeToString(key.getBytes(), Base64.DEFAULT))));
					MainActivity.this.runOnUiThread(new Runnable() {
						@Override
						public final void run()
						{
							try
							{
								// The response is decoded once for the view and once for the
								// cache. A malformed response throws on the first decode, so
								// neither is updated.
								MainActivity.this.balanceView.setText("Balance:$" + new String(Base64.decode(response, Base64.DEFAULT)));
								AppPrefs.balance = "$" + new String(Base64.decode(response, Base64.DEFAULT));
							}
							catch (Exception ex)
							{
								ex.printStackTrace();
							}
						}
					});
					return;
				}
				catch (Exception ex)
				{
					return;
				}
			}
		}).start();
	}

	/** A value for a single-quoted string of the balance key: its backslashes and quotes escaped. */
	private static String quoted(final String value)
	{
		return value.replace("\\", "\\\\").replace("'", "\\'");
	}

	/**
	 * Outside a call it plays the key's tone and inserts the key at the cursor in numberInput.
	 * During a call it appends the key to the in-call display and sends it as DTMF. Digits can be
	 * passed straight to startTone because ToneGenerator.TONE_DTMF_0 to TONE_DTMF_9 equal 0 to 9.
	 * A "+" key plays no tone.
	 */
	private void pressKey(final String key)
	{
		if (!this.inCall)
		{
			final String number = this.numberInput.getText().toString();
			this.selectionStart = this.numberInput.getSelectionStart();
			if (key.equals("#"))
			{
				this.toneGenerator.startTone(ToneGenerator.TONE_DTMF_P, 100);
			}
			else if (key.equals("*"))
			{
				this.toneGenerator.startTone(ToneGenerator.TONE_DTMF_S, 100);
			}
			else if (!key.equals("+"))
			{
				this.toneGenerator.startTone(Integer.parseInt(key), 100);
			}
			// Example: number "123", cursor at 1 and key "9" give "1" + "9" + "23" = "1923". The
			// cursor then moves to 2, just after the inserted key.
			final String newNumber = number.substring(0, this.selectionStart) + key + number.substring(this.selectionStart, number.getBytes().length);
			++this.selectionStart;
			this.numberInput.setText(newNumber);
			this.numberInput.setSelection(this.selectionStart);
		}
		else
		{
			try
			{
				// Keys are sent only while the call manager reports a live call. Exceptions are
				// ignored so a key press never crashes the call screen.
				if (SipEngine.getInstance().callManager.isInCall())
				{
					final TextView textView = (TextView)this.findViewById(R.id.dailedNumber_dtmf);
					textView.setText(textView.getText() + key);
					SipEngine.getInstance().callManager.sendDtmf(key);
				}
			}
			catch (Exception ex)
			{
			}
		}
	}

	private void setStatus(final String text)
	{
		// Ignores null and the literal string "null", so an absent message keeps the previous
		// status text.
		if (text != null && !text.equals("null"))
		{
			this.statusView.setText(text);
		}
	}
	/**
	 * Looked up again after every layout switch (onCreate and onCallClick) because setContentView
	 * replaces the views. onCallClick compares its text to decide whether dialling is allowed.
	 */
	TextView				statusView;
	boolean					autoLogin;
	boolean					bluetoothOn;
	SharedPreferences		prefs;

	/**
	 * Looks up the number in the contacts and decodes the photo of the first match. No match, a
	 * missing or empty photo URI, or any load failure falls back to the bundled unknown drawable.
	 * On the match path the cursor is closed before the image loads; on the other paths it is
	 * closed at the end.
	 */
	private Bitmap loadContactPhoto(final String number)
	{
		final ContentResolver contentResolver = this.getContentResolver();
		final Cursor cursor = contentResolver.query(Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number)), new String[] { "photo_uri" }, null, null, null);
		if (cursor.moveToFirst())
		{
			final String photoUri = cursor.getString(cursor.getColumnIndex("photo_uri"));
			cursor.close();
			if (photoUri != null)
			{
				try
				{
					if (!photoUri.equals(""))
					{
						return MediaStore.Images.Media.getBitmap(contentResolver, Uri.parse(photoUri));
					}
				}
				catch (FileNotFoundException ex)
				{
				}
				catch (IOException ex2)
				{
				}
				catch (Exception ex3)
				{
				}
			}
		}
		if (!cursor.isClosed())
		{
			cursor.close();
		}
		return BitmapFactory.decodeResource(this.getResources(), R.drawable.unknown);
	}

	private void clearNumber()
	{
		this.numberInput.setText("");
	}
	
	/**
	 * Clears loadingOpcode so a later 2018 status can retry, dismisses the loading dialog and
	 * shows a toast. It works through MainActivity.instance, so it acts on the most recently
	 * created screen.
	 */
	@Override
	public final void onInvalidOpcode()
	{
		MainActivity.instance.runOnUiThread(new Runnable() {
			@Override
			public final void run()
			{
				MainActivity.loadingOpcode = false;
				if (MainActivity.instance.progressDialog != null)
				{
					MainActivity.instance.runOnUiThread(new Runnable() {
						@Override
						public final void run()
						{
							MainActivity.instance.progressDialog.dismiss();
						}
					});
				}
				Toast.makeText(MainActivity.appContext, "Invalid opcode!", Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	/**
	 * With signOut true, OK disables auto-login, marks the session logged out and replaces this
	 * screen with StartActivity. With signOut false, OK only closes the dialog.
	 */
	public final void showMessageDialog(final String message, final boolean signOut)
	{
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message);
		builder.setCancelable(true);
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(final DialogInterface dialogInterface, final int n)
			{
				dialogInterface.dismiss();
				if (signOut)
				{
					final SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit();
					edit.putBoolean(MainActivity.autoLoginKey, false);
					edit.commit();
					edit.apply();
					SipSettings.loggedIn = false;
					MainActivity.this.finish();
					MainActivity.this.startActivity(new Intent(MainActivity.this, StartActivity.class));
				}
			}
		});
		builder.create().show();
	}

	/**
	 * Receives the configuration for the requested opcode. On the UI thread it stores the server
	 * and outbound addresses, header, footer, balance URL and the opcode, then registers with
	 * SipEngine again.
	 */
	@Override
	public final void onOpcodeResponse(final e message) {
		// These five values feed the outbound, balance URL, server, header and footer preferences
		// written below.
		final String outbound = message.e("out").e();
		final String balanceUrl = message.e("bal").e();
		final String server = message.e("si").e();
		final String header = message.e("hd").e();
		final String footer = message.e("ft").e();
		this.runOnUiThread(new Runnable() {
			@Override
			public final void run() {
				try {
					final SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(MainActivity.appContext).edit();
					// values arrive as "host:port"
					if (server.indexOf(":") != -1) {
						try {
							// Example: "host:5060" stores host "host" and port "5060". A value
							// with extra colons keeps only the first two pieces. "host:" splits to
							// one piece, so index 1 throws before anything is stored.
							edit.putString(AppPrefs.serverPortKey, server.split(":")[1]);
							edit.putString(AppPrefs.serverHostKey, server.split(":")[0]);
						}
						catch (Exception ex) {}
					}
					else {
						// Without a colon only the host is stored, and the existing port
						// preference is kept.
						edit.putString(AppPrefs.serverHostKey, server);
					}
					// Here the host is written before the port, so "proxy:" still stores the host
					// "proxy" before the port lookup throws.
					if (outbound.indexOf(":") != -1) {
						try {
							edit.putString(AppPrefs.outboundHostKey, outbound.split(":")[0]);
							edit.putString(AppPrefs.outboundPortKey, outbound.split(":")[1]);
						}
						catch (Exception ex2) {}
					}
					else {
						edit.putString(AppPrefs.outboundHostKey, outbound);
					}
					edit.putString(MainActivity.footerTextKey, footer);
					edit.putString(MainActivity.headerTextKey, header);
					edit.putString(MainActivity.balanceUrlKey, balanceUrl);
					edit.putString(SettingsPreferenceActivity.opcodePref, MainActivity.opcode);
					edit.commit();
					edit.apply();
					// Clears both reload flags and requests a reload of the configuration before
					// registering again. Registration errors are ignored.
					if (server != null) {
						MainActivity.loadingOpcode = false;
						MainActivity.pendingReload = false;
						AppPrefs.reloadConfig = true;
						try {
							SipEngine.getInstance().register();
						}
						catch (Exception ex3) {}
					}
					if (MainActivity.instance.progressDialog != null) {
						StartActivity.instance.runOnUiThread(new Runnable() {
							@Override
							public final void run() {
								MainActivity.instance.progressDialog.dismiss();
							}
						});
					}
				}
				catch (Exception ex4) {
					// A failure while saving still dismisses the loading dialog, so the screen is
					// not left blocked.
					if (MainActivity.instance.progressDialog != null) {
						MainActivity.instance.runOnUiThread(new Runnable() {
							@Override
							public final void run() {
								MainActivity.instance.progressDialog.dismiss();
							}
						});
					}
					ex4.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * Same cleanup as onInvalidOpcode with a timeout toast. Clearing loadingOpcode lets the next
	 * 2018 status try again.
	 */
	@Override
	public final void onConnectionTimeout() {
		MainActivity.instance.runOnUiThread(new Runnable() {
			@Override
			public final void run() {
				MainActivity.loadingOpcode = false;
				if (MainActivity.instance.progressDialog != null) {
					MainActivity.instance.runOnUiThread(new Runnable() {
						@Override
						public final void run() {
							MainActivity.instance.progressDialog.dismiss();
						}
					});
				}
				Toast.makeText(MainActivity.appContext, "Connection Timeout!", Toast.LENGTH_SHORT).show();
			}
		});
	}

	
	/**
	 * Sets the chronometer base to the current elapsed realtime so it counts from 0:00. It runs on
	 * the UI thread because it is called from the receiver as well as from onResume.
	 */
	public final void startCallTimer()
	{
		this.runOnUiThread(new Runnable(){
			
			public final void run()
			{
				try
				{
					MainActivity.this.callTimer.setBase(SystemClock.elapsedRealtime());
					MainActivity.this.callTimer.start();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Shared click handler for the twelve keypad keys. A press only counts while the field holds
	 * fewer than 40 characters. Each press fades the key out and back in over two 100 ms passes,
	 * then maps the view id to its key.
	 */
	public void numberOnClick(final View view)
	{
		if (this.numberInput.getText().toString().length() < 40)
		{
			final Animation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
			alphaAnimation.setDuration(100L);
			alphaAnimation.setInterpolator(new LinearInterpolator());
			alphaAnimation.setBackgroundColor(Color.WHITE);
			alphaAnimation.setRepeatCount(1);
			alphaAnimation.setRepeatMode(Animation.REVERSE);
			view.startAnimation(alphaAnimation);
			switch (view.getId())
			{
			case R.id.num_star:
			{
				this.pressKey("*");
				break;
			}
			case R.id.num_zero:
			{
				this.pressKey("0");
				break;
			}
			case R.id.num_one:
			{
				this.pressKey("1");
				break;
			}
			case R.id.num_two:
			{
				this.pressKey("2");
				break;
			}
			case R.id.num_three:
			{
				this.pressKey("3");
				break;
			}
			case R.id.num_four:
			{
				this.pressKey("4");
				break;
			}
			case R.id.num_five:
			{
				this.pressKey("5");
				break;
			}
			case R.id.num_six:
			{
				this.pressKey("6");
				break;
			}
			case R.id.num_seven:
			{
				this.pressKey("7");
				break;
			}
			case R.id.num_eight:
			{
				this.pressKey("8");
				break;
			}
			case R.id.num_nine:
			{
				this.pressKey("9");
				break;
			}
			case R.id.num_hash:
			{
				this.pressKey("#");
				break;
			}
			}
		}
	}

	/**
	 * Routes results by request code. The call log and number pickers put their result extra into
	 * the number field, and the contact picker copies the contact's phone number. The
	 * incoming-call screen answers on OK and rejects on cancel, and any return from the reconnect
	 * request closes the session and registers again.
	 */
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent)
	{
		if (requestCode == this.callLogRequest && resultCode == RESULT_OK)
		{
			this.numberInput.setText(intent.getStringExtra("result"));
		}
		if (requestCode == this.numberRequest && resultCode == RESULT_OK)
		{
			this.numberInput.setText(intent.getStringExtra("result"));
		}
		if (requestCode == this.contactRequest && intent != null)
		{
			if (resultCode == RESULT_OK)
			{
				this.clearNumber();
				final Uri contactUri = intent.getData();
				final Cursor contact = this.getContentResolver().query(contactUri, null, null, null, null);
				if (contact != null && contact.moveToFirst())
				{
					final String contactId = contact.getString(contact.getColumnIndex("_id"));
					final String hasPhoneNumber = contact.getString(contact.getColumnIndex("has_phone_number"));
					String hasPhone;
					// has_phone_number is "1" for contacts with a number. The detour through
					// "true", "false" and parseBoolean comes down to that one test.
					if (hasPhoneNumber.equalsIgnoreCase("1"))
					{
						hasPhone = "true";
					}
					else
					{
						hasPhone = "false";
					}
					if (Boolean.parseBoolean(hasPhone))
					{
						// Each matching row overwrites the field, so the last number returned
						// wins. Characters other than letters and digits are stripped: "+1 (555)
						// 010-2000" becomes "15550102000".
						final Cursor phones = this.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, "_id = ?", new String[] { contactId }, null);
						while (phones.moveToNext())
						{
							this.numberInput.setText(phones.getString(phones.getColumnIndex("data1")).replaceAll("[^a-zA-Z0-9]+", ""));
						}
						phones.close();
					}
				}
				if (contact != null)
				{
					contact.close();
				}
			}
		}
		else if (requestCode == this.incomingCallRequest && RESULT_OK == resultCode)
		{
			// After answering, the number is cleared and the dial button is swapped for the end
			// button.
			SipEngine.getInstance().callManager.answer();
			this.clearNumber();
			this.onCallStatus(null);
		}
		else if (requestCode == this.incomingCallRequest && resultCode == RESULT_CANCELED)
		{
			SipEngine.getInstance().callManager.reject();
		}
		else if (requestCode == this.reconnectRequest)
		{
			// Any result from the reconnect request, whatever its result code, closes the session
			// and registers again.
			SipEngine.getSession().close();
			SipEngine.getInstance().register();
		}
	}
	/**
	 * The back press does nothing during a call. Otherwise a confirmation closes the session and
	 * restores audio. A worker thread then marks every phone_book row offline, waits 2 seconds,
	 * shuts down the engine and SIP service, and kills the process.
	 */
	@Override
	public void onBackPressed()
	{
		if (!SipEngine.getInstance().callManager.isInCall())
		{
			new AlertDialog.Builder(this).setTitle("Exit").setMessage("Do you want to Exit ?").setNegativeButton(android.R.string.no, null).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(final DialogInterface dialogInterface, final int n)
				{
					SipEngine.getSession().close();
					final ProgressDialog dialog = new ProgressDialog(MainActivity.this);
					dialog.setMessage("Please wait Signing out...");
					dialog.show();
					MainActivity.this.setVolumeControlStream(MainActivity.this.defaultVolumeStream);
					AudioModeHelper.restoreAudioState();
					new Thread(){
						@Override
						public final void run()
						{
							try
							{
								SipEngine.getInstance().stopForeground(true);
								final DatabaseHelper helper = MainActivity.this.db;
								final ContentValues contentValues = new ContentValues();
								contentValues.put("status", "offline");
								helper.open();
								// A null where clause updates every row in phone_book.
								helper.update("phone_book", contentValues, null, null);
								helper.database.close();
							}
							catch (Exception ex3) {}
							try
							{
								Thread.sleep(2000L);
								SipEngine.getInstance().shutdown();
								MainActivity.this.stopService(AppPrefs.sipServiceIntent);
								dialog.dismiss();
								MainActivity.this.finish();
								// Killing the process also discards all static state, so the next
								// launch starts again from the class initializer.
								android.os.Process.killProcess(android.os.Process.myPid());
							}
							catch (Exception ex)
							{
								ex.printStackTrace();
							}
						}
					}.start();
				}
			}).create().show();
		}
	}
	
	/**
	 * Toggles Bluetooth SCO audio and the button icon. If the audio manager throws before
	 * bluetoothOn is assigned, the error is swallowed and the flag keeps its old value.
	 */
	public void onBluetooth(final View view)
	{
		final ImageButton imageButton = (ImageButton)this.findViewById(R.id.call_bluetooth);
		try
		{
			if (!this.bluetoothOn)
			{
				this.audioManager.setBluetoothScoOn(true);
				this.audioManager.startBluetoothSco();
				this.bluetoothOn = true;
				imageButton.setImageResource(R.drawable.ic_bluetooth_on);
				imageButton.setColorFilter(Color.WHITE);
			}
			else
			{
				this.audioManager.setBluetoothScoOn(false);
				this.audioManager.stopBluetoothSco();
				this.bluetoothOn = false;
				imageButton.setImageResource(R.drawable.ic_bluetooth);
			}
		}
		catch (Exception ex)
		{
		}
	}

	public void onCallClick(final View view)
	{
		// No call is placed while the status line shows the message for code 403, 1001 or 2018.
		if (!this.statusView.getText().toString().equals(SettingsPreferenceActivity.getStatusMessage(403)) && !this.statusView.getText().toString().equals(SettingsPreferenceActivity.getStatusMessage(1001)) && !this.statusView.getText().toString().equals(SettingsPreferenceActivity.getStatusMessage(2018)))
		{
			this.speakerOn = false;
			this.muted = false;
			String text = this.numberInput.getText().toString();
			if ("".equals(text))
			{
				// no number entered: redial the last logged call
				final DatabaseHelper helper = this.db;
				// Ordering by _id descending with LIMIT 1 picks the newest log entry. Its
				// contact_id column is what fills the number field, so the user presses call again
				// to dial it.
				helper.query = "select * from contacts_log ORDER BY _id DESC LIMIT 1";
				helper.open();
				final Cursor cursor = helper.rawQuery(helper.query);
				if (cursor != null)
				{
					if (cursor.moveToFirst())
					{
						try
						{
							final String lastNumber = cursor.getString(cursor.getColumnIndex("contact_id"));
							this.numberInput.setText(lastNumber);
						}
						catch (Exception ex)
						{
							ex.printStackTrace();
						}
					}
					cursor.close();
				}
				helper.database.close();
			}
			else if (!"".equals(text))
			{
				this.inCall = true;
				String name;
				if (text.equals("false") && text.length() <= 0)
				{
					name = null;
				}
				else
				{
					// Looks up a display name for the dialed number. With no match the name is
					// "Unknown", and the header then shows the app name instead.
					final Cursor query = this.getApplicationContext().getContentResolver().query(Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(text)), new String[] { "display_name" }, null, null, null);
					String contactName;
					if (query == null)
					{
						contactName = null;
					}
					else
					{
						String displayName;
						if (query.moveToFirst())
						{
							displayName = query.getString(query.getColumnIndex("display_name"));
						}
						else
						{
							displayName = null;
						}
						if (query != null && !query.isClosed())
						{
							query.close();
						}
						if (displayName == null)
						{
							contactName = "Unknown";
						}
						else
						{
							contactName = displayName;
						}
					}
					// Whitespace is removed only after the contact lookup. The lookup uses the
					// number as typed, while the log, photo and call use the stripped form.
					text = text.replaceAll("\\s", "");
					try
					{
						// A count of -1 inserts a first entry with count "1". Any other count
						// deletes the old row and inserts a new one with the count plus one, so a
						// count of 3 is stored as "4" and the number moves to the newest _id.
						final int count = this.db.getCallCount(text, "1", this.host);
						if (count == -1)
						{
							this.db.insertCallLog(text, "1", "1", contactName, this.host, "00.00");
						}
						else
						{
							final DatabaseHelper helper2 = this.db;
							helper2.open();
							// sqlEscapeString quotes the number so it can sit inside the where
							// clause.
							helper2.delete("contacts_log", "contact_id=" + DatabaseUtils.sqlEscapeString(text));
							helper2.database.close();
							this.db.insertCallLog(text, "1", String.valueOf(count + 1), contactName, this.host, "00.00");
						}
					}
					catch (Exception ex2)
					{
						ex2.printStackTrace();
					}
					name = contactName;
				}
				String title;
				if (name.equals("Unknown"))
				{
					title = this.getResources().getString(R.string.app_name);
				}
				else
				{
					title = name;
				}
				// setContentView replaces every view, so statusView, dtmfLayout and callTimer must
				// be looked up again in the in-call layout before the receiver uses them.
				this.setContentView(R.layout.activity_aftercall);
				((ImageView)this.findViewById(R.id.caller_imageview)).setImageBitmap(this.loadContactPhoto(text));
				this.statusView = (TextView)this.findViewById(R.id.statusMsg);
				this.dtmfLayout = (TableLayout)this.findViewById(R.id.dtmf_Num_layout);
				final TextView textView = (TextView)this.findViewById(R.id.phno);
				final SpannableString spannableString = new SpannableString(text);
				// The number appears on a second line under the name, centered, white and at 60%
				// size.
				spannableString.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), 0, spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				spannableString.setSpan(new RelativeSizeSpan(0.6f), 0, spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				spannableString.setSpan(new ForegroundColorSpan(Color.WHITE), 0, spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				textView.setText(TextUtils.concat(title, "\n", spannableString));
				this.callTimer = (Chronometer)this.findViewById(R.id.callTimer);
				SipEngine.getInstance().callManager.makeCall(text);
			}
		}
	}

	public void onCallConf(final View view)
	{
	}

	/**
	 * Ends the call and rebuilds the dial screen. The volume dialog is closed, the proximity
	 * service stopped and the hang-up run on a worker thread. Bluetooth SCO is turned off if it
	 * was on, and the receiver is unregistered because onCreate registers it again.
	 */
	public void onCallEnd(final View view)
	{
		this.onSettingsPad(null);
		this.inCall = false;
		final Context appContext = MainActivity.appContext;
		appContext.stopService(new Intent(appContext, ProximityService.class));
		this.setVolumeControlStream(this.defaultVolumeStream);
		new Thread(new Runnable() {
			@Override
			public final void run()
			{
				try
				{
					SipEngine.getInstance().callManager.hangUp();
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
			}
		}).start();
		this.setContentView(R.layout.activity_main);
		this.fetchBalance(this);
		if (this.bluetoothOn) {
			this.bluetoothOn = false;
			this.audioManager.setBluetoothScoOn(false);
			this.audioManager.stopBluetoothSco();
		}
		this.unregisterReceiver(this.statusReceiver);
		// Runs the whole setup again, including a new read of defaultVolumeStream; that is why the
		// stream was restored above first. It also registers with SipEngine again and takes a new
		// audio state snapshot.
		this.onCreate(new Bundle());
	}

	public void onCallHistoryClick(final View view)
	{
		// The chosen number comes back through onActivityResult under callLogRequest.
		this.startActivityForResult(new Intent(this, ListCallLogs.class), this.callLogRequest);
	}

	public void onCallHold(final View view)
	{
	}

	public void onCallLoud(final View view)
	{
		final ImageButton imageButton = (ImageButton)this.findViewById(R.id.call_loud);
		// ADJUST_SAME on STREAM_MUSIC leaves the level unchanged and only shows the system volume
		// panel.
		this.audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_SAME, AudioManager.FLAG_SHOW_UI);
		if (!this.speakerOn)
		{
			this.speakerOn = true;
			this.audioManager.setSpeakerphoneOn(true);
			imageButton.setImageResource(R.drawable.speakerloud);
		}
		else
		{
			this.speakerOn = false;
			this.audioManager.setSpeakerphoneOn(false);
			imageButton.setImageResource(R.drawable.speaker);
		}
	}

	/**
	 * Hides the dial button and shows the end button. Both views must exist in the current layout.
	 */
	public void onCallStatus(final View view)
	{
		final CircleButton circleButton = (CircleButton)this.findViewById(R.id.phone_dial);
		final ImageButton imageButton = (ImageButton)this.findViewById(R.id.phone_end);
		circleButton.setVisibility(View.GONE);
		imageButton.setVisibility(View.VISIBLE);
	}

	public void onCallmute(final View view)
	{
		// Toggles the static RtpPlayer.sending flag along with the mute icon.
		final ImageButton imageButton = (ImageButton)this.findViewById(R.id.call_mute);
		if (!this.muted)
		{
			RtpPlayer.sending = false;
			this.muted = true;
			imageButton.setImageResource(R.drawable.muted);
		}
		else
		{
			RtpPlayer.sending = true;
			this.muted = false;
			imageButton.setImageResource(R.drawable.mutee);
		}
	}

	public void onContactClick(final View view)
	{
		// Opens a picker of phone entries; the pick returns to onActivityResult under
		// contactRequest.
		final Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
		intent.setType("vnd.android.cursor.dir/phone_v2");
		this.startActivityForResult(intent, this.contactRequest);
	}

	/**
	 * Captures the current volume stream before anything changes it, registers the status receiver
	 * and binds the dial layout. It restores the header, footer, opcode and flags from
	 * preferences, builds the custom action bar, saves the audio state and registers with
	 * SipEngine. onCallEnd also calls it directly, so it must tolerate running more than once on
	 * one instance; db and toneGenerator are created only on the first run.
	 */
	protected void onCreate(final Bundle bundle)
	{
		this.defaultVolumeStream = this.getVolumeControlStream();
		super.onCreate(bundle);
		this.registerReceiver(this.statusReceiver, new IntentFilter(SettingsPreferenceActivity.statusAction));
		MainActivity.instance = this;
		StartActivity.appContext = this.getApplicationContext();
		this.setContentView(R.layout.activity_main);
		this.balanceView = (TextView)this.findViewById(R.id.balance);
		if (this.db == null)
		{
			this.db = new DatabaseHelper(this);
		}
		// permitAll lifts all StrictMode thread checks on this thread, so disk and network work on
		// the main thread is not flagged.
		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
		this.mainActivity = this;
		this.prefs = PreferenceManager.getDefaultSharedPreferences(this);
		final String savedFooter = this.prefs.getString(MainActivity.footerTextKey, null);
		this.balanceUrl = this.prefs.getString(MainActivity.balanceUrlKey, null);
		this.autoLogin = this.prefs.getBoolean(MainActivity.autoLoginKey, false);
		MainActivity.opcode = this.prefs.getString(MainActivity.opcodeKey, null);
		this.semiPlatinum = this.prefs.getBoolean(MainActivity.semiPlatinumKey, false);
		this.headerText = this.prefs.getString(MainActivity.headerTextKey, null);
		this.showSettings = this.prefs.getBoolean(MainActivity.settingsKey, false);
		this.footer = (TextView)this.findViewById(R.id.footer);
		this.footerText = (TextView)this.findViewById(R.id.footer_txt);
		this.footerText.setSelected(true);
		// A missing footer or the literal "null" leaves the footer text empty. Setting it selected
		// above lets a marquee footer scroll.
		if (savedFooter != null && !savedFooter.equals("null"))
		{
			this.footerText.setVisibility(View.VISIBLE);
			this.footerText.setText(savedFooter);
		}
		else
		{
			this.footerText.setText("");
		}
		final ActionBar actionBar = this.getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayUseLogoEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setBackgroundDrawable(this.getResources().getDrawable(R.color.actionBG));
		final ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		final View inflate = LayoutInflater.from(this.getApplicationContext()).inflate(R.layout.actionbar_layout, null);
		final Button button2 = (Button)inflate.findViewById(R.id.logo1);
		if (this.headerText != null)
		{
			button2.setText(this.headerText);
		}
		actionBar.setCustomView(inflate, layoutParams);
		if (this.toneGenerator == null)
		{
			this.toneGenerator = new ToneGenerator(AudioManager.STREAM_DTMF, ToneGenerator.MAX_VOLUME);
		}
		MainActivity.appContext = this.getApplicationContext();
		// Audio mode snapshot taken on every onCreate. restoreAudioState returns to it on sign-out
		// or a forced restart.
		AudioModeHelper.saveAudioState();
		this.audioManager = (AudioManager)this.getSystemService(Context.AUDIO_SERVICE);
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		this.beforeDialRow = (TableRow)this.findViewById(R.id.beforeDialRow);
		this.afterDialRow = (TableRow)this.findViewById(R.id.afterDialRow);
		this.callTimer = (Chronometer)this.findViewById(R.id.callTimer);
		final LinearLayout linearLayout = (LinearLayout)this.findViewById(R.id.num_zero);
		final ImageButton imageButton = (ImageButton)this.findViewById(R.id.backDelete);
		this.numberInput = (EditText)this.findViewById(R.id.dailedNumber);
		// A PhoneNumber extra prefills the field. Without it, setText receives null and the field
		// shows empty.
		this.phoneNumberExtra = this.getIntent().getStringExtra("PhoneNumber");
		this.numberInput.setText(this.phoneNumberExtra);
		this.statusView = (TextView)this.findViewById(R.id.statusMsg);
		try
		{
			// Registration errors are ignored so the screen still opens.
			SipEngine.getInstance().register();
		}
		catch (Exception ex)
		{
		}
		// With a caret after the first character it deletes the character before the caret. With a
		// range selected it deletes the range. With the caret at 0 and nothing selected the text
		// is unchanged.
		imageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(final View view)
			{
				MainActivity.this.selectionStart = MainActivity.this.numberInput.getSelectionStart();
				MainActivity.this.selectionEnd = MainActivity.this.numberInput.getSelectionEnd();
				MainActivity.this.numberText = MainActivity.this.numberInput.getText().toString();
				final MainActivity activity = MainActivity.this;
				// delete the character before the cursor, or the selected range
				String remaining = activity.numberText;
				// Example: "12345" with the caret at 3 gives "12" + "45" = "1245" and caret 2. A
				// selection from 1 to 4 gives "1" + "5" = "15" with the caret at 1.
				if (activity.selectionStart != 0 || activity.selectionEnd != 0) {
					if (activity.selectionStart == activity.selectionEnd && activity.selectionStart > 0) {
						final String before = activity.numberText.substring(0, activity.selectionStart);
						final String after = activity.numberText.substring(activity.selectionStart, activity.numberText.getBytes().length);
						remaining = before.substring(0, before.getBytes().length - 1) + after;
						--activity.selectionStart;
					}
					else if (activity.selectionStart != activity.selectionEnd) {
						remaining = activity.numberText.substring(0, activity.selectionStart) + activity.numberText.substring(activity.selectionEnd, activity.numberText.getBytes().length);
					}
				}
				activity.numberInput.setText(remaining);
				activity.numberInput.setSelection(activity.selectionStart);
			}
		});
		// Long-pressing the zero key inserts "+", which pressKey adds without playing a tone.
		linearLayout.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public final boolean onLongClick(final View view) {
				MainActivity.this.pressKey("+");
				return true;
			}
		});
		// Long-pressing delete clears the whole number.
		imageButton.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public final boolean onLongClick(final View view) {
				MainActivity.this.clearNumber();
				return true;
			}
		});
	}

	public boolean onCreateOptionsMenu(final Menu menu)
	{
		this.getMenuInflater().inflate(R.menu.main, menu);
		// The first item of the main menu is visible only when the settings preference is true.
		if (this.showSettings)
		{
			menu.getItem(0).setVisible(true);
		}
		else
		{
			menu.getItem(0).setVisible(false);
		}
		return true;
	}

	protected void onDestroy()
	{
		// The catch absorbs the exception unregisterReceiver throws when the receiver is not
		// currently registered.
		try
		{
			this.unregisterReceiver(this.statusReceiver);
		}
		catch (Exception ex)
		{
		}
		super.onDestroy();
	}

	/**
	 * Signs out without asking for confirmation. It closes the session and restores audio, then a
	 * nested worker thread leaves the foreground, waits 2 seconds, shuts down the engine and SIP
	 * service, and kills the process. Unlike onBackPressed it does not mark phone_book rows
	 * offline.
	 */
	public void onExistsClick(final View view)
	{
		final ProgressDialog dialog = new ProgressDialog(this);
		dialog.setMessage("Please Wait Signing out...");
		dialog.show();
		new Thread(){
			@Override
			public final void run()
			{
				try
				{
					SipEngine.getSession().close();
					MainActivity.this.setVolumeControlStream(MainActivity.this.defaultVolumeStream);
					AudioModeHelper.restoreAudioState();
					new Thread(){
						@Override
						public final void run()
						{
							try
							{
								SipEngine.getInstance().stopForeground(true);
							}
							catch (Exception ex3) {}
							try
							{
								Thread.sleep(2000L);
								SipEngine.getInstance().shutdown();
								MainActivity.this.stopService(AppPrefs.sipServiceIntent);
								dialog.dismiss();
								MainActivity.this.finish();
								android.os.Process.killProcess(android.os.Process.myPid());
							}
							catch (Exception ex)
							{
								ex.printStackTrace();
							}
						}
					}.start();
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
			}
		}.start();
	}

	public boolean onOptionsItemSelected(final MenuItem menuItem)
	{
		// Menu choices are ignored during a call, and every selection reports itself handled by
		// returning true.
		if (!this.inCall)
		{
			switch (menuItem.getItemId())
			{
			case R.id.action_transfer:
			{
				this.startActivity(new Intent(this, Transaction.class));
				break;
			}
			case R.id.action_changepassword:
			{
				this.startActivity(new Intent(this, ChangePassword.class));
				break;
			}
			case R.id.action_checkrates:
			{
				this.startActivity(new Intent(this, CheckRatesActivity.class));
				break;
			}
			case R.id.action_myaccount:
			{
				this.startActivity(new Intent(this, myaccount.class));
				break;
			}
			case R.id.action_about:
			{
				this.startActivity(new Intent(this, aboutus.class));
				break;
			}
			case R.id.action_rechargepin:
			{
				this.startActivity(new Intent(this, rechargepin.class));
				break;
			}
			case R.id.action_rechargehistory:
			{
				this.startActivity(new Intent(this, RechargeHistoryctivity.class));
				break;
			}
			case R.id.action_transferhistory:
			{
				this.startActivity(new Intent(this, TransactionHistory.class));
				break;
			}
			case R.id.action_signout:
			{
				new AlertDialog.Builder(this).setTitle("Reset Username/Password").setMessage("Do you want to Logout?").setNegativeButton(android.R.string.no, null).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(final DialogInterface dialogInterface, final int n)
					{
						// Logout resets the connection preferences to fixed values (port 5060,
						// outbound port 345, empty hosts) and disables auto-login. It then shuts
						// down the engine and service before returning to StartActivity.
						final SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit();
						edit.putBoolean(MainActivity.autoLoginKey, false);
						edit.putString(MainActivity.portKey, "5060");
						edit.putString(MainActivity.hostKey, "");
						edit.putString(MainActivity.outboundHostKey, "");
						edit.putString(MainActivity.outboundPortKey, "345");
						edit.commit();
						edit.apply();
						SipSettings.loggedIn = false;
						SipEngine.getInstance().shutdown();
						MainActivity.this.stopService(AppPrefs.sipServiceIntent);
						MainActivity.this.finish();
						MainActivity.this.startActivity(new Intent(MainActivity.this, StartActivity.class));
					}
				}).create().show();
				break;
			}
			}
		}
		return true;
	}

	protected void onResume()
	{
		// Refreshes the balance on every resume. When callState is "2", the in-call row, end
		// button and timer are restored using SipConstants.callNumber, with the timer counting
		// from zero.
		this.fetchBalance(this);
		if (MainActivity.callState.equals("2"))
		{
			this.setStatus("connected");
			this.beforeDialRow.setVisibility(View.GONE);
			this.afterDialRow.setVisibility(View.VISIBLE);
			this.clearNumber();
			this.numberInput.setText(SipConstants.callNumber);
			this.onCallStatus(null);
			this.startCallTimer();
		}
		MainActivity.callState = "1";
		super.onResume();
	}

	public void onSettingsClick(final View view)
	{
	}

	/**
	 * With a null view, as onCallEnd passes, it only dismisses an open volume dialog. Otherwise it
	 * builds the booster dialog and loads both slider positions from string preferences that
	 * default to "100". Each slider is enabled only when both its AppPrefs booster flag and its
	 * stored preference are true.
	 */
	public void onSettingsPad(final View view) {
		if (view == null) {
			if (this.volumeDialog != null) {
				this.volumeDialog.dismiss();
			}
		}
		else {
			this.volumeDialog = new Dialog(this);
			final View inflate = ((LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.volume_booster_dialog, (ViewGroup)this.findViewById(R.id.vol_booster_layout));
			this.volumeDialog.setTitle("Volume Booster");
			this.volumeDialog.setContentView(inflate);
			final CheckBox checkBox = (CheckBox)this.volumeDialog.findViewById(R.id.checkbox_MicBooster);
			final CheckBox checkBox2 = (CheckBox)this.volumeDialog.findViewById(R.id.checkbox_SpkBooster);
			final SeekBar seekBar = (SeekBar)this.volumeDialog.findViewById(R.id.seek_volume);
			final SeekBar seekBar2 = (SeekBar)this.volumeDialog.findViewById(R.id.seek_spk_volume);
			seekBar.setProgress(Integer.parseInt(this.prefs.getString(AppPrefs.micVolumeKey, "100")));
			seekBar2.setProgress(Integer.parseInt(this.prefs.getString(AppPrefs.speakerVolumeKey, "100")));
			if (AppPrefs.micBoostEnabled && this.prefs.getBoolean(AppPrefs.micBoostKey, false)) {
				seekBar.setEnabled(true);
				checkBox.setChecked(true);
			}
			else {
				seekBar.setEnabled(false);
				checkBox.setChecked(false);
			}
			if (AppPrefs.speakerBoostEnabled && this.prefs.getBoolean(AppPrefs.speakerBoostKey, false)) {
				checkBox2.setChecked(true);
				seekBar2.setEnabled(true);
			}
			else {
				checkBox2.setChecked(false);
				seekBar2.setEnabled(false);
			}
			// Each listener keeps one editor for its whole life and commits on every change,
			// updating the AppPrefs flag at the same time so the booster applies right away.
			checkBox.setOnClickListener(new View.OnClickListener() {
				SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit();
				SeekBar volumeBar = (SeekBar)MainActivity.this.volumeDialog.findViewById(R.id.seek_volume);

				public final void onClick(final View view) {
					if (checkBox.isChecked()) {
						AppPrefs.micBoostEnabled = true;
						this.volumeBar.setEnabled(true);
						this.editor.putBoolean(AppPrefs.micBoostKey, true);
					}
					else {
						AppPrefs.micBoostEnabled = false;
						this.volumeBar.setEnabled(false);
						this.editor.putBoolean(AppPrefs.micBoostKey, false);
					}
					this.editor.commit();
					this.editor.apply();
				}
			});
			checkBox2.setOnClickListener(new View.OnClickListener() {
				SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit();
				SeekBar volumeBar = (SeekBar)MainActivity.this.volumeDialog.findViewById(R.id.seek_spk_volume);

				public final void onClick(final View view) {
					if (checkBox2.isChecked()) {
						AppPrefs.speakerBoostEnabled = true;
						this.volumeBar.setEnabled(true);
						this.editor.putBoolean(AppPrefs.speakerBoostKey, true);
					}
					else {
						AppPrefs.speakerBoostEnabled = false;
						this.volumeBar.setEnabled(false);
						this.editor.putBoolean(AppPrefs.speakerBoostKey, false);
					}
					this.editor.commit();
					this.editor.apply();
				}
			});
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit();
				
				public final void onProgressChanged(final SeekBar seekBar, final int n, final boolean b) {
					// Maps slider progress to a gain factor: 0 gives 1.0, 100 gives 1.1 and 250
					// gives 1.25. The gain changes while dragging, but the position is saved only
					// when the touch ends.
					AppPrefs.micGain = n / 1000.0 + 1.0;
				}
				
				public final void onStartTrackingTouch(final SeekBar seekBar) {
				}
				
				public final void onStopTrackingTouch(final SeekBar seekBar) {
					AppPrefs.micGain = seekBar.getProgress() / 1000.0 + 1.0;
					this.editor.putString(AppPrefs.micVolumeKey, String.valueOf(seekBar.getProgress()));
					this.editor.commit();
					this.editor.apply();
				}
			});
			seekBar2.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit();
				
				public final void onProgressChanged(final SeekBar seekBar, final int n, final boolean b) {
					// Same mapping as the microphone slider, applied to speakerGain and saved
					// under speakerVolumeKey.
					AppPrefs.speakerGain = n / 1000.0 + 1.0;
				}
				
				public final void onStartTrackingTouch(final SeekBar seekBar) {
				}
				
				public final void onStopTrackingTouch(final SeekBar seekBar) {
					AppPrefs.speakerGain = seekBar.getProgress() / 1000.0 + 1.0;
					this.editor.putString(AppPrefs.speakerVolumeKey, String.valueOf(seekBar.getProgress()));
					this.editor.commit();
					this.editor.apply();
				}
			});
			this.volumeDialog.show();
		}
	}

	/**
	 * Slides the DTMF pad up from its own height when showing and down by that height when hiding.
	 * dtmfLayout is assigned only in onCallClick, so this works only on the in-call layout.
	 */
	public void showKeypadClick(final View view) {
		final ImageButton imageButton = (ImageButton)this.findViewById(R.id.show_dtmf);
		if (!this.keypadShown) {
			this.dtmfLayout.setVisibility(View.VISIBLE);
			final TranslateAnimation animation = new TranslateAnimation(0.0f, 0.0f, (float)this.dtmfLayout.getHeight(), 0.0f);
			animation.setDuration(500L);
			this.dtmfLayout.startAnimation(animation);
			this.keypadShown = true;
			imageButton.setImageResource(R.drawable.keypadiconon);
		}
		else {
			final TranslateAnimation animation2 = new TranslateAnimation(0.0f, 0.0f, 0.0f, (float)this.dtmfLayout.getHeight());
			animation2.setDuration(500L);
			this.dtmfLayout.startAnimation(animation2);
			this.dtmfLayout.setVisibility(View.INVISIBLE);
			this.keypadShown = false;
			imageButton.setImageResource(R.drawable.keypadicon);
		}
	}
}
