/*
 * Shows the app's settings screen, backed by a private shared-preferences file named "public", and
 * offers static readers and writers that other classes use to turn stored values into decisions.
 * onCreate loads the layout, fills the list choices and the mobile-number field, and wires the
 * network-usage dialog. onResume registers this activity as a preference listener and refreshes
 * summaries, and onPause unregisters it, so summaries and the boot-receiver toggle only react
 * while the screen is in front. The static helpers read the same keys through App.getPreferences()
 * and supply a default when a key is absent.
 */
package ocs.android;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.preference.RingtonePreference;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.util.TypedValue;
import android.view.View;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import ocs.core.Contact;

public class PreferencesActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
	/**
	 * Used both as a preference key and as a prefix: onSharedPreferenceChanged tests
	 * key.startsWith(POWER), so POWER_WAKE and POWER_NETWORK changes also trigger refreshPowers.
	 */
	private final static String POWER = "pref.power";
	private final static String BOOT = "pref.boot"; //$NON-NLS-1$
	private final static String IDLE = "pref.idle"; //$NON-NLS-1$
	private final static String PHONEBUSY = "pref.phonebusy"; //$NON-NLS-1$
	private final static String POWER_WAKE = "pref.power.wake"; //$NON-NLS-1$
	private final static String POWER_NETWORK = "pref.power.network"; //$NON-NLS-1$
	private final static String LOGINAVAILABILITY = "pref.loginavailability"; //$NON-NLS-1$
	private final static String THREEG = "pref.3g"; //$NON-NLS-1$
	private final static String PUBLISHMOBILE = "pref.publishmobile"; //$NON-NLS-1$
	private final static String NOTIFY_DISCONNECT = "pref.notify.disconnect"; //$NON-NLS-1$
	private final static String TRUST_CERT = "pref.trustcert"; //$NON-NLS-1$
	private final static String CLEAR_CERT = "pref.clearcert"; //$NON-NLS-1$
	private final static String ASKLOGOUT = "pref.ask.logout"; //$NON-NLS-1$
	private final static String NOTIFY_INCONVERSATION = "pref.notify.inconversation"; //$NON-NLS-1$
	private final static String NOTIFY_SOUND = "pref.sound"; //$NON-NLS-1$
	private final static String NOTIFY_VIBRATE = "pref.vibe"; //$NON-NLS-1$
	private final static String NOTIFY_SPEAK = "pref.notify.speak"; //$NON-NLS-1$
	private final static String DISPLAY_FONTSIZE = "pref.display.fontsize"; //$NON-NLS-1$
	/**
	 * Choices are stored as strings because ListPreference saves its entry values as strings;
	 * vibrate and speak share the codes "0", "1" and "2".
	 */
	private final static String VIBE_NEVER = "0"; //$NON-NLS-1$
	private final static String VIBE_WHENSILENT = "1"; //$NON-NLS-1$
	private final static String VIBE_ALWAYS = "2"; //$NON-NLS-1$
	private final static String SPEAK_NEVER = "0"; //$NON-NLS-1$
	private final static String SPEAK_WHENHEADSET = "1"; //$NON-NLS-1$
	private final static String SPEAK_ALWAYS = "2"; //$NON-NLS-1$

	private App app;
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (App)getApplication();
        // Name and mode must be set before addPreferencesFromResource so the inflated preferences
        // read and write that file.
        getPreferenceManager().setSharedPreferencesName("public");
        getPreferenceManager().setSharedPreferencesMode(MODE_PRIVATE);
        addPreferencesFromResource(R.xml.preferences);

		Preference network = findPreference(POWER_NETWORK);
		network.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				askNetwork();
				return true;
			}
		});
		// Clearing certificates is offered only while a key store exists; the clear dialog
		// disables it again afterwards.
		findPreference(CLEAR_CERT).setEnabled(app.hasKeyStore());

		final EditTextPreference publishMobile = (EditTextPreference)findPreference(PUBLISHMOBILE);
		// A failure here is ignored and the field keeps its default text input.
		try { publishMobile.getEditText().setInputType(InputType.TYPE_CLASS_PHONE); }
		catch (Throwable ok) {}
		// Returning true lets the preference persist the value after it is shown as the summary
		// and published as the self contact's mobile number.
		publishMobile.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				String val = newValue.toString();
				publishMobile.setSummary(val);
				app.getOcs().getSelf().publish(Contact.Phone.Type.mobile, val);
				return true;
			}
		});
		// A stored value wins, even when empty; otherwise the device's line number is shown but
		// not saved until the user confirms.
		String val = getPublishMobile(app);
		publishMobile.setText(val);
		if (val.length() > 0) {
			publishMobile.setSummary(val);
		} else {
			publishMobile.setSummary(R.string.pref_publishmobile_unset);
		}
		
		ListPreference vibe = (ListPreference)findPreference(NOTIFY_VIBRATE);
		vibe.setEntries(new String[] {
			getString(R.string.pref_notify_vibrate_never),
			getString(R.string.pref_notify_vibrate_silent),
			getString(R.string.pref_notify_vibrate_always)});
		vibe.setEntryValues(new String[] {
			VIBE_NEVER,
			VIBE_WHENSILENT,
			VIBE_ALWAYS});
		// Defaults to "when silent", matching isNotifyVibrate, where an absent value falls through
		// to the ringer-mode check.
		vibe.setValue(app.getPreferences().getString(NOTIFY_VIBRATE, VIBE_WHENSILENT));

		ListPreference speak = (ListPreference)findPreference(NOTIFY_SPEAK);
		speak.setEntries(new String[] {
				getString(R.string.pref_notify_speak_never),
				getString(R.string.pref_notify_speak_headset),
				getString(R.string.pref_notify_speak_always)});
		speak.setEntryValues(new String[] {
				SPEAK_NEVER,
				SPEAK_WHENHEADSET,
				SPEAK_ALWAYS});
		speak.setValue(app.getPreferences().getString(NOTIFY_SPEAK, SPEAK_NEVER));
		
		ListPreference fontsize = (ListPreference)findPreference(DISPLAY_FONTSIZE);
		fontsize.setEntries(new String[] {
				getString(R.string.pref_thedefault),
				"10",
				"12",
				"14",
				"16",
				"18",
				"20",
				"22"});
		// "-1" stands for the default size; setTextSize applies only positive values, so that
		// choice leaves views unchanged.
		fontsize.setEntryValues(new String[] {
				"-1",
				"10",
				"12",
				"14",
				"16",
				"18",
				"20",
				"22"});
		fontsize.setValue(app.getPreferences().getString(DISPLAY_FONTSIZE, "-1"));
	}

	@Override
	protected void onResume() {
		super.onResume();
		app.getPreferences().registerOnSharedPreferenceChangeListener(this);
		refreshPowers();
		refreshNotifications();
	}

	@Override
	protected void onPause() {
		app.getPreferences().unregisterOnSharedPreferenceChangeListener(this);
		super.onPause();
	}
	
	private static int getNetworkUsage(App app) {
		// Defaults to 50 when nothing has been saved; getNetworkTimeout clamps whatever is read
		// into 0..100.
		return app.getPreferences().getInt(POWER_NETWORK, 50);
	}
	
	/**
	 * For example, 0 gives the minimum summary, 100 the maximum summary, and 35 the away summary
	 * formatted with 35.
	 */
	private String getNetworkUsageAsString(int usage) {
		switch (usage) {
		case 0: return getString(R.string.pref_power_network_min_summary);
		case 100: return getString(R.string.pref_power_network_max_summary);
		default: return getString(R.string.pref_power_network_away_summary, usage);
		}
	}

	/**
	 * The label refreshes only when the user releases the seek bar, not while dragging. OK commits
	 * the progress, which fires onSharedPreferenceChanged through the POWER prefix and updates the
	 * summary; cancel discards it.
	 */
	private void askNetwork() {
		View view = getLayoutInflater().inflate(R.layout.network, null);
		
		final TextView usage = (TextView)view.findViewById(R.id.usage);
		usage.setText(getNetworkUsageAsString(getNetworkUsage(app)));
		
		final SeekBar scale = ((SeekBar)view.findViewById(R.id.scale));
		scale.setProgress(getNetworkUsage(app));
		scale.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				usage.setText(getNetworkUsageAsString(seekBar.getProgress()));
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {}
		});

		new AlertDialog.Builder(this)
		.setTitle(R.string.pref_power_network)
		.setView(view)
		.setPositiveButton(android.R.string.ok, new OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				app.getPreferences().edit().putInt(POWER_NETWORK, scale.getProgress()).commit();
			}
		})
		.setNegativeButton(android.R.string.cancel, null)
		.show();
	}
	
	/**
	 * Falls back to the device line number, trimmed, only when the key is absent, and returns ""
	 * when the device reports none, so callers never receive null.
	 */
	static String getPublishMobile(App app) {
		String val = app.getPreferences().getString(PUBLISHMOBILE, null);
		if (val == null) {
			val = ((TelephonyManager)app.getSystemService(Context.TELEPHONY_SERVICE)).getLine1Number();
			if (val != null) {
				val = val.trim();
			} else {
				val = "";
			}
		}
		return val;
	}
	
	static boolean isNotifyInConversation(App app) {
		return app.getPreferences().getBoolean(NOTIFY_INCONVERSATION, false);
	}

	/**
	 * An absent key yields the system default notification sound, an empty stored string yields
	 * null (no sound), and any other string is parsed as a URI.
	 */
	static Uri getNotifySound(App app) {
		Uri toneuri = null;
		String notifyTone = app.getPreferences().getString(NOTIFY_SOUND, null);
		if (notifyTone == null) {
			toneuri = Settings.System.DEFAULT_NOTIFICATION_URI;
		} else if (!"".equals(notifyTone)) { //$NON-NLS-1$
			toneuri = Uri.parse(notifyTone);
		}
		return toneuri;
	}
	
	static boolean isIdleOnScreenOff(App app) {
		return app.getPreferences().getBoolean(IDLE, true);
	}

	static boolean isBusyOnPhoneActive(App app) {
		return app.getPreferences().getBoolean(PHONEBUSY, true);
	}
	
	static boolean isKeepAwake(App app) {
		return app.getPreferences().getBoolean(POWER_WAKE, false);
	}
	
	/**
	 * Converts a base timeout using the usage setting and the machine presence, with integer
	 * arithmetic. With timeout 600 and usage 50: idle gives 600*50/100/2 = 150, away gives 300,
	 * any other presence gives 0. Usage 0 keeps 600 regardless of presence, and usage 100 always
	 * gives 0.
	 */
	static int getNetworkTimeout(App app, int timeout) {
		int usage = getNetworkUsage(app);
		if (usage < 0) usage = 0;
		if (usage > 100) usage = 100;
		
		switch (usage) {
		case 0: return timeout;
		case 100: return 0;
		default:
			switch (app.getOcs().getMachinePresence()) {
			case Contact.AVAILABILITY_IDLE: return timeout * (100 - usage) / 100 / 2;
			case Contact.AVAILABILITY_AWAY: return timeout * (100 - usage) / 100;
			default: return 0;
			}
		}
	}
	
	static boolean isUse3G(App app) {
		return app.getPreferences().getBoolean(THREEG, true);
	}

	static boolean isNotifyDisconnect(App app) {
		return app.getPreferences().getBoolean(NOTIFY_DISCONNECT, false);
	}

	/**
	 * "0" and "2" decide directly; "1", an absent key or any other value falls through to the
	 * ringer mode, where silent or vibrate mode means vibrate.
	 */
	static boolean isNotifyVibrate(App app) {
		String val = app.getPreferences().getString(NOTIFY_VIBRATE, null);
		if (val != null) {
			if (VIBE_NEVER.equals(val)) {
				return false;
			} else if (VIBE_ALWAYS.equals(val)) {
				return true;
			}
		}

		AudioManager am = (AudioManager)app.getSystemService(Context.AUDIO_SERVICE);
		switch (am.getRingerMode()) {
		case AudioManager.RINGER_MODE_SILENT:
		case AudioManager.RINGER_MODE_VIBRATE:
			return true;
		}
		return false;
	}
	
	static boolean isTrustCerts(App app) {
		return app.getPreferences().getBoolean(TRUST_CERT, true);
	}
	
	/**
	 * An off-hook phone suppresses speech whatever the setting; "1" or an unknown value speaks
	 * only when a headset is present.
	 */
	static boolean isNotifySpeak(App app) {
		if (app.isOffHook()) return false;
		
		String val = app.getPreferences().getString(NOTIFY_SPEAK, SPEAK_NEVER);
		if (val != null) {
			if (SPEAK_NEVER.equals(val)) {
				return false;
			} else if (SPEAK_ALWAYS.equals(val)) {
				return true;
			}
		}

		return app.isHeadset();
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		if (key.startsWith(POWER) ) {
			refreshPowers();
		}
		if ( NOTIFY_VIBRATE.equals(key) || NOTIFY_SOUND.equals(key) || NOTIFY_SPEAK.equals(key) ) {
			refreshNotifications();
		}
		// Enables or disables the boot receiver component to match the stored flag; DONT_KILL_APP
		// keeps the running process alive while the component state changes.
		if ( BOOT.equals(key) ) {
			app.getPackageManager().setComponentEnabledSetting( 
				new ComponentName( app, BootReceiverImpl.class ),
				sharedPreferences.getBoolean( BOOT, false ) ? 
					PackageManager.COMPONENT_ENABLED_STATE_ENABLED :
						PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
				PackageManager.DONT_KILL_APP );
		}
	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, final Preference preference) {
		if (THREEG.equals(preference.getKey())) { 
			// Re-checks the network so a changed 3G setting takes effect.
			app.checkNetwork();
		} else if (CLEAR_CERT.equals(preference.getKey())) {
			new AlertDialog.Builder(this)
			.setTitle(R.string.pref_clearcert_detail)
			.setMessage(R.string.pref_clearcert_warn)
			.setPositiveButton(android.R.string.ok, new OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					app.clearKeystore();
					preference.setEnabled(false);
				}
			}).setNegativeButton(android.R.string.cancel, null)
			.show();
		} else {
			return super.onPreferenceTreeClick(preferenceScreen, preference);
		}
		
		return true;
	}
	
	/**
	 * Summaries mirror the stored values: the sound summary follows getNotifySound's null/non-null
	 * result, and each list shows the label of its current entry.
	 */
	private void refreshNotifications() {
		RingtonePreference sound = (RingtonePreference)findPreference(NOTIFY_SOUND);
		sound.setSummary(getNotifySound(app) == null ? 
				R.string.pref_notify_sound_off : 
					R.string.pref_notify_sound_on );
		
		ListPreference vibe = (ListPreference)findPreference(NOTIFY_VIBRATE);
		vibe.setSummary(vibe.getEntry());
		
		ListPreference speak = (ListPreference)findPreference(NOTIFY_SPEAK);
		speak.setSummary(speak.getEntry());
	}
	
	private void refreshPowers() {
		Preference prefs = findPreference(POWER);
		boolean keepAwake = isKeepAwake(app); 
		prefs.setSummary(keepAwake ? R.string.pref_power_wake_on : R.string.pref_power_wake_off);
		prefs = findPreference(POWER_NETWORK);
		prefs.setSummary(getNetworkUsageAsString(getNetworkUsage(app)));
		
		// Lets the displayed list pick up the new summaries.
		onContentChanged();
	}
	
	static boolean isAskLogout(App app) {
		// Defaults to true, so the logout question is asked until setAskLogout stores false.
		return app.getPreferences().getBoolean(ASKLOGOUT, true);
	}
	
	static void setAskLogout(App app, boolean value) {
		app.getPreferences().edit().putBoolean(ASKLOGOUT, value).commit();
	}
	
	/**
	 * Defaults to available when no login availability has been saved.
	 */
	static int getLoginAvailability(App app) {
		return app.getPreferences().getInt(LOGINAVAILABILITY, Contact.AVAILABILITY_AVAILABLE);
	}
	
	static void setLoginAvailability(App app, int value) {
		app.getPreferences().edit().putInt(LOGINAVAILABILITY, value).commit();
	}

	/**
	 * A missing or unparsable stored size leaves size at -1, and only positive sizes are applied,
	 * in dip units.
	 */
	static void setTextSize(TextView view, App app) {
		int size = -1;
		try {
			size = Integer.parseInt(app.getPreferences().getString(DISPLAY_FONTSIZE, "-1"));
		} catch (Throwable ignore) {}
		
		if (size > 0) {
			view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
		}
	}
}
