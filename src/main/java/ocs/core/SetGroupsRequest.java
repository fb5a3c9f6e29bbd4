/*
 * Sends a contact's group membership: addContact when the contact currently has no groups,
 * otherwise updateContact. The contact is always sent as subscribed and untagged. The groups
 * attribute is a space-separated id list that starts with Group.ID_ALL, and ids equal to it in the
 * set are skipped. For a set holding the all group plus groups 3 and 7, the list is ID_ALL
 * followed by 3 and 7, each separated by a space.
 */
package ocs.core;

import java.io.IOException;
import java.util.Set;

import org.xmlpull.v1.XmlSerializer;

public class SetGroupsRequest extends Request
{
    private Contact contact;
    private Set<Group> groups;

    public SetGroupsRequest(Contact contact, Set<Group> groups)
    {
        super(contact.getGroups().isEmpty() ? "addContact" : "updateContact");
        this.contact = contact;
        this.groups = groups;
    }

    @Override
    protected void onSendImpl(RequestDispatcher dispatcher, XmlSerializer xs) throws IOException
    {
        StringBuffer gids = new StringBuffer();
        gids.append(Group.ID_ALL);
        for (Group g : groups)
        {
            if (!Group.ID_ALL.equals(g.getId()))
            {
                gids.append(' ');
                gids.append(g.getId());
            }
        }

        xs.startTag(null, "contact")
            .attribute(null, "uri", contact.getUri())
            .attribute(null, "name", contact.getName())
            .attribute(null, "subscribed", "true")
            .attribute(null, "tag", "false")
            .attribute(null, "groups", gids.toString())
        .endTag(null, "contact");
    }
}
