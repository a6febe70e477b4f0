/*
 * Screen for moving an amount from the logged-in subscriber to another account. transactAcc checks
 * that both fields are filled, shows a blocking progress dialog and starts TransferTask. The task
 * posts the form to the server off the main thread, using the credentials saved by the login
 * screen. It then turns the JSON reply into a message, shown as a toast when the task ends.
 */
package com.selsafen.ui2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.jeoprime.dialer.app.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class Transaction extends Activity{

	/**
	 * These strings must equal the keys StartActivity saves the user name and password under, or
	 * the request goes out with empty credentials.
	 */
	public static String userNamePreferenceKey = "userName_preference";
	public static String userNamePasswordKey = "userName_password";
	
	Button transactButton;
	EditText  toAccountField , amountField;
	ProgressDialog progressDialog;
	SharedPreferences prefs;
	
	final Context context = this;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_transaction);
		toAccountField = (EditText)findViewById(R.id.to_acc_no);
		transactButton = (Button)findViewById(R.id.transactButton);
		amountField = (EditText)findViewById(R.id.amt_transact);
		
		prefs = PreferenceManager.getDefaultSharedPreferences(this);

	}
	
	
	/**
	 * Click handler; the account field is checked before the amount, so with both empty only the
	 * account prompt appears.
	 */
	public void transactAcc(View v) {
		if (toAccountField.getText().toString().equals("")){

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Info");
			builder.setMessage("Please enter Account Number !").setCancelable(false)
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {

				}
			});
			
			AlertDialog alert = builder.create();
			alert.show();
			return;
		}
		
		else if (amountField.getText().toString().equals("")) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Info");
			builder.setMessage("Please enter Amount !").setCancelable(false)
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {

				}
			});
			AlertDialog alert = builder.create();
			alert.show();
			return;
		}
		
		
	
		// The dialog cannot be cancelled, so it stays until onPostExecute dismisses it, and
		// transferSafely returns a message on every path.
		progressDialog = new ProgressDialog(this, R.style.MyTheme);
		progressDialog.setCancelable(false);
		progressDialog.setMessage("Loading ...");
		progressDialog.setProgressStyle(android.R.style.Widget_ProgressBar_Small);
		progressDialog.show();
		 final String accNo = toAccountField.getText().toString();
	     new TransferTask().execute(accNo);
	}
	
	
	
	
	/**
	 * Raw AsyncTask: doInBackground runs the request on a worker thread, and onPostExecute shows
	 * the resulting string on the main thread.
	 */
	private final class TransferTask extends AsyncTask {

		@Override
		protected Object doInBackground(Object[] params) {
			return transferSafely();
		}

		/**
		 * Any exception, such as a network failure, turns into the default "Transaction Failed!"
		 * message.
		 */
		private String transferSafely() {
			String message  = "Transaction Failed!" ;
			try {
				message  = requestTransfer();
			} catch (Exception e) {
			e.printStackTrace();
			}
			return message ;
		}

		private String requestTransfer() throws IOException {
			
			HttpClient httpClient;
			HttpPost httpPost;
			String resultString = "Transaction Failed!";
			HttpResponse httpResponse = null;
			JSONObject obj = null;
			
			// The capacity of 2 is only the starting size; the list grows to hold all five form
			// fields.
			List<NameValuePair> parameters = new ArrayList<NameValuePair>(2);

			String toAcc = toAccountField.getText().toString();
			String transactAmount = amountField.getText().toString();
			httpClient = new DefaultHttpClient();
			// The saved user name is sent as both subscriberId and userId, along with the saved
			// password and the account and amount as typed.
			httpPost = new HttpPost(AppPrefs.baseUrl + "subscriber/transferamount");
			
			parameters.add(new BasicNameValuePair("subscriberId", prefs.getString(userNamePreferenceKey, "")));
			parameters.add(new BasicNameValuePair("subscriberPwd", prefs.getString(userNamePasswordKey, "")));
			parameters.add(new BasicNameValuePair("to", toAcc));
			parameters.add(new BasicNameValuePair("userId", prefs.getString(userNamePreferenceKey, "")));
			parameters.add(new BasicNameValuePair("amount", transactAmount));
				httpPost.setEntity(new UrlEncodedFormEntity(parameters));

	            // Making HTTP Request
	            httpResponse = httpClient.execute(httpPost);

			  String responseStr = EntityUtils.toString(httpResponse.getEntity());
			  // The body is read in full before the connection manager is shut down.
			  httpClient.getConnectionManager().shutdown();

	            try {
	            	obj = new JSONObject(responseStr);
	            	int httpStatus = obj.getInt("code");
        			// A code of 200 returns the server's message. Otherwise only the listed
        			// messages are passed on, two of them reworded, and any other message, a
        			// missing key or malformed JSON ends in "Transaction Failed!". The comparisons
        			// are exact, including the double spaces in the server texts.
        			if(httpStatus==200){
        				return obj.getString("message");
        			}else if(obj.getString("message").equals("INVALID USER")){
        				//Invalid User
        				return obj.getString("message");
        			} else if(obj.getString("message").equals("Insufficient Balance In Master Pin")){
        				return obj.getString("message");
        			} else if(obj.getString("message").equals("Account Doesn't has MasterPin")){
        				// Account Doesn't has MasterPin
        				return "Invalid Account";
        			} else if(obj.getString("message").equals("You are trying to transfer the amount  yourself")){
        				return "You are trying to transfer the amount yourself";
        			}else if(obj.getString("message").equals("Negative / 0 Value is  not allowed")){
        				return obj.getString("message");
        			}
	            } catch (JSONException e) {
	                 //Invalid JSON Parsing
	            	e.printStackTrace();
	            }
			
			return resultString;	
		}

		@Override
		protected void onPostExecute(Object result) {
			// Runs on the main thread; the result is always the String returned by transferSafely.
			String message = (String)result;
			progressDialog.dismiss();
			Toast.makeText(Transaction.this.getApplicationContext(),message, Toast.LENGTH_LONG).show(); 
			
		}
	}
}
