/*
 * Extends the HTTP client's protocol exception with two flags that callers can query: whether a
 * fresh login is needed, and whether the request may be retried. The constructors that take a
 * parser add the parser's position description to the message. One of them also reads a numeric
 * code attribute and sets the login flag when it matches either of two codes.
 */
package ocs.core;

import org.apache.http.client.ClientProtocolException;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

@SuppressWarnings("serial")
public class ProtocolException extends ClientProtocolException
{
	private boolean requiresRelogin = false;
    private boolean retry = false;

	public ProtocolException(String detail, XmlPullParser xpp)
    {
        super(detail + '@' + xpp.getPositionDescription());
        int code = -1;
        try {
        	// A missing or non-numeric code attribute makes the parse throw, and the throw is
        	// swallowed. The code stays -1, matches neither value, and the login flag stays false.
        	code = Integer.parseInt(xpp.getAttributeValue(null, "code"));
        } catch (Throwable t) {
        }
        requiresRelogin |= code == 18502;
        requiresRelogin |= code == 18100;
    }
    public ProtocolException(String detail)
    {
        super(detail);
    }
    public ProtocolException(String detail, Throwable cause)
    {
        super(detail, cause);
    }
    public ProtocolException(XmlPullParserException cause, XmlPullParser xpp)
    {
        super(cause.getMessage() + '@' + xpp.getPositionDescription(), cause);
    }

    public ProtocolException(String detail, boolean retry)
    {
        super(detail);
        this.retry = retry;
    }

	public boolean requiresLogin()
	{
		return requiresRelogin;
	}

    public boolean canRetry() {
        return retry;
    }
}
