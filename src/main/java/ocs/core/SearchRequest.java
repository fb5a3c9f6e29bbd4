/*
 * Sends a directory search by display name and avoids running several searches at once. When this
 * request is queued, every search already waiting in the queue is marked cancelled, so only the
 * newest keyword goes out. When it is dequeued while another search is in ridMap, it becomes that
 * search's pending search instead of being sent. The pending search is submitted when the earlier
 * search fails, or when SearchResultsEvent receives its results.
 */
package ocs.core;

import java.io.IOException;
import java.util.Map;
import java.util.Queue;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

class SearchRequest extends Request
{
    /**
     * Holds the latest search that arrived while this one was outstanding. A later arrival
     * replaces an earlier one, so only the last keyword is run.
     */
    private SearchRequest pendingSearch = null;
    private boolean isCancelled = false;
    private String keyword;

    public SearchRequest(String keyword)
    {
        super("search");
        this.keyword = keyword;
    }

    SearchRequest getPendingSearch()
    {
        return pendingSearch;
    }

    String getKeyword()
    {
        return keyword;
    }

    @Override
    public boolean onQueued(RequestDispatcher dispatcher, Queue<Request> requestQueue)
    {
        for (Request req : requestQueue)
        {
            if (req instanceof SearchRequest) {
                dispatcher.log("Cancelling queued search request for " + ((SearchRequest) req).getKeyword() + " in favor of " + keyword);
                ((SearchRequest) req).isCancelled = true;
            }
        }
        return true;
    }

    @Override
    public boolean onDequeued(RequestDispatcher dispatcher, Queue<Request> requestQueue, Map<Integer, Request> ridMap)
    {
        boolean success = false;

        // A request cancelled in onQueued returns false here and is never sent. Otherwise the
        // first SearchRequest found in ridMap takes this one as its pending search, and false is
        // returned. This is sent only when no search is found.
        if (!isCancelled)
        {
            // send now unless a search is already in progress
            success = true;
            for (Request req : ridMap.values())
            {
                if (req instanceof SearchRequest)
                {
                    SearchRequest search = (SearchRequest) req;
                    if (search.pendingSearch != null) {
                        dispatcher.log("Replacing pending search request for " + search.keyword + " with " + keyword);
                    } else dispatcher.log("Adding pending search request for " + keyword + " to " + search.keyword);
                    search.pendingSearch = this;
                    success = false;
                    break;
                }
            }
        }

        return success;
    }

    @Override
    protected void onSendImpl(RequestDispatcher dispatcher, XmlSerializer xs) throws IOException
    {
        xs.startTag(null, "displayName").text(keyword).endTag(null, "displayName");
    }

    @Override
    protected void onAccepted(RequestDispatcher dispatcher, XmlPullParser xpp, Map<Integer, Request> acceptedRequests)
            throws ProtocolException, XmlPullParserException, IOException
    {
        // Marks the request so that isTrackAccepted reports true from now on.
        isTrackAccepted = true;
    }

    @Override
    protected void onFailed(RequestDispatcher dispatcher)
    {
        if (pendingSearch != null)
        {
            dispatcher.submit(pendingSearch);
        }
    }

    /**
     * Returning true keeps this request in the accepted map after requestSucceeded.
     * SearchResultsEvent can then remove it and submit its pending search.
     */
    @Override
    protected boolean onSucceeded(RequestDispatcher dispatcher)
    {
        // wait until done
        return true;
    }
}
