package ocs.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import ocs.core.Conversation;
import ocs.core.OCS;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

/**
 * A conversation with peers on the stand-in server, as ConversationActivity shows it.
 */
public class ConversationTest extends Harness
{
	/**
	 * Starts a chat from the contact list, then checks the typing notice and that no notification
	 * appears for a conversation that is open on screen.
	 */
	@Test
	public void startsAnswersAndShowsTyping()
	{
		signIn("alice@example.com", "alice");
		OCS bob = peer("bob@example.com", "bob");
		ContactsActivity contacts = Robolectric.buildActivity(ContactsActivity.class).setup().get();
		ListView list = (ListView)contacts.findViewById(R.id.contacts);
		assertTrue(waitFor(() -> shadowOf(list).findIndexOfItemContainingText("Bob Builder") >= 0));
		shadowOf(list).clickFirstItemContainingText("Bob Builder");
		ConversationActivity a = open(shadowOf(contacts).getNextStartedActivity()).get();
		assertEquals("Bob Builder", title(a));
		say(a, "Hello Bob");
		Conversation b = conversation(bob);
		assertTrue(waitFor(() -> received(b, "Hello Bob")));
		// Bob marks Alice's message read, and the test waits until his side reports connected
		// before he sends the typing notice and the reply.
		b.setRead();
		assertTrue(waitFor(b::isConnected));
		b.setComposing();
		assertTrue(waitFor(() -> title(a).equals("Bob Builder is typing…")));
		b.sendMessage("Hi Alice");
		assertTrue(waitFor(() -> lines(a).contains("Bob Builder: Hi Alice")));
		// Once the reply arrives, the title drops the typing suffix and shows the plain name
		// again.
		assertEquals("Bob Builder", title(a));
		NotificationManager nm = (NotificationManager)app().getSystemService(Context.NOTIFICATION_SERVICE);
		// Bob's conversation is open in a, so no notification is expected for it; Carol's is not
		// open, so hers must post one.
		assertNull(notification(nm, "Bob Builder"));

		OCS carol = peer("carol@example.com", "carol");
		Conversation c = carol.startConversation(carol.getContact("sip:alice@example.com"));
		c.sendMessage("Are you there?");
		assertTrue(waitFor(() -> notification(nm, "Carol Cooper") != null));
		Notification n = notification(nm, "Carol Cooper");
		assertEquals("Carol Cooper: Are you there?", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// Opens the activity from the notification's saved content intent, the way a tap on it
		// would.
		ConversationActivity ac = open(shadowOf(n.contentIntent).getSavedIntent()).get();
		assertTrue(waitFor(c::isConnected));
		say(ac, "Yes");
		assertTrue(waitFor(() -> received(c, "Yes")));
	}

	@Test
	public void listsOpensAndEndsConversations()
	{
		signIn("alice@example.com", "alice");
		OCS bob = peer("bob@example.com", "bob");
		OCS carol = peer("carol@example.com", "carol");
		Conversation b = bob.startConversation(bob.getContact("sip:alice@example.com"));
		b.sendMessage("From Bob");
		Conversation c = carol.startConversation(carol.getContact("sip:alice@example.com"));
		c.sendMessage("From Carol");
		assertTrue(waitFor(() -> app().getOcs().getConversations().size() == 2));
		ActivityController<ConversationsActivity> controller = Robolectric.buildActivity(ConversationsActivity.class).setup();
		ListView list = (ListView)controller.get().findViewById(R.id.conversations);
		// Each row reads "status|mark", where the mark is "unread" only while the row carries the
		// unread drawable.
		assertEquals("Bob Builder invited you|unread", row(list, "Bob Builder"));
		assertEquals("Carol Cooper invited you|unread", row(list, "Carol Cooper"));

		shadowOf(list).clickFirstItemContainingText("Carol Cooper");
		// The list is paused while the conversation is open and resumed after; the unread mark
		// must be gone on resume, since Carol's conversation has now been seen.
		controller.pause();
		ActivityController<ConversationActivity> opened = open(shadowOf(controller.get()).getNextStartedActivity());
		assertTrue(waitFor(c::isConnected));
		opened.pause();
		controller.resume();
		assertTrue(waitFor(() -> "Carol Cooper invited you|".equals(row(list, "Carol Cooper"))));

		View bobRow = shadowOf(list).findItemContainingText("Bob Builder");
		assertTrue(bobRow.performLongClick());
		shadowOf(((AlertDialog)ShadowDialog.getLatestDialog()).getListView()).clickFirstItemContainingText("End");
		// Ending a conversation leaves it with a negative conference number and removes its row,
		// so one row remains.
		assertTrue(waitFor(() -> b.getConference() < 0 && list.getAdapter().getCount() == 1));
		assertNull(row(list, "Bob Builder"));
	}

	@Test
	public void invitesAThirdPerson()
	{
		signIn("alice@example.com", "alice");
		OCS bob = peer("bob@example.com", "bob");
		OCS carol = peer("carol@example.com", "carol");
		ActivityController<ConversationActivity> controller = open(new ConversationActivity.Continue(app(),
				app().getOcs().startConversation(app().getOcs().getContact("sip:bob@example.com")).getId()));
		ConversationActivity a = controller.get();
		say(a, "Hello Bob");
		Conversation b = conversation(bob);
		b.setRead();
		assertTrue(waitFor(() -> a.getConversation().isConnected()));

		shadowOf(a).clickMenuItem(R.id.invite);
		// The invite menu starts SearchActivity for a result; the test builds that activity from
		// the intent and hands the result back with receiveResult.
		Intent select = shadowOf(a).getNextStartedActivityForResult().intent;
		controller.pause();
		ActivityController<SearchActivity> searching = Robolectric.buildActivity(SearchActivity.class, select).setup();
		SearchActivity search = searching.get();
		((TextView)search.findViewById(R.id.search)).setText("Carol");
		ListView found = (ListView)search.findViewById(R.id.contacts);
		assertTrue(waitFor(() -> {
			// idle() runs only what is due now. Advancing the clock by one second on each poll
			// also runs posts delayed up to that long.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			return shadowOf(found).findIndexOfItemContainingText("Carol Cooper") >= 0;
		}));
		shadowOf(found).clickFirstItemContainingText("Carol Cooper");
		assertTrue(search.isFinishing());
		searching.pause();
		shadowOf(a).receiveResult(select, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
		controller.resume();

		Conversation c = conversation(carol);
		c.setRead();
		c.sendMessage("Hi both");
		assertTrue(waitFor(() -> lines(a).contains("Carol Cooper: Hi both") && received(b, "Hi both")));
		// With a third person, the title joins both names with ", ".
		assertEquals("Bob Builder, Carol Cooper", title(a));
	}

	@Test
	public void emailsTheTranscript()
	{
		signIn("alice@example.com", "alice");
		OCS bob = peer("bob@example.com", "bob");
		bob.startConversation(bob.getContact("sip:alice@example.com")).sendMessage("Lunch?");
		ConversationActivity a = open(new ConversationActivity.Continue(app(), conversation(app().getOcs()).getId())).get();
		say(a, "Sure");
		shadowOf(a).clickMenuItem(R.id.email);
		Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("Conversation with Bob Builder", send.getStringExtra(Intent.EXTRA_SUBJECT));
		// The transcript lists the received line, then the invite notice, then Alice's own line as
		// "Me", each ending with "\n".
		assertEquals("Bob Builder: Lunch?\nBob Builder invited you\nMe: Sure\n", send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void showsInsertsAndSpeaksSmileys()
	{
		// Set before sign-in so that the incoming message is spoken.
		app().getPreferences().edit().putString("pref.notify.speak", "2").commit();
		signIn("alice@example.com", "alice");
		OCS bob = peer("bob@example.com", "bob");
		bob.startConversation(bob.getContact("sip:alice@example.com")).sendMessage("Hi :-)");
		Conversation c = conversation(app().getOcs());
		assertTrue(waitFor(() -> ShadowTextToSpeech.getLastTextToSpeechInstance() != null));
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		// The test fires the engine's successful init itself before reading what was spoken.
		shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		// The smiley ":-)" is spoken as the word "smiley".
		assertEquals("Bob says - Hi  , smiley , ", shadowOf(tts).getLastSpokenText());

		ConversationActivity a = open(new ConversationActivity.Continue(app(), c.getId())).get();
		ListView list = (ListView)a.findViewById(R.id.messages);
		Spanned line = (Spanned)((TextView)list.getAdapter().getView(0, null, list)).getText();
		assertEquals("Bob Builder: Hi :-)", line.toString());
		ImageSpan[] smileys = line.getSpans(0, line.length(), ImageSpan.class);
		assertEquals(1, smileys.length);
		// "Bob Builder: " is 13 characters and "Hi " is 3, so the smiley's span starts at 16.
		assertEquals(16, line.getSpanStart(smileys[0]));

		a.findViewById(R.id.smiley).performClick();
		AlertDialog picker = (AlertDialog)ShadowDialog.getLatestDialog();
		// Grid item 3 inserts ":-)" as an image span and closes the picker.
		shadowOf((GridView)shadowOf(picker).getView()).performItemClick(3);
		Spanned text = ((TextView)a.findViewById(R.id.text)).getEditableText();
		assertEquals(":-)", text.toString());
		assertEquals(1, text.getSpans(0, 3, ImageSpan.class).length);
		assertFalse(picker.isShowing());
	}

	/**
	 * Returns null when no row holds the name; otherwise the status text, "|", then "unread" if
	 * its left drawable was made from R.drawable.unread.
	 */
	private String row(ListView list, String name)
	{
		View row = shadowOf(list).findItemContainingText(name);
		if (row == null)
			return null;
		TextView status = (TextView)row.findViewById(R.id.status);
		Drawable mark = status.getCompoundDrawables()[0];
		return status.getText() + "|" + (mark != null && shadowOf(mark).getCreatedFromResId() == R.drawable.unread ? "unread" : "");
	}

	private ActivityController<ConversationActivity> open(Intent intent)
	{
		return Robolectric.buildActivity(ConversationActivity.class, intent).setup();
	}

	private void say(ConversationActivity a, String s)
	{
		((TextView)a.findViewById(R.id.text)).setText(s);
		a.findViewById(R.id.send).performClick();
	}

	private String title(ConversationActivity a)
	{
		return ((TextView)a.findViewById(R.id.title_txt)).getText().toString();
	}

	private List<String> lines(ConversationActivity a)
	{
		ListView list = (ListView)a.findViewById(R.id.messages);
		List<String> lines = new ArrayList<String>();
		// getView with a null convertView builds every row, including ones not laid out on screen.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			lines.add(((TextView)list.getAdapter().getView(i, null, list)).getText().toString());
		return lines;
	}

	/**
	 * Waits until the peer has a conversation, then returns the first one in its list.
	 */
	private Conversation conversation(OCS peer)
	{
		assertTrue(waitFor(() -> !peer.getConversations().isEmpty()));
		return peer.getConversations().get(0);
	}

	/**
	 * Only received messages count, so text the conversation itself sent never matches.
	 */
	private static boolean received(Conversation c, String text)
	{
		for (Conversation.Message m : c.getMessages())
			if (m instanceof Conversation.ReceivedMessage && ((Conversation.ReceivedMessage)m).getText().equals(text))
				return true;
		return false;
	}

	/**
	 * Matches on the notification title; returns null if none matches.
	 */
	private static Notification notification(NotificationManager nm, String title)
	{
		for (Notification n : shadowOf(nm).getAllNotifications())
			if (title.equals(n.extras.getCharSequence(Notification.EXTRA_TITLE).toString()))
				return n;
		return null;
	}
}
