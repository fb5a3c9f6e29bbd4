package ocs.core;

import java.io.IOException;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

class ConferenceEvent extends Event {

    /**
     * The context field containing a conference id.
     */
    private final static String CONTEXT_CONF_ID = "confId";

    public ConferenceEvent() {
        super("conference");
    }

    protected ConferenceEvent(String expectedName) {
        super(expectedName);
    }

    /**
     * Stores the conference id in the context and passes on to contained tags.
     */
    @Override
    public void onReceive(RequestDispatcher dispatcher, XmlPullParser xpp,
            Map<String, Object> context, Map<Integer, Request> submittedRequests)
            throws XmlPullParserException, IOException, ProtocolException {
        // Stored before nested tags are processed so that they can read it. A missing attribute
        // stores -1, which getConfId() then returns instead of throwing.
        context.put(CONTEXT_CONF_ID, getIntAttributeValue(xpp, "confId", -1));
        Event.onEvents(dispatcher, xpp, context, submittedRequests);
    }

    protected int getConfId(RequestDispatcher dispatcher, XmlPullParser xpp,
            Map<String, Object> context) throws ProtocolException {
        // Null only when a nested tag arrives without an enclosing conference tag having set the
        // id.
        Integer id = (Integer) context.get(CONTEXT_CONF_ID);
        if (id != null) {
            return id;
        }
        throw new ProtocolException("no conf id", xpp);
    }

    /**
     * Looks up the conversation; an unknown conference gets terminated.
     */
    protected Conversation getConversation(RequestDispatcher dispatcher, XmlPullParser xpp,
            Map<String, Object> context) throws ProtocolException {
        // By default, an unknown conference is terminated.
        return getConversation(dispatcher, xpp, context, true);
    }

    /**
     * @return the conversation matching the context id or null if no conversation was found. If
     *         failOnFailure is set, a lookup failure also terminates the conference.
     */
    protected Conversation getConversation(RequestDispatcher dispatcher, XmlPullParser xpp,
            Map<String, Object> context, boolean failOnFailure) throws ProtocolException {
        int confId = getConfId(dispatcher, xpp, context);
        // Linear scan. The first conversation with this conference id wins.
        for (Conversation c : dispatcher.getOcs().getConversations()) {
            if (c.getConference() == confId) {
                return c;
            }
        }

        if (!failOnFailure) {
            return null;
        }
        // We didn't get OUR conversation? Call is over then!
        dispatcher.log("conference/" + getTag() + " received with unknown conference - terminating #"
                + confId);
        // Asks for the unknown session to be ended. The caller still gets null and skips the
        // event.
        dispatcher.submit(new TerminateImSessionRequest(confId));
        return null;
    }

}
