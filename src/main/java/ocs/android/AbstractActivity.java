/*
 * Gives every screen the same base. On creation, a screen that needs a sign-in is swapped for
 * LoginActivity while the client is offline. When the title bar is used, setContentView installs a
 * custom title whose presence icon opens the availability picker. Between onResume and onPause the
 * activity is registered with App as the front one, which is how App's main-thread events reach
 * onEvent; there, state changes move between the login and contacts screens and refresh the title
 * icon. Touches pass through a gesture detector that turns sideways flings into onPrevious and
 * onNext, which subclasses override.
 */
package ocs.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import ocs.core.OCS;
import ocs.core.State;
import ocs.core.event.ContactEvent;
import ocs.core.event.OCSEvent;
import ocs.core.event.StateChangedEvent;

/*
 * Base of the app's screens: title bar, shared options menu, left/right navigation, and the OCS events while in front.
 */
public abstract class AbstractActivity extends Activity
{
	/**
	 * Set first in onCreate, because getOcs, the offline check and every subclass reach the client
	 * through it.
	 */
	protected App app;

	private GestureDetector gestures;
	private TextView titleText;
	private View titleBusy;
	private ImageView titlePresence;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		app = (App)getApplication();
		gestures = new GestureDetector(this, new Fling());

		super.onCreate(savedInstanceState);

		// A redirected activity has finished before any layout is set. Subclasses must therefore
		// check isFinishing after calling this, and return if it is.
		if (isOnlineActivity() && (getOcs().getState() == State.Offline))
		{
			start(LoginActivity.class);
			finish();
			return;
		}

		// requestWindowFeature only takes effect before content is set, which is why subclasses
		// call setContentView after super.onCreate. The override below then fills the requested
		// custom title.
		if (usesTitlebar())
			requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
	}

	@Override
	public void setContentView(int layoutResID)
	{
		super.setContentView(layoutResID);

		// The title views are looked up only here. They stay null for screens without a title bar
		// or without content, and the null checks in setBusy, onTitleChanged and updateTitle turn
		// those calls into no-ops.
		if (usesTitlebar())
		{
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);
			titleText = (TextView)findViewById(R.id.title_txt);
			titleBusy = findViewById(R.id.title_busy);
			titlePresence = (ImageView)findViewById(R.id.title_presence);
			titlePresence.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					selectAvailability();
				}
			});
			updateTitle();
		}
	}

	/*
	 * Own availability, picked and published.
	 */
	protected void selectAvailability()
	{
		new SelectAvailability(this, getOcs().getSelf().getAvailability())
		{
			@Override
			protected void select(int availability)
			{
				getOcs().publishSelfPresence(availability);
			}
		}.show();
	}

	@Override
	protected void onTitleChanged(CharSequence title, int color)
	{
		super.onTitleChanged(title, color);

		if (titleText != null)
			titleText.setText(title);
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// An activity that is already finishing, for instance after a redirect, is not made the
		// front one, so it gets no further events.
		if (isFinishing())
			return;

		app.setFront(this);
		updateTitle();
	}

	@Override
	protected void onPause()
	{
		// Clears the registration only while it still names this activity, so another screen that
		// has already taken the front keeps it.
		if (app.getFront() == this)
			app.setFront(null);

		super.onPause();
	}

	public App getApp()
	{
		return app;
	}

	public OCS getOcs()
	{
		return app.getOcs();
	}

	/*
	 * An OCS event while this activity is in front, on the main thread.
	 */
	public void onEvent(OCSEvent e)
	{
		if (e instanceof StateChangedEvent)
		{
			State state = ((StateChangedEvent)e).getNewState();
			// Offline sends a screen that needs the sign-in to LoginActivity. Online sends a
			// screen that doesn't need it, such as the login screen, on to ContactsActivity.
			// Either way the current screen finishes.
			if ((state == State.Offline) && isOnlineActivity())
			{
				start(LoginActivity.class);
				finish();
			}
			else
				if ((state == State.Online) && !isOnlineActivity())
				{
					start(ContactsActivity.class);
					finish();
				}
		}

		// Either event can change the own availability, and the title icon shows it.
		if ((e instanceof StateChangedEvent) || (e instanceof ContactEvent))
			updateTitle();
	}

	/*
	 * Whether this screen needs to be signed in; opened while offline it goes to LoginActivity.
	 */
	protected boolean isOnlineActivity()
	{
		return true;
	}

	protected boolean usesTitlebar()
	{
		return true;
	}

	/**
	 * Shows or hides the title's progress view; without a title bar it does nothing.
	 */
	public void setBusy(boolean busy)
	{
		if (titleBusy != null)
			titleBusy.setVisibility(busy ? View.VISIBLE : View.GONE);
	}

	private void updateTitle()
	{
		if (titlePresence != null)
			titlePresence.setImageResource(ContactsAdapter.toDrawable(getOcs().getSelf().getAvailability()));
	}

	/*
	 * Left navigation.
	 */
	protected void onPrevious()
	{
	}

	/*
	 * Right navigation.
	 */
	protected void onNext()
	{
	}

	public void start(Class<?> activity)
	{
		// REORDER_TO_FRONT brings an existing instance of the screen forward instead of stacking a
		// new copy, so the menu and flings move between screens rather than piling them up.
		startActivity(new Intent(this, activity).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
	}

	public void enableMenuItem(Menu menu, int id, boolean enabled)
	{
		MenuItem item = menu.findItem(id);
		if (item != null)
			item.setEnabled(enabled);
	}

	public void log(String s)
	{
		app.log(getClass().getSimpleName() + ": " + s);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Subclasses inflate their own items first and then call this, so both menus end up
		// combined.
		getMenuInflater().inflate(R.menu.options, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.contacts:
				start(ContactsActivity.class);
				return true;

			case R.id.conversations:
				start(ConversationsActivity.class);
				return true;

			case R.id.search:
				start(SearchActivity.class);
				return true;

			case R.id.settings:
				start(PreferencesActivity.class);
				return true;

			case R.id.logoff:
				logoff();
				return true;

			case R.id.feedback:
				app.feedback(null);
				return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/*
	 * Asks first while the preference says so; "don't ask again" clears it.
	 */
	private void logoff()
	{
		if (!PreferencesActivity.isAskLogout(app))
		{
			app.logout();
			return;
		}

		new AlertDialog.Builder(this).setTitle(R.string.logoff).setMessage(R.string.confirm)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						app.logout();
					}
				}).setNeutralButton(R.string.dontask, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						PreferencesActivity.setAskLogout(app, false);
						app.logout();
					}
				}).setNegativeButton(android.R.string.cancel, null).show();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event)
	{
		// The detector sees every touch before the views do. Its result is ignored, so the event
		// still goes on to the views unchanged.
		gestures.onTouchEvent(event);
		return super.dispatchTouchEvent(event);
	}

	/*
	 * A sideways fling: to the right goes to the previous screen, to the left to the next.
	 */
	private class Fling extends GestureDetector.SimpleOnGestureListener
	{
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
		{
			// Only clearly horizontal flings count: horizontal speed must exceed twice the
			// vertical speed. At 1000 and 400 px/s, 1000 > 800, so it navigates. At 700 and 400,
			// 700 <= 800, so it returns false and the fling is left alone.
			if (Math.abs(velocityX) <= 2 * Math.abs(velocityY))
				return false;

			// Positive velocity means the finger moved right, which maps to onPrevious.
			if (velocityX > 0)
				onPrevious();
			else
				onNext();
			return true;
		}
	}
}
