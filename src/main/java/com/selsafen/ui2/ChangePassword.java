/*
 * Collects the old, new and confirmation passwords and validates them in order. It then asks for
 * confirmation, checks connectivity and posts the change from a background AsyncTask. The task
 * sends the stored user name and the three fields as a form, and on success saves the new password
 * in default shared preferences. The task's message becomes a toast and all fields are cleared.
 * The spinner created in the YES handler is dismissed either there when offline or in
 * onPostExecute.
 */
package com.selsafen.ui2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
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

import org.apache.http.HttpEntity;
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

public class ChangePassword extends Activity
{
	Button transactButton;

	ProgressDialog progressDialog;
	EditText newPassword;
	EditText confirmPassword;
	EditText oldPassword;

	SharedPreferences prefs;
	/**
	 * Holds the activity itself; the task uses it to reach default shared preferences.
	 */
	final Context context = this;
	
	
	


	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_changepassword);

		this.transactButton = (Button) findViewById(R.id.transactButton);
		this.newPassword = (EditText) findViewById(R.id.newpassword);
		this.confirmPassword = (EditText) findViewById(R.id.confpassword);
		this.oldPassword = (EditText) findViewById(R.id.oldpassword);


		
		
		// The task reads the subscriber id from these preferences.
		this.prefs = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());

	}


	/**
	 * Each check trims its input, so whitespace-only counts as empty. The first failing check
	 * shows an info dialog and returns, and only when all pass is the confirmation dialog shown.
	 */
	public void transactAcc( View view ){

		if(this.oldPassword.getText().toString().trim().equals("")){
			AlertDialog.Builder builder = new AlertDialog.Builder( ChangePassword.this );
			builder.setTitle( "Info" );
			builder.setMessage( "Please enter old Password !" ).setCancelable( false ).setPositiveButton( "OK", new DialogInterface.OnClickListener()
			{
				@Override
				public final void onClick( DialogInterface dialog, int id )
				{

				}
			} );

			builder.create().show();
			return;
		}


		else if(this.newPassword.getText().toString().trim().equals("")){
			AlertDialog.Builder builder = new AlertDialog.Builder( ChangePassword.this );
			builder.setTitle( "Info" );
			builder.setMessage( "Please enter New Password !" ).setCancelable( false ).setPositiveButton( "OK", new DialogInterface.OnClickListener()
			{
				@Override
				public final void onClick( DialogInterface dialog, int id )
				{

				}
			} );

			builder.create().show();
			return;
		}


		else if(this.confirmPassword.getText().toString().trim().equals("")){
			AlertDialog.Builder builder = new AlertDialog.Builder( ChangePassword.this );
			builder.setTitle( "Info" );
			builder.setMessage( "Please enter confirm Password !" ).setCancelable( false ).setPositiveButton( "OK", new DialogInterface.OnClickListener()
			{
				@Override
				public final void onClick( DialogInterface dialog, int id )
				{

				}
			} );

			builder.create().show();
			return;
		}

		else if(confirmPassword.getText().toString().trim().length() <=7 ){

			AlertDialog.Builder builder = new AlertDialog.Builder( ChangePassword.this );
			builder.setTitle( "Info" );
			builder.setMessage( "New password Must Be Above 7 Letters !" ).setCancelable( false ).setPositiveButton( "OK", new DialogInterface.OnClickListener()
			{
				@Override
				public final void onClick( DialogInterface dialog, int id )
				{

				}
			} );

			builder.create().show();
			return;
		}

		else if(!confirmPassword.getText().toString().trim().equals(newPassword.getText().toString().trim())){
			AlertDialog.Builder builder = new AlertDialog.Builder( ChangePassword.this );
			builder.setTitle( "Info" );
			builder.setMessage( "New password & confirm Password Did't Match !" ).setCancelable( false ).setPositiveButton( "OK", new DialogInterface.OnClickListener()
			{
				@Override
				public final void onClick( DialogInterface dialog, int id )
				{

				}
			} );

			builder.create().show();
			return;
		}


		AlertDialog.Builder builder = new AlertDialog.Builder( ChangePassword.this );
		builder.setTitle( "Confirm" );
		builder.setMessage( "Are you sure?" );

		builder.setPositiveButton( "YES", new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick( DialogInterface dialog, int which )
			{
				dialog.dismiss();
				ChangePassword.this.progressDialog = new ProgressDialog( ChangePassword.this, R.style.MyTheme );
				ChangePassword.this.progressDialog.setCancelable( false );
				ChangePassword.this.progressDialog.setMessage( "Loading ..." );
				ChangePassword.this.progressDialog.setProgressStyle( ProgressDialog.STYLE_SPINNER );
				ChangePassword.this.progressDialog.show();

				// Uses MainActivity.instance for the connectivity service, so that instance must
				// exist when YES is pressed.
				ConnectivityManager connManager = (ConnectivityManager) MainActivity.instance.getSystemService( Context.CONNECTIVITY_SERVICE );

				NetworkInfo networkInfo = connManager.getActiveNetworkInfo();

				// The task starts only with a connected, available network; otherwise the spinner
				// is closed at once and a toast is shown.
				if(networkInfo != null && networkInfo.isConnected() && networkInfo.isAvailable() )
				{
					// The task rereads all three fields itself, so the values present when it runs
					// are the ones sent.
					new ChangePasswordTask().execute(new String[] { ChangePassword.this.oldPassword.getText().toString() });
				}
				else{
					ChangePassword.this.progressDialog.dismiss();
					Toast.makeText( ChangePassword.this, "Check your Internet Connection", Toast.LENGTH_LONG ).show();

				}
			}
		} );

		builder.setNegativeButton( "NO", new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick( DialogInterface dialog, int which )

			{
				dialog.dismiss();
			}
		} );

		builder.create().show();

	}


	



	final class ChangePasswordTask extends AsyncTask<String, Void, String>
	{
		/**
		 * Any exception from the request, such as an IOException, leaves the default failure text
		 * as the result.
		 */
		private String runChange()
		{
			String result = "Transaction Failed!";

			try
			{
				result = sendChangeRequest();

			} catch( Exception ex )
			{
				ex.printStackTrace();
			}

			return result;
		}

		private String sendChangeRequest() throws IOException
		{

			String status = "";

			final List<NameValuePair> pairs = new ArrayList<NameValuePair>( 2 );
			String newPassword = ChangePassword.this.newPassword.getText().toString().trim();
			String confirmPassword = ChangePassword.this.confirmPassword.getText().toString().trim();
			String oldPassword = ChangePassword.this.oldPassword.getText().toString().trim();

			HttpClient httpClient = new DefaultHttpClient();
			HttpPost post = new HttpPost(AppPrefs.baseUrl + "subscriber/changepassword" );
			// Uses the stored user name, or an empty string when none is saved.
			pairs.add( new BasicNameValuePair( "subscriberId", ChangePassword.this.prefs.getString( MainActivity.userNameKey, "" ) ) );
			pairs.add( new BasicNameValuePair( "oldPassword", oldPassword ) );
			pairs.add( new BasicNameValuePair( "newPassword", newPassword) );
			pairs.add( new BasicNameValuePair( "rePassword", confirmPassword ) );

			post.setEntity( new UrlEncodedFormEntity( pairs ) );

			// Blocks until the server answers; this is safe only because the call runs in
			// doInBackground.
			HttpResponse httpResponse = httpClient.execute( post );

			HttpEntity responseEntity = httpResponse.getEntity();

			String entityContent = EntityUtils.toString( responseEntity );

			try
			{
				JSONObject response = new JSONObject( entityContent );

				 
				// Succeeds when status is "success" or code is "200". getString throws when a key
				// is absent, so a missing "status", or a non-success status with no "code", ends
				// in "Transaction Failed!".
				if(response.getString( "status" ).equals( "success" ) || response.getString( "code" ).equals( "200" )){
					
					SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ChangePassword.this.context).edit();
					// Stores the trimmed new password, and commit writes it synchronously before
					// the message is read.
					editor.putString(MainActivity.passwordKey,newPassword);
					
					editor.commit();
					

					// If "message" is missing, the password is already saved but the result is
					// still "Transaction Failed!".
					status = response.getString( "message" );

				}

				else{
					status = response.getString( "message" );
				}

			} catch( JSONException e )
			{
				e.printStackTrace();
				status = "Transaction Failed!";
			}

			return status;
		}


		@Override
		protected final String doInBackground(String... params)
		{
			return runChange();
		}


		@Override
		protected final void onPostExecute(String string)
		{
			// Runs on the UI thread, and clears all three fields whatever the outcome.
			ChangePassword.this.progressDialog.dismiss();
			Toast.makeText( ChangePassword.this.getApplicationContext(), string, Toast.LENGTH_LONG ).show();
			ChangePassword.this.newPassword.setText( "" );
			ChangePassword.this.confirmPassword.setText( "" );
			ChangePassword.this.oldPassword.setText( "" );

		}
	}


	
}
