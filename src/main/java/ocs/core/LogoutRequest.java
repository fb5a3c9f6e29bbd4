/*
 * Ends the session with a terminateSession request that has an empty body and is never retried.
 * Its timeout is a fixed 15000, whatever default is passed in. Accepted, rejected and failed
 * outcomes all set the dispatcher offline with USER_INITIATED.
 */
package ocs.core;

import java.io.IOException;
import java.util.Map;
import java.util.Queue;

import ocs.core.event.StateChangedEvent;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

class LogoutRequest extends Request
{
	public LogoutRequest()
	{
		super("terminateSession");
	}
	@Override
	protected boolean canRetry()
	{
		return false;
	}
	@Override
	protected int getTimeout(int timeout)
	{
		return 15000;
	}
	@Override
	protected boolean onQueued(RequestDispatcher dispatcher, Queue<Request> queuedRequests)
	{
		OCS ocs=dispatcher.getOcs();
		// Queued only in the LoggingOff state; otherwise it returns false and is not queued.
		if (ocs.getState()==State.LoggingOff) // if user logged off, cancel everything
		{
			// size is read once, so each request present at that moment is polled and told it
			// failed; clear then empties anything added meanwhile.
			int size=queuedRequests.size();
			for (int i=0; i<size; i++)
			{
				Request request=queuedRequests.poll();
				if (request!=null) request.onFailed(dispatcher);
			}
			queuedRequests.clear();
			return true;
		}
		else
		{
			return false;
		}
	}
	@Override
	public boolean onDequeued(RequestDispatcher dispatcher, Queue<Request> queuedRequests, Map<Integer, Request> acceptedRequests)
	{
		boolean okay=true;
		OCS ocs=dispatcher.getOcs();
		// Dropped at dequeue if the state has become Offline in the meantime.
		if (ocs.getState()==State.Offline)
		{
			dispatcher.log("no logout while offline");
			okay=false;
		}
		return okay;
	}
	
	@Override
	protected void onSendImpl(RequestDispatcher dispatcher, XmlSerializer xs) throws IOException
	{
		// nothing to do
	}
	@Override
	protected void onAccepted(RequestDispatcher dispatcher, XmlPullParser xpp, Map<Integer, Request> acceptedRequests) throws ProtocolException, XmlPullParserException, IOException
	{
		dispatcher.setOffline(StateChangedEvent.Reason.USER_INITIATED);
	}
	@Override
	public void onError(RequestDispatcher dispatcher, Throwable throwable)
	{
		dispatcher.setOffline(StateChangedEvent.Reason.USER_INITIATED);
	}
	@Override
	public void onRejected(RequestDispatcher dispatcher, XmlPullParser xpp)
	{
		dispatcher.setOffline(StateChangedEvent.Reason.USER_INITIATED);
	}
}
