/*
 * Shows a dialog for choosing which editable groups a contact belongs to, then applies the choice
 * and closes. The contact comes from the URI extra that the Edit intent sets. The check states
 * live in the cs array shared by all dialog listeners, and OK adds the contact to the checked
 * groups. A contact already in some group also gets a neutral remove button, enabled only while no
 * group is checked. Every button and a cancel end the activity.
 */
package ocs.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ocs.core.Contact;
import ocs.core.Group;
import ocs.core.event.OCSEvent;

public class GroupsActivity extends AbstractActivity {
	private final static String EXTRA_CONTACT_URI = "extra_contact_uri";
	
	private Contact contact;
	
	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		if (isFinishing()) { return; }

		// onNewIntent is called directly so the contact is loaded from the launching intent before
		// the dialog is built.
		onNewIntent(getIntent());
		final List<Group> groups = contact.getOcs().getEditableGroups();
		final String[] gs = new String[groups.size()];
		final boolean[] cs = new boolean[groups.size()];
		// gs and cs are parallel to groups by index: gs holds names and cs holds whether the
		// contact is already in that group.
		for (int i=0; i<gs.length; i++) {
			Group g = groups.get(i);
			gs[i] = g.getName();
			cs[i] = contact.getGroups().contains(g);
		}
		// A contact in at least one group gets an OK label and a remove button; otherwise the
		// positive button reads add.
		boolean known = !contact.getGroups().isEmpty();
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
		.setTitle(contact.getName())
		.setMultiChoiceItems(gs, cs, new DialogInterface.OnMultiChoiceClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which, boolean isChecked) {
				// The listener writes into the shared array so OK later sees the latest choices.
				cs[which] = isChecked;
				update((AlertDialog)dialog, cs);
			}
		})
		.setPositiveButton(known ? android.R.string.ok : R.string.add, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Collects the checked groups by index; with groups A, B, C and cs {true, false,
				// true}, the set becomes {A, C}.
				Set<Group> set = new HashSet<Group>(groups.size());
				for (int i=0; i<gs.length; i++) {
					if (cs[i]) {
						set.add(groups.get(i));
					}
				}
				contact.addToContactList(set);
				finish();
			}
		})
		.setNegativeButton(android.R.string.cancel, new Cancel())
		.setOnCancelListener(new Cancel());
		if (known) {
			builder.setNeutralButton(R.string.remove, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					contact.removeFromContactList();
					finish();
				}
			});
		}
		// Runs on the shown dialog so the remove button's first state matches the preselected
		// checks.
		update(builder.show(), cs);
	}
	
	// "remove" is only enabled while no group is checked
	private AlertDialog update(AlertDialog alert, boolean[] checks) {
		// There is no neutral button for a contact in no group, and then nothing is changed.
		Button remove = alert.getButton(DialogInterface.BUTTON_NEUTRAL);
		if (remove != null) {
			for (int i=0; i<checks.length; i++) {
				if (checks[i]) {
					remove.setEnabled(false);
					return alert;
				}
			}
			remove.setEnabled(true);
		}
		return alert;
	}
	
	@Override
	protected boolean usesTitlebar() { return false; }

	@Override
	protected void onNewIntent(Intent intent) {
		// Without a contact URI there is nothing to edit, so the activity finishes.
		String uri = intent.getStringExtra(EXTRA_CONTACT_URI);
		if (uri == null) {
			finish();
		} else {
			this.contact = getOcs().getContact(uri); 
		}
	}

	@Override
	public void onEvent(OCSEvent e) {
		super.onEvent(e);
	}
	
	private class Cancel implements DialogInterface.OnCancelListener, DialogInterface.OnClickListener {
		@Override
		public void onCancel(DialogInterface dialog) { finish(); }

		@Override
		public void onClick(DialogInterface dialog, int which) { finish(); }
	}
	
	/**
	 * Builds the intent that carries the contact URI read by onNewIntent.
	 */
	static class Edit extends Intent {
		Edit(Context context, Contact contact) {
			super(context, GroupsActivity.class);
			putExtra(GroupsActivity.EXTRA_CONTACT_URI, contact.getUri());
		}
	}
}
