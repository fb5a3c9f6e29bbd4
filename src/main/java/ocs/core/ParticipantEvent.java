/*
 * Handles a participant element in a conference notice. When the element has a uri attribute and a
 * matching conversation is found, the contact for that URI is added to the conversation, and it is
 * created first if unknown.
 */
package ocs.core;

import java.io.IOException;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

class ParticipantEvent extends ConferenceEvent 
{
    public ParticipantEvent()
    {
        super("participant");
    }
    
    @Override
    public void onReceive(RequestDispatcher dispatcher, XmlPullParser xpp, Map<String, Object> context, Map<Integer, Request> acceptedRequests) throws XmlPullParserException, IOException, ProtocolException
    {
        String uri = xpp.getAttributeValue(null, "uri");
        if (uri != null)
        {
            Conversation conversation = getConversation(dispatcher, xpp, context, false);
            if (conversation != null)
            {
                conversation.participantAdded(dispatcher.getOcs().getContact(uri));
            }
        }
    }	
}
