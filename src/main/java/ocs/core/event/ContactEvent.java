package ocs.core.event;

import java.util.List;

import ocs.core.Contact;
import ocs.core.Group;
import ocs.core.OCS;

/**
 * Contacts or groups have changed: presence, details or the contact list itself; listeners read the new state from {@link OCS}
 */
public class ContactEvent extends OCSEvent
{
    public ContactEvent(OCS ocs, List<Contact> contacts, boolean isOffline)
    {
    }

    public ContactEvent(OCS ocs, List<? extends Group> groups, List<?> contacts, boolean isOffline)
    {
    }

    public ContactEvent(OCS ocs, Contact contact)
    {
    }
}
