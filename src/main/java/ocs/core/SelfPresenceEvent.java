/*
 * Applies a selfPresence event to the self contact through the inherited update, while holding
 * Contact.LOCK. The contact's version is compared before and after the update. Only a changed
 * version writes the self contact to the offline store and fires a ContactEvent, and both happen
 * after the lock is released.
 */
package ocs.core;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;

import ocs.core.event.ContactEvent;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

class SelfPresenceEvent extends UserPresenceEvent
{
    protected SelfPresenceEvent()
    {
        super("selfPresence");
    }

    @Override
    public void onReceive(RequestDispatcher dispatcher, XmlPullParser xpp, Map<String, Object> context,
            Map<Integer, Request> acceptedRequests) throws XmlPullParserException, IOException, ProtocolException
    {
        OCS ocs = dispatcher.getOcs();
        Contact self = ocs.getSelf();
        int oldversion = -1, newversion = 0;

        // Both version reads happen under the same lock hold as the update, so they bracket
        // exactly this change. Releasing in finally keeps the lock from staying held if update
        // throws.
        Contact.LOCK.acquireUninterruptibly();
        try {
            oldversion = self.getVersion();

            update(dispatcher, self, xpp);

            newversion = self.getVersion();
        } finally {
            Contact.LOCK.release();
        }

        if (oldversion != newversion) {
            // update contact store
            dispatcher.getOcs().getOfflineStore().update(Collections
                .singletonList(self));

            dispatcher.log("self presence changed: "+self);
            dispatcher.getOcs().fireEvent(new ContactEvent(dispatcher.getOcs(),
                self));
        }
    }
}
