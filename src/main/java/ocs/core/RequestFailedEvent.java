/*
 * Handles a requestFailed event. It removes the accepted request named by the rid attribute and
 * calls its onFailed hook.
 */
package ocs.core;

import java.io.IOException;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

class RequestFailedEvent extends Event
{
	
    public RequestFailedEvent()
    {
        super("requestFailed");
    }
    
    @Override
	public void onReceive(RequestDispatcher dispatcher, XmlPullParser xpp, Map<String, Object> context, Map<Integer, Request> acceptedRequests)
            throws XmlPullParserException, IOException, ProtocolException
    {
        // A rid with no matching accepted request gives null here, and the event then has no
        // effect.
        Request req = acceptedRequests.remove(getIntAttributeValue(xpp, "rid", -1));
        if (req != null) req.onFailed(dispatcher);
    }

}
