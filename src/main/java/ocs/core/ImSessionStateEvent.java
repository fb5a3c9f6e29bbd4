/*
 * Handles an imSessionState event by reading the element's text and moving the matching
 * conversation into the connecting, connected or terminated state, logging each change; any other
 * state text is only logged.
 */
package ocs.core;

import java.io.IOException;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

class ImSessionStateEvent extends ConferenceEvent
{
	protected ImSessionStateEvent()
	{
		super("imSessionState");
	}
	
	@Override
	public void onReceive(RequestDispatcher dispatcher, XmlPullParser xpp, Map<String, Object> context, Map<Integer, Request> acceptedRequests) throws XmlPullParserException, IOException, ProtocolException
	{
		Conversation conversation=getConversation(dispatcher, xpp, context, false);
		// Events whose conversation getConversation cannot resolve are ignored without reading the
		// text.
		if (conversation!=null)
		{
			// nextText consumes the element's text, and values that match none of the three states
			// fall through to the last branch.
			String text=xpp.nextText();
			if ("connecting".equals(text))
			{
				conversation.setConnecting();
				dispatcher.log("conference for "+conversation+" connecting");
			}
			else if ("connected".equals(text))
			{
				conversation.setConnected();
				dispatcher.log("conference for "+conversation+" connected");
			}
			else if ("terminated".equals(text))
			{
				dispatcher.log("conference for "+conversation+" terminated");
				conversation.setTerminated(false);
			}
			else
			{
				dispatcher.log("conference for "+conversation+" "+text);
			}
		}
	}
}
