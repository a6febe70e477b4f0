/*
 * Takes a number from the user and shows the operator's rate for it. checkRates posts the number
 * to the subscriber API's checkrates call on a background thread. It then puts the reply's message
 * field, or a fixed failure text, into the result view on the UI thread.
 */
package com.selsafen.ui2;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.jeoprime.dialer.app.R;
import com.selsafen.utils.HttpClient2;


import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/* The rate the operator charges for calls to a number. */
public class CheckRatesActivity extends Activity
{
	EditText	numberField;
	TextView	rateView;

	protected void onCreate(final Bundle bundle)
	{
		super.onCreate(bundle);
		this.setContentView(R.layout.activity_checkrates);
		this.numberField = (EditText)this.findViewById(R.id.rate_number);
		this.rateView = (TextView)this.findViewById(R.id.rate_result);
	}

	public void checkRates(final View view)
	{
		final String number = this.numberField.getText().toString().trim();
		// trim makes spaces-only input count as empty, so it stops here with a dialog.
		if (number.equals(""))
		{
			new AlertDialog.Builder(this).setTitle("Info").setMessage("Please enter Number !").setCancelable(false).setPositiveButton("OK", null).create().show();
			return;
		}
		// Shown until the thread's result replaces it.
		this.rateView.setText("Loading ...");
		new Thread()
		{
			public void run()
			{
				String message;
				try
				{
					// Every failure, whether the network, a reply that is not JSON or a missing
					// message field, shows the same fixed text.
					message = new JSONObject(HttpClient2.postSubscriber(CheckRatesActivity.this, "checkrates", new BasicNameValuePair("number", number))).getString("message");
				}
				catch (Exception ex)
				{
					message = "Check Rates Failed!";
				}
				// A final copy, so the inner Runnable can capture it.
				final String text = message;
				// Views may only be changed on the UI thread, so the text is handed back there.
				CheckRatesActivity.this.runOnUiThread(new Runnable()
				{
					public void run()
					{
						CheckRatesActivity.this.rateView.setText(text);
					}
				});
			}
		}.start();
	}
}
