/*
 * Fetches the subscriber's recharge history on a worker thread and shows it as two-line rows, or
 * shows a dialog when there are none. All rows are built first, and the list is set on the UI
 * thread only once they are complete.
 */
package com.selsafen.ui2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.jeoprime.dialer.app.R;
import com.selsafen.utils.HttpClient2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/* The account's recharges as the server lists them. */
public class RechargeHistoryctivity extends Activity
{
	protected void onCreate(final Bundle bundle)
	{
		super.onCreate(bundle);
		this.setContentView(R.layout.activity_listview);
		final ListView listView = (ListView)this.findViewById(R.id.list_view);
		new Thread()
		{
			public void run()
			{
				final List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
				try
				{
					// The reply must be a JSON object with a "records" array whose items carry
					// Pin, Amount and Recharged-Date as strings. A missing key throws.
					final JSONArray records = new JSONObject(HttpClient2.postSubscriber(RechargeHistoryctivity.this, "rechargehistory")).getJSONArray("records");
					for (int i = 0; i < records.length(); i++)
					{
						final JSONObject record = records.getJSONObject(i);
						final Map<String, String> row = new HashMap<String, String>();
						// Pin 1234 with Amount 10 gives "PIN 1234   $10".
						row.put("line1", "PIN " + record.getString("Pin") + "   $" + record.getString("Amount"));
						row.put("line2", record.getString("Recharged-Date"));
						rows.add(row);
					}
				}
				catch (Exception ex)
				{
					// Any failure, network or parsing, drops the rows already built, so a partial
					// list never shows and the no-record dialog appears instead.
					rows.clear();
				}
				RechargeHistoryctivity.this.runOnUiThread(new Runnable()
				{
					public void run()
					{
						if (rows.isEmpty())
						{
							// The back key cannot dismiss this dialog. OK finishes the activity.
							new AlertDialog.Builder(RechargeHistoryctivity.this).setTitle("Info").setMessage("No Record Found !").setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener()
							{
								public void onClick(final DialogInterface dialog, final int id)
								{
									RechargeHistoryctivity.this.finish();
								}
							}).create().show();
							return;
						}
						listView.setAdapter(new SimpleAdapter(RechargeHistoryctivity.this, rows, android.R.layout.simple_list_item_2, new String[] { "line1", "line2" }, new int[] { android.R.id.text1, android.R.id.text2 }));
					}
				});
			}
		}.start();
	}
}
