/*
 * Handles a contactGroup server event that carries group and contact entries, either as a complete
 * list or as changes to the current one. Working sets start empty for a full list or as copies of
 * the OCS's current contacts and groups otherwise. Child tags are then read under Contact.LOCK,
 * and each group or contact entry applies its action to those sets and updates group names and
 * contact memberships. Afterwards the groups and contacts are written to the offline store and
 * both sets are handed to the OCS.
 */
package ocs.core;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

class ContactGroupEvent
    extends Event
{
    /**
     * Whole-string match; group 1 is the text between an email start tag and end tag inside
     * externalUri.
     */
    private final static Pattern GROUP_EXTERNAL_EMAIL = Pattern.compile(".*<email>(.*)</email>.*");

    protected ContactGroupEvent()
    {
        super( "contactGroup" );
    }

    public void onReceive( RequestDispatcher dispatcher, XmlPullParser xpp, Map<String,Object> context, Map<Integer, Request> acceptedRequests )
        throws XmlPullParserException, IOException, ProtocolException
    {
        // Only the exact string "true" means a full list; a missing or other value is treated as
        // incremental.
        boolean isFullList = "true".equals(xpp.getAttributeValue( null, "fullList" ));
        Set<Contact> contacts;

        if ( isFullList )
        {
            contacts = new HashSet();
        }
        else
        {
            contacts = new HashSet( dispatcher.getOcs().getContacts() );
        }

        Set<Group> groups;

        if ( isFullList )
        {
            groups = new HashSet();
        }
        else
        {
            groups = new HashSet( dispatcher.getOcs().getGroups() );
        }

        // Waits even if the thread is interrupted; the finally block releases the permit even when
        // parsing throws.
        Contact.LOCK.acquireUninterruptibly();

        try
        {
            String tag;

            // Ends when nextTag reaches a contactGroup tag again; every child, known or not, is
            // passed to close with its tag name.
            while ( true )
            {
                xpp.nextTag();

                tag = xpp.getName();

                if ( "contactGroup".equals(tag) )
                {
                    break;
                }
                else if ( "group".equals(tag) )
                {
                    onGroup( dispatcher, xpp, groups );
                }
                else if ( "contact".equals(tag) )
                {
                    onContact( dispatcher, xpp, contacts );
                }

                close( tag, xpp );
            }
        }
        finally
        {
            Contact.LOCK.release();
        }

        dispatcher.log( "new contact list is " + contacts.size() + " contacts in " + groups.size() + " groups" );

        // Runs after the lock is released: groups replace the stored ones, contacts are merged,
        // and both sets become the OCS's contact list.
        dispatcher.getOcs().getOfflineStore().replace( groups );
        dispatcher.getOcs().getOfflineStore().update( contacts );

        dispatcher.getOcs().setContacts( groups, contacts );
    }

    /**
     * "deleted" clears the contact's groups and removes it, and "added" inserts it. Any other
     * action only refreshes memberships, so in a full list a contact not marked added never enters
     * the set.
     */
    private void onContact( RequestDispatcher dispatcher, XmlPullParser xpp, Set<Contact> contacts )
    {
        String action = xpp.getAttributeValue( null, "action" );
        String uri = xpp.getAttributeValue( null, "uri" );
        Contact c = dispatcher.getOcs().getContact( uri );

        if ( "deleted".equals(action) )
        {
            c.setGroups( new ArrayList() );

            contacts.remove( c );
        }
        else
        {
            if ( "added".equals(action) )
            {
                contacts.add( c );
            }

            List<Group> groups = new ArrayList();
            // Space-separated group ids, each resolved through getGroup with no email; a missing
            // attribute leaves the contact with no groups.
            String groupIds = xpp.getAttributeValue( null, "groups" );

            if ( groupIds != null )
            {
                StringTokenizer ids = new StringTokenizer( groupIds, " " );

                while ( ids.hasMoreTokens() )
                {
                    groups.add( dispatcher.getOcs().getGroup(ids.nextToken(),null) );
                }
            }

            c.setGroups( groups );
        }
    }

    private void onGroup( RequestDispatcher dispatcher, XmlPullParser xpp, Set<Group> groups )
    {
        String id = xpp.getAttributeValue( null, "id" );

        if ( Group.ID_ALL.equals(id) )
        {
            // group id 1 is skipped
            return;
        }

        // An externalUri whose email cannot be extracted drops the whole entry, including any
        // action or name.
        String external = xpp.getAttributeValue( null, "externalUri" );
        Group g;

        // external groups carry their email inside externalUri
        if ( external != null && !"".equals(external) )
        {
            Matcher m = GROUP_EXTERNAL_EMAIL.matcher( external );

            if ( !m.matches() )
            {
                dispatcher.log( "Ignoring External group id=" + id + " with externalUri=" + external + " without email" );

                return;
            }

            String email = m.group( 1 );

            // The extracted email is passed to getGroup and also set on the group when it is an
            // ExternalGroup, so an existing group picks up a changed address.
            g = dispatcher.getOcs().getGroup( id, email );

            if ( g instanceof ExternalGroup )
            {
                ((ExternalGroup)g).setEmail( email );
            }
        }
        else
        {
            g = dispatcher.getOcs().getGroup( id, null );
        }

        String action = xpp.getAttributeValue( null, "action" );

        // Deleted groups leave the set, added ones join it, and any other action only renames a
        // group that may or may not be in the set.
        if ( "deleted".equals(action) )
        {
            groups.remove( g );
        }
        else
        {
            if ( "added".equals(action) )
            {
                groups.add( g );
            }

            String name = xpp.getAttributeValue( null, "name" );

            if ( name != null )
            {
                g.setName( name );
            }
        }
    }
}
