/*
 * Handles an inviteFailed event by resolving the uri attribute to a contact, logging it and
 * telling the conversation that inviting that contact failed.
 */
package ocs.core;

import java.io.IOException;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

class InviteFailedEvent extends ConferenceEvent
{
	public InviteFailedEvent()
	{
		super("inviteFailed");
	}
	
	@Override
	public void onReceive(RequestDispatcher dispatcher, XmlPullParser xpp, Map<String, Object> context, Map<Integer, Request> acceptedRequests) throws XmlPullParserException, IOException, ProtocolException
	{
		Conversation conversation=getConversation(dispatcher, xpp, context);
		if (conversation!=null)
		{
			String uri=xpp.getAttributeValue(null, "uri");
			// Without a uri attribute the event is dropped silently.
			if (uri!=null)
			{
				Contact contact=dispatcher.getOcs().getContact(uri);
				dispatcher.log("couldn't invite "+contact+" to "+conversation);
				conversation.inviteFailed(contact);
			}
		}
	}
}
