/*
 * Exception for an HTTP answer outside 2xx that keeps the numeric status code next to the reason
 * text, so callers can branch on the code.
 */
package ocs.core;

import org.apache.http.client.ClientProtocolException;

/**
 * An HTTP answer other than 2xx
 */
@SuppressWarnings("serial")
public class HttpResultException extends ClientProtocolException
{
    private int code;

    public HttpResultException(int code, String reason)
    {
        super(reason);
        this.code = code;
    }

    public int getCode()
    {
        return code;
    }
}
