/*
 * Builds the single OCS client when the process starts and registers itself as its listener,
 * giving it an offline store, the profiler used for logging and a localizer for group names.
 * Events arrive on the library's threads and are posted to a main-looper Handler. There, state,
 * message and idle events drive the status and message notifications, ServiceImpl, a WAKEUP alarm
 * and a partial wake lock. Each event is then passed on to the front activity, if any. Sign-in
 * details live in two private SharedPreferences files, and screen and call changes adjust the
 * published presence.
 */
package ocs.android;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.security.KeyStore;

import ocs.core.Contact;
import ocs.core.Conversation;
import ocs.core.OCS;
import ocs.core.OCSLocalizer;
import ocs.core.event.IdleEvent;
import ocs.core.event.MessageEvent;
import ocs.core.event.OCSEvent;
import ocs.core.event.OCSEventListener;
import ocs.core.event.StateChangedEvent;
import ocs.util.Base64;

/*
 * The application: owns the OCS client, is its listener and hands its events, on the main thread, to the activity in front.
 */
public class App extends Application implements OCSEventListener
{
	private static final String SERVER = "server";
	private static final String USER = "user";
	private static final String PASSWORD = "password";
	private static final String KEYSTORE_CONTENT = "keystore.content";
	private static final String KEYSTORE_PASSWORD = "keystore.password";

	private static final String CHANNEL_STATE = "state";
	private static final String CHANNEL_MESSAGES = "messages";
	private static final int NOTIFY_STATE = 1;
	private static final int NOTIFY_MESSAGE = 2;
	/**
	 * setVibrate reads this as alternating wait and vibrate durations in milliseconds, starting
	 * with the wait before the first buzz.
	 */
	private static final long[] VIBRATE = { 0, 300, 200, 300 };

	private OCS ocs;
	private Profiler profiler;
	private Speech speech;
	private Handler handler;
	private NotificationManager notifications;
	private AlarmManager alarms;
	private PendingIntent wakeup;
	private PowerManager.WakeLock wakeLock;

	/**
	 * Written from activity lifecycle callbacks and read in handle, both on the main thread, so it
	 * can't change while an event is being dispatched.
	 */
	private AbstractActivity front;
	private ServiceImpl service;
	private String password;
	/**
	 * True from an Online event until the next Offline, so a dropped session can be told apart
	 * from a login attempt that never got online.
	 */
	private boolean online;
	private boolean headset;
	private boolean offHook;
	/**
	 * -1 while no availability is saved from before a call.
	 */
	private int beforeCall = -1;

	@Override
	public void onCreate()
	{
		super.onCreate();

		// Bound to the main looper so onEvent can hand library events to UI code from any thread.
		handler = new Handler(Looper.getMainLooper());
		profiler = new Profiler(getPackageName(), isDebug(), getRegistry());

		ocs = new OCS(new OfflineStore(this));
		ocs.setProfiler(profiler);
		ocs.setLocalizer(new OCSLocalizer()
		{
			public String getAll()
			{
				return getString(R.string.groups_all);
			}

			public String getOther()
			{
				return getString(R.string.groups_other);
			}

			public String getRecent()
			{
				return getString(R.string.groups_recent);
			}

			public String getSelf()
			{
				return getString(R.string.me);
			}
		});
		// From here on, events flow into onEvent. The remembered password is loaded so login() can
		// sign in without the form.
		ocs.setListener(this);
		ocs.setLoginAvailability(PreferencesActivity.getLoginAvailability(this));
		password = getPassword();
		speech = new Speech(this);

		notifications = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		notifications.createNotificationChannel(new NotificationChannel(CHANNEL_STATE, getString(R.string.app),
				NotificationManager.IMPORTANCE_LOW));
		notifications.createNotificationChannel(new NotificationChannel(CHANNEL_MESSAGES, getString(R.string.conversations),
				NotificationManager.IMPORTANCE_DEFAULT));

		alarms = (AlarmManager)getSystemService(ALARM_SERVICE);
		wakeup = PendingIntent.getBroadcast(this, 0, new Intent(ReceiverImpl.ACTION_WAKEUP, null, this, ReceiverImpl.class),
				PendingIntent.FLAG_IMMUTABLE);
		PowerManager power = (PowerManager)getSystemService(POWER_SERVICE);
		wakeLock = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getPackageName() + ":poll");
		// Not reference counted, so repeated acquire calls from onActivity and onState are all
		// undone by a single release.
		wakeLock.setReferenceCounted(false);

		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_HEADSET_PLUG);
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		// Screen on/off, headset plug and connectivity broadcasts go to ReceiverImpl, and call
		// state goes to PhoneStateListenerImpl.
		registerReceiver(new ReceiverImpl(), filter);
		((TelephonyManager)getSystemService(TELEPHONY_SERVICE)).listen(new PhoneStateListenerImpl(this),
				PhoneStateListener.LISTEN_CALL_STATE);

		// Publishes the machine presence for the screen's current state right away, instead of
		// waiting for the first screen broadcast.
		setScreenOn(power.isInteractive());
	}

	OCS getOcs()
	{
		return ocs;
	}

	/*
	 * The preferences PreferencesActivity edits.
	 */
	SharedPreferences getPreferences()
	{
		return getSharedPreferences("public", MODE_PRIVATE);
	}

	/*
	 * What the user doesn't edit: password, keystore, "upgrade", "profile".
	 */
	SharedPreferences getRegistry()
	{
		return getSharedPreferences("registry", MODE_PRIVATE);
	}

	String getServer()
	{
		return getPreferences().getString(SERVER, "");
	}

	String getUserName()
	{
		return getPreferences().getString(USER, "");
	}

	/*
	 * The remembered password, "" when none is.
	 */
	String getPassword()
	{
		return getRegistry().getString(PASSWORD, "");
	}

	void login(String server, String user, String password, boolean remember)
	{
		// Server and user go to the editable preferences. The password is kept in the registry
		// only when remember is set, otherwise any earlier one is removed; either way the field
		// still holds it for this process.
		getPreferences().edit().putString(SERVER, server).putString(USER, user).commit();
		if (remember)
			getRegistry().edit().putString(PASSWORD, password).commit();
		else
			getRegistry().edit().remove(PASSWORD).commit();

		this.password = password;
		login();
	}

	void login()
	{
		// These settings are read on each sign-in, so changes made since the last one apply.
		ocs.setTrustCerts(PreferencesActivity.isTrustCerts(this));
		ocs.login(getServer(), getUserName(), password, LazyKeyStoreFactoryImpl.get(this));
	}

	void logout()
	{
		ocs.logout();
	}

	/*
	 * The paid edition is another package; this build is the free one and never is it.
	 */
	boolean isPro()
	{
		return false;
	}

	boolean isDebug()
	{
		return (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}

	boolean hasKeyStore()
	{
		return getRegistry().contains(KEYSTORE_CONTENT);
	}

	/*
	 * Keeps the client certificates as PKCS12 for LazyKeyStoreFactoryImpl; false when they can't be kept.
	 */
	boolean setKeystore(KeyStore keyStore, String password)
	{
		try
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// A null password throws here and, like a failed store, ends in false.
			keyStore.store(out, password.toCharArray());
			// Stored as Base64 text along with its password; commit's result becomes the return
			// value.
			return getRegistry().edit().putString(KEYSTORE_CONTENT, Base64.encode(out.toByteArray()))
					.putString(KEYSTORE_PASSWORD, password).commit();
		}
		catch (Throwable t)
		{
			log("can't store keystore", t);
			return false;
		}
	}

	void clearKeystore()
	{
		getRegistry().edit().remove(KEYSTORE_CONTENT).remove(KEYSTORE_PASSWORD).commit();
	}

	/*
	 * Whether the network may be used: connected, and mobile data only when allowed.
	 */
	boolean checkNetwork()
	{
		NetworkInfo info = ((ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		// With no active network the result is false. Connected Wi-Fi gives true. Connected mobile
		// data gives true only when isUse3G allows it. The answer is also handed to the client.
		boolean use = (info != null) && info.isConnected()
				&& ((info.getType() != ConnectivityManager.TYPE_MOBILE) || PreferencesActivity.isUse3G(this));
		ocs.setUseNetwork(use);
		return use;
	}

	void log(String s)
	{
		profiler.log(s);
	}

	void log(String s, Throwable t)
	{
		profiler.log(s);
		profiler.log(t);
	}

	boolean isProfiling()
	{
		return profiler.isLogging();
	}

	/*
	 * Sends the diagnostic log by email.
	 */
	void feedback(String text)
	{
		StringWriter body = new StringWriter();
		PrintWriter out = new PrintWriter(body);
		// The optional text comes first, then the package, library and platform versions and the
		// device model, then the profiler's snapshot.
		if (text != null)
			out.println(text);
		out.println(getPackageName() + ", OCS " + ocs.getVersion() + ", Android " + Build.VERSION.RELEASE + " " + Build.MODEL);
		profiler.snapshot(out);
		out.flush();

		Intent send = new Intent(Intent.ACTION_SEND);
		// message/rfc822 narrows the chooser to email-capable apps. NEW_TASK is needed because
		// this starts an activity from the application context.
		send.setType("message/rfc822");
		send.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app) + ": " + getString(R.string.feedback));
		send.putExtra(Intent.EXTRA_TEXT, body.toString());
		startActivity(Intent.createChooser(send, getString(R.string.feedback)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}

	/*
	 * Runs on the main thread after the delay, replacing a pending run of the same Runnable.
	 */
	void postDelayed(Runnable r, long delay)
	{
		// Removing first makes repeated posts of one Runnable collapse. Posted at 0 ms with a 1000
		// ms delay and again at 500 ms with 1000 ms, it runs once, at 1500 ms.
		handler.removeCallbacks(r);
		handler.postDelayed(r, delay);
	}

	void setService(ServiceImpl service)
	{
		this.service = service;
	}

	void setHeadset(boolean headset)
	{
		this.headset = headset;
	}

	boolean isHeadset()
	{
		return headset;
	}

	/*
	 * Busy while a call is up, back to the availability before it afterwards.
	 */
	void setOffHook(boolean offHook)
	{
		// Repeated reports of the same hook state are ignored. The state is recorded even when the
		// preference is off, so isOffHook stays accurate.
		if (this.offHook == offHook)
			return;

		this.offHook = offHook;
		if (!PreferencesActivity.isBusyOnPhoneActive(this))
			return;

		// On pick-up the current availability is saved before Busy is published. On hang-up it is
		// published again only when one was saved, and the slot is reset to -1. If the preference
		// was switched on mid-call, nothing was saved and nothing is restored.
		if (offHook)
		{
			beforeCall = ocs.getSelf().getAvailability();
			ocs.publishSelfPresence(Contact.AVAILABILITY_BUSY);
		}
		else
			if (beforeCall > 0)
			{
				ocs.publishSelfPresence(beforeCall);
				beforeCall = -1;
			}
	}

	boolean isOffHook()
	{
		return offHook;
	}

	void setScreenOn(boolean on)
	{
		// With the preference off, turning the screen off publishes nothing, and the last machine
		// presence stays.
		if (on)
			ocs.publishMachinePresence(Contact.AVAILABILITY_AVAILABLE);
		else
			if (PreferencesActivity.isIdleOnScreenOff(this))
				ocs.publishMachinePresence(Contact.AVAILABILITY_IDLE);
	}

	/*
	 * The WAKEUP alarm: stay awake for the next poll round.
	 */
	void onActivity()
	{
		wakeLock.acquire();
	}

	void setFront(AbstractActivity front)
	{
		this.front = front;
	}

	AbstractActivity getFront()
	{
		return front;
	}

	/*
	 * Comes on the library's threads.
	 */
	@Override
	public void onEvent(final OCSEvent e)
	{
		// The event is re-posted so handle runs on the main thread, in arrival order.
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				handle(e);
			}
		});
	}

	private void handle(OCSEvent e)
	{
		// App's own handling runs first, so the front activity reacts after the notifications and
		// service have already been updated.
		if (e instanceof StateChangedEvent)
			onState((StateChangedEvent)e);
		else
			if (e instanceof MessageEvent)
				onMessage((MessageEvent)e);
			else
				if (e instanceof IdleEvent)
					onIdle((IdleEvent)e);

		// With no activity in front, the event is handled only here.
		if (front != null)
			front.onEvent(e);
	}

	private void onState(StateChangedEvent e)
	{
		switch (e.getNewState())
		{
			case Online:
				online = true;
				// Starts ServiceImpl and puts up the ongoing status notification, which opens
				// ContactsActivity.
				startService(new Intent(this, ServiceImpl.class));
				notifyState(R.drawable.status, R.string.state_login, true, ContactsActivity.class);

				// The mobile number from the preferences is set on the own contact, whether empty
				// or not. Own presence is republished with the login availability only when a
				// number is set.
				String mobile = PreferencesActivity.getPublishMobile(this);
				ocs.getSelf().publish(Contact.Phone.Type.mobile, mobile);
				if (mobile.length() > 0)
					ocs.publishSelfPresence(ocs.getLoginAvailability());

				// With keep-awake on, the wake lock is held for the whole session, and onIdle then
				// leaves it held.
				if (PreferencesActivity.isKeepAwake(this))
					wakeLock.acquire();
				break;

			case Offline:
				// Undoes everything Online set up: the service, the status notification, the
				// pending wake-up alarm and the wake lock.
				stopService(new Intent(this, ServiceImpl.class));
				notifications.cancel(NOTIFY_STATE);
				alarms.cancel(wakeup);
				wakeLock.release();

				// The unreachable notice needs three things: a session that really was online, a
				// reason other than the user's own logout, and the preference. It replaces the
				// status notification and opens LoginActivity.
				if (online && (e.getReason() != StateChangedEvent.Reason.USER_INITIATED)
						&& PreferencesActivity.isNotifyDisconnect(this))
					notifyState(R.drawable.icon, R.string.unreachable, false, LoginActivity.class);
				online = false;
				break;

			default:
				break;
		}
	}

	private void onMessage(MessageEvent e)
	{
		Conversation conversation = e.getConversation();
		Conversation.Message msg = e.getMessage();
		if (!msg.isNotify())
			return;

		// A reference comparison: only the very conversation shown in front counts as open.
		boolean inFront = (front instanceof ConversationActivity)
				&& (((ConversationActivity)front).getConversation() == conversation);
		if (inFront && !PreferencesActivity.isNotifyInConversation(this))
			return;

		// an invitation's first message comes before it
		if (msg instanceof Conversation.InvitedMessage)
			for (Conversation.Message m : conversation.getMessages())
				if (m instanceof Conversation.ReceivedMessage)
				{
					msg = m;
					break;
				}

		// All messages share NOTIFY_MESSAGE, so each replaces the previous one. Using the
		// conversation id as request code keeps one PendingIntent per conversation, and
		// UPDATE_CURRENT refreshes its extras.
		Notification.Builder n = new Notification.Builder(this, CHANNEL_MESSAGES).setSmallIcon(R.drawable.status_notify)
				.setContentTitle(conversation.getNames()).setContentText(ConversationActivity.toString(msg, this))
				.setContentIntent(PendingIntent.getActivity(this, conversation.getId(),
						new ConversationActivity.Continue(this, conversation.getId()),
						PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT))
				.setAutoCancel(true).setSound(PreferencesActivity.getNotifySound(this));
		if (PreferencesActivity.isNotifyVibrate(this))
			n.setVibrate(VIBRATE);
		notifications.notify(NOTIFY_MESSAGE, n.build());

		// Only received messages are spoken. After the invitation swap above, that can be the
		// conversation's first received message.
		if ((msg instanceof Conversation.ReceivedMessage) && PreferencesActivity.isNotifySpeak(this))
			speech.speak((Conversation.ReceivedMessage)msg);
	}

	/*
	 * Until the next poll: wake up that far ahead and let the device sleep meanwhile.
	 */
	private void onIdle(IdleEvent e)
	{
		// The preference decides the timeout from the one the library suggests; at zero or below,
		// no alarm is set and the wake lock is kept. For example, 60000 sets a device-waking alarm
		// one minute ahead on the elapsed clock, which keeps counting during sleep.
		int timeout = PreferencesActivity.getNetworkTimeout(this, e.getTimeout());
		if (timeout > 0)
		{
			alarms.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + timeout, wakeup);
			if (!PreferencesActivity.isKeepAwake(this))
				wakeLock.release();
		}
	}

	private void notifyState(int icon, int text, boolean ongoing, Class<?> open)
	{
		// All status notices share NOTIFY_STATE, so the online notice and the unreachable notice
		// replace each other. An ongoing notice can't be swiped away; the other kind clears itself
		// when tapped.
		notifications.notify(NOTIFY_STATE, new Notification.Builder(this, CHANNEL_STATE).setSmallIcon(icon)
				.setContentTitle(getString(R.string.app)).setContentText(getString(text))
				.setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, open), PendingIntent.FLAG_IMMUTABLE))
				.setOngoing(ongoing).setAutoCancel(!ongoing).build());
	}
}
