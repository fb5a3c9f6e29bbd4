/*
 * Handles a requestSucceeded event for the request named by the event's rid attribute.
 */
package ocs.core;

import java.io.IOException;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

class RequestSucceededEvent extends Event
{
    public RequestSucceededEvent()
    {
        super("requestSucceeded");
    }
    
    @Override
	public void onReceive(RequestDispatcher dispatcher, XmlPullParser xpp, Map<String, Object> context, Map<Integer, Request> acceptedRequests)
            throws XmlPullParserException, IOException, ProtocolException
	{
        int rid = getIntAttributeValue(xpp, "rid", -1);
        Request req = acceptedRequests.get(rid);
        // The entry stays in the accepted map only if the request exists and its onSucceeded
        // returns true, as SearchRequest does so that it can wait for its results. In every other
        // case the rid is removed.
        if (req == null || !req.onSucceeded(dispatcher)) acceptedRequests.remove(rid);
    }
}
