package ocs.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import ocs.core.State;

import org.junit.Test;

/**
 * Job 1: sign in, and the failures LoginActivity shows. Run alone, it starts the app signed in to the stand-in server.
 */
public class SignInTest extends Harness
{
	@Test
	public void signsInAndShowsTheContactList()
	{
		LoginActivity login = signIn("alice@example.com", "alice").get();
		assertTrue(waitFor(() -> shadowOf(login).peekNextStartedActivity() != null));
		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(ContactsActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(State.Online, app().getOcs().getState());
	}
}
