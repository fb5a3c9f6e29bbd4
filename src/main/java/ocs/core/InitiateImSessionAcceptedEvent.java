/*
 * Matches an initiateImSessionAccepted event to the accepted conference request named by its rid
 * attribute and stores the event's conference id on that request's conversation.
 */
package ocs.core;

import java.io.IOException;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

class InitiateImSessionAcceptedEvent extends ConferenceEvent
{
	public InitiateImSessionAcceptedEvent()
	{
		super("initiateImSessionAccepted");
	}

	@Override
	public void onReceive(RequestDispatcher dispatcher, XmlPullParser xpp, Map<String, Object> context, Map<Integer, Request> acceptedRequests) throws XmlPullParserException, IOException, ProtocolException
	{
		// A missing rid yields -1, which finds no request and so reaches the log line.
		int rid=getIntAttributeValue(xpp, "rid", -1);
		// Any exception from the lookup or from reading the conference id is swallowed, and
		// control falls through to the same log line as an unknown request.
		try
		{
			Request req=acceptedRequests.get(rid);
			if (req instanceof ConferenceRequest)
			{
				ConferenceRequest confreq=(ConferenceRequest)req;
				confreq.getConversation().setConferenceId(getConfId(dispatcher, xpp, context));
				return;
			}
		}
		catch (Throwable t)
		{
		}
		dispatcher.log("initiateImSessionAccepted for unknown InitiateImSessionRequest "+rid);	
	}
}
