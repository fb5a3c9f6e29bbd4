/*
 * Conference request that asks the server to invite one contact into its conversation.
 */
package ocs.core;

import java.io.IOException;

import org.xmlpull.v1.XmlSerializer;

class InviteParticipantRequest extends ConferenceRequest
{
	private Contact contact;
	
	public InviteParticipantRequest(Conversation conversation, Contact contact)
	{
		super(conversation);
		this.contact=contact;
	}

	@Override
	protected void onConferenceSend(RequestDispatcher dispatcher, XmlSerializer xs) throws IOException
	{
		// Writes inviteParticipants/uris/uri as a list holding exactly one entry, the contact's
		// uri; contact must be non-null or getUri throws.
		xs.startTag(null, "inviteParticipants");
		xs.startTag(null, "uris");
		xs.startTag(null, "uri").text(contact.getUri()).endTag(null, "uri");
		xs.endTag(null, "uris");
		xs.endTag(null, "inviteParticipants");
	}
}
