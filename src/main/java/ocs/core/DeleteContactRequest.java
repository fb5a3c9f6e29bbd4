/*
 * Builds a deleteContact request whose body, written in onSendImpl, is a single uri element
 * holding the contact's URI.
 */
package ocs.core;

import java.io.IOException;

import org.xmlpull.v1.XmlSerializer;

public class DeleteContactRequest extends Request {
    private Contact contact;

    public DeleteContactRequest(Contact contact) {
        super("deleteContact");
        this.contact = contact;
    }

    protected void onSendImpl(RequestDispatcher dispatcher,
            XmlSerializer xs) throws IOException {
        xs.startTag(null, "uri").text(contact.getUri()).endTag(null, "uri");
    }
}
