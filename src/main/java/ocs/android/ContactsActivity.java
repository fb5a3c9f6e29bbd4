/*
 * Shows the own availability and note above a list of contacts. The contacts are picked by group
 * from a spinner, sorted by name or by availability, and optionally limited to reachable ones.
 * refresh runs on each resume and each contact event; it rebuilds the spinner when the client's
 * group list changes and then re-lists. The two toggles are kept in the shared preferences and
 * re-list at once. Tapping the availability or the note opens editors that publish through the
 * client, and a left fling moves to the conversations screen while one is active.
 */
package ocs.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ocs.core.Contact;
import ocs.core.Conversation;
import ocs.core.ExternalGroup;
import ocs.core.Group;
import ocs.core.event.ContactEvent;
import ocs.core.event.OCSEvent;

public class ContactsActivity extends AbstractActivity
{
	/**
	 * Keys in the editable preferences for the sort and hide toggles.
	 */
	private static final String BYSTATUS = "contacts.bystatus";
	private static final String HIDE = "contacts.hide";

	private Spinner groups;
	private ArrayAdapter<String> names;
	/**
	 * Starts as an empty list, so the first refresh that gets a different list from getGroups
	 * fills the spinner.
	 */
	private List<Group> shown = Collections.emptyList();
	/**
	 * null until a group is picked; show then lists the client's all group.
	 */
	private Group group;
	private ContactsAdapter contacts;
	private TextView activity;
	private TextView note;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The base class may already have sent this screen to LoginActivity.
		if (isFinishing())
			return;

		setContentView(R.layout.contacts);
		setTitle(R.string.contacts);

		groups = (Spinner)findViewById(R.id.groups);
		names = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
		names.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		groups.setAdapter(names);
		groups.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
			{
				Group g = shown.get(pos);
				// An external group is expanded only when it becomes the pick, not when the
				// current pick is chosen again.
				if (g instanceof ExternalGroup && !g.equals(group))
					((ExternalGroup)g).expand();

				group = g;
				show();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{
			}
		});

		contacts = new ContactsAdapter(this, (ListView)findViewById(R.id.contacts), app.getPreferences());

		activity = (TextView)findViewById(R.id.activity);
		activity.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				selectAvailability();
			}
		});

		note = (TextView)findViewById(R.id.note);
		note.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				enterNote();
			}
		});
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		if (isFinishing())
			return;

		refresh();
	}

	@Override
	public void onEvent(OCSEvent e)
	{
		super.onEvent(e);

		if (isFinishing())
			return;

		if (e instanceof ContactEvent)
			refresh();
	}

	private void refresh()
	{
		List<Group> all = getOcs().getGroups();
		// Compared by reference: the spinner is rebuilt only when getGroups hands back a different
		// list object.
		if (all != shown)
		{
			shown = all;
			names.clear();
			for (Group g : all)
				names.add(g.getName());

			// Keeps the previous pick by equality wherever it now sits; moved from index 3 to 2,
			// it is reselected at 2. If it is gone, the pick falls back to none and the first
			// entry.
			int pos = shown.indexOf(group);
			if (pos < 0)
			{
				group = null;
				pos = 0;
			}
			// An empty list has no position 0 to select.
			if (!shown.isEmpty())
				groups.setSelection(pos);
		}

		show();

		Contact self = getOcs().getSelf();
		// Own availability is shown as text plus icon, using the same mappings as the contact
		// rows.
		activity.setText(ContactsAdapter.toActivity(self.getAvailability()));
		activity.setCompoundDrawablesWithIntrinsicBounds(ContactsAdapter.toDrawable(self.getAvailability()), 0, 0, 0);
		note.setText(self.getNote());
	}

	// lists the contacts of the picked group (all contacts until one is picked)
	private void show()
	{
		Group g = group != null ? group : getOcs().all;
		boolean hide = isHidingUnavailable();
		List<Contact> list = new ArrayList<Contact>();
		// Sorted by availability or by name per the toggle; with hiding on, unreachable contacts
		// are then dropped.
		for (Contact contact : g.getContacts(isByStatus() ? Contact.Sort.AVAILABILITY : Contact.Sort.NAME))
			if (!hide || contact.isReachable())
				list.add(contact);

		contacts.setContacts(list);
	}

	private boolean isByStatus()
	{
		return app.getPreferences().getBoolean(BYSTATUS, false);
	}

	private boolean isHidingUnavailable()
	{
		return app.getPreferences().getBoolean(HIDE, false);
	}

	private void enterNote()
	{
		final EditText text = new EditText(this);
		text.setText(getOcs().getSelf().getNote());
		text.setHint(R.string.note);
		PreferencesActivity.setTextSize(text, app);

		new AlertDialog.Builder(this).setTitle(R.string.note_set).setView(text)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// Published trimmed; cancel leaves the note as it was.
						getOcs().publishNote(text.getText().toString().trim());
					}
				}).setNegativeButton(android.R.string.cancel, null).show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.contacts, menu);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// This is the contacts screen, so its own menu entry is disabled.
		super.enableMenuItem(menu, R.id.contacts, false);

		// Each title names the state the toggle would switch to.
		menu.findItem(R.id.sort).setTitle(isByStatus() ? R.string.contacts_byname : R.string.contacts_bystatus);
		menu.findItem(R.id.unavailable).setTitle(
				isHidingUnavailable() ? R.string.contacts_show : R.string.contacts_hide);

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.sort:
				// Flipped and committed before re-listing, because show reads the preference back.
				app.getPreferences().edit().putBoolean(BYSTATUS, !isByStatus()).commit();
				show();
				return true;

			case R.id.unavailable:
				app.getPreferences().edit().putBoolean(HIDE, !isHidingUnavailable()).commit();
				show();
				return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onNext()
	{
		// A left fling moves on only when at least one conversation is not ending or ended;
		// otherwise it does nothing.
		for (Conversation conversation : getOcs().getConversations())
			if (!conversation.isTerminatingOrTerminated())
			{
				start(ConversationsActivity.class);
				return;
			}
	}
}
