/*
 * Login screen that fills the server, user and password fields from the app's stored settings,
 * normalizes what the user enters and hands it to app.login, then tracks the connection state
 * reported through onEvent. A non-empty branding server from resources replaces the editable
 * server field with a fixed corporation label. State-change events call update() to toggle the
 * busy indicator and the login button. A drop to Offline for any reason other than the user's own
 * request opens a dialog built by warn. On first creation, when isPro() is true and the package is
 * not ocs.android, the screen offers to import settings from an installed ocs.android package and
 * then starts its uninstall.
 */
package ocs.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.Locale;
import java.util.Map;

import ocs.core.HttpResultException;
import ocs.core.State;
import ocs.core.event.OCSEvent;
import ocs.core.event.StateChangedEvent;
import ocs.core.event.StateChangedEvent.Reason;

public class LoginActivity extends AbstractActivity
{
	/**
	 * Substrings that, when found in the lowercased server address after a protocol error, add an
	 * extra hint line to the failure dialog.
	 */
	private static final String[] UNSUITABLE =
	{
		"google", "hotmail", "yahoo", "webmail", "owa"
	};

	private TextView user;
	private TextView server;
	private TextView password;
	private CheckBox remember;
	private Button login;
	private View cert;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// If the activity is already finishing, stop before any view is looked up, so none of the
		// listeners below are installed.
		if (isFinishing())
			return;

		setContentView(R.layout.login);

		server = (TextView)findViewById(R.id.server);
		server.setText(app.getServer());
		String brandingServer = getString(R.string.branding_server);
		String brandingCorporation = getString(R.string.branding_corporation);
		TextView brandedServer = (TextView)findViewById(R.id.brandedServer);
		// The branding server overrides the stored one. The hidden field still holds the value
		// because login() reads the server from it, and the corporation label is shown instead.
		if (brandingServer.length() > 0)
		{
			server.setVisibility(View.GONE);
			server.setText(brandingServer);
			brandedServer.setVisibility(View.VISIBLE);
			brandedServer.setText(brandingCorporation);
		}
		else
			brandedServer.setVisibility(View.GONE);

		user = (TextView)findViewById(R.id.user);
		user.setText(app.getUserName());
		password = (TextView)findViewById(R.id.password);
		password.setText(app.getPassword());

		remember = (CheckBox)findViewById(R.id.remember);
		// Checked only when a saved password was loaded, so an empty stored password leaves
		// remembering off.
		remember.setChecked(password.getText().length() > 0);
		login = (Button)findViewById(R.id.login);
		cert = findViewById(R.id.certavail);

		login.setCompoundDrawablesWithIntrinsicBounds(ContactsAdapter.toDrawable(getOcs().getLoginAvailability()), 0, 0,
				0);

		login.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				login();
			}
		});

		// A long press opens an availability chooser. The choice is applied to the session, saved
		// in preferences and shown as the button icon, so all three stay in step.
		login.setOnLongClickListener(new SelectAvailability(this, getOcs().getLoginAvailability())
		{
			@Override
			protected void select(int availability)
			{
				getOcs().setLoginAvailability(availability);
				PreferencesActivity.setLoginAvailability(app, availability);
				login.setCompoundDrawablesWithIntrinsicBounds(ContactsAdapter.toDrawable(availability), 0, 0, 0);
			}
		});

		server.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				// The scheme is prefilled only into an empty field when it gains focus, so an
				// existing address is left untouched.
				if (hasFocus && server.getText().length() == 0)
					server.append("https://");
			}
		});

		password.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				// Done, IME_NULL or an Enter key event each start a login; returning false lets
				// the default editor handling go on.
				if ((actionId == EditorInfo.IME_ACTION_DONE) || (actionId == EditorInfo.IME_NULL)
						|| ((event != null) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)))
					login();

				return false;
			}
		});

		registerForContextMenu(server);
		registerForContextMenu(user);

		// Runs at most once: the upgrade flag is committed before the package check, so the offer
		// is not repeated even when ocs.android is absent and getPackageInfo throws into the empty
		// catch.
		if (app.isPro() && !"ocs.android".equals(getPackageName()))
			if (!app.getRegistry().getBoolean("upgrade", false))
			{
				app.getRegistry().edit().putBoolean("upgrade", true).commit();

				try
				{
					getPackageManager().getPackageInfo("ocs.android", 0);

					new AlertDialog.Builder(this).setTitle(R.string.app).setMessage(R.string.thanks)
							.setPositiveButton(android.R.string.yes, new Upgrade())
							.setNegativeButton(android.R.string.no, null).show();
				}
				catch (Throwable x)
				{
				}
			}

		// Sets the initial busy indicator and button state from the current connection state.
		update();
	}

	@Override
	protected boolean isOnlineActivity()
	{
		return false;
	}

	private void login()
	{
		String srv = server.getText().toString().trim();
		if (!srv.startsWith("http") && !srv.startsWith("https"))
		{
			srv = "https://" + srv;
			server.setText(srv);
		}

		int comma = srv.indexOf(',');
		if (comma >= 0 && !app.isPro())
			srv = srv.substring(0, comma);

		String usr = user.getText().toString().trim();
		if (usr.indexOf('/') > 0)
		{
			log("replacing / with \\ in username");

			usr = usr.replace('/', '\\');
			user.setText(usr);
		}

		String pwd = password.getText().toString().trim();

		// Hands the normalized server, user name, trimmed password and remember flag to app.login.
		app.login(srv, usr, pwd, remember.isChecked());
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		if (isFinishing())
			return;

		// The certificate marker is recomputed from app.hasKeyStore() on every resume.
		cert.setVisibility(app.hasKeyStore() ? View.VISIBLE : View.GONE);

		// An empty server field, as when nothing was stored and no branding server is set, opens
		// the connection wizard.
		if ("".equals(server.getText().toString()))
			wizard();
	}

	private void wizard()
	{
		// The wizard is created only for its side effect; onResult copies the returned URI into
		// the server field and the email into the user field.
		new ConnectionWizard(this, app)
		{
			@Override
			protected void onResult(String email, Uri server)
			{
				// LoginActivity.this is needed because the parameter named server shadows the
				// field.
				LoginActivity.this.server.setText(server.toString());
				user.setText(email);
			}
		};
	}

	private void update()
	{
		// States other than the three listed fall through and leave the indicator and button as
		// they were.
		switch (getOcs().getState())
		{
			case LoggingOff:
			case LoggingIn:
				setBusy(true);
				login.setEnabled(false);
				break;

			case Offline:
				setBusy(false);
				login.setEnabled(true);
				break;
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo)
	{
		// Adds a backslash entry to the user field's menu under group R.id.user, so
		// onContextItemSelected appends it to that field.
		if (v == user)
			menu.add(R.id.user, 1, 0, "\\");

		super.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// The wizard entry is offered only while the server field is visible, i.e. not hidden by
		// branding.
		if (server.getVisibility() == View.VISIBLE)
			menu.add(R.string.wizard_title).setIcon(android.R.drawable.ic_menu_directions)
					.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
					{
						@Override
						public boolean onMenuItemClick(MenuItem item)
						{
							wizard();
							return true;
						}
					});

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// Items are routed by group id, and the item's title text is appended to the matching
		// field.
		if (item.getGroupId() == R.id.server)
			server.append(item.getTitle());

		if (item.getGroupId() == R.id.user)
			user.append(item.getTitle());

		return false;
	}

	@Override
	public void onEvent(OCSEvent event)
	{
		super.onEvent(event);
		
		if (isFinishing())
			return;

		if (event instanceof StateChangedEvent)
		{
			update();
			
			StateChangedEvent sce = (StateChangedEvent)event;
			// A user-initiated logoff reaches Offline without a dialog; every other reason is
			// passed to warn.
			if (sce.getNewState() == State.Offline && sce.getReason() != StateChangedEvent.Reason.USER_INITIATED)
				warn(sce.getReason());
		}
	}

	private void warn(Reason reason)
	{
		// msg stays null for reasons with no case below, giving a dialog with a title and no
		// message text.
		String msg = null;
		switch (reason)
		{
			case USER_INITIATED:
				msg = getString(R.string.logoff);
				break;

			case BAD_KEYSTORE:
				msg = getString(R.string.nologin_badkeystore);
				// Clears the stored key store as well as reporting it, so it is not reused.
				app.clearKeystore();
				break;

			case SERVER_ERROR: {
				msg = getString(R.string.nologin_server);
				Throwable t = getOcs().getLastException();
				// The exception's own message replaces the default when it is not empty, and its
				// code is appended; e.g. message 'Forbidden' with code 403 gives 'Forbidden
				// (403)'.
				if (t instanceof HttpResultException)
				{
					HttpResultException result = (HttpResultException)t;
					if (!"".equals(result.getMessage()))
						msg = result.getMessage();
					msg += " (" + result.getCode() + ")";
				}
				break;
			}

			case PROTOCOL_ERROR:
				msg = getString(R.string.nologin_protocol);

				if (getOcs().getLastException() instanceof HttpResultException)
					msg += " (" + ((HttpResultException)getOcs().getLastException()).getCode() + ")";

				// The English locale keeps lowercasing independent of the device language; the
				// first matching entry adds one hint line and ends the search.
				String srv = app.getServer().toLowerCase(Locale.ENGLISH);
				for (String s : UNSUITABLE)
					if (srv.contains(s))
					{
						msg += "\n" + getString(R.string.nologin_unsuitable);
						break;
					}

				break;

			case BAD_HOST_CERT:
				msg = getString(R.string.nologin_badhostcert);
				break;

			case BAD_CREDENTIALS:
				// A user name shaped like an email address selects a different wording of the
				// message.
				if (ConnectionWizard.EMAIL.matcher(app.getUserName()).matches())
					msg = getString(R.string.nologin_badcredentials_email);
				else
					msg = getString(R.string.nologin_badcredentials);
				break;

			case UNKNOWN_HOST:
				msg = getString(R.string.nologin_badhost);
				break;

			case NETWORK_ERROR:
				// app.checkNetwork() chooses between the network-error and the no-network message.
				msg = getString(app.checkNetwork() ? R.string.nologin_network : R.string.nologin_nonetwork);
				break;

			case BAD_CONNECTION_PARAMETERS:
				msg = getString(R.string.nologin_badurl);
				break;

			default:
				break;
		}

		AlertDialog.Builder dlg = new AlertDialog.Builder(this).setTitle(R.string.nologin).setMessage(msg)
				.setPositiveButton(android.R.string.ok, null);

		// The feedback button is added only while app.isProfiling() is true.
		if (app.isProfiling())
			dlg.setNeutralButton(R.string.feedback, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					app.feedback(null);
				}
			});

		dlg.show();
	}

	/**
	 * Dialog action that reads the 'public' shared preferences of the ocs.android package, merges
	 * them into this app's preferences, refreshes the fields, then asks the system to uninstall
	 * that package. Any failure along the way is only logged.
	 */
	private class Upgrade implements DialogInterface.OnClickListener
	{
		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			try
			{
				Context free = createPackageContext("ocs.android", Context.MODE_PRIVATE);
				SharedPreferences prefs = free.getSharedPreferences("public", Context.MODE_WORLD_READABLE);

				copy(prefs, app.getPreferences());

				// Reloads the fields from app so that imported values appear.
				server.setText(app.getServer());
				user.setText(app.getUserName());

				// ACTION_DELETE with a package: URI opens the system uninstall prompt for
				// ocs.android.
				Intent intent = new Intent(Intent.ACTION_DELETE);
				intent.setData(Uri.parse("package:ocs.android"));
				startActivity(intent);
			}
			catch (Throwable t)
			{
				app.log("copy/uninstall free failed", t);
			}
		}

		/**
		 * Adds only keys missing from the target, so settings already there win. Values of type
		 * String, Integer, Boolean, Long or Float are copied and other types are skipped. All
		 * edits are committed together at the end.
		 */
		private void copy(SharedPreferences from, SharedPreferences to)
		{
			SharedPreferences.Editor edits = to.edit();

			Map<String, ?> prefs = from.getAll();
			for (String key : prefs.keySet())
				if (!to.contains(key))
				{
					Object value = prefs.get(key);
					app.log("Copying preference " + key);

					if (value instanceof String)
						edits.putString(key, (String)value);
					else
						if (value instanceof Integer)
							edits.putInt(key, (Integer)value);
						else
							if (value instanceof Boolean)
								edits.putBoolean(key, (Boolean)value);
							else
								if (value instanceof Long)
									edits.putLong(key, (Long)value);
								else
									if (value instanceof Float)
										edits.putFloat(key, (Float)value);
				}

			edits.commit();
		}
	}
}
