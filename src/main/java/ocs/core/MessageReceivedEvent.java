/*
 * Delivers a received instant message: the sender attribute is resolved to a contact, the parser
 * moves to the content element, and its text is added to the conversation.
 */
package ocs.core;

import java.io.IOException;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

class MessageReceivedEvent extends ConferenceEvent
{
	protected MessageReceivedEvent()
	{
		super("messageReceived");
	}
	
	@Override
	public void onReceive(RequestDispatcher dispatcher, XmlPullParser xpp, Map<String, Object> context, Map<Integer, Request> acceptedRequests) throws XmlPullParserException, IOException, ProtocolException
	{
		Conversation conversation=getConversation(dispatcher, xpp, context);
		if (conversation!=null)
		{
			// The sender is read before find moves the parser, since attributes belong to the
			// current element.
			String uri=xpp.getAttributeValue(null, "sender");
			find("content", xpp);
			String msg=xpp.nextText();
			conversation.addMessage(dispatcher.getOcs().getContact(uri), msg);
		}
	}
}
