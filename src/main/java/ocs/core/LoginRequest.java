/*
 * Signs in using two requests. A logon request sends the user's credentials, or none under
 * integrated authentication. Its accepted reply carries signInData, which is submitted as an
 * initiateSession request. The reply to that request gives the session id and the user's SIP uri
 * and brings the dispatcher online. Dequeuing a logon clears the session id, saves the connection
 * parameters and drops pending session initiations, so only the newest login goes ahead. Errors
 * and rejections map to offline reasons.
 */
package ocs.core;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.UnknownHostException;
import java.util.Iterator;
import java.util.Map;
import java.util.Queue;

import javax.net.ssl.SSLException;

import ocs.core.event.StateChangedEvent;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

class LoginRequest extends Request
{
	/**
	 * Handed to the dispatcher on dequeue; user and password are also written into the body unless
	 * integrated authentication is on.
	 */
	private String server, user, password;
	private KeyStoreFactory keyStoreFactory;
	/**
	 * True for the four-argument constructor and false for the OCS-based one; only when true does
	 * initiateSession include the login availability.
	 */
	private boolean sendLoginAvailability;
	
	@Override
	public String getCwaFile(RequestDispatcher dispatcher)
	{
		// Chosen from the dispatcher's current mode, which onRejected may switch off before a
		// later attempt.
		return dispatcher.isIntegratedAuthentication()?"/iwa/logon.html":"/forms/logon.html";
	}
	
	@Override
	protected boolean requiresSession()
	{
		return false;
	}
	
	@Override
	protected int getId()
	{
		return -1;
	}
	
	/**
	 * Logs in again with the parameters already held by ocs, leaving the availability out of
	 * initiateSession.
	 */
	public LoginRequest(OCS ocs)
	{
		this(ocs.getServer(), ocs.getUser(), ocs.getPassword(), ocs.getKeyStoreFactory());
		this.sendLoginAvailability=false;
	}
	
	public LoginRequest(String server, String user, String password, KeyStoreFactory keyStoreFactory)
	{
		super("logon");
		this.server=server;
		this.user=user;
		this.password=password;
		this.keyStoreFactory=keyStoreFactory;
		this.sendLoginAvailability=true;
	}

	@Override
	protected boolean onQueued(RequestDispatcher dispatcher, Queue<Request> queuedRequests)
	{
		// Returns false, so nothing is queued, when isInstanceIn finds this request type already
		// in the queue.
		return !isInstanceIn(queuedRequests);
	}
	
	@Override
	public boolean onDequeued(RequestDispatcher dispatcher, Queue<Request> queuedRequests, Map<Integer, Request> acceptedRequests)
	{
		// The old session id is cleared first, since this login replaces any existing session.
		dispatcher.setSid(-1);
		dispatcher.saveConnectionParameters(server, user, password, keyStoreFactory);
		// Iteration and removal happen under the queue's monitor so other code synchronizing on it
		// cannot change the queue meanwhile.
		synchronized (queuedRequests)
		{
			// drop pending session initiations
			for (Iterator<Request> it=queuedRequests.iterator(); it.hasNext();)
			{
				if (it.next() instanceof InitiateSessionRequest) it.remove();
			}
		}
		return true;
	}

	@Override
	public void onError(RequestDispatcher dispatcher, Throwable throwable)
	{
		// Order matters: SSLException, MalformedURLException and UnknownHostException are all
		// IOExceptions, so they must be tested before the general IOException case or they would
		// be reported as NETWORK_ERROR.
		if (throwable instanceof SSLException)
		{
			dispatcher.setOffline(StateChangedEvent.Reason.BAD_HOST_CERT);
		}
		else if (throwable instanceof MalformedURLException)
		{
			dispatcher.setOffline(StateChangedEvent.Reason.BAD_CONNECTION_PARAMETERS);
		}
		else if (throwable instanceof UnknownHostException)
		{
			dispatcher.setOffline(StateChangedEvent.Reason.UNKNOWN_HOST);
		}
		else if (throwable instanceof IOException)
		{
			dispatcher.setOffline(StateChangedEvent.Reason.NETWORK_ERROR);
		}
		else if (throwable instanceof FormAuthException)
		{
			dispatcher.setOffline(StateChangedEvent.Reason.BAD_CREDENTIALS);
		}
		else
		{
			dispatcher.setOffline(StateChangedEvent.Reason.PROTOCOL_ERROR);
		}
	}

	@Override
	protected void onRejected(RequestDispatcher dispatcher, XmlPullParser xpp) throws ProtocolException
	{
		// Example: the first rejection under integrated authentication turns it off and throws a
		// ProtocolException flagged true; if the logon is sent again, it goes to /forms/logon.html
		// with user and password, and a second rejection reports BAD_CREDENTIALS.
		if (dispatcher.isIntegratedAuthentication()) 
		{
			dispatcher.setIntegratedAuthentication(false);
			throw new ProtocolException("integrated auth failed - retrying without", true);
		}
		else
		{
			dispatcher.setOffline(StateChangedEvent.Reason.BAD_CREDENTIALS);
		}
	}


	@Override
	protected void onAccepted(RequestDispatcher dispatcher, XmlPullParser xpp, Map<Integer, Request> acceptedRequests) throws ProtocolException, XmlPullParserException, IOException
	{
		// Walks the reply by position: uri with text, then two nextTag calls step past the uri end
		// tag to the signInData start tag, whose trimmed text feeds the second step.
		xpp.nextTag();
		if (!"uri".equals(xpp.getName())) throw new ProtocolException("expected uri", xpp);
		if (XmlPullParser.TEXT!=xpp.next()) throw new ProtocolException("expected uri/text", xpp);
		xpp.nextTag();
		xpp.nextTag();
		if (!"signInData".equals(xpp.getName())) throw new ProtocolException("expected signInData", xpp);
		if (XmlPullParser.TEXT!=xpp.next()) throw new ProtocolException("expected signInData/text", xpp);
		String data=xpp.getText().trim();
		dispatcher.submit(new InitiateSessionRequest(data), true);		
	}

	@Override
	protected void onSendImpl(RequestDispatcher dispatcher, XmlSerializer xs) throws IOException
	{
		// Under integrated authentication no user or password elements are written.
		if (!dispatcher.isIntegratedAuthentication())
		{
			xs.startTag(null, "user").text(user).endTag(null, "user");
			xs.startTag(null, "password").text(password).endTag(null, "password");    			
		}
	}
	
	/**
	 * An inner class, so it can read sendLoginAvailability and pass errors to the enclosing
	 * LoginRequest.
	 */
	private class InitiateSessionRequest extends Request
	{
		private String data;
		
		public InitiateSessionRequest(String data)
		{
			super("initiateSession");
			this.data=data;
		}

		@Override
		protected boolean requiresSession()
		{
			return false;
		}
		
		@Override
		protected boolean onQueued(RequestDispatcher dispatcher, Queue<Request> queuedRequests)
		{
			return !isInstanceIn(queuedRequests);
		}

		@Override
		protected void onSendImpl(RequestDispatcher dispatcher, XmlSerializer xs) throws IOException
		{
			OCS ocs=dispatcher.getOcs();
			xs.startTag(null, "securityMode").text("private").endTag(null, "securityMode");
			xs
			.startTag(null, "options")
			.attribute(null, "autoSubscribePresenceForContacts", "true")
			.attribute(null, "autoPublishMachineState", "true")
			.endTag(null, "options");
			if (sendLoginAvailability) xs.startTag(null, "userStateAvailability").text(Integer.toString(ocs.getLoginAvailability())).endTag(null, "userStateAvailability");
			xs.startTag(null, "signInData").text(data).endTag(null, "signInData");
		}

		@Override
		public void onError(RequestDispatcher dispatcher, Throwable throwable)
		{
			// Failures in this step map to the same offline reasons as in logon.
			LoginRequest.this.onError(dispatcher, throwable);
		}

		@Override
		public void onRejected(RequestDispatcher dispatcher, XmlPullParser xpp)
		{
			// Any rejection here is a protocol error; unlike logon there is no fallback to forms
			// authentication.
			dispatcher.setOffline(StateChangedEvent.Reason.PROTOCOL_ERROR);
		}

		@Override
		protected void onAccepted(RequestDispatcher dispatcher, XmlPullParser xpp, Map<Integer, Request> acceptedRequests) throws ProtocolException, XmlPullParserException, IOException
		{
			// Expects sid with integer text, then uri; a non-numeric sid makes parseInt throw
			// NumberFormatException. setSid runs before setOnline and the presence publish.
			xpp.nextTag();
			if (!"sid".equals(xpp.getName())) throw new ProtocolException("expected sid", xpp);
			if (XmlPullParser.TEXT!=xpp.next()) throw new ProtocolException("expected sid/text", xpp);
			dispatcher.setSid(Integer.parseInt(xpp.getText().trim()));
			xpp.nextTag();
			xpp.nextTag();
			if (!"uri".equals(xpp.getName())) throw new ProtocolException("expected uri");
			String sip=xpp.nextText().trim();
			dispatcher.setOnline(sip);
			dispatcher.getOcs().publishMachinePresence(dispatcher.getMachinePresence());
		}		
	}
}
