/*
 * Writes the body of a publishSelfPresence request that publishes a personal note. Request.onSend
 * wraps this XML in the cwaRequests and request elements and adds the sid and rid attributes. The
 * note is sent as the text of a body element typed personal, inside a note category with instance
 * mask 0.
 */
package ocs.core;

import java.io.IOException;

import org.xmlpull.v1.XmlSerializer;

class PublishNoteRequest extends Request
{
    private String note;

    public PublishNoteRequest(String note)
    {
        super("publishSelfPresence");
        this.note = note;
    }

    @Override
    protected void onSendImpl(RequestDispatcher rd, XmlSerializer xs) throws IOException
    {
        xs.startTag(null, "cwaCategory")
            .attribute(null, "name", "note")
            .attribute(null, "instanceMask", "0");
        xs.startTag(null, "note").attribute(null, "xmlns", "http://schemas.microsoft.com/2006/09/sip/note")
            .startTag(null, "body").attribute(null, "type", "personal").text(note).endTag(null, "body")
        .endTag(null, "note");
        xs.endTag(null, "cwaCategory");
    }
}
