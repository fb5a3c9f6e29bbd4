package ocs.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ocs.core.event.ContactEvent;
import ocs.core.event.ConversationStartedEvent;
import ocs.core.event.ConversationTerminatedEvent;
import ocs.core.event.OCSEvent;
import ocs.core.event.OCSEventListener;
import ocs.core.event.StateChangedEvent;

/**
 * <code>OCS</code> is the central class of Mobile-Communicator core protocol library.
 * Through this class developers can manage the connection and main interactions with OCS servers such as Microsoft Office Communicator Server R2
 */
public class OCS 
{
    public final static String DEFAULT_LOCALE_ID = "en-us";
    private final static String VERSION = "1.0.6875.0";
    
    /**
     * Contains all the contacts of this session
     */
    public final Group all = new Group.All(this);
    /**
     * Contains all the contacts whose information cannot be received through publication or subscription by the user
     */
    public final Group other = new Group.Other(this);
    /**
     * Contains all the contacts with whom this user had conversation, sorted in descending order by time
     */
    public final Group recent = new Group.Recent(this);
        
    /**
     * Starts with an empty URI; setOnline assigns the real one, lower-cased to match the keys of
     * uri2contact.
     */
    private Self self = new Self();    

    private String server;
    private String user;
    private String password;
    private KeyStoreFactory keyStoreFactory;
    
    private int loginAvailability = Contact.AVAILABILITY_AVAILABLE;    
    private OCSEventListener listener = null;    
    private State state = State.Offline;    
    private boolean isTrustCerts = false;    
    private boolean isContactListLoaded = false;    
    private OCSLocalizer localizer = new DefaultLocalizer();
    
    /**
     * These lists are replaced as a whole under the OCS monitor rather than changed in place.
     * Getters can therefore return the current snapshot without locking, and callers may iterate
     * it while updates go on.
     */
    private List<Contact> contactsByName = Collections.emptyList();
    private List<Contact> contactsByStatus = Collections.emptyList();
    private List<Group> groups = Collections.emptyList();
    private List<Conversation> conversations = Collections.emptyList();
    
    /**
     * Keys are lower-cased URIs as produced by getContact; access is guarded by the OCS monitor.
     */
    private Map<String, Contact> uri2contact = new HashMap<String, Contact>();
    /**
     * After clearContacts this always holds the three built-in groups, so getGroup returns them
     * instead of creating new ones.
     */
    private Map<String, Group> id2group = new HashMap<String, Group>();
    
    private RequestDispatcher dispatcher = new RequestDispatcher(this);
    private OCSOfflineStore offlineStore;
    
    public OCS(OCSOfflineStore offlineStore)
    {
        // Resets to the three built-in groups before the store is read, so the background read in
        // readContactList starts from an empty state. No listener can be set yet, so the resulting
        // ContactEvent reaches nobody.
        clearContacts();
        // A null store falls back to one whose methods do nothing, so startup then loads no
        // contacts.
        this.offlineStore = offlineStore != null ? offlineStore : new DefaultOfflineStore();
        this.offlineStore.readContactList(this);
    }
    
    public OCS()
    {
        this(null); 
    }
    
    OCSOfflineStore getOfflineStore()
    {
        return offlineStore;
    }
    
    /**
     * Replaces the default localizer. Default localizer only localizes the names of default groups, such as {@link #all}, {@link #other}, {@link #recent}, etc.
     * @param localizer
     */
    public void setLocalizer(OCSLocalizer localizer)
    {
        this.localizer = localizer;
    }
    
    OCSLocalizer getLocalizer()
    {
        return localizer;
    }
    
    /**
     * Sets a local profiler to debug OCS traffic 
     * @param profiler Given profiler
     */
    public void setProfiler(OCSProfiler profiler)
    {
        dispatcher.setProfiler(profiler);
    }
    
    /**
     * Sends a login request and return immediately without knowing if success or failure
     * @param server Address of the server, such as ocs.example:443
     * @param user The user's OCS sign-in name
     * @param password The user's OCS password
     * @see #setListener(OCSEventListener) 
     */
    public void login(String server, String user, String password)
    {
        login(server, user, password, null);
    }
    
    /**
     * Sends a login request and return immediately without knowing if success or failure.
     * @param server Address of the server, such as ocs.example:443
     * @param user The user's OCS sign-in name
     * @param password The user's OCS password
     * @param keyStoreFactory A call-back interface to help the connection authenticate certificates
     * @see #setListener(OCSEventListener) 
     * @see #setTrustCerts(boolean)
     */
    public void login(String server, String user, String password, KeyStoreFactory keyStoreFactory)
    {
        // Only an offline client can log in; in any other state the call is ignored and no event
        // is fired.
        if (state == State.Offline)
        {
            // Signing in with a different server or user ends all open conversations. Until
            // saveConnectionParameters has run the saved values are null, so the check is true.
            // Both arguments must be non-null or equals throws.
            if (!server.equals(this.server) || !user.equals(this.user))
            {
                // Iterates the current snapshot: if terminating fires ConversationTerminatedEvent,
                // fireEvent replaces the list rather than changing this one.
                for (Conversation c : conversations)
                {
                    c.terminate();
                }
            }
            
            // State changes before the request is queued, so a second login call made meanwhile is
            // ignored.
            state = State.LoggingIn;
            fireEvent(new StateChangedEvent(this, State.LoggingIn, StateChangedEvent.Reason.USER_INITIATED));
            
            dispatcher.submit(new LoginRequest(server, user, password, keyStoreFactory));            
        }
    }    
    
    /**
     * Sends a logout request and the return immediately.
     */
    public void logout()
    {
        // Every state except Offline queues a logout, including LoggingIn and LoggingOff.
        if (state != State.Offline)
        {
            state = State.LoggingOff;
            fireEvent(new StateChangedEvent(this, State.LoggingOff, StateChangedEvent.Reason.USER_INITIATED));
            dispatcher.submit(new LogoutRequest());
        }
    }
    
    RequestDispatcher getDispatcher()
    {
        return dispatcher;
    }
    
    /**
     * Sets if the TLS connection should trust certificates
     * @param isTrustCerts True if the current connection should trust certificates
     * @see #login(String, String, String, KeyStoreFactory)
     * @see KeyStoreFactory
     */
    public void setTrustCerts(boolean isTrustCerts)
    {
        this.isTrustCerts = isTrustCerts;
    }
    
    /**
     * Returns if certificate authentication for TLS connection will be turned off or not 
     * @return if certificate authentication for TLS connection will be turned off or not
     */
    public boolean isTrustCerts()
    {
        return isTrustCerts;
    }
    
    /**
     * Test the current connection state with the server
     * @return Current connection state
     */
    public State getState()
    {
        return state;
    }
    
    /**
     * Returns the last exception recorded by the dispatcher 
     * @return The last exception recorded by the dispatcher
     */
    public Throwable getLastException()
    {
        return dispatcher.getLastException();
    }
    
    /**
     * Tests if the dispatcher has counted more than 3 exceptions
     * @return True if the dispatcher has counted more than 3 exceptions; false otherwise
     */
    public boolean isDisconnected()
    {
        // Four or more counted exceptions mean disconnected; the count is kept by the dispatcher.
        return dispatcher.getExceptionCount() > 3;
    }
    
    /**
     * These values are what login compares against to decide whether to end open conversations.
     */
    void saveConnectionParameters(String server, String user, String password, KeyStoreFactory keyStoreFactory)
    {
        this.server = server;
        this.user = user;
        this.password = password;
        this.keyStoreFactory = keyStoreFactory;
    }
    
    String getServer()
    {
        return server;
    }
    
    String getUser()
    {
        return user;
    }
    
    String getPassword()
    {
        return password;
    }
    
    KeyStoreFactory getKeyStoreFactory()
    {
        return keyStoreFactory;
    }
    
    /**
     * Sets the listener that receives events from the OCS client
     * @param listener Event listener used to receive events from OCS client
     */
    public void setListener(OCSEventListener listener)
    {
        this.listener = listener;
    }
    
    /**
     * Returns the client release version
     * @return The client release version
     */
    public String getVersion()
    {
        return VERSION;
    }
    
    void fireEvent(OCSEvent e)
    {
        // Conversation and contact lists are updated before the listener runs, so the listener
        // sees the state the event describes.
        if (e instanceof ConversationTerminatedEvent)
        {
            Conversation c = ((ConversationTerminatedEvent) e).getConversation();
            
            synchronized (this)
            {
                // Copy-on-write: readers still holding the old list keep a consistent snapshot.
                List<Conversation> change = new ArrayList<Conversation>(conversations);
                change.remove(c);                
                conversations = Collections.unmodifiableList(change);
            }
        }
        
        if (e instanceof ConversationStartedEvent)
        {
            synchronized (this)
            {
                List<Conversation> change = new ArrayList<Conversation>(conversations);
                Conversation c = ((ConversationStartedEvent) e).getConversation();
                change.add(c);
                conversations = Collections.unmodifiableList(change);
                
                // Marks each participant's contact as having had a conversation, under the same
                // lock as the list update.
                for (Conversation.Participant p : c.getParticipants())
                {
                    p.getContact().onConversation();
                }
            }
        }
        
        // Contact attributes may have changed, so both views are re-sorted; the set of contacts in
        // them stays the same.
        if (e instanceof ContactEvent)
        {
            synchronized (this)
            {
                Contact[] byName = contactsByName.toArray(new Contact[contactsByName.size()]);
                Arrays.sort(byName);
                contactsByName = Collections.unmodifiableList(Arrays.asList(byName));
                
                Contact[] byStatus = contactsByStatus.toArray(new Contact[contactsByStatus.size()]);
                Arrays.sort(byStatus, Contact.SORT_BY_STATUS);
                contactsByStatus = Collections.unmodifiableList(Arrays.asList(byStatus));
            }
        }
        
        // Read once into a local so a concurrent setListener(null) cannot slip in between the null
        // check and the call.
        OCSEventListener currentListener = listener;
        if (currentListener != null)
        {
            currentListener.onEvent(e);
        }
    }
    
    /**
     * Returns if the contact list has become available to the client
     * @return the contact list has become available to the client 
     */
    public boolean isContactListLoaded()
    {
        return isContactListLoaded;
    }
    
    /**
     * Gets all contacts sorted by name in ascending order
     * @return All contacts sorted by name in ascending order
     */
    public List<Contact> getContacts()
    {
        return getContacts(Contact.Sort.NAME);
    }
    
    /**
     * Get all contacts sorted with the given order
     * @param sort Given sorting method
     * @return All contacts sorted with the given order
     * @see Contact.Sort
     */
    public List<Contact> getContacts(Contact.Sort sort)
    {
        List<Contact> result;
        
        switch (sort)
        {
            case AVAILABILITY:
                result = contactsByStatus;
                break;
            case RECENCY:
                // Built fresh on each call, unlike the other orders, so the caller may modify this
                // result.
                result = new ArrayList<Contact>();
                
                // The offline-store thread holds Contact.LOCK until its read finishes, so this
                // waits for the stored contacts.
                Contact.LOCK.acquireUninterruptibly();
                try
                {
                    for (Contact c : uri2contact.values())
                    {
                        // Self and contacts with no recorded conversation (last conversation 0 or
                        // less) are left out.
                        if (c != self && c.getLastConversation() > 0)
                            result.add(c);
                    }
                    
                    Collections.sort(result, Contact.SORT_BY_RECENCY);
                }
                finally
                {
                    Contact.LOCK.release();
                }
                break;
            default:
                result = contactsByName;
                break;
        }
        
        return result;
    }
    
    /**
     * Returns a contact with the given uri; if the specified contact doesn't exist yet, a new contact is created
     * @param uri The given URI to search the contact
     * @return The contact with the given uri
     */
    public Contact getContact(String uri)
    {
        return getContact(uri, false);
    }
    
    Contact getContact(String uri, boolean orNull)
    {
        // Lookup ignores case: "User@Example" and "user@example" yield the same contact.
        uri = uri.toLowerCase();
        synchronized (this)
        {
            Contact result = uri2contact.get(uri);
            if (result == null)
            {
                // With orNull an unknown URI yields null and nothing is created.
                if (orNull)
                {
                    result = null;
                }
                else
                {
                    result = new Contact(this, uri);
                    uri2contact.put(uri, result);
                }
            }
            
            return result;
        }
    }
    
    /**
     * Gets a list of all the contacts groups at the time of method call
     * @return At least 3 groups (<code>all</code>, <code>other</code>, and <code>recent</code>) will be returned; if the contact list hasn't been loaded yet, only <code>all</code>, <code>other</code>, and <code>recent</code> are returned
     */
    public List<Group> getGroups()
    {
        return groups;
    }
    
    /**
     * Gets all editable groups, which exclude non-editable and shared groups such as <code>all</code>, <code>other</code>, and <code>recent</code>
     * @return All editable groups, which exclude non-editable and shared groups such as <code>all</code>, <code>other</code>, and <code>recent</code>
     */
    public List<Group> getEditableGroups()
    {
        List<Group> result = new ArrayList<Group>(groups.size());
        for (Group group : groups)
        {
            // External groups and the three built-ins are excluded; any other group counts as
            // editable.
            if (!(group instanceof ExternalGroup) && !(group instanceof Group.All) && !(group instanceof Group.Other) && !(group instanceof Group.Recent))
            {
                result.add(group);
            }
        }
        return result;
    }
    
    Group getGroup(String id, String externalEmail)
    {
        Group result;
        synchronized (this)
        {
            result = id2group.get(id);
            // The stored group must match the requested kind: plain when externalEmail is null,
            // external otherwise. On a mismatch a new group of the requested kind replaces the
            // mapping. For example, id "g1" stored as a plain Group and requested with an email
            // becomes an ExternalGroup.
            if (result instanceof ExternalGroup && externalEmail == null)
                result = null;
            if (!(result instanceof ExternalGroup) && externalEmail != null)
                result = null;
            
            if (result == null)
            {
                if (externalEmail == null)
                    result = new Group(this, id);
                else
                    result = new ExternalGroup(this, id, externalEmail);
                
                id2group.put(id, result);
            }
            return result;
        }
    }
    
    /**
     * Returns self contact
     * @return Self contact
     */
    public Self getSelf()
    {
        return self;
    }
    
    Conversation getConversation(Contact c)
    {
        Conversation result = null;
        // Returns the first matching one-to-one conversation in list order; conferences are never
        // returned.
        for (Conversation conv : conversations)
        {
            if (!conv.isConference() && conv.contains(c))
            {
                result = conv;
                break;
            }
        }
        
        return result;
    }    
    
    /**
     * Checks if there's any existing non-conference conversation with the given contact; if none then a new one will be started
     * @param c Given contact that participates the conversation
     * @return any existing conversation with the given contact or a new one if there isn't a conversation currently with the contact 
     */
    public Conversation startConversation(Contact c)
    {       
        Conversation result = getConversation(c);
        // This method does not add the new conversation to the conversations list itself.
        return result == null ? new Conversation(c) : result;
    }       
    
    /**
     * Publishes the user's availability; the request is only sent if state is {@link State#Online}
     * @param availability The user's availability
     * @see ContactEvent
     * @see OCSEventListener
     * @see OCS#setListener(OCSEventListener)
     */
    public void publishSelfPresence(int availability)
    {
        if (state == State.Online)        
            dispatcher.submit(new PublishPresenceRequest(availability, true));
    }
    
    /**
     * Publishes the machine availability; the request is only sent if the {@link #getState()} is {@link State#Online} and the availability is different from the previous value
     * @param availability The user's availability
     * @see ContactEvent
     * @see OCSEventListener
     * @see OCS#setListener(OCSEventListener)
     */
    public void publishMachinePresence(int availability)
    {
        // The value is stored even when no request is sent, so later calls compare against the
        // last requested availability, not the last published one. Calls made while not Online
        // only record the value.
        if (state == State.Online && dispatcher.getMachinePresence() != availability)
            dispatcher.submit(new PublishPresenceRequest(availability, false));
        
        dispatcher.setMachinePresence(availability);
    }
    
    /**
     * Returns the state of the user's machine presence 
     * @return State of the user's machine presence
     */
    public int getMachinePresence()
    {
        return dispatcher.getMachinePresence();
    }
    
    /**
     * Publishes the user's free-text note which will shows up under the user's name field; the request is only sent if state is {@link State#Online}
     * @param note The free-text note
     * @see OCSEventListener
     * @see OCS#setListener(OCSEventListener)
     */
    public void publishNote(String note)
    {
        if (state == State.Online)
            dispatcher.submit(new PublishNoteRequest(note));
    }
    
    void setOffline(StateChangedEvent.Reason reason)
    {
        if (state != State.Offline)
        {
            // State changes first, so repeated calls fire the events only once.
            state = State.Offline;
            
            // The capacity is only a hint: the list receives self plus every known contact,
            // including ones outside the contact list.
            List<Contact> everyone = new ArrayList<Contact>(contactsByName.size());
            synchronized (this)
            {
                everyone.add(self);
                // Presence is reset for everyone known, so nobody keeps a stale availability while
                // offline.
                self.setAvailability(Contact.AVAILABILITY_UNKNOWN);
                for (Contact c : uri2contact.values())
                {
                    everyone.add(c);
                    c.setAvailability(Contact.AVAILABILITY_UNKNOWN);
                    c.setActivity(null);
                    c.setSubscribed(false);
                }            

                for (Conversation conv : conversations)
                {
                    conv.setNew();
                }
            }
            
            // Both events fire outside the lock, the contact event before the state change.
            fireEvent(new ContactEvent(this, everyone, true));
            fireEvent(new StateChangedEvent(this, state, reason));            
        }
    }
    
    void setOnline(String selfUri)
    {
        // Lower-cased to match the uri2contact keys; selfUri must be non-null.
        self.setUri(selfUri.toLowerCase());
        
        synchronized (this)
        {
            for (Contact contact : uri2contact.values())
            {
                // All subscriptions are marked stale on every call, even when already Online.
                contact.setSubscribed(false);
            }
            
            for (Conversation conv : conversations)
            {
                conv.setNew();
            }
        }
        
        // The state event fires only on the transition into Online.
        if (state != State.Online)
        {
            state = State.Online;
            fireEvent(new StateChangedEvent(this, state, StateChangedEvent.Reason.USER_INITIATED));
        }
    }
    
    void clearContacts()
    {
        synchronized (this)
        {            
            isContactListLoaded = false;
            
            // Arrays.asList gives a fixed-size list, so callers cannot add or remove groups.
            groups = Arrays.asList(new Group[] { all, other, recent });
            id2group.clear();
            id2group.put(all.getId(), all);
            id2group.put(other.getId(), other);
            id2group.put(recent.getId(), recent);

            contactsByName = Collections.emptyList();
            contactsByStatus = Collections.emptyList();
            // Contact objects held elsewhere remain, but getContact will now create new instances
            // for the same URIs.
            uri2contact.clear();
        }
        
        fireEvent(new ContactEvent(this, groups, contactsByName, false));
    }
    
    void setContacts(Set<Group> groups, Set<Contact> contacts)
    {        
        synchronized (this)
        {
            // uri2contact is not cleared here, so contacts already known but absent from this set
            // stay resolvable.
            isContactListLoaded = true;
            
            Contact[] byName = contacts.toArray(new Contact[contacts.size()]);
            Arrays.sort(byName);
            contactsByName = Arrays.asList(byName);
            
            Contact[] byStatus = contacts.toArray(new Contact[contacts.size()]);
            Arrays.sort(byStatus, Contact.SORT_BY_STATUS);
            contactsByStatus = Collections.unmodifiableList(Arrays.asList(byStatus));
            
            for (Contact c : contactsByName)
            {
                // A contact is subscribed exactly when it belongs to at least one group.
                c.setSubscribed(!c.getGroups().isEmpty());
                uri2contact.put(c.getUri(), c);
            }
            
            // Adds the built-ins to the caller's own set, which is modified.
            groups.add(all);
            groups.add(other);
            groups.add(recent);
                                    
            Group[] sortedGroups = groups.toArray(new Group[groups.size()]);
            Arrays.sort(sortedGroups);
            this.groups = Collections.unmodifiableList(Arrays.asList(sortedGroups));
            
            for (Group g : this.groups)
            {
                id2group.put(g.getId(), g);
            }
        }
        
        // Fired after the monitor is released, so the listener runs without holding it.
        fireEvent(new ContactEvent(this, this.groups, contactsByName, false));
    }
    
    /**
     * Gets all conversations
     * @return All conversations
     */
    public List<Conversation> getConversations()
    {
        return conversations;
    }
    
    /**
     * Finds the conversation with the latest unread message so that a UI library can bring it to focus
     * @return The conversation with the latest unread message
     */
    public Conversation getUnreadConversation()
    {
        Conversation latest = null;
        // Starts at -1 so a conversation whose unread time is 0 can still be chosen. On a tie the
        // earlier conversation in list order is kept.
        long unreadSince = -1;
        
        for (Conversation c : getConversations())
        {
            long since = c.getUnreadSince();
            if (since > unreadSince)
            {
                unreadSince = since;
                latest = c;
            }
        }
        
        return latest;
    }

    /**
     * Searches for a conversation with an ID; in case there is none then null is returned
     * @param id ID of the conversation to look for
     * @return Conversation with an ID; in case there is none then null is returned
     */
    public Conversation getConversation(int id)
    {
        Conversation c;
        
        for (Iterator<Conversation> iterator = conversations.iterator(); iterator.hasNext(); )
        {
            if ((c = iterator.next()).getId() == id)
                return c;
        }
        
        return null;        
    }    
    
    /**
     * Sets the default availability at login
     * @param loginAvailability The availability to use at login
     */
    public void setLoginAvailability(int loginAvailability)
    {
        // Stored after Contact.map, so getLoginAvailability may return a value different from the
        // one passed in.
        this.loginAvailability = Contact.map(loginAvailability);
    }
    
    /**
     * Return the default availability at login
     * @return the default availability at login
     */
    public int getLoginAvailability()
    {
        return loginAvailability;
    }
    
    /**
     * Launches a query against the directory server; results are delivered through the {@link OCSEventListener} established with {@link #setListener(OCSEventListener)}
     * @param keyword Search keyword which usually is email address or display name/last name
     * @see OCSEventListener
     * @see OCS#setListener(OCSEventListener)
     */
    public void search(String keyword)
    {
        dispatcher.submit(new SearchRequest(keyword));
    }
    
    /**
     * Sets if network can be used or not
     * @param enabled If network can be used or not
     */
    public void setUseNetwork(boolean enabled)
    {
        dispatcher.setUseNetwork(enabled);
    }
    
    /**
     * Tests if network can be used or not
     * @return If network can be used or not
     */
    public boolean isUsetNetwork()
    {
        return dispatcher.isUseNetwork();
    }
    
    /**
     * The signed-in user as a contact; its name comes from the localizer, not the server.
     */
    public class Self extends Contact
    {
        private Map<Phone.Type, String> publishedPhones = new HashMap<Phone.Type, String>();        

        private Self()
        {            
            super(OCS.this, "");
        }
        
        public synchronized void publish(Phone.Type type, String number)
        {
            // A null, empty or blank number removes the published phone of that type. Other
            // numbers are trimmed, e.g. " 123 " is stored as "123".
            if (number != null)
            {
                number = number.trim();
                if (number.length() == 0)
                {
                    number = null;
                }                
            }            
            if (number == null)
                publishedPhones.remove(type);
            else
                publishedPhones.put(type, number);
        }
        
        @Override
        public String getName()
        {
            return OCS.this.localizer.getSelf();
        }
        
        synchronized Map<Phone.Type, String> getPublishedPhones()
        {
            // Returns a copy, so callers can use it without holding the Self lock.
            return new HashMap<Phone.Type, String>(publishedPhones);
        }
    }
    
    /**
     * Fallback names used until setLocalizer is called.
     */
    private class DefaultLocalizer implements OCSLocalizer
    {
        public String getAll()
        {            
            return "All (Default)";
        }

        public String getOther()
        {
            return "Other (Default)";
        }

        public String getRecent()
        {
            return "Recent (Default)";
        }

        public String getSelf()
        {
            return "Self (Default)";
        }        
    }
    
    /**
     * Reads and writes nothing, so a client built without a store starts with an empty contact
     * list.
     */
    private class DefaultOfflineStore extends OCSOfflineStore
    {
        public void read(Collection<Contact> contacts, Collection<Group> groups)
        {   
        }

        public void replace(Collection<? extends Group> groups)
        {
        }

        public void update(Collection<? extends Contact> contacts)
        {
        }               
    }
}
