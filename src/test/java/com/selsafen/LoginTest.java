/*
 * Tests the login screen against the softswitch. A good login must open MainActivity and store the
 * host, port, operator code and an opcode database row. Each kind of failure must return no next
 * screen and give its own message, told apart by the alert or the latest toast. The test also
 * covers the show-password and auto-login boxes and the re-login after a server change.
 */
package com.selsafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.widget.CheckBox;
import android.widget.EditText;

import com.jeoprime.dialer.app.R;
import com.selsafen.db.DatabaseHelper;
import com.selsafen.ui2.AppPrefs;
import com.selsafen.ui2.MainActivity;
import com.selsafen.ui2.StartActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends DialerTest
{
	@Test
	public void logInWithOperatorCodeOpensTheDialScreenWithTheServerStored() throws Exception
	{
		Intent next = logIn(loginScreen(), "1234", "1001", "amber1001pw");
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("127.0.0.1", pref("user_host"));
		// The stored port is the provisioning port that DialerTest set, and the operator code is
		// stored with an opc prefix.
		assertEquals(String.valueOf(AppPrefs.provisioningPort), pref("userName_port"));
		assertEquals("opc1234", pref("opcode"));
		assertEquals(1, new DatabaseHelper(RuntimeEnvironment.getApplication()).rawQuery("select * from opcode where userName='1001'").getCount());
	}

	@Test
	public void eachFailedLoginSaysWhy() throws Exception
	{
		StartActivity login = loginScreen();
		// A blank password gives an alert asking for credentials rather than a toast.
		assertNull(logIn(login, "1234", "1001", ""));
		assertEquals("Please enter credentials !", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		assertNull(logIn(login, "9999", "1001", "amber1001pw"));
		assertEquals("Invalid opcode!", ShadowToast.getTextOfLatestToast());

		// With the switch silent, logIn gives up after its 6 s, so the test keeps waiting for the
		// app's own timeout toast.
		this.softswitch.setAnswering(false);
		assertNull(logIn(login, "1234", "1001", "amber1001pw"));
		waitFor("the timeout", () -> "Connection Timeout!".equals(ShadowToast.getTextOfLatestToast()));

		// Taking away the active network makes the login answer with the connectivity toast.
		shadowOf((ConnectivityManager) login.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertNull(logIn(login, "1234", "1001", "amber1001pw"));
		assertEquals("Please Check your Internet Connection", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void autoLoginOpensTheDialScreenAndTheBoxesWork() throws Exception
	{
		StartActivity login = loginScreen();
		EditText password = (EditText) login.findViewById(R.id.password);
		((CheckBox) login.findViewById(R.id.showpassword)).setChecked(true);
		// Checking showpassword must drop the mask and set the input class to plain text;
		// unchecking restores the mask.
		assertFalse(password.getTransformationMethod() instanceof PasswordTransformationMethod);
		assertEquals(InputType.TYPE_CLASS_TEXT, password.getInputType() & InputType.TYPE_MASK_CLASS);
		((CheckBox) login.findViewById(R.id.showpassword)).setChecked(false);
		assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);

		((CheckBox) login.findViewById(R.id.autologin)).setChecked(true);
		logIn(login, "1234", "1001", "amber1001pw");
		// Because the previous login stored autologin, a freshly launched login screen finishes
		// itself and starts MainActivity with no typing.
		StartActivity again = loginScreen();
		assertTrue(again.isFinishing());
		assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aChangeInServerLogsInAgainByItself() throws Exception
	{
		logIn(loginScreen(), "1234", "1001", "amber1001pw");
		// change_In_Server makes the screen refill the stored operator code and log in without a
		// click. Idling 700 ms of looper time runs any task posted with a delay up to that long.
		StartActivity login = Robolectric.buildActivity(StartActivity.class, new Intent().putExtra("change_In_Server", true)).setup().get();
		assertEquals("1234", ((EditText) login.findViewById(R.id.opTxt)).getText().toString());
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(700));
		waitFor("the dial screen", () -> login.isFinishing());
		assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
	}
}
