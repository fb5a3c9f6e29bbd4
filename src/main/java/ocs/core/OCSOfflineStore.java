/*
 * Keeps the contact list between sessions. Subclasses supply the storage through the abstract
 * read, update and replace methods and the protected writeContact and writeGroup hooks. The
 * helpers here flatten contacts and groups into plain strings and rebuild them. readContactList
 * runs read on a background thread and passes any non-empty result to OCS.setContacts.
 * writeContact and readContact share one encoding, so a change to one must be made in the other
 * too.
 */
package ocs.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class OCSOfflineStore 
{
	/**
	 * Storage key for the self contact, whose URI stays empty until OCS.setOnline sets it.
	 */
	private static final String SELF_URI = "uri:self";
	/**
	 * Set only by readContactList, which the OCS constructor calls; the read and write helpers
	 * below dereference it.
	 */
	private OCS ocs;
	
	void readContactList(final OCS ocs)
	{
		this.ocs = ocs;
		
		// The lock is taken here and released by the worker thread after setContacts has run, so
		// OCS.getContacts with RECENCY waits for the offline load. The catch releases the lock if
		// the thread cannot be started.
		Contact.LOCK.acquireUninterruptibly();
		try
		{
			new Thread(new Runnable() 
			{
				public void run()
				{
					try
					{
						Set<Contact> contacts = new HashSet<Contact>();
						Set<Group> groups = new HashSet<Group>();
						read(contacts, groups);
						ocs.getDispatcher().log("Read " + contacts.size() + " contacts and " + groups.size() + " groups from offline store");
						
						// An empty store leaves the built-in groups from clearContacts in place
						// and keeps the contact list marked as not loaded.
						if (!contacts.isEmpty() || !groups.isEmpty())
						{
							ocs.setContacts(groups, contacts);
						}						
					}
					finally
					{
						Contact.LOCK.release();
					}
				}
			}).start();
		}
		catch (Throwable th)
		{
			Contact.LOCK.release();
		}
	}
	
	/**
	 * Storage hook for subclasses that does nothing by default; groups and phones arrive as
	 * NUL-separated strings.
	 */
	protected void writeContact(String uri, String name, String email, String company, String title, String office, String note, String groups, String phones, long lastConversation)
	{
	}
	
	protected void writeGroup(String id, String name, String externalEmail)
	{
	}
	
	protected void writeContact(Contact contact)
	{
		String uri = contact.getUri();
		if (contact == ocs.getSelf())
		{
			uri = SELF_URI;
		}
		
		StringBuffer gs = new StringBuffer();
		for (Group group : contact.getGroups())
		{
			// Each group id is followed by a NUL, so groups 7 and 9 give "7\09\0"; readContact
			// splits this back and drops the empty tail.
			gs.append(group.getId()).append('\0');
		}
		
		StringBuffer ps = new StringBuffer();
		for (Contact.Phone phone : contact.getPhones())
		{
			// A null field is appended as the text null, which readContact turns back into null.
			ps.append(phone.getDisplayName()).append('\0');
			ps.append(phone.getType()).append('\0');
			ps.append(phone.getNumber()).append('\0');
		}
		
		writeContact(uri, contact.getName(false), contact.getEmail(), contact.getCompany(), contact.getTitle(), contact.getOffice(),
				contact.getNote(), gs.toString(), ps.toString(), contact.getLastConversation());
	}
	
	protected Contact readContact(String uri, String name, String email, String company, String title, String office, String note, String groups, String phones, long lastConversation)
	{
		Contact contact;
		// The stored self key maps back onto the live self object instead of creating a new
		// contact.
		if (SELF_URI.equals(uri))
		{
			contact = ocs.getSelf();
		}
		else
		{
			// getContact lowercases the URI and creates the contact if it is not yet known.
			contact = ocs.getContact(uri);
		}
		
		contact.setName(name);
		contact.setEmail(email);
		contact.setTitle(title);
		contact.setCompany(company);
		contact.setNote(note);
		contact.setOffice(office);		
		contact.setLastConversation(lastConversation);
		
		List<Group> theGroups = new ArrayList<Group>(10);
		for (String id : groups.split("\0"))
		{
		    id = id.trim();
		    // Blank ids are skipped. getGroup with a null email yields a plain Group and replaces
		    // any ExternalGroup stored under the same id.
		    if (!"".equals(id))
		    	theGroups.add(ocs.getGroup(id, null));
		}
		contact.setGroups(theGroups);
		
		List<Contact.Phone> thePhones = new ArrayList<Contact.Phone>(10);
		try
		{
            // The -1 limit keeps trailing empty strings, so one phone "d\0t\0n\0" gives four
            // parts; the loop reads indexes 0 to 2, then stops because 3 + 3 exceeds 4.
            String[] ps = phones.split("\0", -1);
            // each phone is stored as a display name, type and number triple
            for (int i = 0; i + 3 <= ps.length; )
            {
                String display = ps[i++];
                if ("null".equals(display))
                    display = null;
                
                String type = ps[i++];
                if ("null".equals(type))
                    type = null;
                
                String number = ps[i++];
                if ("null".equals(number))
                    number = null;
                
                thePhones.add(new Contact.Phone(display, type, number));
            }
		}
		catch (Throwable t)
		{
		    // Any failure is logged, and the phones parsed before it are still applied below.
		    ocs.getDispatcher().log(t);
		}
		contact.setPhones(thePhones);		
		
		return contact;
	}
	
	protected Group readGroup(String id, String name, String externalEmail)
	{
		// getGroup returns an ExternalGroup only when externalEmail is non-null, which matches
		// what writeGroup stores.
		Group group = ocs.getGroup(id, externalEmail);
		group.setName(name);
		return group;
	}

	protected void writeGroup(Group group)
	{
		// Only an ExternalGroup carries an email; other groups are written with null, so readGroup
		// rebuilds a plain Group.
		writeGroup(group.getId(), group.getName(), group instanceof ExternalGroup ? ((ExternalGroup) group).getEmail() : null);
	}
	
	//OUTBOUND
	public abstract void update(Collection<? extends Contact> contacts);	
	public abstract void replace(Collection<? extends Group> groups);
	
	//INBOUND
	public abstract void read(Collection<Contact> contacts, Collection<Group> groups);	
}
