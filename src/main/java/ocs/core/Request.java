/*
 * Base class for commands posted to the server's command handler. onSend writes the cwaRequests
 * wrapper, the optional sid and rid, and the request element, then lets onSendImpl add the
 * subclass payload. onReceive reads the reply and routes it to onAccepted or onRejected.
 * Subclasses can override the queue hooks to drop or hold a request by returning false, as
 * SearchRequest and TerminateImSessionRequest do. They can also override the reply hooks that
 * onReceive and the request events call. By default the queue hooks accept and the reply hooks do
 * nothing.
 */
package ocs.core;

import java.io.IOException;
import java.util.Collection;
import java.util.Map;
import java.util.Queue;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

abstract class Request
{
    /**
     * tries starts at 3 and is only consumed by canRetry.
     */
    private int rid, tries = 3;
    protected boolean isTrackAccepted = false;
    private String request;

    protected Request(String request)
    {
        this.request = request;
    }

    protected int getTimeout(int timeout) {
        return timeout;
    }

    protected void setId(int rid) {
        this.rid = rid;
    }

    protected int getId() {
        return rid;
    }

    /**
     * Each call uses up one try. Starting from 3, the decrements give 2, 1 and 0, so the first
     * three calls return true and every call from the fourth on returns false.
     */
    protected boolean canRetry() {
        return --tries >= 0;
    }

    protected boolean requiresSession()
    {
        return true;
    }

    protected boolean isTrackAccepted()
    {
        return isTrackAccepted;
    }

    /**
     * Gets the command handler to post to.
     * @return the command file relative to the server host.
     */
    protected String getCwaFile(RequestDispatcher dispatcher) {
        return dispatcher.isR2() ? "/cwa/AuthMainCommandHandler.ashx" :
                                   "/cwa/MainCommandHandler.ashx";
    }

    protected boolean onQueued(RequestDispatcher dispatcher, Queue<Request> requestQueue)
    {
        return true;
    }

    protected boolean onDequeued(RequestDispatcher dispatcher, Queue<Request> requestQueue, Map<Integer, Request> ridMap)
    {
        return true;
    }

    protected abstract void onSendImpl(RequestDispatcher dispatcher, XmlSerializer xs) throws IOException;

    protected final void onSend(RequestDispatcher dispatcher, XmlSerializer xs) throws IOException
    {
        xs.startTag(null, "cwaRequests").attribute(null, "xmlns", "http://schemas.microsoft.com/2006/09/rtc/cwa");
        // The sid attribute is left out while the dispatcher's session id is -1.
        if (dispatcher.getSid() != -1) xs.attribute(null, "sid", String.valueOf(dispatcher.getSid()));
        xs.startTag(null, request); // e.g. unsubscribeFromAll / subscribe

        // A negative id leaves out the rid attribute; an id of 0 is still written.
        if (getId() >= 0) xs.attribute(null, "rid", Integer.toString(getId()));

        onSendImpl(dispatcher, xs);

        xs.endTag(null, request);
        xs.endTag(null, "cwaRequests");
    }

    protected final void onReceive(RequestDispatcher dispatcher, XmlPullParser xpp,
            Map<Integer, Request> acceptedRequests) throws ProtocolException, XmlPullParserException, IOException
    {

        // The first nextTag must land on an element whose name ends in Responses, and the second
        // moves onto the single response element. Rejected or failed replies go to onRejected, and
        // accepted or succeeded replies go to onAccepted. An error element or any other name
        // throws a ProtocolException that carries the parser position and any code attribute.
        xpp.nextTag(); // ...Responses
        if (!xpp.getName().endsWith("Responses")) throw new ProtocolException("expected ...Responses");
        // requestRejected/requestAccepted/requestSucceeded/requestFailed
        xpp.nextTag();
        if (xpp.getName().equals("requestRejected") || xpp.getName().equals("requestFailed"))
        {
            onRejected(dispatcher, xpp);
        } else if (xpp.getName().equals("requestAccepted") || xpp.getName().equals("requestSucceeded"))
        {
            onAccepted(dispatcher, xpp, acceptedRequests);
        } else if ("error".equals(xpp.getName()))
        {
            throw new ProtocolException("error response",xpp);
        } else throw new ProtocolException("unknown response", xpp);
    }

    protected void onError(RequestDispatcher dispatcher, Throwable t)
    {
        // The default error and rejection handlers both end in onFailed, so a subclass that only
        // needs cleanup can override onFailed alone.
        onFailed(dispatcher);
    }

    protected void onAccepted(RequestDispatcher dispatcher, XmlPullParser xpp,
            Map<Integer, Request> acceptedRequests)
            throws ProtocolException, XmlPullParserException, IOException {}

    protected void onRejected(RequestDispatcher dispatcher, XmlPullParser xpp) throws ProtocolException
    {
        onFailed(dispatcher);
    }

    protected void onFailed(RequestDispatcher dispatcher) {}

    //default: do not continue to track request
    protected boolean onSucceeded(RequestDispatcher dispatcher) {
        return false;
    }

    /**
     * Returns true if any request in the collection has this request's class or a subclass of it.
     * An empty collection gives false.
     */
    protected boolean isInstanceIn(Collection<Request> requests) {
        for (Request r : requests) {
            if (getClass().isAssignableFrom(r.getClass())) return true;
        }
        return false;
    }
}
