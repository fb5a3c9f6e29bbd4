/*
 * Reacts to an updates event by submitting a SendUpdatesRequest when updateAvailable is exactly 1.
 * Any other value, or a missing attribute, does nothing.
 */
package ocs.core;

import java.io.IOException;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

class UpdatesAvailableEvent extends Event
{

    public UpdatesAvailableEvent()
    {
        super("updates");
    }

    @Override
    public void onReceive(RequestDispatcher dispatcher, XmlPullParser xpp, Map<String, Object> context,
            Map<Integer, Request> acceptedRequests) throws XmlPullParserException, IOException
    {
        if ("1".equals(xpp.getAttributeValue(null, "updateAvailable"))) dispatcher.submit(new SendUpdatesRequest());
    }


}
