/*
 * Event that holds the contacts found by a directory search and returns the same list reference
 * through its getter.
 */
package ocs.core.event;

import java.util.List;

import ocs.core.Contact;
import ocs.core.OCS;

/**
 * Results of a directory search
 * @see OCS#search(String)
 */
public class SearchResultEvent extends OCSEvent
{
    private List<Contact> contacts;

    public SearchResultEvent(OCS ocs, List<Contact> contacts, boolean moreAvailable)
    {
        this.contacts = contacts;
    }

    public List<Contact> getContacts()
    {
        return contacts;
    }
}
