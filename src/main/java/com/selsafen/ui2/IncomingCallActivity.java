/*
 * Shows an incoming call's number and turns the user's choice into an activity result for
 * MainActivity. ring posts the start onto the main thread with MainActivity's request code, and
 * onCreate listens for status broadcasts until onDestroy. Answer sets MainActivity.callState to
 * "2" and returns RESULT_OK, and reject returns RESULT_CANCELED. A 2004 broadcast closes the
 * screen with neither.
 */
package com.selsafen.ui2;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.jeoprime.dialer.app.R;
import com.selsafen.sip.SipConstants;

/* The screen of a call from the switch: answer or reject. The dial screen acts on its result. */
public class IncomingCallActivity extends Activity
{
	/** Closes the screen without a result when the call ends before the answer: the caller gave up. */
	final BroadcastReceiver ended = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// 2004 is "Call ended" in getStatusMessage. Any other status, or a broadcast without
			// the extra (read as -1), leaves the screen up.
			if (intent.getIntExtra("status", -1) == 2004)
				finish();
		}
	};

	/** Shows the screen over the dial screen, for MainActivity.incomingCallRequest. */
	public static void ring()
	{
		// MainActivity.instance must already be set. runOnUiThread lets ring be called from any
		// thread.
		final MainActivity main = MainActivity.instance;
		main.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				main.startActivityForResult(new Intent(main, IncomingCallActivity.class), main.incomingCallRequest);
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_incoming);
		((TextView) findViewById(R.id.caller_number)).setText(SipConstants.callNumber);
		registerReceiver(this.ended, new IntentFilter(SettingsPreferenceActivity.statusAction));
	}

	@Override
	protected void onDestroy()
	{
		unregisterReceiver(this.ended);
		super.onDestroy();
	}

	public void onAnswer(View view)
	{
		MainActivity.callState = "2";
		setResult(RESULT_OK);
		finish();
	}

	public void onReject(View view)
	{
		setResult(RESULT_CANCELED);
		finish();
	}
}
