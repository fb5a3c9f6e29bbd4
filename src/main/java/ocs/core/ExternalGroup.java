/*
 * A distribution-list group whose members come from the server on request and are cached for an
 * hour. expandedTimestamp holds the state: NOT_EXPANDED, EXPANDING while an Expand request is
 * pending, or else the time of the last setMembers call. expand submits an Expand request,
 * ExpansionResultEvent later calls setMembers, and onFailed resets the state so a later expand can
 * try again.
 */
package ocs.core;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import ocs.core.event.ContactEvent;

import org.xmlpull.v1.XmlSerializer;

/**
 * An external group (distribution list).
 *
 */
public class ExternalGroup extends Group
{
   private static final long NOT_EXPANDED = -1;
   private static final long EXPANDING = 0;

   /**
    * Validity in milliseconds: 1000 × 60 × 60 = 3,600,000, one hour.
    */
   private static final int EXPANDED_VALIDITY = 1000 * 60 * 60;
   private String email;
   private long expandedTimestamp = NOT_EXPANDED;
   /**
    * Holds the same members as membersByStatus in the other order. Both lists are replaced
    * together, never edited in place.
    */
   private List<Contact> membersByName = new ArrayList<Contact>();

   private List<Contact> membersByStatus = new ArrayList<Contact>();

   protected ExternalGroup(OCS ocs, String guid, String email)
   {
      super(ocs, guid);
      this.email = email;
   }

   String getEmail()
   {
      return email;
   }

   void setEmail(String email)
   {
      this.email = email;
   }

   void setMembers(List<Contact> members)
   {
      // Each order gets its own array copy, because sorting one array in place would spoil the
      // other list.
      Contact[] sorted = members.toArray(new Contact[members.size()]);
      Arrays.sort(sorted);
      membersByName = Arrays.asList(sorted);
      sorted = members.toArray(new Contact[members.size()]);
      Arrays.sort(sorted, Contact.SORT_BY_STATUS);
      membersByStatus = Arrays.asList(sorted);
      // Setting the time both marks the group as expanded and starts the one-hour validity window.
      expandedTimestamp = System.currentTimeMillis();
      Contact.subscribe(members);
      ocs.fireEvent(new ContactEvent(ocs, Collections.singletonList((Group) this), Collections.<Group> emptyList(),
              false));
   }

   public void expand()
   {
      // A stale expansion is reset first, so an hour-old member list triggers a new request.
      checkExpiry();
      if (expandedTimestamp == NOT_EXPANDED)
      {
         // Only the NOT_EXPANDED state sends a request. While EXPANDING, repeated calls do
         // nothing, which avoids duplicate requests.
         ocs.getDispatcher().submit(new Expand());
      }
   }

   /**
    * Resets the expansion state once it is older than the validity period.
    */
   private void checkExpiry()
   {
      // An expansion set at time T resets once now exceeds T + 3,600,000. EXPANDING is excluded so
      // a pending request is never reset. NOT_EXPANDED also passes the check but is simply set
      // again.
      if (expandedTimestamp != EXPANDING && expandedTimestamp < (System.currentTimeMillis() - EXPANDED_VALIDITY))
      {
         expandedTimestamp = NOT_EXPANDED;
      }
   }

   @Override
   public List<? extends Contact> getContacts(Contact.Sort sort)
   {
      // Any sort other than AVAILABILITY gets the name-ordered list.
      return sort == Contact.Sort.AVAILABILITY ? membersByStatus : membersByName;
   }

   public boolean isExpanded()
   {
      checkExpiry();
      return expandedTimestamp != NOT_EXPANDED && expandedTimestamp != EXPANDING;
   }

   private class Expand extends Request
   {
      public Expand()
      {
         super("dgExpansion");
         // The state changes when the request is built, not when it is sent.
         expandedTimestamp = EXPANDING;
      }

      protected void onSendImpl(RequestDispatcher dispatcher, XmlSerializer xs) throws IOException
      {
         xs.attribute(null, "recursively", "true");
         xs.startTag(null, "email").text(email).endTag(null, "email");
      }

      @Override
      protected void onFailed(RequestDispatcher dispatcher)
      {
         // Returning to NOT_EXPANDED lets the next expand call send a new request.
         expandedTimestamp = NOT_EXPANDED;
      }
   }
}
