/*
 * Each test signs plain OCS clients into one in-process CwaServer, drives them through calls on
 * OCS and Conversation, and polls for the expected outcome with waitFor instead of waiting on
 * callbacks. signIn records every client in clients so that signOutAll can log it out and wait for
 * Offline after each test, which keeps one test's sessions out of the next. The server reads
 * stubs/cwa/directory.txt relative to the working directory, so the tests must run from the
 * project root.
 */
package ocs.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import ocs.core.Conversation.InviteCancelledMessage;
import ocs.core.Conversation.InviteFailedMessage;
import ocs.core.Conversation.ReceivedMessage;
import ocs.core.event.SearchResultEvent;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import cwa.CwaServer;

/**
 * Library rules that need the server: the conversation state machine, contact-list commands and search queueing,
 * between plain OCS clients (no Robolectric) and the stand-in server.
 */
public class SessionTest
{
	/**
	 * This is static and shared by all tests. aPollTheServerRefusesWaitsBeforeTheNext replaces it
	 * with a new server on the same port, so stopServer stops whichever server is current.
	 */
	private static CwaServer server;
	private final List<OCS> clients = new ArrayList<OCS>();

	@BeforeClass
	public static void startServer() throws Exception
	{
		// Port 0 takes a free port, which getPort reads back. False means plain HTTP, and null
		// means the default data file.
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
		for (OCS ocs : clients)
		{
			ocs.logout();
			// The result of waitFor is ignored here, so a client that never reaches Offline does
			// not fail the test.
			waitFor(() -> ocs.getState() == State.Offline);
		}
	}

	private OCS signIn(String user, OCSProfiler profiler)
	{
		OCS ocs = new OCS();
		clients.add(ocs);
		ocs.setProfiler(profiler);
		ocs.login("http://127.0.0.1:" + server.getPort(), user + "@example.com", user);
		// Waiting for the contact list as well as Online lets tests call getContact right after
		// signIn.
		assertTrue(waitFor(() -> ocs.getState() == State.Online && ocs.isContactListLoaded()));
		return ocs;
	}

	private static boolean waitFor(BooleanSupplier condition)
	{
		// The deadline is 20 s, checked every 20 ms. A timeout or an interrupt returns false, so
		// the caller's assertTrue fails instead of hanging.
		long until = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean())
		{
			if (System.currentTimeMillis() > until)
				return false;
			try
			{
				Thread.sleep(20);
			}
			catch (InterruptedException x)
			{
				return false;
			}
		}
		return true;
	}

	private static String received(Conversation c)
	{
		Conversation.Message m = c.getLastMessage();
		// This gives null when the last message is not a ReceivedMessage, so a constant-first
		// equals in a wait stays false instead of throwing.
		return m instanceof ReceivedMessage ? ((ReceivedMessage)m).getText() : null;
	}

	private static Conversation only(OCS ocs)
	{
		// More than one conversation also keeps this waiting until the deadline fails it.
		assertTrue(waitFor(() -> ocs.getConversations().size() == 1));
		return ocs.getConversations().get(0);
	}

	/** Records what the client logs, the URL of each request among it. */
	private static OCSProfiler recorder(List<String> sent)
	{
		return new OCSProfiler()
		{
			public boolean isLogging()
			{
				// Returning true makes the client hand its log lines to log(String), where the
				// search and poll tests look for request content.
				return true;
			}

			public void log(String s)
			{
				sent.add(s);
			}

			public void log(Throwable e)
			{
			}
		};
	}

	@Test
	public void messagesSentBeforeTheSessionConnectsGoOutAsOne()
	{
		OCS alice = signIn("alice", null), bob = signIn("bob", null);
		Conversation a = alice.startConversation(alice.getContact("sip:bob@example.com"));
		a.sendMessage("one");
		a.sendMessage("two");
		a.sendMessage("three");
		Conversation b = only(bob);
		assertEquals("one", ((ReceivedMessage)b.getMessages().get(0)).getText());
		b.sendMessage("four");
		b.sendMessage("five");
		b.setRead();
		// Bob's first message was "one" alone, so the two later messages from each side are
		// expected to arrive joined by a newline as one received message.
		assertTrue(waitFor(() -> "two\nthree".equals(received(b)) && "four\nfive".equals(received(a))));
	}

	@Test
	public void cancelledInvitationFailedInviteAndRestarts()
	{
		OCS alice = signIn("alice", null), bob = signIn("bob", null);
		Conversation a = alice.startConversation(alice.getContact("sip:bob@example.com"));
		a.sendMessage("hi");
		Conversation b = only(bob);
		// Bob has not called setRead yet, so ending alice's side now is expected to reach him as a
		// cancelled invitation.
		assertTrue(waitFor(() -> a.getConference() > 0));
		a.terminate();
		assertTrue(waitFor(() -> b.getLastMessage() instanceof InviteCancelledMessage && alice.getConversations().isEmpty()));

		b.sendMessage("back");
		Conversation a2 = only(alice);
		assertEquals("back", ((ReceivedMessage)a2.getMessages().get(0)).getText());
		a2.setRead();
		assertTrue(waitFor(() -> a2.isConnected() && b.isConnected()));

		// Dave is never signed in, so the invite is expected to fail and leave the participant
		// count at 2.
		a2.invite(alice.getContact("sip:dave@example.com"));
		assertTrue(waitFor(() -> a2.getLastMessage() instanceof InviteFailedMessage));
		assertEquals(2, a2.getParticipants().size());

		a2.terminate();
		assertTrue(waitFor(() -> alice.getConversations().isEmpty() && !b.isConnected()));
		// Bob's conversation is only disconnected, not terminated, so alice's new conversation is
		// expected to land in the same b.
		assertFalse(b.isTerminatingOrTerminated());
		alice.startConversation(alice.getContact("sip:bob@example.com")).sendMessage("again");
		assertTrue(waitFor(() -> "again".equals(received(b))));
		b.setRead();
		assertTrue(waitFor(() -> b.isConnected()));
	}

	@Test
	public void aSearchWhileOneIsPendingWaitsAndOnlyTheLatestIsKept()
	{
		List<String> sent = new CopyOnWriteArrayList<String>();
		OCS alice = signIn("alice", recorder(sent));
		List<List<Contact>> results = new CopyOnWriteArrayList<List<Contact>>();
		alice.setListener(e ->
		{
			if (e instanceof SearchResultEvent)
				results.add(((SearchResultEvent)e).getContacts());
		});
		alice.search("alice");
		// Waiting until the first search request is logged ensures bob and carol are searched
		// while it is still pending. Only alice's and carol's results are expected, with bob's
		// replaced.
		assertTrue(waitFor(() -> sent.stream().anyMatch(s -> s.contains(">alice</displayName>"))));
		alice.search("bob");
		alice.search("carol");
		assertTrue(waitFor(() -> results.size() == 2));
		assertEquals("sip:alice@example.com", results.get(0).get(0).getUri());
		assertEquals("sip:carol@example.com", results.get(1).get(0).getUri());
	}

	@Test
	public void aPollTheServerRefusesWaitsBeforeTheNext() throws Exception
	{
		List<String> sent = new CopyOnWriteArrayList<String>();
		signIn("alice", recorder(sent));
		int port = server.getPort();
		// The port is kept so a new server can listen on the same address the client already uses.
		server.stop();
		Thread.sleep(200);
		int before = sent.size();
		Thread.sleep(1000);
		// This counts logged lines that mention the poll URL during the one second after the
		// server stopped.
		long polls = sent.stream().skip(before).filter(s -> s.contains("AsyncDataChannel")).count();
		// The server is restarted before the assertion, so a failure still leaves it running for
		// signOutAll and later tests.
		server = new CwaServer(port, false, null);
		server.start();
		assertTrue("polls in a second: " + polls, polls < 10);
	}
}
