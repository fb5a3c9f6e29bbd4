/*
 * Applies a presence subscription notice. It moves to the user element, reads its uri and state
 * attributes, and marks the contact subscribed only when state is exactly subscribed.
 */
package ocs.core;

import java.io.IOException;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class PresenceSubscriptionEvent extends Event 
{
    public PresenceSubscriptionEvent()
    {
        super("presenceSubscriptionState");
    }
    
    @Override
    public void onReceive(RequestDispatcher dispatcher, XmlPullParser xpp, Map<String, Object> context, Map<Integer, Request> acceptedRequests) throws XmlPullParserException, IOException, ProtocolException
    {                
        next("user", xpp, false);
        String uri = xpp.getAttributeValue(null, "uri");
        
        boolean subscribed = "subscribed".equals(xpp.getAttributeValue(null, "state"));
        
        // When not subscribed, orNull is true, so only an existing contact is updated; for
        // example, state pending for an unknown URI creates nothing.
        Contact c = dispatcher.getOcs().getContact(uri, !subscribed);
        if (c != null)
        {
            c.setSubscribed(subscribed);
        }
    }	
}
