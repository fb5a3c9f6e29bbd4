/*
 * Feeds event XML straight into an OCS session's dispatcher, with no server involved, and checks
 * the contacts and groups it builds. feed() wraps the given elements in a cwaEvents root and
 * parses them with kXML. contact() creates a contact and sets its raw availability.
 */
package ocs.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import ocs.core.event.ContactEvent;

import org.junit.Test;
import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;

/**
 * Rules below the network: availability bands and the parsing of presence and contact-list events.
 */
public class EventsTest
{
	/**
	 * JUnit creates a new instance for each test, so each test starts with an empty session.
	 */
	private final OCS ocs = new OCS();

	private void feed(String events) throws Exception
	{
		XmlPullParser xpp = new KXmlParser();
		xpp.setInput(new StringReader("<cwaEvents>" + events + "</cwaEvents>"));
		// Moves onto the cwaEvents start tag, where Event.onEvents is handed the parser.
		xpp.nextTag();
		// No requests are pending, so the map of them is empty.
		Event.onEvents(ocs.getDispatcher(), xpp, new HashMap<Integer, Request>());
	}

	private Contact contact(String name, int availability)
	{
		// Called with new addresses here, so each call creates its contact.
		Contact c = ocs.getContact("sip:" + name + "@example.com");
		c.setAvailability(availability);
		return c;
	}

	@Test
	public void availabilityBandsAndSortingByStatus()
	{
		// Pairs of raw value and expected band. For example, 2999 maps to 0 and 3000 to 3500,
		// 17999 to 15500 and 18000 to 18500, and -5 to -1.
		int[] bands = { -5, -1, 0, 0, 2999, 0, 3000, 3500, 4499, 3500, 4500, 4500, 5999, 4500, 6000, 6500, 7499, 6500, 7500,
				7500, 8999, 7500, 9000, 9500, 11999, 9500, 12000, 12500, 14999, 12500, 15000, 15500, 17999, 15500, 18000, 18500 };
		for (int i = 0; i < bands.length; i += 2)
			assertEquals("availability " + bands[i], bands[i + 1], Contact.map(bands[i]));

		Contact[] contacts = { contact("ann", -1), contact("bob", 18500), contact("cid", 3500), contact("dan", 15500),
				contact("eve", 3000) };
		Arrays.sort(contacts, Contact.SORT_BY_STATUS);
		assertEquals(Arrays.asList("cid", "eve", "dan", "ann", "bob"),
				Arrays.stream(contacts).map(c -> c.getName().split("@")[0]).toList());
	}

	@Test
	public void presenceEventsFillTheContact() throws Exception
	{
		List<ContactEvent> changes = new ArrayList<ContactEvent>();
		// Collects every change the dispatcher reports; each is expected to be a ContactEvent.
		ocs.setListener(e -> changes.add((ContactEvent)e));
		feed("<userPresence><user uri='sip:bob@example.com'/><category name='state'><state><availability>4600</availability>"
				+ "<activity token='in-a-meeting'/></state></category><category name='note'><note><body>Back at 3</body></note>"
				+ "</category><category name='contactCard'><contactCard><displayName>Bob B</displayName><email>bob@example.org"
				+ "</email><title>Boss</title><company>Ex</company><office>Room 7</office></contactCard></category><category "
				+ "name='userInformation'><userInformation><phones><phone type='mobile'><displayString>+1 (555) 0100</displayString>"
				+ "</phone><phone type='work'><displayString>+15550101</displayString></phone></phones></userInformation></category></userPresence>"
				+ "<selfPresence><category name='state'><state><availability>9500</availability></state></category></selfPresence>");
		Contact b = ocs.getContact("sip:bob@example.com");
		// 4600 falls in the 4500 band, which the contact reports as idle.
		assertEquals(Contact.AVAILABILITY_IDLE, b.getAvailability());
		assertEquals("in-a-meeting", b.getActivity());
		assertEquals(Arrays.asList("Back at 3", "Bob B", "bob@example.org", "Boss", "Ex", "Room 7"),
				Arrays.asList(b.getNote(), b.getName(), b.getEmail(), b.getTitle(), b.getCompany(), b.getOffice()));
		// Each phone keeps its display string and type and gets a number with only + and digits:
		// "+1 (555) 0100" becomes "+15550100".
		assertEquals("[+1 (555) 0100 (mobile):+15550100, +15550101 (work):+15550101]", b.getPhones().toString());
		// selfPresence updates the session's own contact, and 9500 comes out as do-not-disturb.
		assertEquals(Contact.AVAILABILITY_DND, ocs.getSelf().getAvailability());
		assertEquals(2, changes.size());

		feed("<userPresence><user uri='sip:bob@example.com'/><category name='state'><state><availability>18500</availability>"
				+ "</state></category></userPresence>");
		// A state with no activity clears the earlier activity and adds one more event.
		assertEquals(3, changes.size());
		assertNull(b.getActivity());
	}

	private List<String> names(List<? extends Contact> contacts)
	{
		return contacts.stream().map(Contact::getName).toList();
	}

	@Test
	public void contactListEventsReplaceOrChangeTheList() throws Exception
	{
		// fullList replaces the whole list. Group 1 has an empty externalUri, group 3 an email
		// inside a dl element, and group 4 an empty dl element.
		feed("<contactGroup fullList='true'><group id='1' name='Other Contacts' externalUri='' action='added'/><group id='2' "
				+ "name='Team' action='added'/><group id='3' name='List' externalUri='&lt;dl>&lt;email>"
				+ "team@example.com&lt;/email>&lt;/dl>' action='added'/><group id='4' name='Odd' externalUri='&lt;dl/>' "
				+ "action='added'/><contact uri='sip:bob@example.com' groups='1 2' action='added'/><contact "
				+ "uri='sip:carol@example.com' groups='1' action='added'/></contactGroup>");
		// All comes first, then List before Team, then the default Other and Recent groups. Odd,
		// whose dl holds no email, is left out, and group 1 appears as Other.
		assertEquals("[All (Default), List, Team, Other (Default), Recent (Default)]", ocs.getGroups().toString());
		// The List group becomes an ExternalGroup carrying the email taken from its externalUri.
		assertEquals("team@example.com", ((ExternalGroup)ocs.getGroups().get(1)).getEmail());
		assertEquals(Arrays.asList(Group.ID_OTHER, Group.ID_RECENT), Arrays.asList(ocs.getGroups().get(3).getId(),
				ocs.getGroups().get(4).getId()));
		assertEquals(Arrays.asList("bob@example.com"), names(ocs.getGroups().get(2).getContacts(Contact.Sort.NAME)));

		// Without fullList the elements change the existing list: group 3 and bob are deleted,
		// carol is listed in groups 1 and 2, and dave is added.
		feed("<contactGroup><group id='3' externalUri='&lt;email>team@example.com&lt;/email>' action='deleted'/><contact "
				+ "uri='sip:bob@example.com' action='deleted'/><contact uri='sip:carol@example.com' groups='1 2'/><contact "
				+ "uri='sip:dave@example.com' groups='1' action='added'/></contactGroup>");
		// With List gone, Team moves to index 1; with bob gone, the contacts are carol and dave,
		// and Team holds only carol.
		assertEquals("[All (Default), Team, Other (Default), Recent (Default)]", ocs.getGroups().toString());
		assertEquals(Arrays.asList("carol@example.com", "dave@example.com"), names(ocs.getContacts()));
		assertEquals(Arrays.asList("carol@example.com"), names(ocs.getGroups().get(1).getContacts(Contact.Sort.NAME)));
	}
}
