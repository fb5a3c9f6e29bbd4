/*
 * Sends a getTimeoutVal request with lastTimeout set to 1. When the request is accepted, it reads
 * an optional first maxTimeout child and logs its value without storing it.
 */
package ocs.core;

import java.io.IOException;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Requests the timeout value from the server.
 */
class GetTimeoutRequest extends Request
{
   public GetTimeoutRequest()
   {
      super("getTimeoutVal");
   }

   @Override
   protected void onSendImpl(RequestDispatcher dispatcher, XmlSerializer xs) throws IOException
   {
      xs.attribute(null, "lastTimeout", "1");
   }

   @Override
   protected void onAccepted(RequestDispatcher dispatcher, XmlPullParser xpp, Map<Integer, Request> acceptedRequests) throws ProtocolException, XmlPullParserException,
           IOException
   {
      // Moves to the first child. If that child is not maxTimeout, nothing is read.
      xpp.nextTag();
      if ("maxTimeout".equals(xpp.getName()))
      {
         // nextText leaves the parser on the end tag. A non-numeric value throws an unchecked
         // NumberFormatException.
         int maxTimeout = Integer.parseInt(xpp.nextText());
         dispatcher.log("maxTimeout of " + maxTimeout + " received");
      }
   }
}
