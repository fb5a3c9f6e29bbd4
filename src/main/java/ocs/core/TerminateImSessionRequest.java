/*
 * Ends the instant-message session of a conference through ConferenceRequest's onConferenceSend
 * hook. The payload is an empty terminateImSession element.
 */
package ocs.core;

import java.io.IOException;
import java.util.Map;
import java.util.Queue;

import org.xmlpull.v1.XmlSerializer;

class TerminateImSessionRequest extends ConferenceRequest
{
    public TerminateImSessionRequest(int confId)
    {
        super(confId);
    }

    @Override
    public boolean onDequeued(RequestDispatcher dispatcher, Queue<Request> requestQueue, Map<Integer, Request> ridMap)
    {
        //Cancel this request if the confId is not set yet.
        return confId > 0;
    }

    @Override
    protected void onConferenceSend(RequestDispatcher dispatcher, XmlSerializer xs) throws IOException
    {
        xs.startTag(null, "terminateImSession").endTag(null, "terminateImSession");
    }
}
