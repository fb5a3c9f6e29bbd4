/*
 * Handles a "composingState" tag within a conference event, marking whether a participant is
 * typing in the matching conversation. It relies on ConferenceEvent having put the conference id
 * into the shared context. If no conversation matches, the lookup submits a terminate request and
 * returns null, and nothing is set.
 */
package ocs.core;

import java.io.IOException;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ComposingEvent extends ConferenceEvent {
    public ComposingEvent() {
        super("composingState");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onReceive(RequestDispatcher dispatcher, XmlPullParser xpp,
            Map<String, Object> context, Map<Integer, Request> submittedRequests)
            throws XmlPullParserException, IOException, ProtocolException {
        Conversation c = getConversation(dispatcher, xpp, context);
        if (c != null) {
            OCS ocs = dispatcher.getOcs();
            String uri = xpp.getAttributeValue(null, "uri");
            Contact contact = ocs.getContact(uri, true);
            // A contact that cannot be found, or one who is not in this conversation, is treated
            // as a protocol error.
            if (contact == null || !c.contains(contact)) {
                throw new ProtocolException("unknown contact or contact not participant in " + c
                        + " " + uri);
            }
            // Only the exact text "composing" marks the contact as typing; any other text clears
            // that state.
            c.setComposing(contact, "composing".equals(xpp.nextText()));
        }
    }
}
