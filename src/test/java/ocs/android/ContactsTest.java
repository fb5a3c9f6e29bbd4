package ocs.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ocs.core.Contact;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The contact list, own availability, own note, directory search.
 */
public class ContactsTest extends Harness
{
	@Test
	public void listsGroupsSortsHidesAndFollowsPresence()
	{
		signIn("alice@example.com", "alice");
		ContactsActivity contacts = Robolectric.buildActivity(ContactsActivity.class).setup().get();
		Spinner groups = (Spinner)contacts.findViewById(R.id.groups);
		ListView list = (ListView)contacts.findViewById(R.id.contacts);
		assertEquals("Team", groups.getItemAtPosition(1));
		assertEquals("Team list", groups.getItemAtPosition(2));
		assertTrue(waitFor(() -> icon(list.getChildAt(1)) == android.R.drawable.presence_offline));
		assertEquals(Arrays.asList("Bob Builder", "Carol Cooper"), names(list));

		shadowOf(contacts).clickMenuItem(R.id.sort);
		peer("carol@example.com", "carol");
		assertTrue(waitFor(() -> names(list).equals(Arrays.asList("Carol Cooper", "Bob Builder"))));
		assertEquals(android.R.drawable.presence_online, icon(list.getChildAt(0)));

		shadowOf(contacts).clickMenuItem(R.id.unavailable);
		assertTrue(waitFor(() -> names(list).equals(Arrays.asList("Carol Cooper"))));
		shadowOf(contacts).clickMenuItem(R.id.unavailable);
		groups.setSelection(2);
		assertTrue(waitFor(() -> names(list).size() == 4 && names(list).contains("Dave Dawson")));
	}

	@Test
	public void publishesOwnAvailabilityFromListAndTitleBar()
	{
		signIn("alice@example.com", "alice");
		Contact alice = peer("bob@example.com", "bob").getContact("sip:alice@example.com");
		ContactsActivity contacts = Robolectric.buildActivity(ContactsActivity.class).setup().get();
		TextView activity = (TextView)contacts.findViewById(R.id.activity);
		activity.performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertTrue(waitFor(() -> alice.getAvailability() == Contact.AVAILABILITY_BUSY));
		assertTrue(waitFor(() -> contacts.getString(R.string.activity_busy).equals(activity.getText().toString())));

		ImageView title = (ImageView)contacts.findViewById(R.id.title_presence);
		title.performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		assertTrue(waitFor(() -> alice.getAvailability() == Contact.AVAILABILITY_DND));
		assertTrue(waitFor(() -> icon(title) == android.R.drawable.presence_busy));
	}

	@Test
	public void publishesOwnNote()
	{
		signIn("alice@example.com", "alice");
		Contact alice = peer("bob@example.com", "bob").getContact("sip:alice@example.com");
		ActivityController<ContactsActivity> contacts = Robolectric.buildActivity(ContactsActivity.class).create();
		// looked up before the list has rows: they hold R.id.note too
		TextView note = (TextView)contacts.get().findViewById(R.id.note);
		contacts.start().resume().visible();
		note.performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText)shadowOf(dialog).getView()).setText("Back at three");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(waitFor(() -> "Back at three".equals(alice.getNote())));
		assertTrue(waitFor(() -> "Back at three".equals(note.getText().toString())));
	}

	@Test
	public void searchesAsYouTypeAndReturnsThePick()
	{
		signIn("alice@example.com", "alice");
		SearchActivity search = Robolectric.buildActivity(SearchActivity.class, new SearchActivity.Select(app(), "Invite"))
				.setup().get();
		EditText field = (EditText)search.findViewById(R.id.search);
		ListView list = (ListView)search.findViewById(R.id.contacts);
		type(field, "coo");
		assertTrue(waitFor(() -> names(list).equals(Arrays.asList("Carol Cooper"))));
		type(field, "");
		assertTrue(waitFor(() -> list.getChildCount() == 0));
		type(field, "daw");
		assertTrue(waitFor(() -> names(list).equals(Arrays.asList("Dave Dawson"))));

		list.performItemClick(list.getChildAt(0), 0, 0);
		assertTrue(search.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(search).getResultCode());
		assertEquals("sip:dave@example.com", shadowOf(search).getResultIntent().getStringExtra(SearchActivity.EXTRA_SELECT));
	}

	/** Types into the search field and lets the search's 750 ms delay pass. */
	static void type(EditText field, String text)
	{
		field.setText(text);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(750));
	}

	/** The names in the rows shown. */
	static List<String> names(ListView list)
	{
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++)
			names.add(((TextView)list.getChildAt(i).findViewById(R.id.name)).getText().toString());
		return names;
	}

	private static int icon(View view)
	{
		ImageView image = (ImageView)(view instanceof ImageView ? view : view.findViewById(R.id.availability));
		return shadowOf(image.getDrawable()).getCreatedFromResId();
	}
}
