/*
 * Attaches itself to a ListView as adapter and as click and long-click listener, then renders the
 * list given to setContacts. Each row keeps its views in a ViewHolder on the row tag, so a
 * recycled row skips the lookups. The static mappings from availability codes to icons and
 * activity strings are shared with AbstractActivity and ContactsActivity.
 */
package ocs.android;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ocs.core.Contact;
import ocs.core.Conversation;

/**
 * The rows of a list of contacts: name, presence icon, note or activity. A click opens a conversation with the contact
 * (unless onSelected says otherwise), a long click edits its groups.
 */
public class ContactsAdapter extends BaseAdapter implements AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener
{
	private Activity activity;
	private ListView view;
	private LayoutInflater inflater;
	/**
	 * Held as given; list positions index straight into it.
	 */
	private List<? extends Contact> contacts = new ArrayList<Contact>();

	public ContactsAdapter(Activity activity, ListView view, SharedPreferences preferences)
	{
		this.activity = activity;
		this.view = view;
		this.inflater = activity.getLayoutInflater();
		view.setAdapter(this);
		view.setOnItemClickListener(this);
		view.setOnItemLongClickListener(this);
	}

	public void setContacts(List<? extends Contact> contacts)
	{
		this.contacts = contacts;
		// Tells the ListView to rebuild its rows from the new list.
		notifyDataSetChanged();
	}

	public ListView getView()
	{
		return view;
	}

	/**
	 * Called when a contact is clicked.
	 * 
	 * @return true to open a conversation with the contact
	 */
	protected boolean onSelected(Contact contact)
	{
		return true;
	}

	@Override
	public void onItemClick(AdapterView<?> list, View row, int pos, long id)
	{
		Contact contact = contacts.get(pos);
		if (onSelected(contact))
		{
			// Gets a conversation for the contact from the contact's own client, then opens
			// ConversationActivity on it by id.
			Conversation conversation = contact.getOcs().startConversation(contact);
			activity.startActivity(new ConversationActivity.Continue(activity, conversation.getId()));
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> list, View row, int pos, long id)
	{
		activity.startActivity(new GroupsActivity.Edit(activity, contacts.get(pos)));
		return true;
	}

	@Override
	public int getCount()
	{
		return contacts.size();
	}

	@Override
	public Object getItem(int pos)
	{
		return contacts.get(pos);
	}

	@Override
	public long getItemId(int pos)
	{
		// The position is the id, so an id doesn't follow a contact across setContacts.
		return pos;
	}

	static class ViewHolder
	{
		private TextView name;
		private ImageView availability;
		private TextView note;
	}

	@Override
	public View getView(int pos, View row, ViewGroup parent)
	{
		ViewHolder holder;
		// Only a fresh row is inflated and given a ViewHolder; a recycled row brings its holder in
		// its tag.
		if (row == null)
		{
			row = inflater.inflate(R.layout.contactsrow, null);
			holder = new ViewHolder();
			holder.name = (TextView)row.findViewById(R.id.name);
			holder.availability = (ImageView)row.findViewById(R.id.availability);
			holder.note = (TextView)row.findViewById(R.id.note);
			row.setTag(holder);
		}
		else
			holder = (ViewHolder)row.getTag();

		App app = (App)activity.getApplication();
		// Applied on every bind, so a recycled row picks up a changed text size.
		PreferencesActivity.setTextSize(holder.name, app);
		PreferencesActivity.setTextSize(holder.note, app);

		Contact contact = contacts.get(pos);
		holder.name.setText(contact.getName());
		holder.availability.setImageResource(toDrawable(contact.getAvailability()));

		// The second line prefers the note, even an empty one, then the presence activity token,
		// then the availability text. With no note and activity "in-a-meeting", it shows
		// activity_inameeting.
		String note = contact.getNote();
		if (note != null)
			holder.note.setText(note);
		else if (contact.getActivity() != null)
			holder.note.setText(toText(contact.getActivity()));
		else
			holder.note.setText(toActivity(contact.getAvailability()));

		return row;
	}

	/**
	 * @return the presence icon for an availability as Contact maps it
	 */
	static int toDrawable(int availability)
	{
		// BUSY and BUSY_IDLE share the app's busy icon, while DND uses the platform's busy icon.
		// BRB and AWAY share the away icon, and any other code gets the invisible icon.
		switch (availability)
		{
			case Contact.AVAILABILITY_AVAILABLE:
				return android.R.drawable.presence_online;
			case Contact.AVAILABILITY_IDLE:
				return R.drawable.presence_idle;
			case Contact.AVAILABILITY_BUSY:
			case Contact.AVAILABILITY_BUSY_IDLE:
				return R.drawable.presence_busy;
			case Contact.AVAILABILITY_DND:
				return android.R.drawable.presence_busy;
			case Contact.AVAILABILITY_BRB:
			case Contact.AVAILABILITY_AWAY:
				return android.R.drawable.presence_away;
			case Contact.AVAILABILITY_OFFLINE:
				return android.R.drawable.presence_offline;
			default:
				return android.R.drawable.presence_invisible;
		}
	}

	/**
	 * @return the activity_* string for an availability as Contact maps it
	 */
	static int toActivity(int availability)
	{
		// Only BUSY and BUSY_IDLE share a text; any code not listed gives activity_unknown.
		switch (availability)
		{
			case Contact.AVAILABILITY_AVAILABLE:
				return R.string.activity_available;
			case Contact.AVAILABILITY_IDLE:
				return R.string.activity_idle;
			case Contact.AVAILABILITY_BUSY:
			case Contact.AVAILABILITY_BUSY_IDLE:
				return R.string.activity_busy;
			case Contact.AVAILABILITY_DND:
				return R.string.activity_dnd;
			case Contact.AVAILABILITY_BRB:
				return R.string.activity_brb;
			case Contact.AVAILABILITY_AWAY:
				return R.string.activity_away;
			case Contact.AVAILABILITY_OFFLINE:
				return R.string.activity_offline;
			default:
				return R.string.activity_unknown;
		}
	}

	// the text of a presence activity token, or the activity as given
	private CharSequence toText(String activity)
	{
		// 0 means no known token.
		int id = 0;
		if ("in-a-conference".equals(activity))
			id = R.string.activity_inaconference;
		else if ("in-a-meeting".equals(activity))
			id = R.string.activity_inameeting;
		else if ("out-of-office".equals(activity))
			id = R.string.activity_outofoffice;
		else if ("on-the-phone".equals(activity))
			id = R.string.activity_onthephone;
		// The parameter hides the field of the same name, hence this.activity for the strings. An
		// unknown token such as "lunch" is shown as is.
		return id != 0 ? this.activity.getString(id) : activity;
	}
}
