/*
 * Drives LoginActivity and ContactsActivity through several flows: a successful sign-in, failed
 * ones, sign-out from the menu and by shutdown, and sign-in with a chosen availability. Failures
 * are read from the latest AlertDialog through message(). A peer session checks the availability
 * others see.
 */
package ocs.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;

import java.util.Arrays;

import ocs.core.Contact;
import ocs.core.OCS;
import ocs.core.State;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Sign in, the failures LoginActivity shows, sign out, the login availability.
 * Run alone, the first test starts the app signed in to the stand-in server.
 */
public class SignInTest extends Harness
{
	@Test
	public void signsInAndShowsTheContactList()
	{
		LoginActivity login = signIn("alice@example.com", "alice").get();
		// LoginActivity starts the contact list itself once signed in. The started intent is only
		// recorded, so the test waits for it and builds the activity from it.
		assertTrue(waitFor(() -> shadowOf(login).peekNextStartedActivity() != null));
		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(ContactsActivity.class.getName(), next.getComponent().getClassName());
		ContactsActivity contacts = Robolectric.buildActivity(ContactsActivity.class, next).setup().visible().get();
		ListView list = (ListView)contacts.findViewById(R.id.contacts);
		// The list is filled asynchronously, so the names are polled until they match.
		assertTrue(waitFor(() -> ContactsTest.names(list).equals(Arrays.asList("Bob Builder", "Carol Cooper"))));
	}

	@Test
	public void showsWhySignInFails()
	{
		Robolectric.buildActivity(LoginActivity.class).setup();
		// A fresh LoginActivity opens the wizard dialog, identified here by its title.
		assertEquals(app().getString(R.string.wizard_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		login(url(), "alice@example.com", "wrong");
		// A wrong password makes the dialog show the bad-credentials message.
		assertTrue(waitFor(() -> app().getString(R.string.nologin_badcredentials_email).equals(message())));
		// The reserved .invalid domain never resolves, so this gives the bad-host message and the
		// session stays Offline.
		login("http://nohost.invalid", "alice@example.com", "alice");
		assertTrue(waitFor(() -> app().getString(R.string.nologin_badhost).equals(message())));
		assertEquals(State.Offline, app().getOcs().getState());
	}

	@Test
	public void signsOutAskingUntilToldNotTo()
	{
		signIn("alice@example.com", "alice");
		ContactsActivity contacts = Robolectric.buildActivity(ContactsActivity.class).setup().get();
		shadowOf(contacts).clickMenuItem(R.id.logoff);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app().getString(R.string.confirm), shadowOf(ask).getMessage());
		assertEquals(State.Online, app().getOcs().getState());
		// Neutral signs out and, as the second round shows, also stops the question from being
		// asked again.
		ask.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		assertTrue(waitFor(() -> app().getOcs().getState() == State.Offline));
		// Signing out also finishes the contact list.
		assertTrue(contacts.isFinishing());

		signIn("alice@example.com", "alice");
		contacts = Robolectric.buildActivity(ContactsActivity.class).setup().get();
		shadowOf(contacts).clickMenuItem(R.id.logoff);
		// No new dialog appears: the latest is still the first one, and sign-out starts at once.
		assertNotEquals(State.Online, app().getOcs().getState());
		assertEquals(ask, ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(waitFor(() -> app().getOcs().getState() == State.Offline));

		signIn("alice@example.com", "alice");
		app().sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
		assertTrue(waitFor(() -> app().getOcs().getState() == State.Offline));
	}

	@Test
	public void signsInWithTheAvailabilityPickedByLongPress()
	{
		OCS bob = peer("bob@example.com", "bob");
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// A long press on the login button opens an availability list instead of signing in, and
		// reports the event as handled.
		assertTrue(login.findViewById(R.id.login).performLongClick());
		// Item 1 is expected to be busy, as bob's view of alice confirms below.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		signIn("alice@example.com", "alice");
		Contact alice = bob.getContact("sip:alice@example.com");
		assertTrue(waitFor(() -> alice.getAvailability() == Contact.AVAILABILITY_BUSY));
	}

	private String message()
	{
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Null when no dialog has been shown yet, so waitFor keeps polling instead of failing on a
		// null dialog.
		return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
	}
}
