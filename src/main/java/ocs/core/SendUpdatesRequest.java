/*
 * Asks the server for pending updates with a request that has no payload. An accepted reply must
 * next contain an element whose name ends in Events. Otherwise a ProtocolException is thrown. The
 * events in that element are handed to Event.onEvents along with the accepted-request map.
 */
package ocs.core;

import java.io.IOException;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

class SendUpdatesRequest extends Request
{
    public SendUpdatesRequest()
    {
        super("sendUpdates");
    }

    @Override
    protected void onSendImpl(RequestDispatcher dispatcher, XmlSerializer xs) throws IOException
    {
    }

    @Override
    protected void onAccepted(RequestDispatcher dispatcher, XmlPullParser xpp, Map<Integer, Request> acceptedRequests)
            throws ProtocolException, XmlPullParserException, IOException
    {
        xpp.nextTag();
        if (!xpp.getName().endsWith("Events")) throw new ProtocolException("expected .*Events", xpp);
        Event.onEvents(dispatcher, xpp, acceptedRequests);
    }
}
