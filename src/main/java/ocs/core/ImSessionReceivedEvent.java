/*
 * Handles an imSessionReceived notification. The notification is ignored when a conversation
 * already uses its conference id. Otherwise the handler reads the inviter, message text, subject
 * and any confUri marker from the child elements. A non-conference invite from someone who is
 * already in a one-to-one conversation reuses that conversation. All other cases create a new
 * Conversation.
 */
package ocs.core;

import java.io.IOException;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Asynchronous notification of a received IM session.
 *
 */
class ImSessionReceivedEvent extends ConferenceEvent
{
   public ImSessionReceivedEvent()
   {
      super("imSessionReceived");
   }

   public void onReceive(RequestDispatcher dispatcher, XmlPullParser xpp, Map<String, Object> context, Map<Integer, Request> acceptedRequests) throws XmlPullParserException,
           IOException, ProtocolException
   {
      int confId = getConfId(dispatcher, xpp, context);
      // A repeat notification for a known conference id is dropped before any child is read.
      // onEvents then skips its content.
      for (Conversation c : dispatcher.getOcs().getConversations())
      {
         if (c.getConference() == confId)
         {
            // Already have this IM Session.
            return;
         }
      }
      OCS ocs = dispatcher.getOcs();
      String inviterUri = null;
      String message = null;
      String subject = null;
      boolean isConference = false;
      while (true)
      {
         // Each child is closed at the end of the loop, so the first END_TAG that nextTag reaches
         // is this element's own end tag.
         if (xpp.nextTag() == XmlPullParser.END_TAG)
         {
            break;
         }
         String tag = xpp.getName();
         if ("inviter".equals(tag))
         {
            inviterUri = xpp.getAttributeValue(null, "uri");
         }
         if ("confUri".equals(tag))
         {
            isConference = true;
         }
         if ("message".equals(tag))
         {
            // The message text is taken from a content element found inside message, not from
            // message itself.
            find("content", xpp);
            message = xpp.nextText();
         }
         if ("subject".equals(tag))
         {
            subject = xpp.nextText();
         }
         close(tag, xpp);
      }
      if (inviterUri == null)
      {
         // The inviter is required, since both the reuse search and the new conversation depend on
         // the inviter contact.
         throw new ProtocolException("imSessionReceived without inviter");
      }
      Contact inviter = ocs.getContact(inviterUri);
      if (!isConference)
      {
         for (Conversation c : ocs.getConversations())
         {
            // Only the first matching one-to-one conversation is reused. It is switched to the
            // incoming conference id, and the message is added only when one was sent.
            if (!c.isConference() && c.contains(inviter))
            {
               c.setIncoming(confId);
               if (message != null)
               {
                  c.addMessage(inviter, message);
               }
               dispatcher.log("reuse conversation for imSessionReceived: " + c);
               return;
            }
         }
      }
      // Conference invites, and invites from someone with no one-to-one conversation, always get a
      // new Conversation built from all the fields that were read.
      Conversation c = new Conversation(confId, inviter, subject, message, isConference);
      dispatcher.log("new conversation for imSessionReceived: " + c);
   }
}
