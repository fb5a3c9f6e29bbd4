/*
 * Turns a search results event into a list of contacts and reports it to listeners. Each user
 * element updates the contact for its uri with whichever of display name, email, title and company
 * are present. The first element that is not a user ends the list. The search request is then
 * removed from the accepted map, its pending search (if any) is submitted, and a SearchResultEvent
 * is fired with the hits and the moreAvailable flag. The constructor also registers this handler
 * under the name searchResult.
 */
package ocs.core;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ocs.core.event.SearchResultEvent;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SearchResultsEvent extends Event
{
    public SearchResultsEvent()
    {
        super("searchResults");
        EVENTS.put("searchResult", this);
    }

    @Override
    public void onReceive(RequestDispatcher dispatcher, XmlPullParser xpp, Map<String, Object> context,
            Map<Integer, Request> acceptedRequests) throws XmlPullParserException, IOException, ProtocolException
    {
        // The rid attribute is required. A missing or non-numeric value makes parseInt throw
        // NumberFormatException out of this handler.
        int rid = Integer.parseInt(xpp.getAttributeValue(null, "rid"));
        OCS ocs = dispatcher.getOcs();
        List<Contact> hits = new ArrayList<Contact>();

        // Only the exact string True sets the flag; any other spelling or a missing attribute
        // gives false.
        boolean moreAvailable = "True".equals(xpp.getAttributeValue(null, "moreAvailable"));

        for (;;)
        {
            xpp.nextTag();
            if (!"user".equals(xpp.getName()))
            {
                Request req = acceptedRequests.remove(rid);

                if (req instanceof SearchRequest)
                {
                    SearchRequest pendingSearch = ((SearchRequest) req).getPendingSearch();
                    if (pendingSearch != null)
                    {
                        dispatcher.log("Submitting pending search for " + pendingSearch.getKeyword());
                        dispatcher.submit(pendingSearch);
                    }
                } else {
                    // Results are still fired to listeners when no SearchRequest is found for the
                    // rid.
                    dispatcher.log("Search result without request " + rid);
                }

                dispatcher.getOcs().fireEvent(new SearchResultEvent(ocs, hits, moreAvailable));

                break;
            }
            String uri = xpp.getAttributeValue(null, "uri");
            String displayname = xpp.getAttributeValue(null, "displayName");
            String email = xpp.getAttributeValue(null, "email");
            String title = xpp.getAttributeValue(null, "title");
            String company = xpp.getAttributeValue(null, "company");

            Contact c = ocs.getContact(uri);
            if (displayname != null) c.setName(displayname);
            if (email != null) c.setEmail(email);
            if (title != null) c.setTitle(title);
            if (company != null) c.setCompany(company);

            hits.add(c);

            close("user", xpp);
        }
    }
}
