package com.selsafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;

import com.selsafen.ui2.AppPrefs;
import com.selsafen.ui2.MainActivity;

import org.junit.Test;

public class LoginTest extends DialerTest
{
	@Test
	public void logInWithOperatorCodeOpensTheDialScreenWithTheServerStored() throws Exception
	{
		Intent next = logIn(loginScreen(), "1234", "1001", "amber1001pw");
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("127.0.0.1", pref("user_host"));
		assertEquals(String.valueOf(AppPrefs.provisioningPort), pref("userName_port"));
		assertEquals("opc1234", pref("opcode"));
	}
}
