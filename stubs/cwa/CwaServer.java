/*
 * Stand-in for Microsoft's Communicator Web Access (CWA) server, the web front end of Office Communications Server,
 * which cannot be had here. It answers the CWA protocol as the ocs.core client speaks it (XML commands POSTed to the
 * command handler, XML events fetched by a long poll), from users, contact lists, presence, sessions and IM sessions
 * kept in memory and loaded from a small data file (directory.txt beside it describes its format).
 *
 * Alone: java stubs/cwa/CwaServer.java [port] [--tls] [data file]   (listens on 127.0.0.1; port 8080 by default)
 * In-process: new CwaServer(0, false, null).start(), getPort(), stop().
 */
package cwa;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.helpers.DefaultHandler;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

public class CwaServer
{
    private static final String NS = "http://schemas.microsoft.com/2006/09/rtc/cwa";
    private static final int OFFLINE = 18500, AVAILABLE = 3500, IDLE = 4500, BUSY_IDLE = 7500;
    private static final int POLL_HOLD = 3000;          // how long a poll waits for events
    private static final int POLL_WAIT = 250;           // pause the client makes between polls
    private static final int SESSION_TIMEOUT = 60000;   // a session not polled for this long is dropped
    private static final int SEARCH_DELAY = 200;        // a directory look-up takes a moment: results never overtake the answer

    /** Answers a request with an HTTP error instead of XML. */
    @SuppressWarnings("serial")
    private static class HttpError extends Exception
    {
        final int code;

        HttpError(int code, String message)
        {
            super(message);
            this.code = code;
        }
    }

    private static class User
    {
        String uri, password, name, email, title, company, office;
        Map<String, String[]> groups = new LinkedHashMap<String, String[]>();   // id -> { name, list email or null }
        Map<String, String> contacts = new LinkedHashMap<String, String>();     // uri -> group ids
        int userState, machineState;
        String note = "";
        List<String[]> phones = new ArrayList<String[]>();                       // { type, display string }
    }

    private static class Session
    {
        int sid;
        String ticket;
        User user;
        Deque<String> events = new ArrayDeque<String>();
        int acked;                                          // id of the last event dropped from the queue
        Set<String> subscriptions = new HashSet<String>();
        long lastPoll = System.currentTimeMillis();
        int polling;
    }

    private static class Conference
    {
        int id;
        List<Session> members = new ArrayList<Session>();
        Set<Session> accepted = new HashSet<Session>();
    }

    private final int port;
    private final boolean tls;
    private final String dataFile;
    private HttpServer http;
    private ExecutorService pool;
    private ScheduledExecutorService timer;
    private volatile String clientSubject;
    private final SecureRandom random = new SecureRandom();

    // all state below is guarded by this
    private boolean running;
    private final Map<String, User> users = new LinkedHashMap<String, User>();
    private final Map<String, List<String>> lists = new HashMap<String, List<String>>();
    private final Map<String, String[]> signIns = new HashMap<String, String[]>();   // signInData -> { uri, ticket }
    private final Map<Integer, Session> sessions = new LinkedHashMap<Integer, Session>();
    private final Map<Integer, Conference> conferences = new HashMap<Integer, Conference>();
    private int nextSid = 1, nextConfId = 1;

    /**
     * @param port port to listen on, 0 for a free one
     * @param tls HTTPS with a self-signed key, a client certificate wanted but not needed
     * @param dataFile the directory, null for stubs/cwa/directory.txt relative to the working directory
     */
    public CwaServer(int port, boolean tls, String dataFile)
    {
        this.port = port;
        this.tls = tls;
        this.dataFile = dataFile != null ? dataFile : "stubs/cwa/directory.txt";
    }

    public static void main(String[] args) throws Exception
    {
        int port = 8080;
        boolean tls = false;
        String file = null;
        for (String arg : args)
        {
            if ("--tls".equals(arg)) tls = true;
            else if (arg.matches("\\d+")) port = Integer.parseInt(arg);
            else file = arg;
        }
        CwaServer server = new CwaServer(port, tls, file);
        server.start();
        System.out.println("CWA stand-in listening on " + (tls ? "https" : "http") + "://127.0.0.1:" + server.getPort());
    }

    public synchronized void start() throws IOException
    {
        load(Files.readAllLines(new File(dataFile).toPath(), StandardCharsets.UTF_8));
        InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), port);
        if (tls)
        {
            HttpsServer https = HttpsServer.create(address, 0);
            https.setHttpsConfigurator(new HttpsConfigurator(makeSslContext())
            {
                @Override
                public void configure(HttpsParameters params)
                {
                    SSLParameters ssl = getSSLContext().getDefaultSSLParameters();
                    ssl.setWantClientAuth(true);
                    params.setSSLParameters(ssl);
                }
            });
            http = https;
        }
        else
        {
            http = HttpServer.create(address, 0);
        }
        pool = Executors.newCachedThreadPool();
        timer = Executors.newSingleThreadScheduledExecutor();
        timer.scheduleWithFixedDelay(this::dropIdleSessions, 5, 5, TimeUnit.SECONDS);
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        running = true;
        http.start();
    }

    public int getPort()
    {
        return http.getAddress().getPort();
    }

    public void stop()
    {
        synchronized (this)
        {
            running = false;
            notifyAll();
        }
        http.stop(0);
        pool.shutdownNow();
        timer.shutdownNow();
    }

    /** The subject of the last client certificate presented over TLS, or null. */
    public String getClientSubject()
    {
        return clientSubject;
    }

    // ---- data file

    private void load(List<String> lines) throws IOException
    {
        int n = 0;
        for (String line : lines)
        {
            n++;
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] kind = line.split("\\s+", 2);
            String[] f = kind.length < 2 ? new String[0] : kind[1].split("\\|", -1);
            for (int i = 0; i < f.length; i++) f[i] = f[i].trim();
            if ("user".equals(kind[0]) && f.length == 7)
            {
                User u = new User();
                u.uri = f[0].toLowerCase();
                u.password = f[1];
                u.name = f[2];
                u.email = f[3];
                u.title = f[4];
                u.company = f[5];
                u.office = f[6];
                users.put(u.uri, u);
            }
            else if ("group".equals(kind[0]) && (f.length == 3 || f.length == 4) && users.containsKey(f[0].toLowerCase()))
            {
                users.get(f[0].toLowerCase()).groups.put(f[1], new String[] { f[2], f.length == 4 ? f[3].toLowerCase() : null });
            }
            else if ("contact".equals(kind[0]) && f.length == 3 && users.containsKey(f[0].toLowerCase())
                    && users.containsKey(f[1].toLowerCase()))
            {
                User u = users.get(f[0].toLowerCase());
                String ids = groupIds(u, f[2]);
                if (ids == null) throw new IOException(dataFile + ":" + n + ": unknown group in " + line);
                u.contacts.put(f[1].toLowerCase(), ids);
            }
            else if ("list".equals(kind[0]) && f.length == 2)
            {
                lists.put(f[0].toLowerCase(), Arrays.asList(f[1].toLowerCase().split("\\s+")));
            }
            else
            {
                throw new IOException(dataFile + ":" + n + ": cannot read " + line);
            }
        }
        for (User u : users.values())
        {
            u.groups.putIfAbsent("1", new String[] { "Other Contacts", null });
        }
    }

    /** Group "1" plus the given ids, or null when one is not a plain group of the user. */
    private static String groupIds(User u, String ids)
    {
        Set<String> result = new LinkedHashSet<String>();
        result.add("1");
        for (String id : ids.trim().split("\\s+"))
        {
            if (id.isEmpty() || "1".equals(id)) continue;
            String[] g = u.groups.get(id);
            if (g == null || g[1] != null) return null;
            result.add(id);
        }
        return String.join(" ", result);
    }

    // ---- TLS

    private SSLContext makeSslContext() throws IOException
    {
        Path keyDir = Files.createTempDirectory("cwa");
        File store = keyDir.resolve("server.p12").toFile();
        String password = "cwa-" + Long.toHexString(random.nextLong());
        Process keytool = new ProcessBuilder(
                new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                "-genkeypair", "-alias", "cwa", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=127.0.0.1, O=CWA stand-in", "-ext", "SAN=ip:127.0.0.1,dns:localhost",
                "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", password, "-keypass", password)
            .redirectErrorStream(true).start();
        try
        {
            String output = new String(keytool.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (keytool.waitFor() != 0) throw new IOException("keytool failed: " + output);
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(store.toPath()))
            {
                keys.load(in, password.toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, password.toCharArray());
            // any client certificate is taken: the server only records whose it was
            TrustManager anyClient = new X509TrustManager()
            {
                public void checkClientTrusted(X509Certificate[] chain, String authType) {}

                public void checkServerTrusted(X509Certificate[] chain, String authType) {}

                public X509Certificate[] getAcceptedIssuers()
                {
                    return new X509Certificate[0];
                }
            };
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(kmf.getKeyManagers(), new TrustManager[] { anyClient }, random);
            return context;
        }
        catch (IOException x)
        {
            throw x;
        }
        catch (Exception x)
        {
            throw new IOException("cannot make the server key", x);
        }
        finally
        {
            store.delete();
            keyDir.toFile().delete();
        }
    }

    // ---- HTTP

    private void handle(HttpExchange exchange) throws IOException
    {
        int code = 200;
        String body;
        String[] ticket = { exchange.getRequestHeaders().getFirst("CWA-Ticket") };
        try
        {
            recordClientCertificate(exchange);
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            if ("GET".equals(method) && "/cwa/AsyncDataChannel.ashx".equals(path))
            {
                body = poll(query, ticket[0]);
            }
            else if ("GET".equals(method) && "/forms/logon.html".equals(path))
            {
                body = "<html><body><form method=\"post\" action=\"logon.html\"></form></body></html>";
            }
            else if ("POST".equals(method) && "/forms/logon.html".equals(path))
            {
                body = commands(parse(exchange), query, ticket, true);
            }
            else if ("POST".equals(method) && "/cwa/AuthMainCommandHandler.ashx".equals(path))
            {
                body = commands(parse(exchange), query, ticket, false);
            }
            else
            {
                throw new HttpError(404, "not found: " + method + " " + path);
            }
        }
        catch (HttpError x)
        {
            code = x.code;
            body = x.getMessage();
        }
        catch (Exception x)
        {
            code = 400;
            body = "bad request: " + x;
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", code == 200 ? "text/xml; charset=utf-8" : "text/plain; charset=utf-8");
        if (code == 200 && ticket[0] != null) exchange.getResponseHeaders().set("CWA-Ticket", ticket[0]);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(bytes);
        }
    }

    private void recordClientCertificate(HttpExchange exchange)
    {
        if (exchange instanceof HttpsExchange)
        {
            try
            {
                Certificate[] chain = ((HttpsExchange) exchange).getSSLSession().getPeerCertificates();
                clientSubject = ((X509Certificate) chain[0]).getSubjectX500Principal().getName();
            }
            catch (IOException x)
            {
                // none presented
            }
        }
    }

    private static Map<String, String> query(String raw)
    {
        Map<String, String> result = new HashMap<String, String>();
        if (raw != null)
        {
            for (String pair : raw.split("&"))
            {
                int i = pair.indexOf('=');
                if (i > 0) result.put(pair.substring(0, i), URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
            }
        }
        return result;
    }

    private static Element parse(HttpExchange exchange) throws Exception
    {
        DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        builder.setErrorHandler(new DefaultHandler());   // errors are answered, not printed
        Element root = builder.parse(new ByteArrayInputStream(exchange.getRequestBody().readAllBytes())).getDocumentElement();
        if (!"cwaRequests".equals(root.getTagName())) throw new HttpError(400, "expected cwaRequests");
        return root;
    }

    // ---- commands

    /** Answers every command in cwaRequests; the logon page takes only logon, the command handler anything else. */
    private String commands(Element requests, Map<String, String> query, String[] ticket, boolean logonPage) throws HttpError
    {
        StringBuilder out = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><cwaResponses xmlns=\"" + NS + "\">");
        synchronized (this)
        {
            for (Element command : children(requests, null))
            {
                String name = command.getTagName();
                String rid = command.hasAttribute("rid") ? command.getAttribute("rid") : null;
                if (logonPage)
                {
                    out.append("logon".equals(name) ? logon(command, rid, ticket) : failed(rid));
                }
                else if ("initiateSession".equals(name))
                {
                    out.append(initiateSession(command, rid, ticket[0]));
                }
                else
                {
                    String sid = requests.hasAttribute("sid") ? requests.getAttribute("sid") : query.get("Sid");
                    out.append(command(session(sid, ticket[0]), name, command, rid));
                }
            }
        }
        return out.append("</cwaResponses>").toString();
    }

    /** The session of the given id and ticket; an unknown one makes the client sign in again (HTTP 482). */
    private Session session(String sid, String ticket) throws HttpError
    {
        Session s = null;
        try
        {
            s = sessions.get(Integer.valueOf(sid));
        }
        catch (NumberFormatException x)
        {
            // no session
        }
        if (s == null || !s.ticket.equals(ticket)) throw new HttpError(482, "unknown session " + sid);
        return s;
    }

    private String logon(Element command, String rid, String[] ticket)
    {
        String name = text(command, "user");
        User u = name == null ? null : users.get((name.toLowerCase().startsWith("sip:") ? "" : "sip:") + name.toLowerCase());
        ticket[0] = token();
        if (u == null || !u.password.equals(text(command, "password"))) return failed(rid);
        String data = token();
        signIns.put(data, new String[] { u.uri, ticket[0] });
        return succeeded(rid, "<uri>" + esc(u.uri) + "</uri><signInData>" + data + "</signInData>");
    }

    private String initiateSession(Element command, String rid, String ticket)
    {
        String[] signIn = signIns.remove(String.valueOf(text(command, "signInData")));
        if (signIn == null || !signIn[1].equals(ticket)) return failed(rid);
        String availability = text(command, "userStateAvailability");
        User u = users.get(signIn[0]);
        Session s = new Session();
        s.sid = nextSid++;
        s.ticket = ticket;
        s.user = u;
        sessions.put(s.sid, s);
        if (availability != null) u.userState = Integer.parseInt(availability);
        Element options = child(command, "options");
        if (options != null && "true".equals(options.getAttribute("autoPublishMachineState"))) u.machineState = AVAILABLE;
        boolean subscribe = options != null && "true".equals(options.getAttribute("autoSubscribePresenceForContacts"));

        StringBuilder list = new StringBuilder("<contactGroup fullList=\"true\">");
        for (Map.Entry<String, String[]> g : u.groups.entrySet())
        {
            String external = g.getValue()[1] == null ? "" : "<email>" + g.getValue()[1] + "</email>";
            list.append("<group id=\"").append(esc(g.getKey())).append("\" name=\"").append(esc(g.getValue()[0]))
                .append("\" externalUri=\"").append(esc(external)).append("\" action=\"added\"/>");
        }
        for (Map.Entry<String, String> c : u.contacts.entrySet())
        {
            list.append("<contact uri=\"").append(esc(c.getKey())).append("\" name=\"").append(esc(users.get(c.getKey()).name))
                .append("\" groups=\"").append(c.getValue()).append("\" action=\"added\"/>");
        }
        queue(s, list.append("</contactGroup>").toString());
        showPresence(u);
        for (String c : u.contacts.keySet())
        {
            if (subscribe && s.subscriptions.add(c)) queue(s, presence(users.get(c), true));
        }
        return succeeded(rid, "<sid>" + s.sid + "</sid><uri>" + esc(u.uri) + "</uri>");
    }

    private String command(Session s, String name, Element command, String rid)
    {
        User u = s.user;
        switch (name)
        {
        case "terminateSession":
            drop(s);
            return succeeded(rid, "");
        case "subscribePresence":
            for (Element uri : children(child(command, "uris"), "uri"))
            {
                User other = users.get(uri.getTextContent().trim().toLowerCase());
                if (other != null && s.subscriptions.add(other.uri)) queue(s, presence(other, true));
            }
            return succeeded(rid, "");
        case "unSubscribePresence":
            for (Element uri : children(child(command, "uris"), "uri"))
            {
                s.subscriptions.remove(uri.getTextContent().trim().toLowerCase());
            }
            return succeeded(rid, "");
        case "publishSelfPresence":
            return publish(u, command, rid);
        case "search":
            return search(s, command, rid);
        case "addContact":
        case "updateContact":
            return setContact(u, "addContact".equals(name), child(command, "contact"), rid);
        case "deleteContact":
            String uri = String.valueOf(text(command, "uri")).toLowerCase();
            if (u.contacts.remove(uri) == null) return failed(rid);
            queueUser(u, "<contactGroup><contact uri=\"" + esc(uri) + "\" action=\"deleted\"/></contactGroup>");
            return succeeded(rid, "");
        case "dgExpansion":
            String email = String.valueOf(text(command, "email")).toLowerCase();
            List<String> members = lists.get(email);
            if (members == null) return failed(rid);
            StringBuilder result = new StringBuilder("<dgExpansionResult email=\"" + esc(email) + "\">");
            for (String member : members)
            {
                User m = users.get(member);
                result.append("<user uri=\"").append(esc(member)).append('"');
                if (m != null) result.append(" displayName=\"").append(esc(m.name)).append('"');
                result.append("/>");
            }
            queue(s, result.append("</dgExpansionResult>").toString());
            return succeeded(rid, "");
        case "sendUpdates":
            StringBuilder events = new StringBuilder("<cwaEvents>");
            while (!s.events.isEmpty())
            {
                events.append(s.events.removeFirst());
                s.acked++;
            }
            return succeeded(rid, events.append("</cwaEvents>").toString());
        case "conference":
            return conference(s, command, rid);
        default:
            return failed(rid);
        }
    }

    private String publish(User u, Element command, String rid)
    {
        List<Element> categories = children(command, "cwaCategory");
        for (Element category : categories)
        {
            String name = category.getAttribute("name");
            if ("state".equals(name) && !String.valueOf(text(child(category, "state"), "availability")).matches("\\d+")
                    || "note".equals(name) && child(category, "note") == null
                    || "userInformation".equals(name) && child(category, "userInformation") == null
                    || !name.matches("state|note|userInformation")) return failed(rid);
        }
        for (Element category : categories)
        {
            switch (category.getAttribute("name"))
            {
            case "state":
                Element state = child(category, "state");
                int availability = Integer.parseInt(text(state, "availability"));
                if ("machineState".equals(state.getAttribute("xsi:type"))) u.machineState = availability;
                else u.userState = availability;
                break;
            case "note":
                u.note = String.valueOf(text(child(category, "note"), "body"));
                break;
            default:
                u.phones.clear();
                for (Element phone : children(child(child(category, "userInformation"), "phones"), "phone"))
                {
                    u.phones.add(new String[] { phone.getAttribute("type"), String.valueOf(text(phone, "displayString")) });
                }
            }
        }
        showPresence(u);
        return succeeded(rid, "");
    }

    private String search(Session s, Element command, String rid)
    {
        String text = String.valueOf(text(command, "displayName")).trim().toLowerCase();
        List<User> hits = new ArrayList<User>();
        for (User u : users.values())
        {
            if (u.name.toLowerCase().contains(text) || u.email.toLowerCase().contains(text)) hits.add(u);
        }
        StringBuilder result = new StringBuilder("<searchResults rid=\"" + esc(rid) + "\" moreAvailable=\"False\">");
        for (User u : hits)
        {
            result.append("<user uri=\"").append(esc(u.uri)).append("\" displayName=\"").append(esc(u.name))
                .append("\" email=\"").append(esc(u.email)).append("\" title=\"").append(esc(u.title))
                .append("\" company=\"").append(esc(u.company)).append("\"/>");
        }
        String event = result.append("</searchResults>").toString();
        timer.schedule(() -> {
            synchronized (this)
            {
                if (sessions.get(s.sid) == s) queue(s, event);
            }
        }, SEARCH_DELAY, TimeUnit.MILLISECONDS);
        return accepted(rid, "");
    }

    /** addContact for someone not in the list, updateContact for someone in it. */
    private String setContact(User u, boolean add, Element contact, String rid)
    {
        String uri = contact == null ? "" : contact.getAttribute("uri").toLowerCase();
        String ids = contact == null ? null : groupIds(u, contact.getAttribute("groups"));
        if (!users.containsKey(uri) || ids == null || u.contacts.containsKey(uri) != !add) return failed(rid);
        u.contacts.put(uri, ids);
        queueUser(u, "<contactGroup><contact uri=\"" + esc(uri) + "\" name=\"" + esc(users.get(uri).name) + "\" groups=\"" + ids
                + "\"" + (add ? " action=\"added\"" : "") + "/></contactGroup>");
        if (add && "true".equals(contact.getAttribute("subscribed")))
        {
            for (Session s : sessions.values())
            {
                if (s.user == u && s.subscriptions.add(uri)) queue(s, presence(users.get(uri), true));
            }
        }
        return succeeded(rid, "");
    }

    // ---- IM sessions

    private String conference(Session s, Element command, String rid)
    {
        List<Element> inner = children(command, null);
        if (inner.size() != 1) return failed(rid);
        Element request = inner.get(0);
        if ("initiateImSession".equals(request.getTagName())) return initiateImSession(s, request, rid);

        Conference c = null;
        try
        {
            c = conferences.get(Integer.valueOf(command.getAttribute("confId")));
        }
        catch (NumberFormatException x)
        {
            // no conference
        }
        if (c == null || !c.members.contains(s)) return failed(rid);
        boolean joined = c.accepted.contains(s);
        switch (request.getTagName())
        {
        case "acceptImSession":
            if (joined) return failed(rid);
            c.accepted.add(s);
            if (c.members.size() > 2)
            {
                for (Session m : c.members)
                {
                    if (m != s) queue(s, conferenceEvent(c, "<participantAdded>" + esc(m.user.uri) + "</participantAdded>"));
                }
            }
            for (Session m : c.accepted)
            {
                queue(m, conferenceEvent(c, "<imSessionState>connected</imSessionState>"));
            }
            return succeeded(rid, "");
        case "sendMessage":
            if (!joined) return failed(rid);
            toOthers(c, s, "<messageReceived sender=\"" + esc(s.user.uri) + "\"><content>" + esc(text(request, "content"))
                    + "</content></messageReceived>");
            return succeeded(rid, "");
        case "notifyComposing":
            if (!joined) return failed(rid);
            toOthers(c, s, "<composingState uri=\"" + esc(s.user.uri) + "\">" + esc(request.getTextContent().trim())
                    + "</composingState>");
            return succeeded(rid, "");
        case "inviteParticipants":
            if (!joined) return failed(rid);
            for (Element uri : children(child(request, "uris"), "uri"))
            {
                String invitee = uri.getTextContent().trim().toLowerCase();
                Session target = latestSession(invitee);
                if (target == null)
                {
                    queue(s, conferenceEvent(c, "<inviteFailed uri=\"" + esc(invitee) + "\"/>"));
                }
                else if (!c.members.contains(target))
                {
                    c.members.add(target);
                    queue(target, conferenceEvent(c, invitation(c, s, null)));
                    for (Session m : c.accepted)
                    {
                        queue(m, conferenceEvent(c, "<participantAdded>" + esc(invitee) + "</participantAdded>"));
                    }
                }
            }
            return succeeded(rid, "");
        case "terminateImSession":
            leave(c, s);
            return succeeded(rid, "");
        default:
            return failed(rid);
        }
    }

    /** A new IM session from s with everybody in uris, who must all be signed in. */
    private String initiateImSession(Session s, Element request, String rid)
    {
        Conference c = new Conference();
        c.members.add(s);
        c.accepted.add(s);
        for (Element uri : children(child(request, "uris"), "uri"))
        {
            Session target = latestSession(uri.getTextContent().trim().toLowerCase());
            if (target == null || c.members.contains(target)) return failed(rid);
            c.members.add(target);
        }
        if (c.members.size() < 2) return failed(rid);
        c.id = nextConfId++;
        conferences.put(c.id, c);
        queue(s, conferenceEvent(c, "<initiateImSessionAccepted rid=\"" + esc(rid) + "\"/>"));
        Element message = child(request, "message");
        for (Session m : c.members)
        {
            if (m != s) queue(m, conferenceEvent(c, invitation(c, s, message == null ? null : text(message, "content"))));
        }
        return accepted(rid, "");
    }

    private String invitation(Conference c, Session inviter, String message)
    {
        return "<imSessionReceived><inviter uri=\"" + esc(inviter.user.uri) + "\"/>"
                + (c.members.size() > 2 ? "<confUri>" + esc(inviter.user.uri) + ";gruu;opaque=app:conf:chat:id:" + c.id + "</confUri>" : "")
                + (message != null ? "<message><content>" + esc(message) + "</content></message>" : "")
                + "</imSessionReceived>";
    }

    /** Takes s out of c: with two people the other is told it ended, in a conference the others that s left. */
    private void leave(Conference c, Session s)
    {
        c.members.remove(s);
        c.accepted.remove(s);
        for (Session m : c.members)
        {
            queue(m, conferenceEvent(c, c.members.size() == 1 ? "<imSessionState>terminated</imSessionState>"
                    : "<participantRemoved>" + esc(s.user.uri) + "</participantRemoved>"));
        }
        if (c.members.size() < 2) conferences.remove(c.id);
    }

    private void toOthers(Conference c, Session sender, String event)
    {
        for (Session m : c.accepted)
        {
            if (m != sender) queue(m, conferenceEvent(c, event));
        }
    }

    private static String conferenceEvent(Conference c, String inner)
    {
        return "<conference confId=\"" + c.id + "\">" + inner + "</conference>";
    }

    /** The session an IM invitation goes to: the user's newest. */
    private Session latestSession(String uri)
    {
        Session result = null;
        for (Session s : sessions.values())
        {
            if (s.user.uri.equals(uri)) result = s;
        }
        return result;
    }

    // ---- presence

    private int availability(User u)
    {
        for (Session s : sessions.values())
        {
            if (s.user != u) continue;
            int state = u.userState > 0 ? u.userState : u.machineState > 0 ? u.machineState : AVAILABLE;
            boolean idle = u.machineState >= IDLE && u.machineState < 6000;    // an idle machine makes available idle, busy busy-idle
            if (idle && state >= 3000 && state < IDLE) return IDLE;
            if (idle && state >= 6000 && state < BUSY_IDLE) return BUSY_IDLE;
            return state;
        }
        return OFFLINE;
    }

    /** userPresence (with the user element) or selfPresence, from the user's current state. */
    private String presence(User u, boolean other)
    {
        String tag = other ? "userPresence" : "selfPresence";
        StringBuilder b = new StringBuilder("<" + tag + ">");
        if (other) b.append("<user uri=\"").append(esc(u.uri)).append("\"/>");
        b.append("<category name=\"state\"><state xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:type=\"aggregateState\">")
            .append("<availability>").append(availability(u)).append("</availability></state></category>");
        b.append("<category name=\"note\"><note><body type=\"personal\">").append(esc(u.note)).append("</body></note></category>");
        b.append("<category name=\"contactCard\"><contactCard><displayName>").append(esc(u.name)).append("</displayName><email>")
            .append(esc(u.email)).append("</email><title>").append(esc(u.title)).append("</title><company>").append(esc(u.company))
            .append("</company><office>").append(esc(u.office)).append("</office></contactCard></category>");
        b.append("<category name=\"userInformation\"><userInformation><phones>");
        for (String[] phone : u.phones)
        {
            b.append("<phone type=\"").append(esc(phone[0])).append("\"><displayString>").append(esc(phone[1]))
                .append("</displayString></phone>");
        }
        return b.append("</phones></userInformation></category></").append(tag).append(">").toString();
    }

    /** Tells u's sessions (selfPresence) and everybody subscribed to u (userPresence) u's presence. */
    private void showPresence(User u)
    {
        for (Session s : sessions.values())
        {
            if (s.user == u) queue(s, presence(u, false));
            if (s.subscriptions.contains(u.uri)) queue(s, presence(u, true));
        }
    }

    /** Ends a session: signed out or not polled any more. */
    private void drop(Session s)
    {
        sessions.remove(s.sid);
        for (Conference c : new ArrayList<Conference>(conferences.values()))
        {
            if (c.members.contains(s)) leave(c, s);
        }
        showPresence(s.user);
        notifyAll();
    }

    private void dropIdleSessions()
    {
        synchronized (this)
        {
            long now = System.currentTimeMillis();
            for (Session s : new ArrayList<Session>(sessions.values()))
            {
                if (s.polling == 0 && now - s.lastPoll > SESSION_TIMEOUT) drop(s);
            }
        }
    }

    // ---- events

    private void queue(Session s, String event)
    {
        s.events.addLast(event);
        notifyAll();
    }

    private void queueUser(User u, String event)
    {
        for (Session s : sessions.values())
        {
            if (s.user == u) queue(s, event);
        }
    }

    /** The long poll: drops what the client acknowledged, answers what is queued after it, waiting a while for some. */
    private String poll(Map<String, String> query, String ticket) throws HttpError, InterruptedException
    {
        synchronized (this)
        {
            Session s = session(query.get("Sid"), ticket);
            int ack;
            try
            {
                ack = Integer.parseInt(query.get("ackId"));
            }
            catch (NumberFormatException x)
            {
                throw new HttpError(400, "bad ackId");
            }
            s.polling++;
            try
            {
                while (s.acked < ack && !s.events.isEmpty())
                {
                    s.events.removeFirst();
                    s.acked++;
                }
                long until = System.currentTimeMillis() + POLL_HOLD;
                long left;
                while (running && s.events.isEmpty() && sessions.get(s.sid) == s && (left = until - System.currentTimeMillis()) > 0)
                {
                    wait(left);
                }
                if (sessions.get(s.sid) != s) throw new HttpError(482, "session ended");
                StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><cwaEvents xmlns=\"" + NS + "\" ackId=\""
                        + (s.acked + s.events.size()) + "\" pollWaitTime=\"" + POLL_WAIT + "\" sessionTimeout=\"" + SESSION_TIMEOUT + "\">");
                for (String event : s.events)
                {
                    b.append(event);
                }
                return b.append("</cwaEvents>").toString();
            }
            finally
            {
                s.polling--;
                s.lastPoll = System.currentTimeMillis();
            }
        }
    }

    // ---- XML

    private static String succeeded(String rid, String content)
    {
        return "<requestSucceeded" + ridAttribute(rid) + ">" + content + "</requestSucceeded>";
    }

    private static String accepted(String rid, String content)
    {
        return "<requestAccepted" + ridAttribute(rid) + ">" + content + "</requestAccepted>";
    }

    private static String failed(String rid)
    {
        return "<requestFailed" + ridAttribute(rid) + "/>";
    }

    private static String ridAttribute(String rid)
    {
        return rid == null ? "" : " rid=\"" + esc(rid) + "\"";
    }

    private String token()
    {
        return Long.toHexString(random.nextLong() & Long.MAX_VALUE) + Long.toHexString(random.nextLong() & Long.MAX_VALUE);
    }

    private static String esc(String s)
    {
        if (s == null) return "";
        StringBuilder b = new StringBuilder(s.length());
        for (char c : s.toCharArray())
        {
            switch (c)
            {
            case '&': b.append("&amp;"); break;
            case '<': b.append("&lt;"); break;
            case '>': b.append("&gt;"); break;
            case '"': b.append("&quot;"); break;
            default: b.append(c);
            }
        }
        return b.toString();
    }

    /** The child elements of e, all or those of the given name; none when e is null. */
    private static List<Element> children(Element e, String name)
    {
        List<Element> result = new ArrayList<Element>();
        for (Node n = e == null ? null : e.getFirstChild(); n != null; n = n.getNextSibling())
        {
            if (n instanceof Element && (name == null || name.equals(((Element) n).getTagName()))) result.add((Element) n);
        }
        return result;
    }

    private static Element child(Element e, String name)
    {
        List<Element> found = children(e, name);
        return found.isEmpty() ? null : found.get(0);
    }

    private static String text(Element e, String name)
    {
        Element c = child(e, name);
        return c == null ? null : c.getTextContent();
    }
}
