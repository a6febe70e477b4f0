/*
 * Screen listing the subscriber's transfers over the last ten days. onCreate shows a progress
 * dialog and computes the date range. For the "nexgeold" switch type only, it fetches the history
 * on a background thread through HttpClient2.postForm, parses the JSON records into
 * TransactionRecord objects and hands them to RecordAdapter on the UI thread. Any failure, or
 * another switch type, ends in showNoRecordsAlert, which closes the screen once the alert is
 * acknowledged.
 */
package com.selsafen.ui2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.jeoprime.dialer.app.R;
import com.selsafen.ui2.adapter.RecordAdapter;
import com.selsafen.ui2.model.TransactionRecord;
import com.selsafen.utils.HttpClient2;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class TransactionHistory extends Activity{

	
	/**
	 * Key strings matching the ones StartActivity uses for the same settings.
	 */
	public static String userNamePreferenceKey		= "userName_preference";
	public static String userNamePasswordKey		= "userName_password";
	public static String userNamePortKey			= "userName_port";
	public static String userHostKey				= "user_host";
	public static String switchTypeKey				= "switch_type";
	public static String headerTextKey				= "header_text";

	String maskString = "****************";
	
	ProgressDialog progressDialog = null;
	String headerText	= null;
	String userHost		= null;

	ListView listView;
	ImageButton leftButton 						= null;
	ImageButton rightButton						= null;
	TextView titleView							= null;
	SharedPreferences prefs						=null;
	/**
	 * Filled by the worker thread, and handed to RecordAdapter only after the loop has finished.
	 */
	ArrayList<TransactionRecord> records = new ArrayList<TransactionRecord>();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_listview);
		listView = (ListView) findViewById(R.id.list_view);
		Button logoButton = (Button) findViewById(R.id.logo1);
		prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		userHost = prefs.getString(userHostKey, "");
		
		headerText = prefs.getString(headerTextKey, null);
		
		// Header text saved from the opcode reply replaces the logo button's label when present.
		if (headerText != null)
			logoButton.setText(headerText);
		
		
		progressDialog = new ProgressDialog(this, R.style.MyTheme);
		progressDialog.setCancelable(false);
		progressDialog.setMessage("Loading ...");
		progressDialog.setProgressStyle(android.R.style.Widget_ProgressBar_Small);
		progressDialog.show();
		 
		
		// Formatting now and parsing it back drops the milliseconds. The range then runs ten
		// calendar days back at the same time of day: a call at 14:05:09 gives fromDate ten days
		// earlier at 14:05:09 and toDate today at 14:05:09.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String currentDate = dateFormat.format(new Date());
		
		SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Calendar cal =  Calendar.getInstance();
		try {
			cal.setTime(dateFormatter.parse(currentDate));
		} catch (ParseException e) {
			e.printStackTrace();
		}
		cal.add(Calendar.DATE, -10);
		
		final String fromDate = dateFormatter.format(cal.getTime());
		final String toDate = currentDate;
		
		// Only a stored value of "nexgeold", or no stored value, loads the history; any other
		// switch type goes straight to the no-records alert.
		String switchType = prefs.getString(switchTypeKey, "nexgeold");
		
		if (switchType.equals("nexgeold")) {
			new Thread(
					new Runnable() {
						public void run() {
							records.clear();
							List<NameValuePair> parameters;
							parameters = new ArrayList<NameValuePair>(2);

							// Credentials are read with MainActivity's keys, not with this class's
							// own key fields.
							parameters.add(new BasicNameValuePair("subscriberId", prefs.getString(MainActivity.userNameKey,"")));
							parameters.add(new BasicNameValuePair("subscriberPwd", prefs.getString(MainActivity.passwordKey,"")));
							parameters.add(new BasicNameValuePair("fromdate", fromDate));
							parameters.add(new BasicNameValuePair("todate", toDate));
							try {
								// Several failures end in showNoRecordsAlert, and records already
								// read are then not shown: an exception from the request, a JSON
								// parse error, a missing "records" array or a missing field in any
								// record. An empty array is not an error and shows an empty list.
								String transactionHistory = HttpClient2.postForm(AppPrefs.baseUrl+"subscriber/transferhistory", parameters);
								JSONObject obj = new JSONObject(transactionHistory);
								JSONArray recordArray = obj.getJSONArray("records");
								
								for (int i = 0; i < recordArray.length(); i++) {
									TransactionRecord transactRecord = new TransactionRecord();
									JSONObject item = recordArray.getJSONObject(i);

									transactRecord.toAccount 	= item.getString("To-Account");
									transactRecord.transferredDate  = item.getString("Transferred-Date");
									transactRecord.amount	= item.getString("Amount");
									transactRecord.fromAccount	= item.getString("From-Account");
									records.add(transactRecord);

								}
								progressDialog.cancel();
								// The adapter and divider are set inside runOnUiThread because the
								// ListView may only be changed on the main thread.
								TransactionHistory.this.runOnUiThread(
										new Runnable() {
											@Override
											public void run() {
												ColorDrawable divider = new ColorDrawable(getApplicationContext().getResources().getColor(R.color.barLightColor));
												listView.setDivider(divider);
												listView.setDividerHeight(1);
												RecordAdapter adapter = new RecordAdapter(TransactionHistory.this, records);
												listView.setAdapter(adapter);
												listView.setCacheColorHint(Color.rgb(36, 33, 32));
											}
										}
										);
							} catch (Exception e) {
								showNoRecordsAlert();
							}
						}
					}
					).start();
		}
		else {
			showNoRecordsAlert();
		}

        
	}

	/**
	 * The alert is posted to the UI thread, so the worker thread can call this method, and OK
	 * finishes the activity; the progress dialog is cancelled right after posting.
	 */
	public final void showNoRecordsAlert(){
		runOnUiThread(new Runnable() {
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(TransactionHistory.this);
				builder.setTitle("Info");
				builder.setMessage("No Record Found !");
				builder.setCancelable(false);
				builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						finish();
					}
				});
				AlertDialog alert = builder.create();
				alert.show();
			}
		});
		progressDialog.cancel();
	}
}
