/*
 * Signs in, edits group membership through the GroupsActivity dialog for three contacts, then
 * compares the resulting lists in the app's own session and in a second session for the same user.
 * Two of the contacts are picked from the contact list and one from search results. edit() opens
 * the dialog for a given row, and lists() and names() turn a session's contacts and editable
 * groups into one string for comparison.
 */
package ocs.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import ocs.core.Contact;
import ocs.core.Group;
import ocs.core.OCS;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * A contact's groups edited in GroupsActivity, reached by a long click on a row; the server's list changes.
 */
public class GroupsTest extends Harness
{
	@Test
	public void addsMovesAndRemovesContacts()
	{
		signIn("alice@example.com", "alice");
		ContactsActivity contacts = Robolectric.buildActivity(ContactsActivity.class).setup().get();
		// Row 1 of the contact list: item 0 of the dialog's choices is clicked, then the positive
		// button saves.
		AlertDialog carol = edit(contacts, 1);
		shadowOf(carol).clickOnItem(0);
		carol.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		AlertDialog bob = edit(contacts, 0);
		// The neutral button stays disabled until a choice has been clicked. Pressing it then
		// takes this contact out of the full list, as the expected string below shows.
		assertFalse(bob.getButton(AlertDialog.BUTTON_NEUTRAL).isEnabled());
		shadowOf(bob).clickOnItem(0);
		assertTrue(bob.getButton(AlertDialog.BUTTON_NEUTRAL).isEnabled());
		bob.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();

		// SearchActivity shows its results in a list with the same R.id.contacts id, so edit()
		// works on it unchanged.
		SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
		ContactsTest.type((EditText)search.findViewById(R.id.search), "daw");
		AlertDialog dave = edit(search, 0);
		shadowOf(dave).clickOnItem(0);
		dave.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		// Expected: all contacts first, then each editable group's name followed by its members in
		// name order.
		String lists = "[Carol Cooper, Dave Dawson] Team[Dave Dawson]";
		assertTrue(waitFor(() -> lists.equals(lists(app().getOcs()))));
		// A fresh session for the same user reads the lists from the server, so this shows the
		// edits were stored there and not only in the app's session.
		assertEquals(lists, lists(peer("alice@example.com", "alice")));
	}

	private AlertDialog edit(Activity from, int row)
	{
		ListView list = (ListView)from.findViewById(R.id.contacts);
		// Rows are filled asynchronously, so this waits until the row exists; otherwise getChildAt
		// would return null.
		assertTrue(waitFor(() -> list.getChildCount() > row));
		list.getChildAt(row).performLongClick();
		// The long click only records a started intent and Robolectric does not launch it. The
		// test builds GroupsActivity from that intent, and its dialog is then the latest
		// AlertDialog.
		Robolectric.buildActivity(GroupsActivity.class, shadowOf(from).getNextStartedActivity()).setup();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** All contacts, then each editable group's. */
	private static String lists(OCS ocs)
	{
		String lists = names(ocs.all).toString();
		// Only editable groups are appended. A session with none yields just the bracketed list of
		// all contacts.
		for (Group group : ocs.getEditableGroups())
			lists += " " + group.getName() + names(group);
		return lists;
	}

	private static List<String> names(Group group)
	{
		List<String> names = new ArrayList<String>();
		for (Contact contact : group.getContacts(Contact.Sort.NAME))
			names.add(contact.getName());
		return names;
	}
}
