/*
 * Keeps a registry of XML element handlers keyed by tag name and routes each child element of a
 * server message to the handler for that tag. The static initializer reads the simple class names
 * listed in events.properties and creates one instance of each, and each constructor adds itself
 * to EVENTS. onEvents walks the children of the current element and, after each handler returns,
 * skips to that child's end tag. The protected helpers move the pull parser for subclasses that
 * read nested elements.
 */
package ocs.core;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Base class of all event handlers.
 *
 */
abstract class Event
{
   /**
    * This field must stay above the static block, because static initializers run in textual order
    * and the handlers created there already call put on this map.
    */
   protected static Map<String, Event> EVENTS = new HashMap<String, Event>();
   private String tag;

   static
   {
      BufferedReader r = null;
      try
      {
         // The resource name has no leading slash, so it is looked up next to this class in the
         // ocs/core package.
         r = new BufferedReader(new InputStreamReader(Event.class.getResourceAsStream("events.properties")));
         String event;
         while ((event = r.readLine()) != null)
         {
            event = event.trim();
            if (event.length() != 0)
            {
               // Each trimmed, non-blank line is a simple class name in ocs.core. Its no-argument
               // constructor is expected to call Event(tag), so registration is the only effect
               // and the returned instance is dropped.
               Class.forName("ocs.core." + event).newInstance();
            }
         }
      }
      catch (Throwable x)
      {
         // Any failure, such as an unknown class name or a missing no-argument constructor, aborts
         // initialization of Event, so no handler table can exist.
         throw new Error(x);
      }
      finally
      {
         try
         {
            r.close();
         }
         catch (Throwable xx)
         {
         }
      }
   }

   protected Event(String tag)
   {
      this.tag = tag;
      // A second handler registered with the same tag replaces the first.
      EVENTS.put(tag, this);
   }

   public String getTag()
   {
      return tag;
   }
   
   public static void onEvents(RequestDispatcher dispatcher, XmlPullParser xpp, Map<Integer, Request> acceptedRequests) throws ProtocolException,
           XmlPullParserException, IOException
   {
      // A fresh context map is shared by all the handlers of this element's children.
      onEvents(dispatcher, xpp, new HashMap<String, Object>(), acceptedRequests);
   }

   public static void onEvents(RequestDispatcher dispatcher, XmlPullParser xpp, Map<String, Object> context, Map<Integer, Request> acceptedRequests) throws ProtocolException,
           XmlPullParserException, IOException
   {
      // The parser must be on the enclosing element's start tag. Its name marks where the loop
      // stops.
      String end = xpp.getName();
      String tag;
      while (true)
      {
         xpp.nextTag();  //moves to next XML tag
         tag = xpp.getName();        
         if ((xpp.getEventType() == XmlPullParser.END_TAG) && (end.equals(tag)))
         {
            break;   //end of the enclosing element
         }   
         Event event = EVENTS.get(tag);
         if (event != null)
         {
            event.onReceive(dispatcher, xpp, context, acceptedRequests);
         }
         else
         {
            dispatcher.log("unhandled event: " + tag);
         }
         // Handlers may stop anywhere inside their element. This moves on to its end tag, or stays
         // put if the parser is already there, so the next nextTag reaches the following sibling.
         close(tag, xpp);
      }
   }

   /**
    * Steps one event past the current marker and skips one text event. If the parser has not
    * dropped below the starting depth, the name must equal tag: a match returns true, and a
    * mismatch throws unless optional. After moving up out of the element it returns false even
    * when the tag is required.
    */
   protected boolean next(String tag, XmlPullParser xpp, boolean optional) throws XmlPullParserException, IOException,
           ProtocolException
   {
      boolean found = false;
      int depth = xpp.getDepth();
      xpp.next();    //steps past the matched marker     
      if (xpp.getEventType() == XmlPullParser.TEXT)
      {
         xpp.next();    //steps past the text
      }
      if (depth <= xpp.getDepth())
      {
         if (tag.equals(xpp.getName()))
         {
            found = true;
         }
         else if (!optional)
         {
            throw new ProtocolException("expecting " + tag, xpp);
         }
      }
      return found;
   }

   /**
    * Advances event by event until an END_TAG named tag. It does not move if the parser is already
    * on that tag, and it throws at the document end.
    */
   protected static void close(String tag, XmlPullParser xpp) throws XmlPullParserException, IOException, ProtocolException
   {
      while (true)
      {
         int et = xpp.getEventType();
         if (et < 0 || et == XmlPullParser.END_DOCUMENT)
         {
            throw new ProtocolException("no closing " + tag, xpp);
         }
         else if (et == XmlPullParser.END_TAG && tag.equals(xpp.getName()))
         {
            break;
         }
         xpp.next();
      }
   }

   /**
    * Searches forward for a START_TAG named tag, limited to the current element. Coming back to
    * the starting depth d, which is where that element's end tag lies, counts as not found. If the
    * current start tag already has that name, it returns at once.
    */
   protected void find(String tag, XmlPullParser xpp) throws XmlPullParserException, ProtocolException, IOException
   {
      int d = xpp.getDepth();
      while (true)
      {
         int et = xpp.getEventType();
         if (et < 0 || et == XmlPullParser.END_DOCUMENT) // break if document finished
         {
            throw new ProtocolException("can't find " + tag, xpp);
         }
         else if (et == XmlPullParser.START_TAG && tag.equals(xpp.getName()))
         {
            break; //break out of while(true) if have hit the correct tag
         }
         xpp.next();
         if (xpp.getEventType() == XmlPullParser.TEXT)
         {
            xpp.next();
         }
         if (xpp.getDepth() == d)
         {
            throw new ProtocolException("can't find " + tag, xpp);
         }
      }
   }

   /**
    * A missing attribute gives defaultValue, and a present but non-numeric one is a
    * ProtocolException.
    */
   protected static int getIntAttributeValue(XmlPullParser xpp, String name, int defaultValue) throws ProtocolException
   {
      try
      {
         String val = xpp.getAttributeValue(null, name);
         return (val != null) ? Integer.parseInt(val) : defaultValue;
      }
      catch (NumberFormatException x)
      {
         throw new ProtocolException("non numeric attribute " + name, xpp);
      }
   }

   /**
    * Called with the parser on the start tag of this handler's element. It must not move past that
    * element's end tag, or the close call in onEvents would search on beyond it.
    */
   public abstract void onReceive(RequestDispatcher dispatcher, XmlPullParser xpp, Map<String, Object> context, Map<Integer, Request> acceptedRequests) throws XmlPullParserException, IOException, ProtocolException;
}
