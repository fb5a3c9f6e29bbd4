/*
 * Handles a conference notice that a participant joined. It finds the conversation from the parser
 * and context, reads the participant URI from the element text, adds that contact (created if
 * unknown) and logs the change.
 */
package ocs.core;

import java.io.IOException;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

class ParticipantAddedEvent extends ConferenceEvent
{
    protected ParticipantAddedEvent()
    {
        super("participantAdded");
    }

    @Override
    public void onReceive(RequestDispatcher dispatcher, XmlPullParser xpp, Map<String, Object> context, Map<Integer, Request> acceptedRequests) throws XmlPullParserException, IOException, ProtocolException
    {
        Conversation conversation = getConversation(dispatcher, xpp, context);
        if (conversation != null)
        {
            String uri = xpp.nextText();
            Contact c = dispatcher.getOcs().getContact(uri);
            conversation.participantAdded(c);
            dispatcher.log("particpant " + c + " added to " + conversation);
        }
    }        
}
