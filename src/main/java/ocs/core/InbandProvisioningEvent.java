/*
 * Handles inbandProvisioningData events with an onReceive that does nothing, so these events are
 * accepted and their content dropped.
 */
package ocs.core;

import java.io.IOException;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class InbandProvisioningEvent extends Event
{
	public InbandProvisioningEvent()
	{
		super("inbandProvisioningData");
	}

	/**
	 * The parser is not advanced here.
	 */
	@Override
	public void onReceive(RequestDispatcher dispatcher, XmlPullParser xpp, Map<String, Object> context, Map<Integer, Request> acceptedRequests) throws XmlPullParserException, IOException, ProtocolException
	{
		// provisioning data is ignored
	}
}
