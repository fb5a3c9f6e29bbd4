/*
 * Writes a publishSelfPresence request that sets either the user's state or the machine's state to
 * a numeric availability. The user flag picks the instance mask, the xsi:type (userState or
 * machineState) and whether the state is marked manual. For availabilities from 1 up to
 * Contact.AVAILABILITY_DND, a second userInformation category is added with the self contact's
 * published phones. Request.onSend supplies the enclosing elements.
 */
package ocs.core;

import java.io.IOException;
import java.util.Map;

import org.xmlpull.v1.XmlSerializer;

class PublishPresenceRequest extends Request
{
    private int availability;
    private boolean user;

    public PublishPresenceRequest(int availability, boolean user)
    {
        super("publishSelfPresence");
        this.availability = availability;
        this.user = user;
    }

    @Override
    protected void onSendImpl(RequestDispatcher rd, XmlSerializer xs) throws IOException
    {
        xs.startTag(null, "cwaCategory")
            .attribute(null, "name", "state")
            .attribute(null, "instanceMask", user ? "536870912" : "805306368");
        xs.startTag(null, "state").attribute(null, "xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance")
            .attribute(null, "xmlns", "http://schemas.microsoft.com/2006/09/sip/state")
            .attribute(null, "xsi:type", user ? "userState" : "machineState")
            .attribute(null, "manual", user ? "true" : "false");
        xs.startTag(null, "availability").text(String.valueOf(availability)).endTag(null, "availability")
        .endTag(null, "state");
        xs.endTag(null, "cwaCategory");

        // Only send phones when available
        if (availability > 0 && availability <= Contact.AVAILABILITY_DND) sendPhones(rd, xs);
    }

    private void sendPhones(RequestDispatcher rd, XmlSerializer xs) throws IOException
    {
        Map<Contact.Phone.Type, String> phones = rd.getOcs().getSelf().getPublishedPhones();
        xs.startTag(null, "cwaCategory").attribute(null, "name", "userInformation")
            .startTag(null, "userInformation").attribute(null, "xmlns", "http://schemas.microsoft.com/2006/09/sip/options/userInformation")
                .startTag(null, "phones");
        // Each map entry becomes one phone element, marked as published and not read-only. The
        // type's toString is the type attribute and the mapped number is the display string. An
        // empty map still writes an empty phones element.
        for (Contact.Phone.Type type : phones.keySet())
        {
            xs.startTag(null, "phone").attribute(null, "type", type.toString())
                .startTag(null, "publish").text("true").endTag(null, "publish")
                .startTag(null, "readOnly").text("false").endTag(null, "readOnly")
                .startTag(null, "displayString").text(phones.get(type)).endTag(null, "displayString")
            .endTag(null, "phone");
        }
        xs.endTag(null, "phones")
            .endTag(null, "userInformation")
        .endTag(null, "cwaCategory");
    }
}
