/*
 * Handles a dgExpansionResult element by finding the external group whose email matches the
 * element's email attribute. It turns each user child with a uri into a contact, applies its
 * displayName, and passes the full member list to the group in one step. If no group matches, it
 * only logs, and onEvents skips the element's content.
 */
package ocs.core;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Asynchronous notification with result from an expansion request.
 *
 */
public class ExpansionResultEvent extends Event
{
   public ExpansionResultEvent()
   {
      super("dgExpansionResult");
   }

   public void onReceive(RequestDispatcher dispatcher, XmlPullParser xpp, Map<String, Object> context, Map<Integer, Request> acceptedRequests) throws XmlPullParserException,
           IOException, ProtocolException
   {
      String email = xpp.getAttributeValue(null, "email");
      ExternalGroup g = getGroup(dispatcher, email);
      if (g != null)
      {
         OCS ocs = dispatcher.getOcs();
         List<Contact> members = new ArrayList<Contact>();
         while (true)
         {
            // Uses next rather than nextTag, so text between elements is passed over. Only user
            // start tags are read, and other nested elements are ignored.
            xpp.next();
            if ((xpp.getEventType() == XmlPullParser.END_TAG) && ("dgExpansionResult".equals(xpp.getName())))
            {
               break;
            }
            else if ((xpp.getEventType() == XmlPullParser.START_TAG) && ("user".equals(xpp.getName())))
            {
               String uri = xpp.getAttributeValue(null, "uri");
               if (uri != null)
               {
                  // A displayName attribute, when present, overwrites the name of the contact
                  // returned for this uri. Users without a uri are left out.
                  Contact c = ocs.getContact(uri);
                  String displayName = xpp.getAttributeValue(null, "displayName");
                  if (displayName != null)
                  {
                     c.setName(displayName);
                  }
                  members.add(c);
               }
            }
         }
         // Called even when no user was found, so the group is then marked expanded with an empty
         // list.
         g.setMembers(members);
      }
      else
      {
         dispatcher.log("expansion for unknown external group email=" + email);
      }
   }

   /**
    * Linear scan that returns the first ExternalGroup whose email matches. A null email skips the
    * scan and returns null.
    */
   private ExternalGroup getGroup(RequestDispatcher dispatcher, String email)
   {
      ExternalGroup g = null;
      if (email != null)
      {
         for (Group x : dispatcher.getOcs().getGroups())
         {
            if ((x instanceof ExternalGroup) && (email.equals(((ExternalGroup) x).getEmail())))
            {
               g = (ExternalGroup) x;
               break;
            }
         }
      }
      return g;
   }
}
