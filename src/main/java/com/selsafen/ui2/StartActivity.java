/*
 * Login screen that collects an opcode, user name, password and display name, restores them from
 * the default SharedPreferences, and hands the opcode to SipEngine for checking. onCreate starts
 * the SIP service, copies stored values and manifest meta-data into preferences and AppPrefs, and
 * may jump straight to MainActivity when auto-login applies. submit saves the form and calls
 * checkDbandOpcode, which checks the package name and connectivity before calling requestOpcode.
 * The OpcodeCallback methods then record the opcode in the local opcode table, store the returned
 * hosts, ports and texts, and open MainActivity. The callbacks reach this screen only through the
 * static instance and current* fields.
 */
package com.selsafen.ui2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.jeoprime.dialer.app.R;
import com.selsafen.db.DatabaseHelper;
import com.selsafen.sip.SipEngine;

import org.zoolu.b.f.e;

public class StartActivity extends Activity implements OpcodeCallback{

	/**
	 * Preference key names: each value is the key under which the matching setting is stored in
	 * the default SharedPreferences, so changing a value leaves data saved under the old key
	 * unread.
	 */
	public static String gcmAndUrlKey = "gcm_and_url";
	public static String userNamePortKey = "userName_port";
	public static String userHostKey = "user_host";
	public static String outboundPortKey = "outbound_port";
	public static String outboundHostKey = "outbound_host";
	public static String headerTextKey = "header_text";
	public static String footerTextKey = "footer_text";
	public static String autoLoginKey = "user_autologin";
	public static String regIdKey = "regid";
	public static String gcmVersionUpdateKey="gcmversionupdate";
	public static String switchTypeKey = "switch_type";
	public static String balanceUrlKey = "balance_url";
	public static String opcodeKey  = "opcode";
	public static String serviceIdKey  = "service_id";
	public static String userNamePreferenceKey = "userName_preference";
	public static String userNamePasswordKey = "userName_password";
	public static String semiPlatinumKey = "semiplatinum";
	public static String bgColorKey  = "bgColor";
	public static String settingsKey = "settings";
	public static String versionCodeKey = "version_code";
	public static String alertKey = "aleart";
	public static String displayNameKey = "display_name";
	public static String storeUpdateKey = "storeupdate";
	
	SharedPreferences prefs = null;
	String userHost = null;
	boolean autoLogin = false;
	private CheckBox autoLoginBox = null;
	private CheckBox showPasswordBox=null;
	/**
	 * Opcode from the "op" meta-data entry, set only when the "platinum" entry is "true"; when
	 * non-null it replaces whatever is typed, and the opcode field is hidden.
	 */
	String opOverride = null;
	String brand = null;
	String regId = null;
	

	EditText usernameField, passwordField;
	EditText opField, dispNameField;
	ImageButton opButton;
	ProgressDialog progressDialog;
	
	DatabaseHelper dbHelper;
	String opcodeText;
	Handler handler;
	Runnable pendingClick;
	/**
	 * Values shared with the OpcodeCallback methods: loaded from preferences in onCreate,
	 * overwritten by submit, and read back when the reply arrives; submit does not update
	 * currentDisplayName.
	 */
	public static String currentOpcode = null , currentUserName = null , currentPassword = null , currentDisplayName = null;
	ApplicationInfo appInfo;
	/**
	 * Static handles that let the callbacks reach this activity and its context; instance is
	 * replaced on every onCreate.
	 */
	public static Context appContext;
	public static StartActivity instance;

	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.startactivity);
		// permitAll lifts the StrictMode thread checks, so disk and network work on the main
		// thread is not flagged.
		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
		// The service Intent is kept in AppPrefs, and the service is started on every creation,
		// even when auto-login closes this screen at once.
		AppPrefs.sipServiceIntent = new Intent(this, com.selsafen.sip.SipEngine.class);
		startService(AppPrefs.sipServiceIntent);
		
		appContext = getApplicationContext();
		instance = this;
		
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		userHost = prefs.getString(userHostKey, null);
        currentOpcode = prefs.getString(opcodeKey, null);
		regId=prefs.getString(regIdKey, null);
		showPasswordBox=(CheckBox) findViewById(R.id.showpassword);

		// Holds "1" until onOpcodeResponse writes "2" after a successful reply.
		String storeUpdateStatus = prefs.getString(storeUpdateKey, "1");
		
		Intent intent = getIntent();
		// When set, this extra blocks the auto-login jump and schedules an automatic press of
		// opButton.
		boolean changeInServer = intent.getBooleanExtra("change_In_Server", false);

		usernameField = (EditText) findViewById(R.id.username);
		passwordField = (EditText) findViewById(R.id.password);
		autoLoginBox = (CheckBox) findViewById(R.id.autologin);
		opButton = (ImageButton) findViewById(R.id.opButton);
		opField = (EditText) findViewById(R.id.opTxt);
		dispNameField = (EditText) findViewById(R.id.dispName);
		
		AppPrefs.switchType = prefs.getBoolean(AppPrefs.switchTypeKey, false);
		AppPrefs.balanceUrlEnabled = prefs.getBoolean(AppPrefs.balanceUrlEnabledKey, false);
		// Stored delays are millisecond strings, turned into seconds plus one: the default "100"
		// gives 100/1000 + 1 = 1.1. A non-numeric stored value throws NumberFormatException here.
		AppPrefs.opcodeDelay = (Double.parseDouble(prefs.getString(AppPrefs.opcodeDelayKey, "100"))/1000) + 1;
		AppPrefs.serviceDelay = (Double.parseDouble(prefs.getString(AppPrefs.serviceDelayKey, "100"))/1000) + 1;
		
		
		
		autoLogin = prefs.getBoolean(autoLoginKey, false);
		currentUserName = prefs.getString(userNamePreferenceKey, "");
		currentPassword = prefs.getString(userNamePasswordKey, "");
		currentDisplayName = prefs.getString(displayNameKey, "");

		dbHelper = new DatabaseHelper(this);
		
		
		// Saves the checkbox state as soon as it changes; submit writes the same key again from
		// the box.
		autoLoginBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{


			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				SharedPreferences.Editor appPrefs = PreferenceManager.getDefaultSharedPreferences(StartActivity.this).edit();
				if (isChecked) {
					appPrefs.putBoolean(autoLoginKey, true);
					appPrefs.commit();
					appPrefs.apply();
				}
				else {
					appPrefs.putBoolean(autoLoginKey, false);
					appPrefs.commit();
					appPrefs.apply();
				}
			}
		}
				);
		// Only switches the input type between visible and masked; the typed text is kept.
		showPasswordBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				if (isChecked)
					passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
				else
					passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			}
		});
		try
		{
			// get(...).toString() throws NullPointerException when an entry is absent, and only
			// NameNotFoundException is caught, so bgColor, platinum, brand and settings must all
			// be declared.
			appInfo = getApplicationContext().getPackageManager().getApplicationInfo(getApplicationContext().getPackageName(), PackageManager.GET_META_DATA);
			String bgColor = appInfo.metaData.get("bgColor").toString();
			String semiPlatinum = appInfo.metaData.get("platinum").toString().trim();
			brand = appInfo.metaData.getString("brand").toString();
			String settings = appInfo.metaData.get("settings").toString().trim();
			
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(StartActivity.this).edit();


			// Only the exact string "true" enables semi-platinum mode, which then also requires
			// the "op" entry.
			if (semiPlatinum.equals("true")) {
				opOverride = appInfo.metaData.get("op").toString();
				editor.putBoolean(semiPlatinumKey, true);
				editor.commit();
				editor.apply();
			}
			else {
				editor.putBoolean(semiPlatinumKey, false);
				editor.commit();
				editor.apply();
			}
			
			// The literal text "null" clears the stored colour, the same as a missing value.
			if (bgColor == null || bgColor.equals("null")) {
				editor.putString(bgColorKey, null);
				editor.commit();
				editor.apply();
			}
			else {
				editor.putString(bgColorKey, bgColor);
				editor.commit();
				editor.apply();
			}
			
			if (opOverride != null) {
				opField.setVisibility(View.GONE);
			}
			
			if (settings.equals("true")) {
				
				editor.putBoolean(settingsKey, true);
				editor.commit();
				editor.apply();
			}
			else {
				editor.putBoolean(settingsKey, false);
				editor.commit();
				editor.apply();
			}
		} catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}

		if (storeUpdateStatus == "1") {
			autoLogin = false;
		}
		
		
		// Auto-login is refused when the running package name differs from the package_name string
		// resource; checkDbandOpcode applies the same test before any request.
		if (!appInfo.packageName.equals(getResources().getString(R.string.package_name))) {
        	autoLogin = false;
		}
		
		// Auto-login needs a stored opcode and no server-change request. onCreate still runs to
		// the end after finish(), so the fields below are filled anyway.
		if (!changeInServer) {
			if (autoLogin && currentOpcode != null) {
				finish();
		 		startActivity(new Intent(this, MainActivity.class));
			}
		}
        
		if (currentOpcode != null) {
			dispNameField.setText(currentDisplayName);
			// The stored opcode carries AppPrefs.opcodePrefix in front (see submit), and the field
			// shows what follows its first three characters, so "ABC123" shows as "123". A stored
			// value shorter than three characters throws here.
			opField.setText(currentOpcode.substring(3 , currentOpcode.length()));
			usernameField.setText(currentUserName);
			passwordField.setText(currentPassword);
		}
		
		if (changeInServer) {
			// opButton is clicked in code after 700 ms, so its handler runs without user input;
			// onPause cancels the click if the screen is left first.
			handler = new Handler();
			pendingClick = new Runnable() {
			     @Override
			     public void run() {
			    	  opButton.performClick();
			     }
			};
			handler.postDelayed(pendingClick, 700);

		}
		
		
	}
	
	@Override
	public void onDestroy() {
		// Closes the database opened through dbHelper and dismisses any progress dialog still
		// showing, so the dialog is not left attached to a destroyed window.
		dbHelper.database.close();
		if (progressDialog != null)
			progressDialog.dismiss();
		super.onDestroy();
	}
	
	@Override
	protected void onPause() {
	
		// handler exists only when change_In_Server was set; removing pendingClick stops the
		// delayed click from firing on a paused screen.
		if (handler != null) {
			handler.removeCallbacks(pendingClick);
		}
		
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	/**
	 * Click handler that validates the form, saves it, shows the progress dialog and starts the
	 * opcode check. The dialog is closed either by checkDbandOpcode on a local failure or by one
	 * of the OpcodeCallback methods.
	 */
	public void submit(View v) {
		opcodeText = "";
		
		// An opcode from meta-data takes priority over the text field, which is hidden in that
		// case.
		if (opOverride != null) {
			opcodeText = opOverride;
		}
		else {
			opcodeText = opField.getText().toString();
		}

		// An empty user name or password stops here with an info dialog; an empty opcode is let
		// through and becomes just the prefix.
		if ((usernameField.getText().toString().equals("")) || (passwordField.getText().toString().equals(""))){

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Info");
			builder.setMessage("Please enter credentials !").setCancelable(false)
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {

				}
			});
			
			AlertDialog alert = builder.create();
			alert.show();
			return;
		}

		// The prefix is added before saving, so preferences and currentOpcode both hold the full
		// value; for example, field "42" with a prefix "ABC" gives "ABC42".
		opcodeText = AppPrefs.opcodePrefix + opcodeText;

		regId = prefs.getString(regIdKey, null);

        SharedPreferences.Editor appPrefs = PreferenceManager.getDefaultSharedPreferences(this).edit();
        appPrefs.putString(opcodeKey, opcodeText);
        appPrefs.putString(displayNameKey, dispNameField.getText().toString());
        appPrefs.putString(userNamePreferenceKey, usernameField.getText().toString());
        appPrefs.putString(userNamePasswordKey, passwordField.getText().toString());
        // The checkbox state is saved together with the credentials, so the next auto-login start
        // uses these values.
        if (autoLoginBox.isChecked()) {
			appPrefs.putBoolean(autoLoginKey, true);
		}
		else {
			appPrefs.putBoolean(autoLoginKey, false);
		}
		
		appPrefs.commit();
		appPrefs.apply();
		
		progressDialog = new ProgressDialog(StartActivity.this);
		progressDialog.setMessage("Please wait loading...");
        progressDialog.show();
        
        currentOpcode = opcodeText;
        currentUserName = usernameField.getText().toString();
        currentPassword = passwordField.getText().toString();
            checkDbandOpcode();
    		}

	/**
	 * Checks two things before the network call: the package name must match the package_name
	 * resource, and an active network must be connected and available. If either check fails, the
	 * dialog is dismissed and a toast is shown; a failed package check also turns auto-login off.
	 */
	public void checkDbandOpcode() {

	   	String opcode = currentOpcode;
		SharedPreferences.Editor appPrefs = PreferenceManager.getDefaultSharedPreferences(instance).edit();
		if (appInfo.packageName.equals(getResources().getString(R.string.package_name))) {
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        if (info != null && info.isConnected() && info.isAvailable()) {
			// On this path the progress dialog stays up, and only the OpcodeCallback methods
			// dismiss it.
			AppPrefs.opcodeValue = opcode;
			AppPrefs.callInProgress = false;
			SipEngine.getInstance().requestOpcode(opcode);
			
        } else {
        	progressDialog.dismiss();
			Toast.makeText(getApplicationContext(), "Please Check your Internet Connection", Toast.LENGTH_SHORT).show();

        }
		}

		else {
			progressDialog.dismiss();
			Toast.makeText(getApplicationContext(), "Copyright Infrigement !", 0).show();
			appPrefs.putBoolean(autoLoginKey, false);
			appPrefs.commit();
			appPrefs.apply();
    	}
		
	}
	
	/**
	 * Handles a valid opcode reply: records the opcode and user pair locally, then stores the
	 * server values and opens MainActivity on the UI thread.
	 */
	@Override
	public void onOpcodeResponse(e reply) {
		// Uses a new helper bound to the static instance, not dbHelper, and closes that helper's
		// database below.
		DatabaseHelper db = new DatabaseHelper(instance);
		String opcode = currentOpcode;
		String subscriberId = currentUserName;
		// quotes are doubled so the values stay inside the SQL string literals
		db.query = "select * from opcode where opcode='"+String.valueOf(opcode).replace("'", "''")+"' and userName='"+String.valueOf(subscriberId).replace("'", "''")+"'";
		db.open();
		Cursor cur = db.rawQuery(db.query);
		int opcodeCount = cur.getCount();
		cur.close();
		// A row is inserted only when this opcode and user name pair is not yet in the table, so
		// repeated logins leave a single row. New rows start with serverSent "pending" and the
		// time in epoch milliseconds.
		if(opcodeCount==0){
			ContentValues contentValue =  new ContentValues();
			contentValue.put("opcode",opcode);
			contentValue.put("userName",subscriberId);
			contentValue.put("serverSent","pending");
			contentValue.put("time",System.currentTimeMillis());
			db.open();
			db.insert("opcode", contentValue);
		}
		db.database.close();
		// The reply values are read on the calling thread and made final so the UI-thread Runnable
		// can capture them.
		final String outboundProxy  = reply.e("out").e();
		final String balanceUrl = reply.e("bal").e();
		final String userHost = reply.e("si").e();
		final String headerText = reply.e("hd").e();
		final String footerText = reply.e("ft").e();
		
		// runOnUiThread makes the preference writes, navigation and dialog dismissal run on the
		// main thread, whichever thread delivered this callback.
		instance.runOnUiThread(new Runnable() {
			public void run() {
				try {
					SharedPreferences.Editor appPrefs = PreferenceManager.getDefaultSharedPreferences(instance).edit();


						// A "host:port" value is split into two keys, so "host:5060" stores host
						// "host" and port "5060". For a value ending in ":", the port is written
						// first and index 1 throws, so the empty catch leaves both keys unwritten.
						// Without a colon only the host is written, and any old port stays.
						if (userHost.indexOf(":") != -1) {
							try {
								
								appPrefs.putString(userNamePortKey, userHost.split(":")[1]);
								appPrefs.putString(userHostKey, userHost.split(":")[0]);
								
							} catch (Exception e) {}
						}
						else {
							appPrefs.putString(userHostKey, userHost);
						}




						// Same split as for the host above, but here the host is written before
						// the port, so "proxy:" still stores host "proxy" before the throw.
						if (outboundProxy.indexOf(":") != -1) {
							try {
								appPrefs.putString(outboundHostKey, outboundProxy.split(":")[0]);
								appPrefs.putString(outboundPortKey, outboundProxy.split(":")[1]);
							}
							catch(Exception e){}
						}
						else {
							appPrefs.putString(outboundHostKey, outboundProxy);
						}
						
						// Marks that a successful opcode reply has been stored.
						appPrefs.putString(storeUpdateKey, "2");
						appPrefs.putString(footerTextKey, footerText);
						appPrefs.putString(headerTextKey, headerText);


					appPrefs.putString(balanceUrlKey, balanceUrl);
					// Saves again the opcode and credentials that produced this reply.
					appPrefs.putString(opcodeKey, currentOpcode);

					appPrefs.putString(userNamePreferenceKey, currentUserName);
					appPrefs.putString(userNamePasswordKey, currentPassword);

					appPrefs.commit();
					appPrefs.apply();

					// MainActivity is opened only when a host value came back.
					if (userHost != null) {
						instance.finish();
				 		instance.startActivity(new Intent(instance, MainActivity.class));
					}
					if (instance.progressDialog != null)
						instance.runOnUiThread(new Runnable() { @Override public void run() { instance.progressDialog.dismiss(); } });

				} catch (Exception e) {
					// Any exception in the block above, such as a null value reaching indexOf,
					// skips the commit and navigation and only closes the dialog.
					if (instance.progressDialog != null)
						instance.runOnUiThread(new Runnable() { @Override public void run() { instance.progressDialog.dismiss(); } });
		            e.printStackTrace();
				}
				}
			
			});
				}

	@Override
	public void onInvalidOpcode() {
	
		// Both failure callbacks close the progress dialog and show a toast on the UI thread, and
		// the form stays filled for another try.
		instance.runOnUiThread(new Runnable() {
			public void run() {
		if (instance.progressDialog != null)
			instance.runOnUiThread(new Runnable() { @Override public void run() { instance.progressDialog.dismiss(); } });
		Toast.makeText(appContext , "Invalid opcode!" , Toast.LENGTH_SHORT).show(); 
			}
		});

	}

	@Override
	public void onConnectionTimeout() {

		// Same handling as onInvalidOpcode, with a timeout message.
		instance.runOnUiThread(new Runnable() {
			public void run() {
				if (instance.progressDialog != null)
					instance.runOnUiThread(new Runnable() { @Override public void run() { instance.progressDialog.dismiss(); } });
				Toast.makeText(appContext , "Connection Timeout!" , Toast.LENGTH_SHORT).show(); 
			}
		});

	}

}
