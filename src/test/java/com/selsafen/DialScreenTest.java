/*
 * Drives the dial screen after a real login against the softswitch. It checks that the balance is
 * shown and kept in AppPrefs, that the keypad types and deletes, that the last logged number is
 * redialled, that a number can be picked from the call history, and that a picked contact fills
 * the field. Every test starts from dialScreen, which returns a registered MainActivity, and reads
 * the field back through number().
 */
package com.selsafen;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;

import com.jeoprime.dialer.app.R;
import com.selsafen.ui2.AppPrefs;
import com.selsafen.ui2.ListCallLogs;
import com.selsafen.ui2.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

public class DialScreenTest extends DialerTest
{
	/**
	 * Gives the number field's text as the user sees it, so assertions can compare it after each
	 * key, click or returned result.
	 */
	static String number(MainActivity main)
	{
		return ((EditText) main.findViewById(R.id.dailedNumber)).getText().toString();
	}

	@Test
	public void theBalanceIsShownAndKept() throws Exception
	{
		MainActivity main = dialScreen("1001", "amber1001pw");
		// Polls because the balance arrives from the server after the screen is up. The second
		// login, whose password holds a quote, must still fetch its own $10.00.
		waitFor("the balance", () -> ((android.widget.TextView) main.findViewById(R.id.balance)).getText().toString().equals("Balance:$25.00"));
		assertEquals("$25.00", AppPrefs.balance);
		MainActivity quoted = dialScreen("1006", "o'hara1006pw");
		waitFor("the balance of a password with a quote", () -> ((android.widget.TextView) quoted.findViewById(R.id.balance)).getText().toString().equals("Balance:$10.00"));
	}

	@Test
	public void theKeypadTypesDigitsAPlusDeletesAndClears() throws Exception
	{
		MainActivity main = dialScreen("1001", "amber1001pw");
		// A long press on zero types the plus, so the keys that follow give +442*#. A short press
		// on delete drops the last character, and a long press clears the field.
		main.findViewById(R.id.num_zero).performLongClick();
		for (int key : new int[] { R.id.num_four, R.id.num_four, R.id.num_two, R.id.num_star, R.id.num_hash })
			main.findViewById(key).performClick();
		assertEquals("+442*#", number(main));
		main.findViewById(R.id.backDelete).performClick();
		assertEquals("+442*", number(main));
		main.findViewById(R.id.backDelete).performLongClick();
		assertEquals("", number(main));
	}

	@Test
	public void aLoggedCallIsRedialledAndPickedFromTheHistory() throws Exception
	{
		MainActivity main = dialScreen("1001", "amber1001pw");
		type(main, R.id.dailedNumber, "999");
		main.findViewById(R.id.phone_dial).performClick();
		// The dial click starts a call, so the test waits until no call is active and the number
		// field is back before it uses the field again.
		waitFor("the keypad again", () -> main.findViewById(R.id.dailedNumber) != null && !this.engine.callManager.isInCall());
		type(main, R.id.dailedNumber, "");
		// Pressing dial with the field empty puts the last dialled number, 999, back into the
		// field.
		main.findViewById(R.id.phone_dial).performClick();
		assertEquals("999", number(main));

		type(main, R.id.dailedNumber, "");
		main.onCallHistoryClick(null);
		// History is opened for a result. The test builds that screen from the same intent, clicks
		// its only row and hands the history's result code and intent back to main by hand.
		ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		Activity history = Robolectric.buildActivity(ListCallLogs.class, started.intent).setup().get();
		ListView list = (ListView) history.findViewById(R.id.list_view);
		assertEquals(1, list.getCount());
		shadowOf(list).performItemClick(0);
		shadowOf(main).receiveResult(started.intent, shadowOf(history).getResultCode(), shadowOf(history).getResultIntent());
		assertEquals("999", number(main));
	}

	@Test
	public void aPickedContactsNumberFillsTheField() throws Exception
	{
		MainActivity main = dialScreen("1001", "amber1001pw");
		main.onContactClick(null);
		ShadowActivity.IntentForResult picker = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, picker.intent.getAction());
		// The provider in DialerTest answers any /contacts query with id 7 and a phone flag, and
		// any /data query with +1 (555) 0100. The field keeps the digits only: 15550100.
		shadowOf(main).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://com.android.contacts/contacts/7")));
		assertEquals("15550100", number(main));
	}
}
