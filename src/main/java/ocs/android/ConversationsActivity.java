/*
 * Shows the conversations that are not terminating or terminated in a list and keeps that list in
 * step with core events. A private BaseAdapter rebuilds its snapshot from
 * getOcs().getConversations() on resume and on each conversation or contact event. When the
 * snapshot is empty after an event, the activity opens ContactsActivity and finishes. Tapping a
 * row opens that conversation by id, and a long press offers a context menu whose end entry
 * terminates it. Previous and next navigation both lead to ContactsActivity.
 */
package ocs.android;

import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ocs.core.Conversation;
import ocs.core.event.ContactEvent;
import ocs.core.event.ConversationEvent;
import ocs.core.event.OCSEvent;

public class ConversationsActivity extends AbstractActivity {
	private Conversations adapter;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Stops setup once the activity is finishing, so no views or adapter are built for a
		// screen that is closing.
		if (isFinishing()) { return; }

		setContentView(R.layout.conversations);
		ListView list = (ListView)findViewById(R.id.conversations);
		this.adapter = new Conversations(list);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> list, View view, int pos, long id) {
				// The row id comes from getItemId, which is the conversation id; it is narrowed to
				// int for the ConversationActivity.Continue intent.
				startActivity(new ConversationActivity.Continue(app, (int)id));
			}
		});
		registerForContextMenu(list);
		
		setTitle(R.string.conversations);
	}

	@Override
	protected void onPrevious() {
		start(ContactsActivity.class);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Passes false for this screen's own menu entry before the base class prepares the rest of
		// the menu.
		super.enableMenuItem(menu, R.id.conversations, false);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onNext() {
		start(ContactsActivity.class);	
	}

	@Override
	public void onEvent(OCSEvent e) {
		super.onEvent(e);
		// Events can still be delivered after finish() has been called; refreshing or starting
		// another screen then is skipped.
		if (isFinishing()) { return; }
		if ((e instanceof ConversationEvent) || (e instanceof ContactEvent)) {
			adapter.refresh();
			// An empty snapshot leaves nothing to show, so the user is sent to contacts and this
			// screen closes; for example, ending the only open conversation produces a refresh
			// with a count of 0.
			if (adapter.getCount() == 0) {
				start(ContactsActivity.class);
				finish();
			}
		}
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		getMenuInflater().inflate(R.menu.conversation, menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The long-pressed row's position indexes the adapter's current snapshot, the same list
		// that produced the row.
		Conversation conversation = adapter.get(((AdapterView.AdapterContextMenuInfo)item.getMenuInfo()).position);
		if (conversation != null) {
			switch (item.getItemId()) {
				case R.id.invite:
					return true;
				case R.id.end:
					// After termination, the next refresh drops this conversation because refresh
					// skips any conversation that is terminating or terminated.
					conversation.terminate();
					return true;
			}
		}
		return false;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if (isFinishing()) { return; }
		// Rebuilds the snapshot whenever the screen returns to the foreground, so the rows reflect
		// the current conversations.
		adapter.refresh();
	}

	/**
	 * Caches a row's two TextViews in the view's tag so a recycled row can skip findViewById.
	 */
	static class ViewHolder {
		private TextView participants;
		private TextView status;
	}
	
	/**
	 * Adapts a filtered snapshot of the core conversations to the ListView; refresh replaces the
	 * snapshot that getView, getCount and getItemId read.
	 */
	private class Conversations extends BaseAdapter {
		private List<Conversation> conversations = new ArrayList<Conversation>();
		private ListView list;
		private LayoutInflater inflater;
		
		private Conversations(ListView list) {
			this.list = list;
			this.inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		}

		/**
		 * A changed count calls notifyDataSetChanged so the ListView lays out rows again; an
		 * unchanged count only redraws the visible rows with new text and icons. For example,
		 * going from 3 to 2 live conversations notifies, while 3 to 3 only invalidates.
		 */
		private void refresh() {
			int old = conversations.size();
			// A new list is built rather than clearing the old one, so positions already read from
			// the old snapshot keep referring to its entries.
			conversations = new ArrayList<Conversation>(10);
			for (Conversation conversation : getOcs().getConversations()) {
				if (!conversation.isTerminatingOrTerminated()) { 
					conversations.add(conversation);
				}
			}
			if (old != conversations.size()) {
				notifyDataSetChanged();
			} else {
				list.invalidateViews();
			}
		}
		
		private Conversation get(int pos) { return conversations.get(pos); }

		@Override
		public View getView(int pos, View view, ViewGroup parent) {
			ViewHolder holder;
	        if (view == null) {
	        	view = inflater.inflate(R.layout.conversationsrow, null);
	        	holder = new ViewHolder();
	        	holder.participants = (TextView)view.findViewById(R.id.participants);
	        	holder.status = (TextView)view.findViewById(R.id.status);
	        	view.setTag(holder);
	        } else {
	        	holder = (ViewHolder)view.getTag();
	        }

	        // Text size is applied on every bind, so recycled rows pick up the current preference.
	        PreferencesActivity.setTextSize(holder.participants, getApp());
	        PreferencesActivity.setTextSize(holder.status, getApp());
	        
	        Conversation conversation = get(pos);
	        Conversation.Message msg = conversation.getLastMessage();
	        // With no message yet, the subject is shown instead; a null subject becomes an empty
	        // string so a recycled row does not keep earlier text.
	        if (msg == null) {
	        	String txt = conversation.getSubject();
	        	if (txt == null) { txt = ""; }
	        	holder.status.setText(txt);
	        } else {
	        	holder.status.setText(ConversationActivity.toString(msg, ConversationsActivity.this));
	        }
	        
	        // Resource 0 removes the left icon, so a recycled row that was unread loses its marker
	        // when the conversation has been read.
	        holder.status.setCompoundDrawablesWithIntrinsicBounds(
	        		conversation.isUnread() ? R.drawable.unread : 0, 0, 0, 0);

	        holder.participants.setText(conversation.getNames());
	        
	        // The participants' availability icon goes on the right edge, mapped by the same
	        // helper the contacts list uses.
	        holder.participants.setCompoundDrawablesWithIntrinsicBounds(
	        		0, 0, ContactsAdapter.toDrawable(conversation.getAvailability()), 0);
	        
	        return view;
		}

		@Override
		public int getCount() { return conversations.size(); }
		@Override
		public Object getItem(int i) { return conversations.get(i); }
		@Override
		public long getItemId(int i) { return conversations.get(i).getId(); }
	}
}
