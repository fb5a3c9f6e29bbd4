/*
 * Sends the client's requests to a configured server over HTTP(S) and keeps a separate long-poll
 * channel open for server events. Two worker threads share one lazily built DefaultHttpClient.
 * RequestHandler serialises each queued Request as XML, POSTs it and parses the reply. PollHandler
 * repeatedly GETs the async data channel and passes the events it receives to the requests still
 * tracked as accepted. Both run through Handler.handle, which sorts each failure into retry now,
 * retry later (after a relogin) or fail, and which grows or shrinks the shared timeouts. The
 * session id, ticket, R2 flag and failover index are cleared by setOffline.
 */
package ocs.core;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.ProxySelector;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import ocs.core.event.IdleEvent;
import ocs.core.event.StateChangedEvent.Reason;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.NTCredentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.ProxySelectorRoutePlanner;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.kxml2.io.KXmlParser;
import org.kxml2.io.KXmlSerializer;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Dispatches all Requests to the OCS Server
 */
final class RequestDispatcher {
	
	/**
	 * Parameter key under which handle stores the full request URI in each request's HttpParams,
	 * so that code reading those params can see the target address.
	 */
	static final String REQUEST_URI = "uri";
	
	/**
	 * The connect and read timeouts are in milliseconds and adapt at run time. Each success lowers
	 * them by DECREASE_TIMEOUT, but not below MIN_TIMEOUT. Each matching timeout raises them by
	 * INCREASE_TIMEOUT, up to MAX_TIMEOUT. From the starting read timeout of 60000, three read
	 * timeouts give 120000, 180000 and then 240000, which is where it stays.
	 */
	private static final int MIN_TIMEOUT = 30000;
	private static final int MAX_TIMEOUT = 240000;
	private static final int DEFAULT_SESSION_TIMEOUT = 60000;
	private static final int INCREASE_TIMEOUT = 60000;
	private static final int DECREASE_TIMEOUT = 5000;
	private static final int START_CONNECT_TIMEOUT = 30000;
	private static final int START_READ_TIMEOUT = 60000;
	private static final int RELOGIN_RETRY = 5000;
	private static final int SOCKET_BUFFER_SIZE = 4 * 1024;
	
	
	/**
	 * Builds a URL query string by appending to a buffer; its toString is appended directly after
	 * the server and file path.
	 */
	private class Query {
		private StringBuffer query = new StringBuffer();
		
		/**
		 * The first pair gets '?' and later ones '&'. For example,
		 * add("ackId","0").add("UA","true") yields "?ackId=0&UA=true". A pair with an empty key is
		 * dropped, but its value is appended without escaping.
		 */
		Query add(String key, String value) {
			if (key.length() != 0) {
				query.append((query.length() == 0) ? '?' : '&').append(key).append('=').append(value);
			}
			return this;
		}
		
		/**
		 * Appends a ready-made fragment such as authResend, using the same '?' or '&' separator
		 * rule as the key/value form.
		 */
		Query add(String value) {
			query.append((query.length() == 0) ? '?' : '&').append(value);
			return this;
		}
		
		Query add(String key, long value) {
			return add(key, Long.toString(value));
		}
		
		public String toString() {
			return query.toString();
		}
	}
	
	
	
	/**
	 * Shared request machinery for the request and poll threads. Subclasses supply write for the
	 * request body and read for the response body, and may narrow when a failure is worth
	 * classifying. handle returns one of the RESULT_* codes, and the caller's loop decides whether
	 * to repeat it.
	 */
	private abstract class Handler implements ResponseHandler<Integer> {

		protected final int STATE_START = 0;
		protected final int STATE_RUN = 1;
		protected final int STATE_STOP = 2;
		
		protected final int RESULT_OK = 0;
		protected final int RESULT_FAIL = 1;
		protected final int RESULT_RETRYNOW = 2;
		protected final int RESULT_RETRYLATER = 3;
		
		/**
		 * The request currently in flight, kept so that stop() can abort it from another thread.
		 * It is cleared in a finally block once execute returns or throws.
		 */
		protected HttpUriRequest currentHttpRequest;
		
		/**
		 * Performs one HTTP exchange and returns RESULT_OK (0) on success. Every Throwable,
		 * including the IOException thrown when the network is off, is passed to handle(Throwable)
		 * for classification. The response body is processed inside execute through
		 * handleResponse, which calls the subclass read.
		 */
		protected final Integer handle(boolean post, String file, Query query, int timeout) {
			try {
				if (!useNetwork) {
					throw new IOException("network not available");
				}
				// The client is built only when none exists. saveConnectionParameters sets it back
				// to null, so the next call rebuilds it with the new server, credentials and
				// keystore.
				if (httpClient == null) {
					HttpParams params = new BasicHttpParams();
					HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
					HttpProtocolParams.setContentCharset(params, "UTF-8");
					HttpProtocolParams.setUserAgent(params, "Mozilla/5.0");
					HttpProtocolParams.setUseExpectContinue(params, true);
					HttpClientParams.setCookiePolicy(params, "compatibility");
					HttpClientParams.setRedirecting(params, true);
					params.setParameter("http.protocol.expect-continue", false);
					HttpConnectionParams.setSocketBufferSize(params, SOCKET_BUFFER_SIZE);
					
					SchemeRegistry schemeRegistry = new SchemeRegistry();
					schemeRegistry.register(new Scheme("https", getSSLSocketFactory(), 443));
					schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
					
					httpClient = new DefaultHttpClient(new ThreadSafeClientConnManager(params, schemeRegistry), params);
				
					/*
					 * setup NTLM authentication for your proxy and server
					 */
					String domain = null;
					String user = ocs.getUser();
					String password = ocs.getPassword();
					String domainUser = user;
					int pos = domainUser.indexOf('\\');
					if (pos > 0) {
						domain = domainUser.substring(0, pos);
						domainUser = domainUser.substring(pos + 1);

					}
					httpClient.getCredentialsProvider().setCredentials(new AuthScope(AuthScope.ANY_HOST, AuthScope.ANY_PORT, AuthScope.ANY_REALM, "ntlm"),
							new NTCredentials(domainUser, password, "OCS", domain));
					httpClient.getCredentialsProvider().setCredentials(new AuthScope("cwa.corp.example", AuthScope.ANY_PORT, AuthScope.ANY_REALM, "basic"),
							new UsernamePasswordCredentials(domainUser, password));
					httpClient.getCredentialsProvider().setCredentials(new AuthScope(AuthScope.ANY_HOST, AuthScope.ANY_PORT, AuthScope.ANY_REALM, "basic"),
							new UsernamePasswordCredentials(user, password));
					httpClient.getAuthSchemes().register("ntlm", new NTLMSchemeFactory(RequestDispatcher.this));
					httpClient.getAuthSchemes().register("basic", new BASICSchemeFactory(RequestDispatcher.this));
					
					
					httpClient.addResponseInterceptor(new FormAuthInterceptor(RequestDispatcher.this, httpClient));

								
					ProxySelectorRoutePlanner routePlanner = new ProxySelectorRoutePlanner(httpClient.getConnectionManager().getSchemeRegistry(), ProxySelector.getDefault());
					httpClient.setRoutePlanner(routePlanner);				
				}
				StringBuffer url = new StringBuffer();
				String[] servers = ocs.getServer().split(",");
				String server = servers[failover % servers.length].trim();
				if (!server.startsWith("https://") && !server.startsWith("http://")) {
					throw new UnknownHostException("Need protocol");
				}
				url.append(server);
				url.append(file);
				// The session id and a fresh timestamp are added only once a session exists. sid
				// is -1 until setSid stores a positive value.
				if (sid > 0) {
					query.add("Sid", sid).add("TimeStamp", System.currentTimeMillis());
				}
				if (authResend != null) {
					query.add(authResend);
				}
				url.append(query);
				URI uri = URI.create(url.toString());
				if (uri.getHost() == null || "".equals(uri.getHost())) {
					throw new UnknownHostException("CWA Server hostname needs to be given");
				}
				log(uri.toString());
				// Only POSTs carry a body: the subclass's write fills an in-memory buffer, which
				// then becomes the entity. GET is used by the poll channel.
				if (post) {
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					write(out);
					HttpPost httpPost = new HttpPost(uri);
					
					httpPost.setEntity(new ByteArrayEntity(out.toByteArray()));
					currentHttpRequest = httpPost;
				} else {
					currentHttpRequest = new HttpGet(uri);
				}
				
				// Per-request params carry the current adaptive timeouts, so a timeout changed by
				// an earlier failure applies from the very next request.
				HttpParams params = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(params, connectTimeout);
				HttpConnectionParams.setSoTimeout(params, timeout);
				params.setParameter(REQUEST_URI, uri);
				currentHttpRequest.setParams(params);
				currentHttpRequest.setHeader("Accept-Encoding", "gzip");
				if (cwaTicket != null) {
					currentHttpRequest.setHeader("CWA-Ticket", cwaTicket);
				}
				currentHttpRequest.setHeader("Content-Type", "application/x-www-form-urlencoded");
				
				
				try {
					httpClient.execute(currentHttpRequest, this);
				} finally {
					currentHttpRequest = null;
				}
				
				// This point is reached only when execute and handleResponse completed without
				// throwing. The error state is then reset, and both timeouts shrink by 5000 ms
				// toward the 30000 ms floor, so 120000 becomes 115000.
				lastException = null;
				countExceptions = 0;	
				connectTimeout = Math.max(MIN_TIMEOUT, connectTimeout - DECREASE_TIMEOUT);
				readTimeout = Math.max(MIN_TIMEOUT, readTimeout - DECREASE_TIMEOUT);
				return 0;
			} catch (Throwable e) {
				return handle(e);
			}
		}
		
		/**
		 * Accepts only 2xx statuses; any other status becomes an HttpResultException carrying the
		 * code for handle(Throwable). A returned CWA-Ticket header replaces the stored ticket,
		 * which every later request then sends.
		 */
		@Override
		public final Integer handleResponse(HttpResponse httpresponse) throws ClientProtocolException, IOException {
			int rc = httpresponse.getStatusLine().getStatusCode();
			if (rc < 200 || rc > 299) { // only care about OK
				throw new HttpResultException(rc, httpresponse.getStatusLine().getReasonPhrase());
			}
			
			Header header = httpresponse.getFirstHeader("CWA-Ticket");
			if (header != null) {
				cwaTicket = header.getValue();
			}
			
			Header enc = httpresponse.getFirstHeader("Content-Encoding");

			HttpEntity entity = httpresponse.getEntity();
			try {
				InputStream in = entity.getContent();
				// A gzip Content-Encoding, which the request invited through Accept-Encoding, is
				// unwrapped before the subclass parser sees the bytes.
				if (enc != null && "gzip".equalsIgnoreCase(enc.getValue())) {
					in = new GZIPInputStream(in);
				}
				read(in, httpresponse);
			} catch (XmlPullParserException e) {
				throw new ClientProtocolException(e);
			} catch (InterruptedException e) {
				throw new IOException("interrupted");
			}
			entity.consumeContent();
			return 0;
		}
		
		
		/**
		 * Aborts any in-flight request and closes idle pooled connections. Failures are ignored,
		 * so that a call made before the client exists or during shutdown still lets the subclass
		 * stop continue.
		 */
		protected void stop() {
			try {
				if (currentHttpRequest != null) {
					currentHttpRequest.abort();
				}
				httpClient.getConnectionManager().closeIdleConnections(0, TimeUnit.MILLISECONDS);
			} catch (Throwable t) {
				// ignore
			}
		}
		
		/**
		 * Records the failure and maps it to a RESULT_* code, sometimes with side effects: it may
		 * raise a timeout, advance failover, drop R2 mode, start a relogin or go offline. The
		 * checks are made in order and the first match wins.
		 */
		protected int handle(Throwable exception) {
			// A FormAuthException delivered as the cause of a ClientProtocolException is decided
			// here on its own: canRetry gives RESULT_RETRYNOW, otherwise RESULT_FAIL. This happens
			// without counting it or touching timeouts.
			if (exception instanceof ClientProtocolException) {
				lastException = ((ClientProtocolException)exception).getCause();
				if (lastException instanceof FormAuthException) {
					return ((FormAuthException)lastException).canRetry() ? RESULT_RETRYNOW : RESULT_FAIL;
				}
			}
			lastException = exception;
			++countExceptions;
			if (profiler.isLogging()) {
				profiler.log(exception);
			}
			
			// Anything not matched below keeps this default of RESULT_FAIL, including HTTP codes
			// not listed in the switch.
			int result = RESULT_FAIL;
			
			/*
			 * Don't bother trying to decide any retry etc if we haven't got a connection anyway
			 */
			if (exception instanceof IOException && !useNetwork) {
				return result;
			}
			
			/*
			 * Always assume that any times out are ok to retry, but set a longer timeout
			 */
			if (exception instanceof SocketTimeoutException) {
				// Only the read timeout grows after a read timeout, and only the connect timeout
				// after a socket error whose message contains "time". Both are capped at 240000.
				int old = readTimeout;
				readTimeout = Math.min(MAX_TIMEOUT, readTimeout + INCREASE_TIMEOUT);
				log("reading from socket timed out - increasing read timeout from " + old + " to " + readTimeout);
				result = RESULT_RETRYNOW;
			} else if (exception instanceof SocketException && exception.getMessage() != null && exception.getMessage().contains("time")) {
				int old = connectTimeout;
				connectTimeout = Math.min(MAX_TIMEOUT, connectTimeout + INCREASE_TIMEOUT);
				log("connecting socket timed out - increasing connect timeout from " + old + " to " + connectTimeout);
				result = RESULT_RETRYNOW;
				
			/*
			 * Always just fail if any of the following happen:
			 * There is no point of wasting any retry's for the same or a different error which will not go away
			 */
			} else if (exception instanceof MalformedURLException 
			|| (exception instanceof UnknownHostException && ocs.getServer().indexOf(",") < 0) // with more than one server, fail over instead
			|| exception instanceof SSLException
			|| exception instanceof XmlPullParserException) {
				// ok - fail
			
			/*
			 * If we got HTTP response, there are only certain ones we can get over and retry
			 */
			} else if (exception instanceof HttpResultException) {
				// Codes 500 and 404 are retried once in non-R2 mode: isR2 is cleared, and it is
				// set back to true only by setOffline. A second such error therefore takes the
				// dispatcher offline. Code -1 retries immediately.
				switch (((HttpResultException)exception).getCode()) {
				case 500: // could be CWA2 or R2 - if R2 get CWA2 interface, else fail
					if (!isR2) {
						setOffline(Reason.SERVER_ERROR);
					} else {
						log("Falling back to non R2");
						isR2 = false;
						result = RESULT_RETRYNOW;
					}
					break;
				
				case 401:
				case 302:
					setOffline(Reason.BAD_CREDENTIALS);
					break;
					
				case -1:
					result = RESULT_RETRYNOW;
					break;
				
				case 404: // unrecoverable unless we are on R2, in which case go to CWA2
					if (!isR2) {
						setOffline(Reason.PROTOCOL_ERROR);
					} else {
						log("Falling back to non R2");
						isR2 = false;
						result = RESULT_RETRYNOW;
					}
					break;
					
				// Codes 482 and 484 start a relogin and return RESULT_RETRYLATER. The caller then
				// queues the request behind the login request that relogin has put at the head of
				// the queue.
				case 482:
				case 484:
					relogin();
					result = RESULT_RETRYLATER;
					break;
				}
			/*
			 * If we have a proprietary OCS exception, allow caller to decide if to retry or re-auth
			 */
			} else if (exception instanceof ProtocolException) {
				ProtocolException pe = (ProtocolException)exception;
				if (pe.requiresLogin()) {
					relogin();
					result = RESULT_RETRYLATER; // must delay retry until we have relogged-in
				} else if (pe.canRetry()) {
					result = RESULT_RETRYNOW;
				}
				
			/*
			 * If we have a client exception, go offline and fail
			 */
			} else if (exception instanceof ClientProtocolException) {
				setOffline(Reason.PROTOCOL_ERROR);
				
			/*
			 * If anything else goes wrong, then retry - and fail over if there is more than one server
			 */
			} else {
				// For other failures with a multi-server setting, failover moves to the next
				// server and wraps around. With three servers it runs 0, 1, 2, 0, and the next
				// handle call uses the new index.
				String[] servers = ocs.getServer().split(",");
				if (servers.length > 1) {
					failover = (failover + 1) % servers.length;
					log("failing over to " + servers[failover]);
				}
				result = RESULT_RETRYNOW;
			}
			
			return result;
		}
		
		/*
		 * Login again if not offline or not already logging-off
		 */
		protected void relogin() {
			// A relogin is not started once offline or logging off. The login is submitted at the
			// front of the queue.
			if (ocs.getState() != State.Offline && ocs.getState() != State.LoggingOff) {
				log("initiating relogin");
				// If the relogin fails while still Online, it waits about 5000 ms and resubmits
				// the same login request, at the back of the queue. This repeats for as long as
				// the state stays Online.
				submit(new LoginRequest(ocs) {
					@Override
					public void onError(RequestDispatcher dispatcher, Throwable t) {
						if (RequestDispatcher.this.getOcs().getState() == State.Online) {
							Handler.this.idle(RELOGIN_RETRY, START_READ_TIMEOUT);
							RequestDispatcher.this.submit(this);
						}
					}
				}, true);
			}
		}
		
		/**
		 * Fires an IdleEvent carrying max, then sleeps for whatever is left of min after the event
		 * handling. The sleep is clamped to the range 0 to 999999 ms. An interrupt from stop()
		 * ends the sleep early, and the interrupt is ignored.
		 */
		protected void idle(int min, int max) {
			long waitUntil = System.currentTimeMillis() + min;
			ocs.fireEvent(new IdleEvent(ocs, max));
		    try {
				Thread.sleep(Math.max(0, Math.min(waitUntil - System.currentTimeMillis(), 999999)));
			} catch (InterruptedException e) {
				// ignore
			}
		}
		
		/**
		 * Chooses the HTTPS socket factory. A configured keystore is used both with and without
		 * isTrustCerts. Without a keystore, the library default is the fallback. Only the keystore
		 * path can leave factory null, and that sets the OCS offline with BAD_KEYSTORE and throws.
		 */
		private SSLSocketFactory getSSLSocketFactory() throws ProtocolException {
			System.setProperty("sun.security.ssl.allowUnsafeRenegotiation", "false");
			
			Throwable t = null;
			KeyStoreFactory keyStoreFactory = ocs.getKeyStoreFactory();
			SSLSocketFactory factory = null;
			
			if (keyStoreFactory != null) {
				KeyStore keyStore = keyStoreFactory.getKeyStore();
				try {
					if (ocs.isTrustCerts()) {
						log("Setting up TrustSocketFactory with provided keystore (" + keyStore.getType() + ")");
						factory = new TrustSocketFactory(keyStore, keyStoreFactory.getPassword());
					} else {
						log("Setting up SSLSocketFactory with provided keystore (" + keyStore.getType() + ")");
						factory = new SSLSocketFactory(keyStore, keyStoreFactory.getPassword());
					}
				} catch (Throwable iaex) {
					t = iaex;
				}
				
			} else {
				if (ocs.isTrustCerts()) {
					try {
						log("Setting up TrustSSLSocketFactory");
						factory = new TrustSocketFactory();
					} catch (Throwable t1) {
						// swallow
						log("Couldn't setup trusting socket factory - falling back to default socket factory");
						log(t1);
					}
				}
				if (factory == null) {
					log("Setting up SSLSocketFactory");
					factory = SSLSocketFactory.getSocketFactory();
				}
			}
			
			if (factory == null) {
				ocs.setOffline(Reason.BAD_KEYSTORE);
				throw new ProtocolException("Bad keystore or keystore password", t);
			}
			
			return factory;
		}
		
		private class TrustSocketFactory extends SSLSocketFactory implements X509TrustManager {
			private javax.net.ssl.SSLSocketFactory socketFactory;
			
			public TrustSocketFactory() throws Throwable {
				super("TLS", null, null, null, null, null);
				
				SSLContext sslContext = SSLContext.getInstance("TLS");
				sslContext.init(null, new TrustManager[] { this }, new SecureRandom());
				socketFactory = sslContext.getSocketFactory();
				setHostnameVerifier(ALLOW_ALL_HOSTNAME_VERIFIER);
			}
			
			public TrustSocketFactory(KeyStore keystore, String keystorePassword) throws KeyManagementException, UnrecoverableKeyException, NoSuchAlgorithmException, KeyStoreException {
				super("TLS", null, null, null, null, null);

				KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
				kmf.init(keystore, keystorePassword.toCharArray());
				
				SSLContext sslContext = SSLContext.getInstance("TLS");
				    
				sslContext.init(kmf.getKeyManagers(), new TrustManager[] { this }, new SecureRandom());
				socketFactory = sslContext.getSocketFactory();
				setHostnameVerifier(ALLOW_ALL_HOSTNAME_VERIFIER);
			}
				
			@Override
			public Socket connectSocket(Socket socket, String host, int port, InetAddress localAddress, int localPort, HttpParams params) throws IOException {
				return super.connectSocket(socket, host, port, localAddress, localPort, params);
			}
				
			/**
			 * Sockets come from the wrapped factory built from the SSLContext in the constructor,
			 * not from the superclass. Connection set-up is still handled by the superclass
			 * connectSocket.
			 */
			@Override
			public Socket createSocket() throws IOException {
				return socketFactory.createSocket();
			}

			@Override
			public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException, UnknownHostException {
				return socketFactory.createSocket(socket, host, port, autoClose);
			}

			
			@Override
			public void checkClientTrusted(java.security.cert.X509Certificate[] chain, String authType) throws CertificateException {
			}

			@Override
			public void checkServerTrusted(java.security.cert.X509Certificate[] chain, String authType) throws CertificateException {
			}

			@Override
			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}
		}
		
		/**
		 * Subclass hooks. read consumes the response body inside handleResponse. write produces
		 * the POST body and is called before the request is sent.
		 */
		protected abstract void read(InputStream in, HttpResponse embeddedResponse) throws IOException, XmlPullParserException, ProtocolException, InterruptedException;
		protected abstract void write(ByteArrayOutputStream out) throws IOException;
	}
	
	/**
	 * Used whenever no profiler is set. Because isLogging returns false, all log calls in this
	 * class become no-ops.
	 */
	private class DefaultProfiler implements OCSProfiler {
		@Override
		public boolean isLogging() {
			return false;
		}

		@Override
		public void log(Throwable t) {}

		@Override
		public void log(String log) {}
	}
	
	/**
	 * Passes reads straight through while copying up to the first 512 bytes. On close it logs
	 * those bytes, as text sanitised by log(String), before closing the wrapped stream.
	 */
	private class LoggingInputStream extends InputStream {
		
		private byte[] buf = new byte[512];
		private int buffered = 0;
		private InputStream in;
		
		public LoggingInputStream(InputStream in) {
			this.in = in;
		}
		
		@Override
		public int read() throws IOException {
			int c = in.read();
			if (c != -1 && buffered < buf.length) {
				buf[buffered++] = (byte)c;
			}
			return c;
		}
		
		@Override
		public int read(byte[] b) throws IOException {
			return read(b, 0, b.length);
		}
		
		/**
		 * Only the first buf.length bytes ever read are kept. For example, with 500 already
		 * buffered and a 100-byte read, grab = 12.
		 */
		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			int count = in.read(b, off, len);
			if (count > 0 && buffered < buf.length) {
				int grab = Math.min(buf.length - buffered, count);
				System.arraycopy(b, off, buf, buffered, grab);
				buffered += grab;
			}
			return count;
		}
		
		@Override
		public void close() throws IOException {
			// If the parser stopped early, one extra read tries to top up the buffer so the log
			// shows more of the body. Errors from that read are ignored.
			if (buffered < buf.length) {
				// read ahead to fill the log buffer
				try {
					int count = in.read(buf, buffered, buf.length - buffered);
					if (count > 0) {
						buffered += count;
					}
				} catch (Throwable t) {}
			}
			log(new String(buf, 0, buffered));
			in.close();
		}
	}
	
	/**
	 * Owns the request queue and the thread that sends requests one at a time. A request stays in
	 * acceptedRequests under its id while it runs, and afterwards if isTrackAccepted is true. This
	 * lets the poll handler's events reach it.
	 */
	private class RequestHandler extends Handler implements Runnable {

		private Thread thread;
		/**
		 * The queue is bounded at 64. When it is full, add throws, and enqueue catches this and
		 * passes the error to the request's onError.
		 */
		private BlockingQueue<Request> queuedRequests = new ArrayBlockingQueue<Request>(64);
		private Map<Integer, Request> acceptedRequests = new ConcurrentHashMap<Integer, Request>();
		private Request currentRequest = null;
		/**
		 * STATE_START asks the thread to reset ids and accepted requests. STATE_RUN lets it
		 * dequeue, and STATE_STOP makes it exit. The field is volatile because stop() and enqueue
		 * read it from other threads.
		 */
		private volatile int state = STATE_STOP;
		private AtomicInteger rid = new AtomicInteger(0);
		
		/**
		 * Reuses the running thread if there is one. Setting STATE_START still makes that thread
		 * reset ids and accepted requests on its next loop pass.
		 */
		private synchronized void start() {
			state = STATE_START;
			if (thread == null) {
				thread = new Thread(this, "RequestHandler");
				thread.start();
			}
		}
		
		/**
		 * Fails every queued request through onFailed before checking state, so pending requests
		 * are released even if the handler is already stopped. After that, it marks the handler
		 * stopped, aborts the in-flight request, and interrupts and joins the thread.
		 */
		@Override
		protected void stop() {
			int size = queuedRequests.size();
			for (int i = 0; i < size; ++i) {
				Request t = queuedRequests.poll();
				if (t != null) {
					t.onFailed(RequestDispatcher.this);
				}
			}
			queuedRequests.clear();
			
			Thread tmpThread;
			synchronized (this) {
				if (state == STATE_STOP) {
					return;
				}
				tmpThread = this.thread;
				
				state = STATE_STOP;
				log("stopping request handler");
			}
			
			/*
			 * Abort the current HttpUriRequest as its is potentially hanging up this thread
			 */
			super.stop();
			
			// When stop runs on the handler's own thread, for example from a response handler that
			// calls setOffline, it must not join itself. The run loop then sees STATE_STOP and
			// exits.
			if (tmpThread != Thread.currentThread()) { // in case in response handler and HttpUriRequest has returned
				tmpThread.interrupt();
				while (tmpThread.isAlive()) {
					try {
						tmpThread.join();
					} catch (Throwable t) {}
				}
			}
		}
		
		/**
		 * Each pass checks state under the lock before taking work. The InterruptedException from
		 * dequeue or from stop() only sends control back here to re-check state.
		 */
		public void run() {
			Request t;
			while (true) {
				synchronized(this) {
					if (state == STATE_STOP) {
						log("request handler stopped");
						thread = null;
						break;
					} else if (state == STATE_START) {
						rid.set(0);
						acceptedRequests.clear();
						state = STATE_RUN;
					}
				}
				try {
					t = dequeue();
					handle(t);
				} catch (InterruptedException e) {
					// ignore
				}
			}
		}
		
		/**
		 * A request that needs a session is refused with IllegalStateException until sid > 0.
		 * Otherwise it gets the next id and is sent. RETRYNOW repeats the send in this loop,
		 * RETRYLATER puts it back at the queue's tail, and FAIL reports lastException to onError.
		 */
		private void handle(Request request) {
			if (sid > 0 || !request.requiresSession())
			{
				int rid = this.rid.getAndIncrement();
				currentRequest = request;
				currentRequest.setId(rid);
				acceptedRequests.put(rid, currentRequest);
				int result = RESULT_RETRYNOW;
				while ((result = handle(true, currentRequest.getCwaFile(RequestDispatcher.this), new Query(), request.getTimeout(readTimeout))) != RESULT_OK) {
					if (result == RESULT_RETRYLATER) {
						submit(currentRequest);
						break;
					} else if (result == RESULT_FAIL) {
						currentRequest.onError(RequestDispatcher.this, lastException);
						break;
					}
				}
				if (!currentRequest.isTrackAccepted()) {
					acceptedRequests.remove(rid);
				}
			} else {
				request.onError(RequestDispatcher.this, new IllegalStateException());
			}
		}

		/**
		 * A stopped handler is started again on demand, except when the OCS is Offline, in which
		 * case the request fails at once. onQueued may return false to keep the request out of the
		 * queue.
		 */
		private void enqueue(Request t, boolean first) {
			if (state == STATE_STOP) {
				if (getOcs().getState() == State.Offline) {
					t.onError(RequestDispatcher.this, new IllegalStateException("not online"));
					return;
				}
				start();
			}
			try {
				synchronized (queuedRequests) {
					if (t.onQueued(RequestDispatcher.this, queuedRequests)) {
						// High-priority insertion: the current contents are drained, t is added,
						// and then the old items are re-added in their original order. This puts t
						// at the head of the FIFO queue.
						if (first) { // this is a highest priority request
							List<Request> temp = new ArrayList<Request>(queuedRequests.size());
							queuedRequests.drainTo(temp);
							queuedRequests.add(t);
							for (Request tx: temp) {
								t = tx;
								queuedRequests.add(t);
							}
						} else {
							queuedRequests.add(t);
						}
					}
				}
			} catch (Throwable x) {
				log("request queue is full - failing request " + t);
				t.onError(RequestDispatcher.this, x);
			}
		}
		
		/**
		 * Blocks for the next request and skips any that onDequeued rejects. It throws
		 * InterruptedException whenever the handler is not running, so a stopped handler never
		 * starts new work.
		 */
		private Request dequeue() throws InterruptedException {
			Request t;
			do {
				if (state != STATE_RUN) {
					throw new InterruptedException();
				}
				t = queuedRequests.take();
			} while (!t.onDequeued(RequestDispatcher.this, queuedRequests, acceptedRequests));
			return t;
		}

		/**
		 * Writes an XML prolog, flushes it, then lets the current request write its own elements
		 * before the document is closed. When logging, the body is logged even if writing fails.
		 */
		protected void write(ByteArrayOutputStream out) throws java.io.IOException {
			XmlSerializer serializer = new KXmlSerializer();
			try {
				serializer.setOutput(out, "UTF-8");
				serializer.startDocument("UTF-8", null);
				serializer.flush();
				currentRequest.onSend(RequestDispatcher.this, serializer);
				serializer.endDocument();
			} finally {
				if (profiler.isLogging()) {
					log(new String(out.toByteArray()));
				}
			}
		}

		/**
		 * The current request parses its own response and receives acceptedRequests so that it can
		 * look up other tracked requests. The stream is always closed, which also triggers the
		 * logging wrapper's output.
		 */
		protected void read(InputStream in, HttpResponse httpresponse) throws IOException, ProtocolException, XmlPullParserException {
			if (in != null && profiler.isLogging()) {
				in = new LoggingInputStream(in);
			}
			XmlPullParser parser = new KXmlParser();
			parser.setInput(in, "UTF-8");
			try {
				currentRequest.onReceive(RequestDispatcher.this, parser, acceptedRequests);
			} finally {
				try {
					in.close();
				} catch (Throwable t) {}
			}
		}

		/**
		 * Failures are classified only while running and only if the current request allows
		 * retries. Anything else is RESULT_FAIL, so a stopped handler or a non-retryable request
		 * leaves the retry loop at once.
		 */
		@Override
		protected int handle(Throwable exception) {
			return (state == STATE_RUN && currentRequest.canRetry()) ? super.handle(exception) : RESULT_FAIL;
		}
	}
	
	/**
	 * Runs the long-poll loop against the async data channel. Each GET carries the last
	 * acknowledged id, so the server can send the events that follow it. The server can also
	 * adjust the polling interval and session timeout through the response.
	 */
	private class PollHandler extends Handler implements Runnable {
		
		private Thread thread;
		private volatile int state = STATE_STOP;
		/**
		 * ackId sent with the next poll. It is reset to "0" whenever the handler starts.
		 */
		private String ack = "0";
		/**
		 * Both values are in milliseconds and are updated from each poll response. sessionTimeout
		 * is passed as the IdleEvent max; pollWait is the minimum sleep between polls.
		 */
		private int sessionTimeout = DEFAULT_SESSION_TIMEOUT;
		private int pollWait = 1000;
		
		public void run() {
			while (true) {
				synchronized(this) {
					if (state == STATE_START) {
						ack = "0";
						state = STATE_RUN;
					} else if (state == STATE_STOP) {
						log("poll handler stopped");
						thread = null;
						break;
					}
				}
				if (useNetwork) {
					Query query = new Query();
					query.add("ackId", ack);
					// UA=true is sent only while the machine presence equals
					// AVAILABILITY_AVAILABLE.
					if (isMachinePresent()) {
						query.add("UA", "true");
					}
					int result = handle(false, "/cwa/AsyncDataChannel.ashx", query, readTimeout);
					// After a retryable error the loop polls again at once, with no idle wait. A
					// refused connection is the exception: it still falls through to the idle
					// wait, so an unreachable server is not polled in a tight loop.
					if (result == RESULT_RETRYNOW && !(lastException instanceof ConnectException)) { // a refused connection waits out the poll interval
						continue;
					}
				}
				// No idle wait after stop, so the loop goes straight back to the state check and
				// exits.
				if (state == STATE_RUN) {
					idle(pollWait, sessionTimeout);
				}
			}			
		}
		
		private synchronized void start() {
			state = STATE_START;
			if (thread == null) {
				thread = new Thread(this, "PollHandler");
				thread.start();
			}
		}
		
		/**
		 * Same shutdown sequence as the request handler, but there is no queue to drain. It
		 * returns early if already stopped.
		 */
		@Override
		protected void stop() {
			Thread tmpThread;
			synchronized (this) {
				if (state == STATE_STOP) {
					return;
				}
				
				tmpThread = this.thread;
				state = STATE_STOP;
				log("stopping poll handler");
			}
			
			super.stop();
			
			if (tmpThread != Thread.currentThread()) { // in case in response handler and HttpUriRequest has returned
				tmpThread.interrupt();
				while (tmpThread.isAlive()) {
					try {
						tmpThread.join();
					} catch (Throwable t) {}
				}
			}
		}

		/**
		 * Failures after stop are not classified, so no relogin, failover or offline change
		 * happens while shutting down.
		 */
		@Override
		protected int handle(Throwable exception) {
			return (state == STATE_RUN) ? super.handle(exception) : RESULT_FAIL;
		}

		@Override
		protected void write(ByteArrayOutputStream outputstream) throws IOException {}

		/**
		 * Response headers are read first, then attributes on the root element. When both are
		 * present, the attribute values win. The root element's name must end in "Events". The
		 * events are passed to Event.onEvents together with the request handler's accepted
		 * requests.
		 */
		@Override
		protected void read(InputStream in, HttpResponse embeddedResponse) throws IOException, XmlPullParserException, ProtocolException, InterruptedException {
			try {
				Header h = embeddedResponse.getFirstHeader("sessionTimeout");
				if (h != null) {
					sessionTimeout = Integer.parseInt(h.getValue());
				}
				h = embeddedResponse.getFirstHeader("pollWaitTime");
				if (h != null) {
					pollWait = Integer.parseInt(h.getValue());
				}
			
				if (in != null && profiler.isLogging()) {
					in = new LoggingInputStream(in);
				}

				XmlPullParser parser = new KXmlParser();
				parser.setInput(in, "UTF-8");
				
				parser.nextTag();
				if (!parser.getName().endsWith("Events")) {
					throw new ProtocolException("expected xxxEvents", parser);
				}
				
				String receivedAck = parser.getAttributeValue(null, "ackId");
				pollWait = Event.getIntAttributeValue(parser, "pollWaitTime", pollWait);
				sessionTimeout = Event.getIntAttributeValue(parser, "sessionTimeout", sessionTimeout);
				
				Event.onEvents(RequestDispatcher.this, parser, requestHandler.acceptedRequests);
				
				// The ack advances only while running. A poll finishing during stop does not
				// change the ack, and the next start resets it to "0" anyway.
				if (state == STATE_RUN) {
					ack = receivedAck;
				}
			} finally {
				try {
					in.close();
				} catch (Throwable t) {}
			}
		}
	}

	/**
	 * Both handlers are created here but stay stopped: the request handler starts on the first
	 * submit, and the poll handler starts in setOnline.
	 */
	RequestDispatcher(OCS ocs) {
		this.ocs = ocs;
		pollHandler = new PollHandler();
		requestHandler = new RequestHandler();
	}

	boolean isR2() {
		return isR2;
	}

	OCS getOcs() {
		return ocs;
	}
	
	void submit(Request r) {
		requestHandler.enqueue(r, false);
	}
	
	void submit(Request r, boolean first) {
		requestHandler.enqueue(r, first);
	}
	
	/**
	 * A negative sid means the session has ended, so polling stops. Requests that need a session
	 * will then be refused in RequestHandler.handle.
	 */
	void setSid(int sid) {
		this.sid = sid;
		if (sid < 0) {
			pollHandler.stop();
		}
	}
	
	void setAuthResend(String authResend) {
		this.authResend = authResend;
	}
	
	int getSid() {
		return sid;
	}
	
	void setIntegratedAuthentication(boolean set) {
		isIntegratedAuthentication = set;
	}
	
	boolean isIntegratedAuthentication() {
		return isIntegratedAuthentication;
	}
	
	void setMachinePresence(int availability) {
		machinePresence = availability;
	}
	
	/**
	 * Reports AVAILABILITY_OFFLINE whenever the OCS is Offline, whatever was last set with
	 * setMachinePresence.
	 */
	int getMachinePresence() {
		return ocs.getState() == State.Offline ? Contact.AVAILABILITY_OFFLINE : machinePresence;
	}
	
	boolean isMachinePresent() {
		return machinePresence == Contact.AVAILABILITY_AVAILABLE;
	}
		
	Throwable getLastException() {
		return lastException;
	}
	
	int getExceptionCount() {
		return countExceptions;
	}
	
	/**
	 * A null profiler is replaced with the silent default, so profiler is never null when log and
	 * handle use it.
	 */
	void setProfiler(OCSProfiler p) {
		profiler = p == null ? new DefaultProfiler() : p;
	}
	
	/**
	 * Sets the OCS online before polling starts, so the first poll runs with the new state.
	 */
	synchronized void setOnline(String selfUri) {
		ocs.setOnline(selfUri);
		pollHandler.start();
	}
	
	/**
	 * Dropping the client makes the next request rebuild it with the newly saved server,
	 * credentials and keystore.
	 */
	void saveConnectionParameters(String server, String user, String password, KeyStoreFactory keyStore) {
		ocs.saveConnectionParameters(server, user, password, keyStore);
		httpClient = null;
	}
	
	/**
	 * Tells the dispatcher that you are offline.
	 * <p>
	 * Stops polling and request handling, resets the session state and
	 * passes the reason on to the OCS instance.
	 * </p>
	 * 
	 */
	synchronized void setOffline(Reason reason) {
		// The handlers are stopped before the session fields are reset, so no in-flight request
		// runs with a half-cleared state. isR2 returns to true, which means the R2 interface is
		// tried again after the next login.
		pollHandler.stop();
		requestHandler.stop();
		countExceptions = 0;
		
		sid = -1;
		authResend = null;
		cwaTicket = null;
		isR2 = true;
		failover = 0;
		machinePresence = Contact.AVAILABILITY_AWAY;
		
		ocs.setOffline(reason);
	}
	
	/**
	 * Does nothing unless the profiler is logging. The patterns are compiled lazily on the first
	 * logged message, and each one is then applied in array order before the text is handed to the
	 * profiler.
	 */
	void log(String msg) {
		if (profiler.isLogging()) {
			if (sanitizePatterns == null) {
				synchronized(this) {
					Pattern[] patterns = new Pattern[SANITIZEPATTERNS.length / 2];
					for (int i = 0; i < SANITIZEPATTERNS.length / 2; ++i) {
						patterns[i] = Pattern.compile(SANITIZEPATTERNS[i * 2]);
					}
					sanitizePatterns = patterns;
				}
			}
			for (int i = 0; i < sanitizePatterns.length; ++i) {
				msg = sanitizePatterns[i].matcher(msg).replaceAll(SANITIZEPATTERNS[i * 2 + 1]);
			}
			profiler.log(msg);
		}
	}
	
	void log(Throwable t) {
		if (profiler.isLogging()) {
			profiler.log(t);
		}
	}
	
	void setUseNetwork(boolean set) {
		useNetwork = set;	
	}
	
	boolean isUseNetwork() {
		return useNetwork;
	}

	/**
	 * Adaptive timeouts shared by both handlers. Every failure or success on either channel moves
	 * them within the range MIN_TIMEOUT to MAX_TIMEOUT.
	 */
	private int connectTimeout = START_CONNECT_TIMEOUT;
	private int readTimeout = START_READ_TIMEOUT;
	
	private int countExceptions;
	private OCS ocs;
	private RequestHandler requestHandler;
	private PollHandler pollHandler;
	
	private DefaultHttpClient httpClient;
	/**
	 * -1 means no session: no Sid is added to URLs, and requests that need a session are refused.
	 */
	private int sid = -1;
	/**
	 * Extra query fragment added to every request while it is non-null. It is cleared by
	 * setOffline.
	 */
	private String authResend = null;
	
	/**
	 * Ticket taken from the last response header that carried one, and sent back on every request
	 * until setOffline clears it.
	 */
	private String cwaTicket;
	
	private OCSProfiler profiler = new DefaultProfiler();
	
	/**
	 * Starts true and is cleared after a 500 or 404 response. Code outside this class can read it
	 * through isR2().
	 */
	private boolean isR2 = true;
	private Throwable lastException;
	/**
	 * Alternating regular expressions and their replacements for log(String). Even indices are
	 * compiled into sanitizePatterns. The matches of each pattern are replaced with the string
	 * that follows it.
	 */
	private static final String[] SANITIZEPATTERNS = new String[] { 
		"<password>.*</password>",			"<password>*****</password>",
		"<encPassword>.*</encPassword>",	"<encPassword>*****</encPassword>",
		"\\r|\\n","",
		"<signInData>.*</signInData>",		"<signInData>*****</signInData>",
		"<content>.*</content>",			"<content>...</content>",
		"CWA-Ticket[=:].*?[,\\]]",		"CWA-Ticket=\\[...\\],",	// can be comma or closing square bracket
		"password[=:].*?,",					"password=*****,",
		"pw[=:].*?,",					"pw=*****,",
	};
	private volatile Pattern[] sanitizePatterns;
	private boolean isIntegratedAuthentication = false;
	private int machinePresence = Contact.AVAILABILITY_AWAY;
	private boolean useNetwork = true;
	/**
	 * Index into the comma-separated server list, taken modulo the list length. It is advanced on
	 * generic failures and reset to 0 by setOffline.
	 */
	private int failover = 0;
}
