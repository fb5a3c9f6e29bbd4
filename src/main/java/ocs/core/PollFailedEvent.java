/*
 * Turns a pollFailed notice into a ProtocolException, but only while the session is online.
 */
package ocs.core;

import java.io.IOException;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

class PollFailedEvent extends Event 
{
    public PollFailedEvent()
    {
        super("pollFailed");
    }
    
    @Override
    public void onReceive(RequestDispatcher dispatcher, XmlPullParser xpp, Map<String, Object> context, Map<Integer, Request> acceptedRequests) throws XmlPullParserException, IOException, ProtocolException
    {
        // In any other state, such as during login or logoff, the notice is ignored.
        if (dispatcher.getOcs().getState() == State.Online)
           throw new ProtocolException("pollFailed", xpp);
    }   
}
