/*
 * Exercises each item of MainActivity's options menu against the softswitch: transfer, transfer
 * and recharge histories, change password, check rates, my account, about and PIN recharge. open()
 * selects an item, checks which activity it started and builds that activity from the intent. The
 * form helpers then type into fields, press the form's button and return whatever toast or dialog
 * message answers, so each assertion compares one visible string. Balances and passwords are read
 * back from the softswitch afterwards to prove whether the server changed.
 */
package com.selsafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.jeoprime.dialer.app.R;
import com.selsafen.ui2.*;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class MenuTest extends DialerTest
{
	/**
	 * The dial screen of the current test, set by dial() or built directly; open() selects menu
	 * items on it.
	 */
	private MainActivity main;

	@Test
	public void transferMovesTheAmountToTheOtherAccount() throws Exception
	{
		dial();
		assertEquals("Transferred $5.00 to 1002", transfer(open(R.id.action_transfer, Transaction.class), "1002", "5"));
		// 1001 starts at $25.00 and 1002 at $10.00, so moving $5 leaves 20.00 and 15.00.
		assertEquals("20.00", this.softswitch.balance("1001"));
		assertEquals("15.00", this.softswitch.balance("1002"));
	}

	@Test
	public void transferRefusesEachCaseItKnowsAndMovesNothing() throws Exception
	{
		dial();
		Transaction t = open(R.id.action_transfer, Transaction.class);
		// Every refusal runs on the same screen, and the unchanged 25.00 afterwards proves that
		// none of them moved money.
		assertEquals("Please enter Account Number !", transfer(t, "", "5"));
		assertEquals("Please enter Amount !", transfer(t, "1002", ""));
		assertEquals("Insufficient Balance In Master Pin", transfer(t, "1002", "100"));
		assertEquals("Invalid Account", transfer(t, "9999", "5"));
		assertEquals("You are trying to transfer the amount yourself", transfer(t, "1001", "5"));
		assertEquals("Negative / 0 Value is  not allowed", transfer(t, "1002", "0"));
		assertEquals("25.00", this.softswitch.balance("1001"));
		// With the switch stopped, the request fails and gives the generic failure message.
		this.softswitch.stop();
		assertEquals("Transaction Failed!", transfer(t, "1002", "5"));
	}

	@Test
	public void transferHistoryListsTheTransfer() throws Exception
	{
		dial();
		transfer(open(R.id.action_transfer, Transaction.class), "1002", "5");
		ListView list = list(open(R.id.action_transferhistory, TransactionHistory.class));
		assertEquals(1, list.getCount());
		// Builds the first row's view straight from the adapter and joins its three text fields
		// with spaces.
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("From: 1001 To: 1002 Amount: $5.00", text(row.findViewById(R.id.record_from)) + " "
			+ text(row.findViewById(R.id.record_to)) + " " + text(row.findViewById(R.id.record_amount)));
	}

	@Test
	public void historiesWithoutRecordsSayNoRecordFound() throws Exception
	{
		dial();
		noRecords(R.id.action_transferhistory, TransactionHistory.class);
		// Both history screens must report no records, since a new test has made no transfer or
		// recharge.
		noRecords(R.id.action_rechargehistory, RechargeHistoryctivity.class);
	}

	@Test
	public void changedPasswordIsSavedAndRegistersTheAccount() throws Exception
	{
		dial();
		assertEquals("Are you sure?", change(open(R.id.action_changepassword, ChangePassword.class), "amber1001pw", "maple1001pw", "maple1001pw"));
		// The change first asks for confirmation, and only the positive button sends it. After
		// that, both the switch and the stored preference hold the new password.
		assertEquals("Password changed successfully", click(yes()));
		assertEquals("maple1001pw", this.softswitch.password("1001"));
		assertEquals("maple1001pw", pref("userName_password"));
		((TextView) this.main.findViewById(R.id.statusMsg)).setText("");
		this.engine.register();
		waitFor("registration with the new password", () -> status(this.main).equals("Registered"));
	}

	@Test
	public void changePasswordRefusesBadInputAndAWrongOldPassword() throws Exception
	{
		dial();
		ChangePassword c = open(R.id.action_changepassword, ChangePassword.class);
		assertEquals("Please enter old Password !", change(c, "", "maple1001pw", "maple1001pw"));
		assertEquals("Please enter New Password !", change(c, "amber1001pw", "", "maple1001pw"));
		assertEquals("Please enter confirm Password !", change(c, "amber1001pw", "maple1001pw", ""));
		// Each case differs from a valid form in one field. Here it is the 5-letter new password,
		// so the message names the length rule.
		assertEquals("New password Must Be Above 7 Letters !", change(c, "amber1001pw", "maple", "maple"));
		assertEquals("New password & confirm Password Did't Match !", change(c, "amber1001pw", "maple1001pw", "maple1002pw"));
		// A wrong old password passes the form checks and is refused only by the server after
		// confirmation, so both copies of the password stay unchanged.
		change(c, "wrong1001pw", "maple1001pw", "maple1001pw");
		assertEquals("Invalid old password", click(yes()));
		assertEquals("amber1001pw", this.softswitch.password("1001"));
		assertEquals("amber1001pw", pref("userName_password"));
	}

	@Test
	public void checkRatesShowsTheRateForANumber() throws Exception
	{
		dial();
		CheckRatesActivity r = open(R.id.action_checkrates, CheckRatesActivity.class);
		assertEquals("Please enter Number !", click(button(r)));
		type(r, R.id.rate_number, "442071234567");
		button(r).performClick();
		// The result reads Loading until the server answers, so the test waits for that text to
		// change.
		waitFor("the rate", () -> !text(r.findViewById(R.id.rate_result)).startsWith("Loading"));
		assertEquals("Rate to 44: $0.03/min", text(r.findViewById(R.id.rate_result)));
	}

	@Test
	public void myAccountShowsNameCodeAndBalance() throws Exception
	{
		StartActivity login = loginScreen();
		// A display name is typed before login so that my account shows a Name line. This test
		// builds MainActivity itself rather than through dial().
		type(login, R.id.dispName, "Amber");
		this.main = Robolectric.buildActivity(MainActivity.class, logIn(login, "1234", "1001", "amber1001pw")).setup().get();
		waitFor("the balance", () -> text(this.main.findViewById(R.id.balance)).equals("Balance:$25.00"));
		assertEquals("Name: Amber\nUsername: 1001\nOperator code: 1234\nBalance: $25.00",
			text(open(R.id.action_myaccount, myaccount.class).findViewById(R.id.account_info)));
	}

	@Test
	public void aboutShowsTheAppsNameAndVersion() throws Exception
	{
		dial();
		assertEquals("Dialer\nVersion 1.0", text(open(R.id.action_about, aboutus.class).findViewById(R.id.about_info)));
	}

	@Test
	public void aPinCreditsTheBalanceOnce() throws Exception
	{
		dial();
		rechargepin r = open(R.id.action_rechargepin, rechargepin.class);
		assertEquals("Please enter PIN !", recharge(r, ""));
		// The same PIN credits $5.00 once and is refused the second time, so the balance goes from
		// 25.00 to 30.00, not 35.00.
		assertEquals("Recharged $5.00", recharge(r, "111122223333"));
		assertEquals("PIN already used", recharge(r, "111122223333"));
		assertEquals("30.00", this.softswitch.balance("1001"));
	}

	@Test
	public void rechargeHistoryListsTheRecharge() throws Exception
	{
		dial();
		recharge(open(R.id.action_rechargepin, rechargepin.class), "111122223333");
		ListView list = list(open(R.id.action_rechargehistory, RechargeHistoryctivity.class));
		assertEquals(1, list.getCount());
		// The row masks the PIN's middle four digits: 111122223333 shows as 1111****3333.
		assertEquals("PIN 1111****3333   $5.00", text(list.getAdapter().getView(0, null, list).findViewById(android.R.id.text1)));
	}

	private void dial() throws Exception
	{
		this.main = dialScreen("1001", "amber1001pw");
	}

	private <T extends Activity> T open(int item, Class<T> screen)
	{
		this.main.onOptionsItemSelected(new RoboMenuItem(item));
		Intent intent = shadowOf(this.main).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	private static String transfer(Transaction t, String to, String amount) throws Exception
	{
		type(t, R.id.to_acc_no, to);
		type(t, R.id.amt_transact, amount);
		return click(button(t));
	}

	private static String change(ChangePassword c, String old, String fresh, String again) throws Exception
	{
		type(c, R.id.oldpassword, old);
		type(c, R.id.newpassword, fresh);
		type(c, R.id.confpassword, again);
		return click(button(c));
	}

	private static String recharge(rechargepin r, String pin) throws Exception
	{
		type(r, R.id.recharge_pin, pin);
		return click(button(r));
	}

	private void noRecords(int item, Class<? extends Activity> screen) throws Exception
	{
		// Clears older dialogs so the wait sees only this screen's dialog. Confirming that dialog
		// must finish the history screen.
		ShadowAlertDialog.reset();
		Activity history = open(item, screen);
		waitFor("the dialog", () -> dialog() != null);
		assertEquals("No Record Found !", dialog());
		yes().performClick();
		idle();
		assertTrue(history.isFinishing());
	}

	private static ListView list(Activity history) throws Exception
	{
		ListView list = history.findViewById(R.id.list_view);
		waitFor("the list", () -> list.getAdapter() != null);
		return list;
	}

	/** Clicks, and gives the text of the toast or the dialog that answers. */
	private static String click(View view) throws Exception
	{
		// Both shadows are reset first so an earlier answer is not taken for this one. A toast
		// wins when both a toast and a dialog appear.
		ShadowToast.reset();
		ShadowAlertDialog.reset();
		view.performClick();
		waitFor("an answer", () -> ShadowToast.shownToastCount() > 0 || dialog() != null);
		return ShadowToast.shownToastCount() > 0 ? ShadowToast.getTextOfLatestToast() : dialog();
	}

	private static String dialog()
	{
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// A ProgressDialog counts as no answer, so a busy indicator is never read as the message.
		return dialog == null || dialog instanceof ProgressDialog ? null : shadowOf(dialog).getMessage().toString();
	}

	private static Button yes()
	{
		return ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE);
	}

	private static View button(Activity screen)
	{
		// The form is the first child of the content view, and the first Button among its direct
		// children is returned. This relies on every form having such a Button.
		ViewGroup form = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
		for (int i = 0;; i++)
			if (form.getChildAt(i) instanceof Button)
				return form.getChildAt(i);
	}

	private static String text(View view)
	{
		return ((TextView) view).getText().toString();
	}
}
