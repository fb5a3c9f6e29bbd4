package ocs.core.event;

import java.util.Collections;
import java.util.List;

import ocs.core.Contact;
import ocs.core.Group;
import ocs.core.OCS;

/**
 * Contacts or groups have changed: presence, details or the contact list itself
 */
public class ContactEvent extends OCSEvent
{
    private List<? extends Group> groups;
    private List<?> contacts;
    private boolean isOffline;

    public ContactEvent(OCS ocs, List<Contact> contacts, boolean isOffline)
    {
        this(ocs, Collections.<Group> emptyList(), contacts, isOffline);
    }

    public ContactEvent(OCS ocs, List<? extends Group> groups, List<?> contacts, boolean isOffline)
    {
        this.groups = groups;
        this.contacts = contacts;
        this.isOffline = isOffline;
    }

    public ContactEvent(OCS ocs, Contact contact)
    {
        this(ocs, Collections.singletonList(contact), false);
    }

    public List<? extends Group> getGroups()
    {
        return groups;
    }

    public List<?> getContacts()
    {
        return contacts;
    }

    public boolean isOffline()
    {
        return isOffline;
    }
}
