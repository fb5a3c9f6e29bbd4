/*
 * Checks the preferences screen: each listed setting's default summary, and the network-power
 * dialog's effect on its summary. It also checks that a mobile number and a font size set here
 * reach a peer and the search field. summary() renders a preference's row to read its summary
 * text, and click() clicks a preference as the screen would.
 */
package ocs.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.preference.EditTextPreference;
import android.util.TypedValue;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;


import ocs.core.Contact;
import ocs.core.OCS;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The preferences screen.
 */
public class PreferencesTest extends Harness
{
	/**
	 * Paired by index with SUMMARIES: KEYS[i] should show SUMMARIES[i] on a fresh screen, so both
	 * arrays must keep the same length and order.
	 */
	private static final String[] KEYS = { "pref.idle", "pref.phonebusy", "pref.publishmobile", "pref.3g", "pref.boot",
			"pref.power", "pref.trustcert", "pref.clearcert", "pref.sound", "pref.vibe", "pref.notify.disconnect",
			"pref.notify.inconversation", "pref.notify.speak" };
	private static final int[] SUMMARIES = { R.string.pref_idle_on, R.string.pref_phonebusy_on,
			R.string.pref_publishmobile_unset, R.string.pref_3g_on, R.string.pref_boot_off, R.string.pref_power_wake_off,
			R.string.pref_trustcert_on, R.string.pref_clearcert_detail, R.string.pref_notify_sound_on,
			R.string.pref_notify_vibrate_silent, R.string.pref_notify_disconnect_off,
			R.string.pref_notify_inconversation_off, R.string.pref_notify_speak_never };

	@Test
	public void showsEachSettingWithItsSummary()
	{
		PreferencesActivity prefs = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
		for (int i = 0; i < KEYS.length; i++)
			assertEquals(KEYS[i], app().getString(SUMMARIES[i]), summary(prefs, KEYS[i]));
		// This summary string takes a number, and a fresh screen is expected to show it with 50.
		assertEquals(app().getString(R.string.pref_power_network_away_summary, 50), summary(prefs, "pref.power.network"));

		click(prefs, "pref.power.network");
		AlertDialog network = ShadowAlertDialog.getLatestAlertDialog();
		((SeekBar)network.findViewById(R.id.scale)).setProgress(0);
		network.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(app().getString(R.string.pref_power_network_min_summary), summary(prefs, "pref.power.network"));
	}

	@Test
	public void publishesTheMobileNumberAndSizesText()
	{
		// Bob's session is opened first, so it can later look up the phones alice publishes.
		OCS bob = peer("bob@example.com", "bob");
		PreferencesActivity prefs = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
		click(prefs, "pref.publishmobile");
		((EditTextPreference)prefs.findPreference("pref.publishmobile")).getEditText().setText("+1 555 0100");
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		click(prefs, "pref.display.fontsize");
		AlertDialog sizes = ShadowAlertDialog.getLatestAlertDialog();
		// Item 6 of the font-size list; the last check expects the search field to use 20 dp text
		// after this.
		shadowOf(sizes).clickOnItem(6);
		sizes.dismiss(); // ListPreference closes it by a post to its window, which Robolectric's windows don't run
		idle();
		assertEquals("+1 555 0100", summary(prefs, "pref.publishmobile"));

		// The number was saved while signed out, and it reaches bob only after alice signs in.
		signIn("alice@example.com", "alice");
		Contact alice = bob.getContact("sip:alice@example.com");
		// Bob sees the number with its spaces removed: "+1 555 0100" becomes "+15550100".
		assertTrue(waitFor(() -> !alice.getPhones().isEmpty() && "+15550100".equals(alice.getPhones().get(0).getNumber())));
		TextView search = (TextView)Robolectric.buildActivity(SearchActivity.class).setup().get().findViewById(R.id.search);
		// 20 dp is converted to pixels with the current display metrics and compared within 0.01
		// px.
		assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, search.getResources().getDisplayMetrics()),
				search.getTextSize(), 0.01);
	}

	private static String summary(PreferencesActivity prefs, String key)
	{
		// Builds the row view on each call rather than finding it in the list, so the text
		// reflects the preference's current summary.
		View row = prefs.findPreference(key).getView(null, prefs.getListView());
		return String.valueOf(((TextView)row.findViewById(android.R.id.summary)).getText());
	}

	private static void click(PreferencesActivity prefs, String key)
	{
		prefs.findPreference(key).performClick(prefs.getPreferenceScreen());
	}
}
