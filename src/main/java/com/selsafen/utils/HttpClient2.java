/*
 * Sends one blocking HTTP request per call and returns the response body as UTF-8 text. request
 * chooses GET or POST depending on whether a form is given, and postForm is its POST entry.
 * postSubscriber adds the saved subscriber credentials and builds the URL under AppPrefs.baseUrl.
 * The callers shown run these calls off the main thread.
 */
package com.selsafen.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.selsafen.ui2.AppPrefs;
import com.selsafen.ui2.MainActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/* Plain HTTP calls: GET, or a form-encoded POST; the body comes back as text. */
public final class HttpClient2
{
	public static String request(final String url, final List<NameValuePair> form) throws IOException
	{
		final HttpUriRequest request;
		// A null form means GET. An empty list still sends a POST, with an empty body.
		if (form == null)
		{
			request = new HttpGet(url);
		}
		else
		{
			final HttpPost post = new HttpPost(url);
			post.setEntity(new UrlEncodedFormEntity(form, "UTF-8"));
			request = post;
		}
		final DefaultHttpClient client = new DefaultHttpClient();
		try
		{
			final HttpResponse response = client.execute(request);
			final int status = response.getStatusLine().getStatusCode();
			// The body is read before the status is checked. A missing entity reads as an empty
			// string.
			final String body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), "UTF-8");
			// Any status outside 200–299 throws and the body is discarded. For example, a 404
			// gives an IOException reading "HTTP 404 from " followed by the URL.
			if (status < 200 || status > 299)
			{
				throw new IOException("HTTP " + status + " from " + url);
			}
			return body;
		}
		finally
		{
			// Each call creates and shuts down its own client, so no connection is kept between
			// calls.
			client.getConnectionManager().shutdown();
		}
	}

	public static String postForm(final String url, final List<NameValuePair> form) throws IOException
	{
		return request(url, form);
	}

	/** Posts the saved subscriber's id and password, with the fields given, to the subscriber API at AppPrefs.baseUrl. */
	public static String postSubscriber(final Context context, final String path, final NameValuePair... fields) throws IOException
	{
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		final List<NameValuePair> form = new ArrayList<NameValuePair>();
		form.add(new BasicNameValuePair("subscriberId", prefs.getString(MainActivity.userNameKey, "")));
		form.add(new BasicNameValuePair("subscriberPwd", prefs.getString(MainActivity.passwordKey, "")));
		form.addAll(Arrays.asList(fields));
		// The path "recharge" posts to AppPrefs.baseUrl + "subscriber/recharge". The join adds no
		// slash, so baseUrl must end with one.
		return postForm(AppPrefs.baseUrl + "subscriber/" + path, form);
	}
}
