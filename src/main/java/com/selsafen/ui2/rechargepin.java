/*
 * Sends a trimmed voucher PIN to the subscriber recharge endpoint on a worker thread and toasts
 * the server's message. An empty PIN gets a dialog, and no request is sent.
 */
package com.selsafen.ui2;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.jeoprime.dialer.app.R;
import com.selsafen.utils.HttpClient2;


import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/* Credits a voucher PIN to the account's balance. */
public class rechargepin extends Activity
{
	EditText	pinField;

	protected void onCreate(final Bundle bundle)
	{
		super.onCreate(bundle);
		this.setContentView(R.layout.activity_rechargepin);
		this.pinField = (EditText)this.findViewById(R.id.recharge_pin);
	}

	public void rechargePin(final View view)
	{
		final String pin = this.pinField.getText().toString().trim();
		if (pin.equals(""))
		{
			new AlertDialog.Builder(this).setTitle("Info").setMessage("Please enter PIN !").setCancelable(false).setPositiveButton("OK", null).create().show();
			return;
		}
		new Thread()
		{
			public void run()
			{
				String message;
				try
				{
					// The PIN follows subscriberId and subscriberPwd in the form. The reply's
					// "message" is shown as it comes, whether the recharge succeeded or not.
					message = new JSONObject(HttpClient2.postSubscriber(rechargepin.this, "recharge", new BasicNameValuePair("pin", pin))).getString("message");
				}
				catch (Exception ex)
				{
					// Any failure, including a non-2xx status or a reply without "message", shows
					// this fixed text.
					message = "Recharge Failed!";
				}
				final String text = message;
				// Toasts are shown from the main thread, so the text is posted there.
				rechargepin.this.runOnUiThread(new Runnable()
				{
					public void run()
					{
						Toast.makeText(rechargepin.this.getApplicationContext(), text, Toast.LENGTH_LONG).show();
					}
				});
			}
		}.start();
	}
}
