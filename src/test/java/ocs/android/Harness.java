/*
 * Base class for the Android tests: one server runs per test class, and every session is signed
 * out after each test. The helpers login and signIn drive the app as a user would, and peer opens
 * an extra protocol session. waitFor polls a condition while running the main looper, so work
 * posted to the main thread takes effect between checks.
 */
package ocs.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import ocs.core.OCS;
import ocs.core.State;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import cwa.CwaServer;

/**
 * Runs the app in Robolectric against the stand-in CWA server (stubs/cwa), one server per test class.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Harness
{
	/**
	 * Shared by all tests of one class; url() points the app at it.
	 */
	protected static CwaServer server;
	/**
	 * Every session opened by peer(), kept so signOutAll() can log each one out.
	 */
	private final List<OCS> peers = new ArrayList<OCS>();

	@BeforeClass
	public static void startServer() throws Exception
	{
		// Created with port 0; url() reads the actual port back through getPort().
		server = new CwaServer(0, false, null);
		server.start();
	}

	@AfterClass
	public static void stopServer()
	{
		server.stop();
	}

	@After
	public void signOutAll()
	{
		// A copy, so the app's session can be added without changing peers. The app's session is
		// only included when the application object is an App.
		List<OCS> all = new ArrayList<OCS>(peers);
		if (RuntimeEnvironment.getApplication() instanceof App)
			all.add(app().getOcs());
		for (final OCS ocs : all)
		{
			ocs.logout();
			// Waits so the next test starts from Offline. The result is ignored, so a slow logout
			// does not fail the test here.
			waitFor(() -> ocs.getState() == State.Offline);
		}
	}

	protected App app()
	{
		return (App)RuntimeEnvironment.getApplication();
	}

	protected String url()
	{
		return "http://127.0.0.1:" + server.getPort();
	}

	protected void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected boolean waitFor(BooleanSupplier condition)
	{
		// 20 s deadline. The condition is checked before the deadline in every round, so it is
		// always checked at least once.
		long until = System.currentTimeMillis() + 20000;
		while (true)
		{
			// Runs queued main-looper work first, so anything posted to the main thread is done
			// before the condition is read.
			idle();
			if (condition.getAsBoolean())
				return true;
			if (System.currentTimeMillis() > until)
				return false;
			try
			{
				Thread.sleep(20);
			}
			catch (InterruptedException x)
			{
				// An interrupt ends the wait as if it had timed out.
				return false;
			}
		}
	}

	/** Fills in LoginActivity's fields and presses its button: the way a user signs in. */
	protected ActivityController<LoginActivity> login(String server, String user, String password)
	{
		// Only created at first: the fields are filled before start and resume, and the button is
		// clicked once the activity is visible.
		ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).create();
		LoginActivity activity = login.get();
		((TextView)activity.findViewById(R.id.server)).setText(server);
		((TextView)activity.findViewById(R.id.user)).setText(user);
		((TextView)activity.findViewById(R.id.password)).setText(password);
		login.start().resume().visible();
		activity.findViewById(R.id.login).performClick();
		return login;
	}

	protected ActivityController<LoginActivity> signIn(String user, String password)
	{
		ActivityController<LoginActivity> login = login(url(), user, password);
		// Online alone is not enough, because tests read contacts right after this, so it also
		// waits for the contact list.
		assertTrue("signed in", waitFor(() -> app().getOcs().getState() == State.Online && app().getOcs().isContactListLoaded()));
		return login;
	}

	/** A second user, signed in through the protocol library alone. */
	protected OCS peer(String user, String password)
	{
		final OCS ocs = new OCS();
		// Registered before login, so the session is signed out even if the assertion below fails.
		peers.add(ocs);
		ocs.login(url(), user, password);
		assertTrue("peer signed in", waitFor(() -> ocs.getState() == State.Online && ocs.isContactListLoaded()));
		return ocs;
	}
}
