/*
 * Builds LoginActivity through its full lifecycle with Robolectric and no server. It checks that
 * the form fields are shown, that the version text ends with a space and the current year, and
 * that starting the screen started TaskRemoveListenedService.
 */
package com.ixlelio.mailboxuser.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.ixlelio.mailboxuser.activity.uiactivity.LoginActivity;
import com.ixlelio.mailboxuser.activity.util.TaskRemoveListenedService;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

	@Test
	public void startShowsTheFormAndStartsTheTaskService() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertTrue(login.findViewById(R.id.user_name).isShown());
		assertTrue(login.findViewById(R.id.password).isShown());
		String copyright = ((TextView) login.findViewById(R.id.version)).getText().toString();
		// The year is read when the test runs, and the full text is the failure message.
		assertTrue(copyright, copyright.endsWith(" " + Calendar.getInstance().get(Calendar.YEAR)));
		// Takes the first service start the shadow recorded; if none was started, getComponent
		// fails on null.
		Intent service = shadowOf(login).getNextStartedService();
		assertEquals(TaskRemoveListenedService.class.getName(), service.getComponent().getClassName());
	}
}
