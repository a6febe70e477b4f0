/*
 * Shows the saved display name, the username and the operator code, together with AppPrefs.balance
 * as it is held in memory when the screen opens.
 */
package com.selsafen.ui2;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.jeoprime.dialer.app.R;

/* The account's name, operator code and balance, as the app holds them. */
public class myaccount extends Activity
{
	protected void onCreate(final Bundle bundle)
	{
		super.onCreate(bundle);
		this.setContentView(R.layout.activity_myaccount);
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		String opcode = prefs.getString("opcode", "");
		// The first three characters are dropped: "ABC1234" shows "1234", a code of exactly three
		// characters shows nothing, and a shorter code is shown whole.
		if (opcode.length() >= 3)
		{
			opcode = opcode.substring(3);
		}
		((TextView)this.findViewById(R.id.account_info)).setText("Name: " + prefs.getString(StartActivity.displayNameKey, "")
				+ "\nUsername: " + prefs.getString(MainActivity.userNameKey, "")
				+ "\nOperator code: " + opcode
				+ "\nBalance: " + AppPrefs.balance);
	}
}
