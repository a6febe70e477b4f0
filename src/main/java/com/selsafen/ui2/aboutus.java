/*
 * Shows the app name and the package's version name in one text view.
 */
package com.selsafen.ui2;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.jeoprime.dialer.app.R;

/* The app's name and version. */
public class aboutus extends Activity
{
	protected void onCreate(final Bundle bundle)
	{
		super.onCreate(bundle);
		this.setContentView(R.layout.activity_aboutus);
		String version = "";
		try
		{
			// If the lookup throws, version stays empty and the text ends with "Version ".
			version = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
		}
		catch (Exception ex)
		{
		}
		((TextView)this.findViewById(R.id.about_info)).setText(this.getString(R.string.app_name) + "\nVersion " + version);
	}
}
