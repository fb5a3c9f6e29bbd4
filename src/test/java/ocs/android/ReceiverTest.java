/*
 * Sends broadcasts to the running app, then checks the app's own session state or what bob's
 * session sees of alice. Remote-control intents must be ignored, and screen off and on switch
 * between idle and available. Mobile data is used only when pref.3g allows it. The boot receiver,
 * enabled from the preferences, signs in only once credentials have been remembered.
 */
package ocs.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.CheckBox;
import android.widget.TextView;

import ocs.core.Contact;
import ocs.core.OCS;
import ocs.core.State;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Broadcasts to ReceiverImpl and the start at boot. Headset, the screen-off alarm and WAKEUP are in AppTest,
 * shutdown in SignInTest.
 */
public class ReceiverTest extends Harness
{
	@Test
	public void refusesRemoteControlInThisFreeBuild()
	{
		OCS bob = peer("bob@example.com", "bob");
		signIn("alice@example.com", "alice");
		// Neither remote-control broadcast should have any effect: the state stays Online and the
		// availability stays available.
		app().sendBroadcast(new Intent("ocs.android.SET_AVAILABILITY").putExtra(ReceiverImpl.EXTRA_AVAILABILITY, "busy"));
		app().sendBroadcast(new Intent("ocs.android.LOGOUT"));
		idle();
		assertEquals(State.Online, app().getOcs().getState());
		// The note works as a marker. Once bob sees it, anything the broadcasts would have
		// published before it has had time to arrive, which makes the availability check below
		// meaningful.
		app().getOcs().publishNote("after the broadcasts");
		Contact alice = bob.getContact("sip:alice@example.com");
		assertTrue(waitFor(() -> "after the broadcasts".equals(alice.getNote())));
		assertEquals(Contact.AVAILABILITY_AVAILABLE, alice.getAvailability());

		app().logout();
		assertTrue(waitFor(() -> app().getOcs().getState() == State.Offline));
		// A LOGIN broadcast while Offline must not sign in either.
		app().sendBroadcast(new Intent("ocs.android.LOGIN"));
		idle();
		assertEquals(State.Offline, app().getOcs().getState());
	}

	@Test
	public void showsInactiveWhileTheScreenIsOff()
	{
		OCS bob = peer("bob@example.com", "bob");
		signIn("alice@example.com", "alice");
		Contact alice = bob.getContact("sip:alice@example.com");
		assertTrue(waitFor(() -> alice.getAvailability() == Contact.AVAILABILITY_AVAILABLE));
		// Screen off is expected to publish idle, and screen on to publish available again.
		app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		assertTrue(waitFor(() -> alice.getAvailability() == Contact.AVAILABILITY_IDLE));
		app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		assertTrue(waitFor(() -> alice.getAvailability() == Contact.AVAILABILITY_AVAILABLE));
	}

	@Test
	public void usesMobileDataOnlyWhenAllowed()
	{
		ConnectivityManager network = (ConnectivityManager)app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Makes the active network a connected mobile one, so the pref.3g setting decides whether
		// it may be used.
		shadowOf(network).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		app().getPreferences().edit().putBoolean("pref.3g", false).commit();
		// Sent after the preference is committed, so whatever the app reads on this broadcast
		// already includes the new value.
		app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		login(url(), "alice@example.com", "alice");
		// Sign-in is refused with the no-network message rather than attempted.
		assertTrue(waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
		assertEquals(app().getString(R.string.nologin_nonetwork),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		app().getPreferences().edit().putBoolean("pref.3g", true).commit();
		app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		signIn("alice@example.com", "alice");
	}

	@Test
	public void signsInAtBootWhenSetAndRemembered() throws Exception
	{
		ComponentName receiver = new ComponentName(app(), BootReceiverImpl.class);
		PackageManager packages = app().getPackageManager();
		// The boot receiver starts disabled and is enabled only by clicking pref.boot.
		assertFalse(packages.getReceiverInfo(receiver, PackageManager.MATCH_DISABLED_COMPONENTS).enabled);
		PreferencesActivity prefs = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
		prefs.findPreference("pref.boot").performClick(prefs.getPreferenceScreen());
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, packages.getComponentEnabledSetting(receiver));
		Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
		app().sendBroadcast(boot);
		idle();
		// With no credentials remembered, the boot broadcast leaves the session Offline.
		assertEquals(State.Offline, app().getOcs().getState());

		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).create().get();
		((TextView)login.findViewById(R.id.server)).setText(url());
		((TextView)login.findViewById(R.id.user)).setText("alice@example.com");
		((TextView)login.findViewById(R.id.password)).setText("alice");
		((CheckBox)login.findViewById(R.id.remember)).setChecked(true);
		login.findViewById(R.id.login).performClick();
		assertTrue(waitFor(() -> app().getOcs().getState() == State.Online));
		app().logout();
		assertTrue(waitFor(() -> app().getOcs().getState() == State.Offline));
		// The same boot intent as before now signs in with the remembered credentials.
		app().sendBroadcast(boot);
		assertTrue(waitFor(() -> app().getOcs().getState() == State.Online));
	}
}
