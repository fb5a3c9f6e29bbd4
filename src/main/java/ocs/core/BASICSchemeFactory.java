/*
 * Supplies HttpClient with basic authentication schemes that work like the library's BasicScheme
 * but log each creation and each authentication call through the shared RequestDispatcher. The
 * factory holds the dispatcher, and the inner scheme is non-static, so it reaches the same
 * dispatcher through its enclosing instance.
 */
package ocs.core;

import java.util.Arrays;

import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.auth.AuthScheme;
import org.apache.http.auth.AuthSchemeFactory;
import org.apache.http.auth.AuthenticationException;
import org.apache.http.auth.Credentials;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.params.HttpParams;

/**
 * Factory for basic authentication schemes that log their use.
 */
public class BASICSchemeFactory implements AuthSchemeFactory {
    private RequestDispatcher dispatcher;

    public BASICSchemeFactory(RequestDispatcher rd) {
        dispatcher = rd;
    }

    /**
     * {@inheritDoc}
     */
    public AuthScheme newInstance(HttpParams params) {
        dispatcher.log("BASICScheme.newInstance(params)");
        return new BASICScheme();
    }

    private class BASICScheme extends BasicScheme {
        public BASICScheme() {
            super();
        }

        @Override
        public Header authenticate(Credentials credentials, HttpRequest request)
                throws AuthenticationException {
            // Logs the credentials' string form and every request header before delegating;
            // building the header is left entirely to BasicScheme.
            dispatcher.log("BASICScheme.authenticate(" + credentials + ", "
                    + Arrays.asList(request.getAllHeaders()) + ")");
            return super.authenticate(credentials, request);
        }
    }

}
