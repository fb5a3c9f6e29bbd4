/*
 * Watches HTTP responses for signs of a form logon page. The triggers are a 200 from a
 * CookieAuth.dll path, redirects to CookieAuth.dll, to an &AuthResend path or to InitParams.aspx,
 * and some 401, 403 and 500 replies. It runs the logon steps with separate requests on the same
 * client, then throws FormAuthException or ProtocolException to signal whether the request can be
 * retried. The disabled flag keeps those inner requests from starting the process again. The
 * constructor turns off integrated authentication, and a successful form post turns it back on.
 */
package ocs.core;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.RedirectHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultRedirectHandler;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;

/**
 * Detection of form based authentication and automatic posting of user credentials.
 */
public class FormAuthInterceptor implements HttpResponseInterceptor
{
   /**
    * Used only to read the target URI from a redirect response.
    */
   private RedirectHandler redirectHandler = new DefaultRedirectHandler();
   private boolean disabled = false;
   private RequestDispatcher dispatcher;
   private OCS ocs;
   private HttpClient client;

   public FormAuthInterceptor(RequestDispatcher dispatcher, HttpClient client)
   {
      this.dispatcher = dispatcher;
      this.ocs = dispatcher.getOcs();
      this.client = client;
      // Use form based authentication and disable integrated authentication.
      dispatcher.setIntegratedAuthentication(false);
   }

   public void process(HttpResponse response, HttpContext context) throws HttpException, IOException
   {
      if (!disabled)
      {
         try
         {
            // Set before anything else, so any response to this interceptor's own client.execute
            // calls that reaches process is let through. The finally block clears it even when an
            // exception is thrown.
            disabled = true;
            switch (response.getStatusLine().getStatusCode())
            {
               case HttpStatus.SC_OK:
                  if (context instanceof BasicHttpContext)
                  {
                     // The original request is taken from the execution context, which is why this
                     // branch needs a BasicHttpContext.
                     HttpUriRequest req = (HttpUriRequest) context.getAttribute(ExecutionContext.HTTP_REQUEST);
                     if (req.getURI().getPath().contains("CookieAuth.dll"))
                     {
                        // Process web authentication failure response (redirect)
                        authenticateCookieAuthDll(response, req.getURI());
                     }
                  }
                  break;
               case HttpStatus.SC_MOVED_PERMANENTLY:
               case HttpStatus.SC_MOVED_TEMPORARILY:
               case HttpStatus.SC_TEMPORARY_REDIRECT:
                  // Perhaps auth required
                  URI uri = redirectHandler.getLocationURI(response, context);
                  dispatcher.log("intercepting " + response.getStatusLine() + " to " + uri
                          + " for possible form authentication");
                  // The three path checks are independent. The first one that throws ends
                  // processing, and if none throws the redirect goes on as normal.
                  if (uri.getPath().contains("CookieAuth.dll"))
                  {
                     authenticateCookieAuthDll(response, uri);
                  }
                  if (uri.getPath().contains("&AuthResend"))
                  {
                     authResend(uri);
                  }
                  if (uri.getPath().contains("InitParams.aspx"))
                  {
                     authenticateMSForefront(response, uri);
                  }
                  break;
               case HttpStatus.SC_UNAUTHORIZED:
               case HttpStatus.SC_FORBIDDEN:
               case HttpStatus.SC_INTERNAL_SERVER_ERROR:
                  // Some servers return these responses for form authentication
                  if (context instanceof BasicHttpContext)
                  {
                     // The target URI here comes from a response parameter named uri, not from a
                     // Location header.
                     uri = (URI) response.getParams().getParameter("uri");
                     dispatcher.log("intercepting " + response.getStatusLine() + " for " + uri
                             + " for form authentication");
                     authenticateCookieAuthDll(response, uri);
                  }
                  break;
               default:
                  break;
            }
         }
         finally
         {
            disabled = false;
         }
      }
   }

   /**
    * MS Forefront server authentication.
    *
    * @throws FormAuthException
    */
   private void authenticateMSForefront(HttpResponse response, URI uri) throws FormAuthException
   {
      // Follow the redirect to get the session cookies
      HttpUriRequest get = new HttpGet(uri);
      dispatcher.log("following Storefront redirect for cookies from " + get.getURI());
      BasicHttpContext context = new BasicHttpContext();   //avoid reusing cookies
      try
      {
         // The GET is made only to collect session cookies. The body is consumed so the connection
         // is released.
         HttpResponse r = client.execute(get, context);
         r.getEntity().consumeContent();
      }
      catch (Throwable x)
      {
         dispatcher.log(x);
         // A failed request is logged and ignored, so the response goes on unchanged and no retry
         // is signalled.
         return;
      }
      throw new FormAuthException(true);  //this will cause the request to be retried
   }

   private void authResend(URI uri) throws ProtocolException
   {
      // The redirect path carries an "&AuthResend" suffix to resend with.
      int i = uri.getPath().indexOf("&AuthResend");
      if (i >= 0)
      {
         // Have found the redirection request to resend
         dispatcher.setAuthResend(uri.getPath().substring(i + 1));
         // substring(i + 1) drops the leading '&'. For a path "/x&AuthResend" this gives i = 2 and
         // the value "AuthResend".
         throw new ProtocolException("ISA AuthResend retrying with " + uri.getPath().substring(i + 1), true);
      }
   }

   private void authenticateCookieAuthDll(HttpResponse response, URI redirectUri) throws FormAuthException
   {
      dispatcher.log("ISA web authentication headers=" + Arrays.asList(response.getAllHeaders()));
      // Reads off the rest of the current response so its connection can be reused for the
      // requests below.
      if (response instanceof BasicHttpResponse)
      {
         // Consume any remaining content of the response
         HttpEntity entity = ((BasicHttpResponse) response).getEntity();
         if (entity != null)
         {
            try
            {
               entity.consumeContent();
            }
            catch (Throwable x)
            {
            }
         }
      }
      // When the URI is not the logon form itself, the site root is fetched to see whether
      // redirects lead to the form.
      if (!(redirectUri.getPath().contains("CookieAuth.dll")))
      {
         // Replace the URI with something that will point to the form
         HttpUriRequest get = new HttpGet(redirectUri.resolve("/"));
         dispatcher.log("probing for ISA web authentication form from " + get.getURI());
         BasicHttpContext context = new BasicHttpContext();   //avoid reusing cookies or if there are cookies we will never see the redirect
         HttpResponse r;
         try
         {
            r = client.execute(get, context);
            r.getEntity().consumeContent();
         }
         catch (Throwable x)
         {
            dispatcher.log(x);
            return;
         }
         if (r.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
         {
            dispatcher.log("ISA web authentication form not present, response=" + r.getStatusLine());
            return;
         }
         // After redirects are followed, the context holds the last request sent, so its URI shows
         // where the probe ended.
         get = (HttpUriRequest) context.getAttribute(ExecutionContext.HTTP_REQUEST);
         redirectUri = get.getURI();
         if (!(redirectUri.getPath().contains("CookieAuth.dll")))
         {
            dispatcher.log("ISA web authentication form unavailable, uri=" + redirectUri);
            return;
         }
      }
      // formdir and curl come from the query by plain text search, with defaults if missing. For
      // "a=1&formdir=5&curl=Z2Fx" the search finds formdir at index 4, giving "5&curl=Z2Fx", which
      // is cut at '&' to "5", and curl becomes "Z2Fx".
      String query = redirectUri.getQuery();
      int i = query.indexOf("formdir=");
      String formdir;
      if (i > 0)
      {
         formdir = query.substring(i + "formdir=".length());
         i = formdir.indexOf('&');
         if (i > 0)
         {
            formdir = formdir.substring(0, i);
         }
      }
      else
      {
         formdir = "2";
      }
      i = query.indexOf("curl=");
      String curl;
      if (i > 0)
      {
         curl = query.substring(i + "curl=".length());
         i = curl.indexOf('&');
         if (i > 0)
         {
            curl = curl.substring(0, i);
         }
      }
      else
      {
         curl = "Z2F";  //encoded "/"
      }
      dispatcher.log("ISA web logon uri form " + formdir + ", uri=" + redirectUri);
      // An absolute path is resolved against the redirect URI, so the post keeps its scheme, host
      // and port.
      URI postUri = redirectUri.resolve("/CookieAuth.dll?Logon");
      // The user name and password are posted only after this check passes.
      if (!isServer(postUri))
      {
         dispatcher.log("ISA web logon form is not on the configured server, uri=" + postUri);
         return;
      }
      HttpPost post = new HttpPost(postUri);
      List<NameValuePair> nvps = new ArrayList<NameValuePair>();
      nvps.add(new BasicNameValuePair("curl", curl));
      nvps.add(new BasicNameValuePair("flags", "4"));
      nvps.add(new BasicNameValuePair("forcedownlevel", "0"));
      nvps.add(new BasicNameValuePair("formdir", formdir));
      nvps.add(new BasicNameValuePair("username", ocs.getUser()));
      nvps.add(new BasicNameValuePair("password", ocs.getPassword()));
      nvps.add(new BasicNameValuePair("trusted", "0"));
      nvps.add(new BasicNameValuePair("trusted", "4"));
      nvps.add(new BasicNameValuePair("SubmitCreds", "Log On"));
      post.addHeader("Referer", redirectUri.toString());
      dispatcher.log("attempt at trying ISA auth post " + postUri + ", formdir=" + formdir + ", curl=" + curl);
      HttpResponse r;
      try
      {
         // The entity is built inside the try, so an encoding failure is logged and handled like a
         // failed request.
         post.setEntity(new UrlEncodedFormEntity(nvps));
         r = client.execute(post);
         r.getEntity().consumeContent();
      }
      catch (Throwable x)
      {
         dispatcher.log(x);
         return;
      }
      dispatcher.log("ISA web authentication headers=" + Arrays.asList(r.getAllHeaders()));

      // A Location pointing back to CookieAuth.dll means the logon was refused. A non-retryable
      // exception stops the cycle from repeating.
      Header redirect = r.getFirstHeader("Location");
      if (redirect != null && redirect.getValue().contains("CookieAuth.dll"))
      {
         dispatcher.log("ISA web authentication redirecting back to logon form - aborting");
         throw new FormAuthException(false);  // Stop here to avoid infinite loops
      }
      dispatcher.log("ISA web authentication done - trying to continue with integrated authentication");
      // Integrated authentication is turned back on before the retry is signalled, so the retried
      // request uses it along with the logon result.
      dispatcher.setIntegratedAuthentication(true);
      throw new FormAuthException(true);
   }

   /** Credentials are only posted over the scheme and to the host of one of the configured servers. */
   private boolean isServer(URI uri)
   {
      // The server setting is a comma-separated list. Each entry is trimmed and parsed as a URI,
      // and scheme and host are compared without regard to case. The port is not checked.
      for (String server : ocs.getServer().split(","))
      {
         URI configured = URI.create(server.trim());
         if (configured.getScheme().equalsIgnoreCase(uri.getScheme()) && configured.getHost().equalsIgnoreCase(uri.getHost()))
         {
            return true;
         }
      }
      return false;
   }
}
