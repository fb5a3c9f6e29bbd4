package ocs.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.PowerManager;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.telephony.TelephonyManager;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ocs.core.Contact;
import ocs.core.Conversation;
import ocs.core.Group;
import ocs.core.OCS;
import ocs.core.State;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowTextToSpeech;

import cwa.CwaServer;

/**
 * What App does around the screens: notifications, speech, a phone call, the offline store, feedback and power.
 */
public class AppTest extends Harness
{
	@Test
	public void notifiesSignInMessagesAndLostConnection() throws Exception
	{
		app().getPreferences().edit().putString("pref.sound", "content://tones/1").putString("pref.vibe", "2")
				.putBoolean("pref.notify.disconnect", true).commit();
		OCS bob = peer("bob@example.com", "bob");
		signIn("alice@example.com", "alice");
		String signedIn = app().getString(R.string.state_login);
		assertTrue(waitFor(() -> notification(signedIn) != null));
		assertTrue((notification(signedIn).flags & Notification.FLAG_ONGOING_EVENT) != 0);

		bob.startConversation(bob.getContact("sip:alice@example.com")).sendMessage("hello");
		assertTrue(waitFor(() -> notification("Bob Builder: hello") != null));
		Notification message = notification("Bob Builder: hello");
		assertEquals(Uri.parse("content://tones/1"), message.sound);
		assertNotNull(message.vibrate);
		assertEquals(ConversationActivity.class.getName(),
				shadowOf(message.contentIntent).getSavedIntent().getComponent().getClassName());

		app().logout();
		assertTrue(waitFor(() -> notification(signedIn) == null));
		String lost = app().getString(R.string.unreachable);
		assertNull(notification(lost));

		CwaServer own = new CwaServer(0, false, null);
		own.start();
		int port = own.getPort();
		login("http://127.0.0.1:" + port, "alice@example.com", "alice");
		assertTrue(waitFor(() -> app().getOcs().getState() == State.Online));
		own.stop();
		HttpServer noCwa = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		noCwa.start();
		try
		{
			assertTrue(waitFor(() -> notification(lost) != null));
		}
		finally
		{
			noCwa.stop(0);
		}
	}

	@Test
	public void speaksMessagesAsSetButNotDuringACall()
	{
		OCS bob = peer("bob@example.com", "bob");
		signIn("alice@example.com", "alice");
		Conversation chat = bob.startConversation(bob.getContact("sip:alice@example.com"));
		say(chat, "one");
		app().getOcs().getConversations().get(0).setRead();
		assertTrue(waitFor(chat::isConnected));
		speak("1");
		say(chat, "two");
		assertNull(ShadowTextToSpeech.getLastTextToSpeechInstance());

		app().sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
		say(chat, "three");
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		assertEquals("Bob says - three", shadowOf(tts).getLastSpokenText());

		app().sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
		speak("2");
		say(chat, "four");
		assertTrue(shadowOf(tts).getLastSpokenText().endsWith("four"));
		call(TelephonyManager.CALL_STATE_OFFHOOK);
		say(chat, "five");
		assertTrue(shadowOf(tts).getLastSpokenText().endsWith("four"));
	}

	@Test
	public void busyDuringACallWhileSet()
	{
		OCS bob = peer("bob@example.com", "bob");
		signIn("alice@example.com", "alice");
		Contact alice = bob.getContact("sip:alice@example.com");
		call(TelephonyManager.CALL_STATE_OFFHOOK);
		assertTrue(waitFor(() -> alice.getAvailability() == Contact.AVAILABILITY_BUSY));
		call(TelephonyManager.CALL_STATE_IDLE);
		assertTrue(waitFor(() -> alice.getAvailability() == Contact.AVAILABILITY_AVAILABLE));

		app().getPreferences().edit().putBoolean("pref.phonebusy", false).commit();
		call(TelephonyManager.CALL_STATE_OFFHOOK);
		app().getOcs().publishNote("on the phone");
		assertTrue(waitFor(() -> "on the phone".equals(alice.getNote())));
		assertEquals(Contact.AVAILABILITY_AVAILABLE, alice.getAvailability());
	}

	@Test
	public void keepsTheContactListForTheNextStart()
	{
		signIn("alice@example.com", "alice");
		assertTrue(waitFor(() -> "Carol Cooper".equals(app().getOcs().getContact("sip:carol@example.com").getName())));
		app().logout();
		assertTrue(waitFor(() -> app().getOcs().getState() == State.Offline));
		app().onCreate();
		OCS next = app().getOcs();
		assertTrue(waitFor(next::isContactListLoaded));
		assertEquals(State.Offline, next.getState());
		List<String> names = new ArrayList<String>();
		for (Contact c : next.getContacts())
			names.add(c.getName());
		for (Group g : next.getGroups())
			names.add(g.getName());
		assertTrue(names.toString(), names.containsAll(Arrays.asList("Bob Builder", "Carol Cooper", "Team", "Team list")));
	}

	@Test
	public void sendsTheDiagnosticLogByEmail()
	{
		LoginActivity login = login(url(), "alice@example.com", "secret-pw").get();
		assertTrue(waitFor(() -> app().getOcs().getState() == State.Offline));
		shadowOf(login).clickMenuItem(R.id.feedback);
		Intent mail = shadowOf(app()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		String log = mail.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(log, log.contains("/forms/logon.html"));
		assertFalse(log.contains("secret-pw"));
	}

	@Test
	public void wakesToPollAsTheNetworkUsageAllows()
	{
		app().getPreferences().edit().putBoolean("pref.power.wake", true).commit();
		signIn("alice@example.com", "alice");
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		assertTrue(waitFor(lock::isHeld));
		ShadowAlarmManager alarms = shadowOf((AlarmManager)app().getSystemService(Context.ALARM_SERVICE));
		app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		assertTrue(waitFor(() -> wakeUpIn(alarms) == 15000));
		assertTrue(lock.isHeld());

		app().getPreferences().edit().putBoolean("pref.power.wake", false).putInt("pref.power.network", 0).commit();
		assertTrue(waitFor(() -> wakeUpIn(alarms) == 60000));
		assertFalse(lock.isHeld());
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		idle();
		assertTrue(lock.isHeld());
	}

	private long wakeUpIn(ShadowAlarmManager alarms)
	{
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		return alarm == null ? -1 : alarm.triggerAtTime - SystemClock.elapsedRealtime();
	}

	private Notification notification(String text)
	{
		for (Notification n : shadowOf((NotificationManager)app().getSystemService(Context.NOTIFICATION_SERVICE))
				.getAllNotifications())
			if (text.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT))))
				return n;
		return null;
	}

	private void say(Conversation chat, String text)
	{
		chat.sendMessage(text);
		assertTrue(waitFor(() -> notification("Bob Builder: " + text) != null));
	}

	private void speak(String when)
	{
		app().getPreferences().edit().putString("pref.notify.speak", when).commit();
	}

	private void call(int state)
	{
		shadowOf((TelephonyManager)app().getSystemService(Context.TELEPHONY_SERVICE)).setCallState(state);
		idle();
	}
}
