/*
 * Holds one contact's profile and presence, keyed by its uri, and turns subscribe, unsubscribe,
 * delete and group changes into requests submitted to the owning OCS's dispatcher. Each
 * package-private setter normalizes its input and calls touch, which bumps a version counter only
 * when the stored value really changes, so getVersion can be compared to detect edits. Raw
 * availability numbers are folded by map into the fixed AVAILABILITY_ constants, which isPresent,
 * isReachable and SORT_BY_STATUS rely on. Subscription flags are set as soon as a subscribe
 * request is queued and reset on error or rejection, while an unsubscribe clears them only once
 * accepted. Equality and hashing use the uri alone; natural ordering uses the display name.
 */
package ocs.core;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.Semaphore;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Represents a Contact entry in an OCS account.
 */
public class Contact
    implements Comparable<Contact>
{
    private OCS ocs;

    /**
     * @hide
     */
    public static final int AVAILABILITY_UNKNOWN    = -1;
    /**
     *  the Contact is available to communicate
     */
    public static final int AVAILABILITY_AVAILABLE  = 3500;
    /**
     * the Contact is actively using the communication device
     */
    public static final int AVAILABILITY_BUSY       = 6500;
    /**
     * the Contact appears to be using the communication device but is idle
     */
    public static final int AVAILABILITY_BUSY_IDLE  = 7500;
    /**
     * the Contact does not want to be interrupted to communicate
     */
    public static final int AVAILABILITY_DND        = 9500;
    /**
     * the Contact appears to be not using the communication device
     */
    public static final int AVAILABILITY_IDLE       = 4500;
    /**
     * the Contact appears to not be using the communication device for enough time to considered away
     */
    public static final int AVAILABILITY_AWAY       = 15500;
    /**
     * the Contact informs that he will be back soon
     */
    public static final int AVAILABILITY_BRB        = 12500;
    /**
     * the Contact is not reachable
     */
    public static final int AVAILABILITY_OFFLINE    = 18500;

    /**
     * Single-permit semaphore shared by all contacts; ContactGroupEvent.onReceive holds it while
     * it rewrites contact group memberships from a server event.
     */
    final static Semaphore LOCK = new Semaphore(1);

    /**
     * Starts at 1 and only grows, once per setter call that changes a stored value.
     */
    private int version = 1;
    /**
     * Null until setGroups runs; getGroups then returns a fresh empty list instead of null.
     */
    private List<Group> groups = null;

    private List<Phone> phones = null;

    private String uri, email, office, title, note, company, name, activity;
    /**
     * Stays AVAILABILITY_UNKNOWN (-1) until the first setAvailability call; otherwise always a
     * value returned by map.
     */
    private int avail = AVAILABILITY_UNKNOWN;
    private boolean isSubscribed = false;
    /**
     * -1 means never recorded; because SORT_BY_RECENCY sorts descending, contacts with no
     * conversation end up last.
     */
    private long lastPresent = -1, lastConversation = -1;

    /**
     * The uri is mandatory because hashCode, equals, getName and getEmail all dereference it.
     */
    Contact(OCS ocs, String uri)
    {
        if ( null == uri )
        {
            throw new IllegalArgumentException("uri required for contact");
        }

        this.ocs = ocs;
        this.uri = uri;
    }

    int getVersion()
    {
        return version;
    }

    void setSubscribed( boolean set )
    {
        isSubscribed = set;
    }

    public OCS getOcs()
    {
        return ocs;
    }

    public void removeFromContactList()
    {
        ocs.getDispatcher().submit( new DeleteContactRequest(this) );
    }

    /**
     * The caller's set is modified by adding ocs.all, so it must be mutable; a SetGroupsRequest is
     * submitted only when the result differs from the current groups according to Group.equals.
     */
    public void addToContactList( Set<Group> groups )
    {
        groups.add( ocs.all );

        if ( !Group.equals(groups,this.groups) )
        {
            ocs.getDispatcher().submit( new SetGroupsRequest(this,groups) );
        }
    }

    public Conversation getConversation()
    {
        return ocs.getConversation(this);
    }

    /**
     * After a subscribe request is queued its onQueued marks this contact subscribed, so repeated
     * calls do not submit again.
     */
    public void subscribe()
    {
        if ( !isSubscribed )
        {
            ocs.getDispatcher().submit
                (
                    new SubscribePresenceRequest
                    (
                        Collections.singletonList(this)
                    )
                );
        }
    }

    public void unsubscribe()
    {
        if ( isSubscribed  )
        {
            ocs.getDispatcher().submit
                (
                    new UnsubscribePresenceRequest
                    (
                        Collections.singletonList(this)
                    )
                );
        }
    }

    /**
     * An empty list submits nothing; otherwise the first contact's OCS dispatches for the whole
     * list. Unlike the instance method, already unsubscribed contacts are not filtered out.
     */
    public static void unsubscribe( List<Contact> contacts )
    {
        if ( !contacts.isEmpty() )
        {
            contacts.get(0).
                getOcs().
                getDispatcher().
                submit
                (
                    new UnsubscribePresenceRequest(contacts)
                );
        }
    }

    /**
     * Submits when at least one contact is unsubscribed; the request's onQueued then drops the
     * ones already subscribed. An empty list counts as fully subscribed, so get(0) is never
     * reached on it.
     */
    public static void subscribe( List<? extends Contact> contacts )
    {
        if ( !isSubscribed(contacts) )
        {
            contacts.get(0).
                getOcs().
                getDispatcher().
                submit
                (
                    new SubscribePresenceRequest(contacts)
                );
        }
    }

    /**
     * True when every contact is subscribed, including the empty list; stops at the first
     * unsubscribed one.
     */
    private static boolean isSubscribed( List<? extends Contact> contacts )
    {
        boolean result = true;

        for ( Contact c : contacts )
        {
            if ( !c.isSubscribed )
            {
                result = false;

                break;
            }
        }

        return result;
    }

    /**
     * Clearing the name makes getName fall back to the new uri until a name is set again.
     */
    void setUri( String uri )
    {
        touch( this.uri, uri );

        this.uri = uri;
        name = null;
    }

    /**
     * Bumps version for null to value, for value to null, and for value to a non-equal value; null
     * to null leaves it alone. Primitives arrive boxed, so touch(3500, 3500) compares equal
     * Integers and does not bump.
     */
    private void touch( Object oldValue, Object newValue )
    {
        if ( (null == oldValue && null != newValue) || (null != oldValue && !oldValue.equals(newValue)) )
        {
            version ++;
        }
    }

    /**
     * Stamps the current time and pushes only this contact to the offline store.
     */
    void onConversation()
    {
        setLastConversation( System.currentTimeMillis() );
        ocs.getOfflineStore().update( Collections.singleton(this) );
    }

    void setLastConversation( long set )
    {
        touch( lastConversation, set );

        this.lastConversation = set;
    }

    public long getLastConversation()
    {
        return lastConversation;
    }

    public String getUri()
    {
        return uri;
    }

    void setNote( String note )
    {
        String s = shrink( note, false );

        touch( this.note, s );

        this.note = s;
    }

    public String getNote()
    {
        return note;
    }

    public String getName()
    {
        return getName( true );
    }

    /**
     * With no stored name and notNull true, the uri is used minus a leading "sip:", e.g.
     * "sip:ann@host" gives "ann@host"; with notNull false the result may be null.
     */
    String getName( boolean notNull )
    {
        String s;

        if ( null == name && notNull )
        {
            s = uri;
            if ( s.startsWith("sip:") )
            {
                s = s.substring( "sip:".length() );
            }
        }
        else
        {
            s = name;
        }

        return s;
    }

    /**
     * A new value is kept when it is null, has no '@' after its first character, or no name is
     * stored yet. So once a name exists, "ann@host" cannot replace it, but "Ann" can.
     */
    void setName( String name )
    {
        String s = shrink( name, false );

        if ( null == s || s.indexOf('@')<=0 || null==this.name )
        {
            touch( this.name, s );
            this.name = s;
        }
    }

    /**
     * Uses only the uri, consistent with equals.
     */
    public int hashCode()
    {
        return uri.hashCode();
    }

    public boolean equals( Object obj )
    {
        boolean result;

        if ( obj == this )
        {
            result = true;
        }
        else if ( obj instanceof Contact )
        {
            result = this.uri.equals( ((Contact)obj).uri );
        }
        else
        {
            result = false;
        }

        return result;
    }

    public String toString()
    {
        return "" + getName() + "/" + getAvailability() + (null==activity ? "" : "(" +activity + ")") + "/" + isSubscribed;
    }

    public int getAvailability()
    {
        return avail;
    }

    /**
     * Presence is tested on the old value before it is replaced, so lastPresent is stamped at each
     * update that finds the contact present, including the update that takes it out of that state.
     */
    void setAvailability( int availability )
    {
        if ( isPresent() )
        {
            lastPresent = System.currentTimeMillis();
        }

        int mapped = map( availability );

        touch( avail, mapped );

        avail = mapped;
    }

    public long getLastPresent()
    {
        return lastPresent;
    }

    /**
     * Only available, busy and do-not-disturb count; idle, busy-idle, be-right-back, away,
     * offline, unknown and 0 do not.
     */
    public boolean isPresent()
    {
        return AVAILABILITY_AVAILABLE==avail || AVAILABILITY_BUSY==avail || AVAILABILITY_DND==avail;
    }

    /**
     * Folds a raw value into its band: below 0 gives UNKNOWN, 0 to 2999 gives 0, which matches no
     * constant, 3000 to 4499 AVAILABLE, 4500 to 5999 IDLE, 6000 to 7499 BUSY, 7500 to 8999
     * BUSY_IDLE, 9000 to 11999 DND, 12000 to 14999 BRB, 15000 to 17999 AWAY, and 18000 upward
     * OFFLINE. For example 5000 maps to 4500.
     */
    static int map( int availability )
    {
        int result;

        if ( availability < 0 )
        {
            result = AVAILABILITY_UNKNOWN;
        }
        else if ( availability <= 2999 )
        {
            result = 0;
        }
        else if ( availability <= 4499 )
        {
            result = AVAILABILITY_AVAILABLE;
        }
        else if ( availability <= 5999 )
        {
            result = AVAILABILITY_IDLE;
        }
        else if ( availability <= 7499 )
        {
            result = AVAILABILITY_BUSY;
        }
        else if ( availability <= 8999 )
        {
            result = AVAILABILITY_BUSY_IDLE;
        }
        else if ( availability <= 11999 )
        {
            result = AVAILABILITY_DND;
        }
        else if ( availability <= 14999 )
        {
            result = AVAILABILITY_BRB;
        }
        else if ( availability <= 17999 )
        {
            result = AVAILABILITY_AWAY;
        }
        else 
        {
            result = AVAILABILITY_OFFLINE;
        }

        return result;
    }

    public int compareTo( Contact that )
    {
        return getName().compareToIgnoreCase( that.getName() );
    }

    /**
     * Sorts ascending by mapped availability, so available (3500) precedes offline (18500).
     * Unknown is treated as offline, and ties fall back to name order. The subtraction cannot
     * overflow because mapped values lie between -1 and 18500.
     */
    static final Comparator<Contact> SORT_BY_STATUS = new Comparator<Contact>()
    {
        public int compare( Contact a, Contact b )
        {
            int aa = a.getAvailability();
            if ( aa < 0 ) { aa = Contact.AVAILABILITY_OFFLINE; }
            int ba = b.getAvailability();
            if ( ba < 0 ) { ba = Contact.AVAILABILITY_OFFLINE; }

            return aa==ba ? a.compareTo(b) : aa - ba;
        }
    };

    /**
     * Most recent conversation first; b and a are swapped to reverse the natural order of the
     * timestamps.
     */
    static final Comparator<Contact> SORT_BY_RECENCY = new Comparator<Contact>()
    {
        public int compare( Contact a, Contact b )
        {
            return Long.compare( b.lastConversation, a.lastConversation );
        }
    };

    public enum Sort
    {
        NAME, AVAILABILITY, RECENCY
    }

    /**
     * Specifics about a name/number
     */
    public static class Phone
    {
        /**
         * display is never null after construction; number may stay null when none can be derived.
         */
        private String display, type, number;

        /**
         * Either display or number is required, and display defaults to number. When number is
         * missing it is pulled from display: digits are kept, a '+' only at index 0, and scanning
         * stops at the first letter. For example "+1 (555) 123 ext 9" yields "+1555123", while
         * "ext" alone yields nothing and leaves number null.
         */
        Phone( String display, String type, String number )
        {
            if ( display == null && number == null )
            {
                throw new IllegalArgumentException( "need display or number" );
            }

            this.display = display!=null ? display : number;
            this.number = number;

            if ( null == number )
            {
                StringBuffer b = new StringBuffer();
                char c;
                for ( int i = 0; i < display.length(); i++ )
                {
                    c = display.charAt( i );

                    if ( Character.isDigit(c) || (0==i && '+'==c) )
                    {
                        b.append( c );
                    }
                    if ( Character.isLetter( c ) )
                    {
                        break;
                    }
                }
                if ( b.length() > 0 )
                {
                    this.number = b.toString();
                }
            }

            // type is trimmed, blank becomes null, and the result is interned.
            this.type = shrink( type, true );
        }

        public enum Type
        {
            mobile, work, home, other
        }

        public String getNumber()
        {
            return number;
        }

        /**
         * The phone number as provided by a Contact. This is not normalized
         */
        public String getDisplayName()
        {
            return display;
        }

        public String getType()
        {
            return type;
        }

        public String toString()
        {
            return "" + display + (null!=type ? " (" + type + ")" : "") + ":" + (null!=number ? number : "can't dial");
        }

        /**
         * Null-safe comparison of display, type and number in turn; setPhones relies on it through
         * List.contains to drop duplicates.
         */
        public boolean equals( Object obj )
        {
            boolean result;

            if ( obj == this )
            {
                result = true;
            }
            else if ( !(obj instanceof Phone) )
            {
                result = false;
            }
            else
            {
                Phone o = (Phone) obj;

                if ( display == null && o.display != null || display != null && !display.equals(o.display) )
                {
                    result = false;
                }
                else if ( type == null && o.type != null || type != null && !type.equals(o.type) )
                {
                    result = false;
                }
                else if ( number == null && o.number != null || number != null && !number.equals(o.number) )
                {
                        result = false;
                }
                else
                {
                        result = true;
                }
            }

            return result;
        }
    }

    /**
     * Surrounding whitespace is trimmed and blank input is stored as null.
     */
    void setEmail( String email )
    {
        if ( null != email )
        {
            email = email.trim();

            if ( email.length() == 0 )
            {
                email = null;
            }
        }

        touch( this.email, email );

        this.email = email;
    }

    /**
     * @return null if no email address is known
     */
    public String getEmail()
    {
        // Without a stored email, the uri minus "sip:" is used when it contains '@':
        // "sip:ann@host" gives "ann@host", "sip:ann" gives null.
        String result = this.email;

        if ( null == result )
        {
            result = getUri();

            if ( result.startsWith("sip:") )
            {
                result = result.substring( "sip:".length() );
            }

            if ( result.indexOf('@') < 0 )
            {
                result = null;
            }
        }

        return result;
    }

    void setPhones( List<Phone> phones )
    {
        // Compares against the incoming list before duplicates are removed, so a list with repeats
        // can bump the version even when the result equals the old one. A null list fails at
        // phones.size().
        touch( this.phones, phones );

        this.phones = new ArrayList( phones.size() );

        // shed any duplicates
        for ( Phone phone : phones )
        {
            // Linear search keeps the first occurrence of each phone and the original order.
            if ( !this.phones.contains(phone) )
            {
                this.phones.add( phone );
            }
        }
    }

    public List<Phone> getPhones()
    {
        // Read-only view when set, otherwise a new empty list unrelated to this contact.
        return phones != null ? Collections.unmodifiableList( phones ) : new ArrayList();
    }

    void setGroups( List<Group> groups )
    {
        touch( this.groups, groups );

        // Copied so later changes to the caller's list do not reach this contact.
        this.groups = new ArrayList( groups );
    }

    public List<Group> getGroups()
    {
        return groups != null ? Collections.unmodifiableList( groups ) : new ArrayList();
    }

    public String getCompany()
    {
        return company;
    }

    void setCompany( String company )
    {
        String s = shrink( company, true );

        touch( this.company, s );

        this.company = s;
    }

    /**
     * Trims, turns blank into null and, when intern is true, interns the result so repeated values
     * such as company, title, office or phone type share one string.
     */
    private static String shrink( String string, boolean intern )
    {
        if ( string != null )
        {
            string = string.trim();

            if ( string.length() == 0 )
            {
                string = null;
            }
            else if ( intern )
            {
                string = string.intern();
            }
        }

        return string;
    }

    public String getTitle()
    {
        return title;
    }

    void setTitle( String title )
    {
        String s = shrink( title, true );

        touch( this.title, s );

        this.title = s;
    }

    public String getOffice()
    {
        return office;
    }

    void setOffice( String office )
    {
        String s = shrink( office, true );

        touch( this.office, s );

        this.office = s;
    }

    void setActivity( String activity )
    {
        if ( null != activity )
        {
            activity = activity.trim();

            // "offline" and "online" in any case are dropped, so toString shows no parenthesised
            // activity for them.
            if ( activity.length() == 0 || "offline".equalsIgnoreCase(activity) || "online".equalsIgnoreCase(activity) )
            {
                activity = null;
            }
        }

        touch( this.activity, activity );

        this.activity = activity;
    }

    public String getActivity()
    {
        return activity;
    }

    /**
     * @hide
     */
    public boolean isReachable()
    {
        // Rules out unknown (-1), 0 and offline (18500); every other mapped value is reachable.
        return avail > 0 && avail < 18000;
    }

    /**
     * Flags are cleared only in onAccepted; rejection and error leave them as they were.
     */
    private static class UnsubscribePresenceRequest
        extends Request
    {
        private List<Contact> contacts;

        public UnsubscribePresenceRequest( List<Contact> contacts )
        {
            super( "unSubscribePresence" );

            this.contacts = contacts;
        }

        protected void onSendImpl( RequestDispatcher dispatcher, XmlSerializer xs )
            throws IOException
        {
            // Produces a uris element with one uri child per contact; SubscribePresenceRequest
            // writes the same shape.
            xs.startTag( null, "uris" );

            for ( Contact contact : contacts )
            {
                xs.startTag( null, "uri" ).text( contact.getUri() ).endTag( null, "uri" );
            }

            xs.endTag( null, "uris" );
        }

        protected void onAccepted( RequestDispatcher dispatcher, XmlPullParser xpp, Map<Integer,Request> acceptedRequests )
            throws ProtocolException, XmlPullParserException, IOException
        {
            for ( Contact contact : contacts )
            {
                contact.isSubscribed = false;
            }
        }

        protected void onRejected( RequestDispatcher dispatcher, XmlPullParser xpp )
        {
        }

        public void onError( RequestDispatcher dispatcher, Throwable throwable )
        {
        }
    }

    private static class SubscribePresenceRequest
        extends Request
    {
        private List<? extends Contact> contacts;

        public SubscribePresenceRequest( List<? extends Contact> contacts )
        {
            super( "subscribePresence" );

            this.contacts = contacts;
        }

        /**
         * Marks contacts subscribed at queue time, before any reply arrives, so later subscribe
         * calls skip them; onError reverts this.
         */
        public boolean onQueued( RequestDispatcher dispatcher, Queue<Request> queuedRequests )
        {
            boolean result = true;
            List<Contact> contacts = new ArrayList( this.contacts.size() );

            for ( Contact contact : this.contacts )
            {
                // strip any members that are already subscribed to
                // this lets us return false for non-empty lists that we don't need to send to the server
                if ( !contact.isSubscribed )
                {
                    contact.isSubscribed = true;

                    contacts.add( contact );
                }
            }

            // Replaces the request's list with the filtered one, so sending and onError only touch
            // the contacts this request marked.
            this.contacts = contacts;

            if ( this.contacts.isEmpty() )
            {
                result = false;
            }

            return result;
        }

        protected void onSendImpl( RequestDispatcher dispatcher, XmlSerializer xs )
            throws IOException
        {
            xs.startTag( null, "uris" );

            for ( Contact contact : contacts )
            {
                xs.startTag( null, "uri" ).text(contact.getUri()).endTag( null, "uri" );
            }

            xs.endTag( null, "uris" );
        }

        /**
         * Called with a null throwable from onRejected, so the throwable is never used here.
         */
        public void onError( RequestDispatcher dispatcher, Throwable throwable )
        {
            // undo the changes made in onQueued
            for ( Contact contact : contacts )
            {
                contact.isSubscribed = false;
            }
        }

        protected void onRejected( RequestDispatcher dispatcher, XmlPullParser xpp )
        {
            // Rejection is handled exactly like a failure, undoing the optimistic flags.
            onError( dispatcher, null );
        }
    }
}
