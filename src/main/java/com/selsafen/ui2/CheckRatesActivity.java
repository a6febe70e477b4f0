package com.selsafen.ui2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.jeoprime.dialer.app.R;
import com.selsafen.utils.HttpClient2;

import java.util.ArrayList;
import java.util.List;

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
		if (number.equals(""))
		{
			new AlertDialog.Builder(this).setTitle("Info").setMessage("Please enter Number !").setCancelable(false).setPositiveButton("OK", null).create().show();
			return;
		}
		this.rateView.setText("Loading ...");
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		new Thread()
		{
			public void run()
			{
				String message;
				try
				{
					final List<NameValuePair> parameters = new ArrayList<NameValuePair>();
					parameters.add(new BasicNameValuePair("subscriberId", prefs.getString(MainActivity.userNameKey, "")));
					parameters.add(new BasicNameValuePair("subscriberPwd", prefs.getString(MainActivity.passwordKey, "")));
					parameters.add(new BasicNameValuePair("number", number));
					message = new JSONObject(HttpClient2.postForm(AppPrefs.baseUrl + "subscriber/checkrates", parameters)).getString("message");
				}
				catch (Exception ex)
				{
					message = "Check Rates Failed!";
				}
				final String text = message;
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
