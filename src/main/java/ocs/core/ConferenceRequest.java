/*
 * Base for requests sent under a "conference" tag, carrying a conference id taken either from a
 * conversation or given directly. Serialization writes the confId attribute first, then hands the
 * serializer to the subclass to write the rest of the request.
 */
package ocs.core;

import java.io.IOException;

import org.xmlpull.v1.XmlSerializer;

abstract class ConferenceRequest extends Request {
    protected int confId;
    protected Conversation conversation;

    protected ConferenceRequest(Conversation conv) {
        super("conference");
        this.conversation = conv;
        this.confId = conv.getConference();
    }

    /**
     * With this constructor the conversation stays null, so getConversation returns null.
     */
    protected ConferenceRequest(int confId) {
        super("conference");
        this.confId = confId;
    }

    Conversation getConversation() {
        return conversation;
    }

    /**
     * Serializes the confId and leaves the rest for the sub class implementation.
     */
    @Override
    protected void onSendImpl(RequestDispatcher dispatcher, XmlSerializer xs)
            throws IOException {
        // Ids of zero or below are not written, so such a request goes out without a confId
        // attribute.
        if (confId > 0) {
            xs.attribute(null, "confId", Integer.toString(confId));
        }
        onConferenceSend(dispatcher, xs);
    }

    /**
     * Serializes the rest of the conference request.
     */
    protected abstract void onConferenceSend(RequestDispatcher dispatcher, XmlSerializer xs)
            throws IOException;

}
