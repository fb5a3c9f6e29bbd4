/*
 * Applies an asynchronous presence notification for another user to that user's locally held
 * contact. onReceive reads the user's uri and looks up the contact. It runs update while holding
 * Contact.LOCK and compares the contact's version before and after. Only a changed version leads
 * to writing the contact to the offline store, logging, and firing a ContactEvent. update walks
 * the parser forward until the closing tag of this event and copies each recognised category
 * element onto the contact.
 */
package ocs.core;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import ocs.core.event.ContactEvent;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Asynchronous notification of another user's presence: <code>&lt;user uri=..&gt;</code> then its categories.
 *
 */
class UserPresenceEvent extends Event
{
    protected UserPresenceEvent()
    {
        this("userPresence");
    }

    protected UserPresenceEvent(String tag)
    {
        super(tag);
    }

    @Override
    public void onReceive(RequestDispatcher dispatcher, XmlPullParser xpp, Map<String, Object> context,
            Map<Integer, Request> acceptedRequests) throws XmlPullParserException, IOException, ProtocolException
    {
        next("user", xpp, false);
        // The uri is read from whichever element the parser is on after next(...) returns, and a
        // missing uri aborts the whole event.
        String uri = xpp.getAttributeValue(null, "uri");
        if (uri == null)
        {
            throw new ProtocolException("userPresence without uri", xpp);
        }
        OCS ocs = dispatcher.getOcs();
        Contact contact = ocs.getContact(uri);
        // These starting values differ, but both are always overwritten before the comparison,
        // because an exception from update propagates out before reaching it.
        int oldversion = -1, newversion = 0;

        // The version read, the update and the second version read all happen under the shared
        // lock, and the finally block releases it even when parsing throws.
        Contact.LOCK.acquireUninterruptibly();
        try {
            oldversion = contact.getVersion();

            update(dispatcher, contact, xpp);

            newversion = contact.getVersion();
        } finally {
            Contact.LOCK.release();
        }

        // Storing, logging and firing happen outside the lock. They are skipped when the contact's
        // version is the same before and after update.
        if (oldversion != newversion) {
            // update contact store
            ocs.getOfflineStore().update(Collections.singletonList(contact));

            dispatcher.log("presence changed: " + contact);
            ocs.fireEvent(new ContactEvent(ocs, contact));
        }
    }

    /**
     * Reads the categories of a presence event into the contact, up to the event's end tag.
     */
    protected void update(RequestDispatcher dispatcher, Contact contact, XmlPullParser xpp)
            throws XmlPullParserException, IOException, ProtocolException
    {
        // phones is non-null only between the start and end of a phones element. It decides
        // whether phone entries are collected and whether displayName sets the contact's name.
        List<Contact.Phone> phones = null;
        String phoneType = null, phoneDisplay = null;

        while (true)
        {
            int et = xpp.next();
            String tag = xpp.getName();
            if (et == XmlPullParser.END_DOCUMENT)
            {
                throw new ProtocolException("no closing " + getTag(), xpp);
            }
            else if (et == XmlPullParser.END_TAG)
            {
                if (getTag().equals(tag))
                {
                    break;
                }
                else if ("phone".equals(tag) && phones != null && phoneDisplay != null)
                {
                    // For example, <phone type="work"><displayString>123</displayString></phone>
                    // gives type "work" and display "123", and this end tag adds Phone("123",
                    // "work", null). A phone without a displayString is skipped.
                    phones.add(new Contact.Phone(phoneDisplay, phoneType, null));
                }
            }
            else if (et != XmlPullParser.START_TAG)
            {
                continue;
            }
            else if ("state".equals(tag))
            {
                // A state element clears the activity, so the activity stays null unless a later
                // activity element sets it.
                contact.setActivity(null);
            }
            else if ("availability".equals(tag))
            {
                try
                {
                    // Surrounding whitespace is trimmed, so " 3500 " parses to 3500. Non-numeric
                    // text becomes a ProtocolException.
                    contact.setAvailability(Integer.parseInt(xpp.nextText().trim()));
                }
                catch (NumberFormatException x)
                {
                    throw new ProtocolException("non numeric availability", xpp);
                }
            }
            else if ("activity".equals(tag))
            {
                String token = xpp.getAttributeValue(null, "token");
                // A token attribute takes precedence over the element's text.
                contact.setActivity(token != null ? token : xpp.nextText());
            }
            else if ("body".equals(tag))
            {
                contact.setNote(xpp.nextText());
            }
            else if ("displayName".equals(tag) && phones == null)
            {
                // A displayName inside a phones block is not taken as the contact's name.
                contact.setName(xpp.nextText());
            }
            else if ("email".equals(tag))
            {
                contact.setEmail(xpp.nextText());
            }
            else if ("title".equals(tag))
            {
                contact.setTitle(xpp.nextText());
            }
            else if ("company".equals(tag))
            {
                contact.setCompany(xpp.nextText());
            }
            else if ("office".equals(tag))
            {
                contact.setOffice(xpp.nextText());
            }
            else if ("phones".equals(tag))
            {
                phones = new ArrayList<Contact.Phone>();
            }
            else if ("phone".equals(tag))
            {
                phoneType = xpp.getAttributeValue(null, "type");
                // The display text is reset at each phone start, so a previous phone's display
                // string cannot carry over.
                phoneDisplay = null;
            }
            else if ("displayString".equals(tag))
            {
                phoneDisplay = xpp.nextText();
            }
            // When phones ends, the collected list replaces the contact's phones. Resetting the
            // list to null ends phone collection and lets displayName set the name again.
            if (et == XmlPullParser.END_TAG && "phones".equals(tag))
            {
                contact.setPhones(phones);
                phones = null;
            }
        }
    }
}
