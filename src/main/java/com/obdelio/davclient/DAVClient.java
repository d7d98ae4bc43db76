package com.obdelio.davclient;

import HTTPClient.AuthorizationInfo;
import HTTPClient.AuthorizationPrompter;
import HTTPClient.CookieModule;
import HTTPClient.DefaultAuthHandler;
import HTTPClient.HTTPConnection;
import HTTPClient.HTTPResponse;
import HTTPClient.HttpOutputStream;
import HTTPClient.ModuleException;
import HTTPClient.NVPair;
import HTTPClient.ParseException;

import com.obdelio.util.StringUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URIComponent;
import com.obdelio.util.XMLText;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLResolver;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * Implementing Constants gives unqualified access to ALL_PROPERTIES, PROPERTY_NAMES,
 * RESOURCETYPE_PROP and LOCKDISCOVERY_PROP, which the PROPFIND, lock and resource-type code
 * compares against.
 */
public class DAVClient implements Constants
{
    public static final String VERSION = "1.0.7";

    static {
        // Enable deferred streamed writes (see HTTPConnection.Put).
        System.setProperty("HTTPClient.deferStreamed", "true");

        // Makes user interaction the default for every connection, which is how authentication
        // challenges reach the prompter registered in the next static block.
        HTTPConnection.setDefaultAllowUserInteraction(true);
    }

    /**
     * One prompter for the whole JVM, because DefaultAuthHandler holds it in a static setting
     * shared by all connections, not only this client's.
     */
    private static final AuthorizationPrompter authorizationPrompter;

    static {
        authorizationPrompter = new AuthorizationPrompterImpl();
        // Registered process-wide at class load, so every HTTPConnection in the JVM that asks for
        // credentials goes through AuthorizationPrompterImpl.
        DefaultAuthHandler.setAuthorizationPrompter(authorizationPrompter);

        // Disable cookies.
        CookieModule.setCookiePolicyHandler(null);

        // Resets the library's global SOCKS and HTTP proxy settings once at class load; each
        // constructor later sets them again for its own target through setProxyServers.
        clearProxyServers();
    }

    /**
     * Bridges the HTTPClient credential callback to java.net.Authenticator, so whatever default
     * Authenticator the application installed answers the server's challenge with host, port,
     * realm and scheme.
     */
    private static class AuthorizationPrompterImpl
        implements AuthorizationPrompter
    {
        @Override
        public NVPair getUsernamePassword(AuthorizationInfo info,
            boolean forProxy)
        {
            String host = info.getHost();
            int port = info.getPort();
            // The protocol handed to the Authenticator is always "http", whatever the connection's
            // protocol, and the forProxy flag is not passed on.
            String protocol = "http";
            String realm = info.getRealm();
            String scheme = info.getScheme();

            // Authenticator.requestPasswordAuthentication returns null when no default
            // Authenticator is installed or it declines, which leads to the null return below.
            PasswordAuthentication auth =
                Authenticator.requestPasswordAuthentication(
                    host, null, port, protocol, realm, scheme);

            if (auth != null) {
                String username = auth.getUserName();
                // The char array from PasswordAuthentication is turned into a String because
                // NVPair holds the pair as strings.
                String password = new String(auth.getPassword());

                return new NVPair(username, password);
            }

            // Null tells the caller that no credentials were obtained for this challenge.
            return null;
        }
    }

    /**
     * Used both as the charset of every XML request body and as the default URI encoding when none
     * is given.
     */
    private static final String REQUEST_ENCODING = "UTF-8";
    private static final String REQUEST_CONTENT_TYPE = "application/xml";

    /**
     * Only these statuses are named; every other code reaching a switch below falls into its
     * default branch and becomes a DAVException.
     */
    private static final int STATUS_OK = 200;
    private static final int STATUS_CREATED = 201;
    private static final int STATUS_NO_CONTENT = 204;
    /**
     * 207 Multi-Status carries one status per resource in an XML body, which the Multistatus
     * reader turns into errors or property lists.
     */
    private static final int STATUS_MULTISTATUS = 207;
    private static final int STATUS_NOT_FOUND = 404;

    /**
     * Lower-cased by the constructor, so it is always exactly "http" or "https".
     */
    public final String protocol;
    public final String host;
    /**
     * Already defaulted: a negative port passed to the constructor is stored as 80 or 443.
     */
    public final int port;
    /**
     * Kept as passed; initTopCollection probes its prefixes, and the top collection found may be
     * an ancestor of it.
     */
    public final String initialPath;
    /**
     * The single connection every request of this client goes through; its timeout is what
     * setTimeout and getTimeout change.
     */
    public final HTTPConnection httpClient;

    private String baseURL;

    /**
     * Decoded path of the first collection, walking down from "/", that answered OPTIONS with a
     * DAV header; it always ends in "/" and is null only while the constructor is still running.
     */
    private String topCollectionPath;
    /**
     * The DAV header of that collection split at commas and trimmed.
     */
    private String[] topCollectionFeatures;

    /**
     * Canonical charset name used to percent-encode and decode path segments; never null once the
     * constructor has called setURIEncoding.
     */
    private String uriEncoding;

    /**
     * Locks this client knows of, keyed by Lock.resource; keys may be stored with or without a
     * trailing slash, which lookupDirectLock allows for by trying both forms.
     */
    private HashMap<String,Lock> lockMap;
    /**
     * Cached snapshot of lockMap's values for getAllLocks; null means stale, and every change to
     * lockMap sets it back to null.
     */
    private Lock[] lockList;

    /**
     * Both StAX factories are shared by all requests of this client, so stream creation below
     * synchronizes on them.
     */
    private XMLInputFactory inputFactory;
    private XMLOutputFactory outputFactory;

    /**
     * When true, If and Destination headers carry only the encoded path instead of an absolute URL
     * built from baseURL.
     */
    private boolean useSimpleRefs;

    /**
     * When true, request lines, headers, XML bodies, statuses and response bodies are printed to
     * System.out.
     */
    private boolean trace;

    public DAVClient(String protocol, String host, int port,
                     String initialPath)
        throws IOException, DAVException
    {
        // A null URI encoding makes setURIEncoding fall back to UTF-8.
        this(protocol, host, port, initialPath, null);
    }

    public DAVClient(String protocol, String host, int port,
                     String initialPath, String uriEncoding)
        throws IOException, DAVException
    {
        // These asserts fire only when assertions are enabled; otherwise a null protocol, host or
        // initialPath fails later with a NullPointerException from toLowerCase, trim or checkPath.
        assert protocol != null;
        assert host != null;
        assert initialPath != null;

        // Lower-casing first lets "HTTPS" pass the check below and stores the normalised form in
        // the field.
        String proto = protocol.toLowerCase();

        if (!(proto.equals("http") || proto.equals("https"))) {
            throw new IllegalArgumentException(
                Msg.msg("illegalArgument", "protocol", proto));
        }

        // Surrounding spaces are dropped, and a host that is blank after trimming is rejected.
        String h = host.trim();

        if (h.length() == 0) {
            throw new IllegalArgumentException(
                Msg.msg("illegalArgument", "host", h));
        }

        int p = port;

        // Only negative ports are defaulted: -1 becomes 443 for https and 80 for http, while 0
        // stays 0 and is rejected by the range check.
        if (p < 0) {
            if (proto.equals("https")) {
                p = 443;
            } else {
                p = 80;
            }
        }

        // Valid range after defaulting is 2 to 65535, so 0, 1 and 65536 all raise
        // IllegalArgumentException.
        if (p < 2 || p > 65535) {
            throw new IllegalArgumentException(
                Msg.msg("illegalArgument", "port", Integer.toString(p)));
        }

        // topCollectionPath is still null here, so checkPath compares against "/": initialPath
        // must start with "/" and contain no "//", "." or ".." segments.
        if (!checkPath(initialPath)) {
            throw new IllegalArgumentException(
                Msg.msg("illegalArgument", "initialPath", initialPath));
        }

        this.protocol = proto;
        this.host = h;
        this.port = p;
        this.initialPath = initialPath;

        // Must precede initTopCollection, which encodes and decodes paths with this charset.
        setURIEncoding(uriEncoding);

        // The lock table starts empty, so the first requests carry no If headers.
        lockMap = new HashMap<String,Lock>();
        lockList = null;

        inputFactory = XMLInputFactory.newInstance();
        // Coalescing makes adjacent text and CDATA arrive as one event, so a property value is
        // read as a whole string.
        inputFactory.setProperty(XMLInputFactory.IS_COALESCING, true);
        // External entities are turned off, and the resolver below answers any entity the parser
        // still asks for with an empty stream, so response XML never makes the parser fetch
        // outside content.
        inputFactory.setProperty(
            XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        inputFactory.setXMLResolver(new XMLResolver() {
            @Override
            public Object resolveEntity(String publicID, String systemID,
                                        String baseURI, String namespace)
            {
                return new ByteArrayInputStream(new byte[0]);
            }
        });

        outputFactory = XMLOutputFactory.newInstance();
        // A repairing writer declares namespace prefixes by itself for elements and attributes
        // written with a namespace URI.
        outputFactory.setProperty(
            XMLOutputFactory.IS_REPAIRING_NAMESPACES, true);

        // The library keeps proxy settings globally, so they are set for this target before its
        // connection object is created.
        setProxyServers(proto, h, p);

        httpClient = new HTTPConnection(proto, h, p);

        // Uses the defaulted port, so the port always appears in the URL, even 80 or 443.
        baseURL = proto + "://" + h + ':' + p;

        // Runs last, after httpClient and the encoding exist; it throws when no DAV collection is
        // found, so a constructed client always has a top collection.
        initTopCollection();
    }

    /**
     * Clears the global SOCKS and HTTP proxy, then registers each '|'-separated entry of the
     * http.nonProxyHosts property as a host to reach without a proxy; entries the library cannot
     * parse are skipped.
     */
    private static void clearProxyServers()
    {
        HTTPConnection.setSocksServer(null, -1);
        HTTPConnection.setProxyServer(null, -1);

        String nonProxyHosts = System.getProperty("http.nonProxyHosts");

        if (nonProxyHosts != null) {
            String[] list = StringUtil.split(nonProxyHosts, '|');

            for (int i = 0; i < list.length; ++i) {
                try {
                    HTTPConnection.doProxyFor(list[i]);
                } catch (ParseException x) {
                    // Ignore
                }
            }
        }
    }

    /**
     * Asks the default ProxySelector which proxies apply to the target root URI and keeps the
     * first SOCKS and the first HTTP proxy it offers; DIRECT entries have no case and are passed
     * over.
     */
    private static void setProxyServers(String protocol, String host, int port)
    {
        Proxy socks = null;
        Proxy http = null;

        ProxySelector selector = ProxySelector.getDefault();

        // Cleared first so a proxy chosen for an earlier client is not kept when this target needs
        // none.
        HTTPConnection.setSocksServer(null, -1);
        HTTPConnection.setProxyServer(null, -1);

        try {
            // The URI has path "/" and the exact protocol, host and port, so the selector can
            // decide per scheme and host; a URISyntaxException leaves both proxies null and the
            // connection direct.
            URI uri =
                new URI(protocol, null, host, port, "/", null, null);
            List<Proxy> proxies = selector.select(uri);

            for (Proxy proxy : proxies) {
                Proxy.Type type = proxy.type();

                switch (type) {
                case SOCKS:
                    // Only the first proxy of each type is used; later ones in the selector's list
                    // are ignored.
                    if (socks == null) {
                        socks = proxy;
                    }
                    break;
                case HTTP:
                    if (http == null) {
                        http = proxy;
                    }
                    break;
                }
            }
        } catch (URISyntaxException x) {
            // Ignore
        }

        if (socks != null) {
            InetSocketAddress addr = (InetSocketAddress) socks.address();
            String socksServer = addr.getHostName();
            int socksPort = addr.getPort();

            // Do not set the SOCKS server again when it is the one
            // specified by the "socksProxyHost" system property.
            String property = System.getProperty("socksProxyHost");
            if (property == null || !socksServer.equals(property)) {
                HTTPConnection.setSocksServer(socksServer, socksPort);
            }
        }

        if (http != null) {
            InetSocketAddress addr = (InetSocketAddress) http.address();
            String proxyServer = addr.getHostName();
            int proxyPort = addr.getPort();

            // Unlike the SOCKS case, the HTTP proxy is always set when the selector offers one.
            HTTPConnection.setProxyServer(proxyServer, proxyPort);
        }
    }

    /**
     * Sends OPTIONS to "/", then to "/a/", "/a/b/" and so on for each segment of the encoded
     * initialPath, stopping at the first 200 or 204 response carrying a DAV header. For
     * "/dav/docs" it probes "/", "/dav/" and "/dav/docs/". Responses without that header,
     * including 3xx and 2xx, simply move on to the next prefix.
     */
    private void initTopCollection()
        throws IOException, DAVException
    {
        String path = "/";
        // The tokenizer reads the encoded path, so appended segments are already percent-encoded
        // and the request path is valid as sent; decode turns it back for storage.
        StringTokenizer st = new StringTokenizer(encode(initialPath), "/");
        DAVException.Error errors = null;

        try {
            while (true) {
                HTTPResponse rsp = httpClient.Options(path);

                int statusCode = rsp.getStatusCode();

                if (statusCode == STATUS_OK || statusCode == STATUS_NO_CONTENT) {
                    String val = rsp.getHeader("DAV");

                    if (val != null) {
                        // Because each probed path ends in "/", the stored top collection always
                        // ends in "/", which checkPath relies on.
                        topCollectionPath = decode(path);
                        topCollectionFeatures = features(val);
                        break;
                    }

                } else if (statusCode >= 400) {
                    // Only the first failing prefix is recorded, so the exception reports the
                    // earliest error even if deeper probes fail too.
                    if (errors == null) {
                        errors = new DAVException.Error(
                            decode(path), null, statusCode,
                            rsp.getReasonLine(), null);
                    }
                }

                // The loop ends after probing the full initialPath; a longer path is never tried.
                if (!st.hasMoreTokens()) {
                    break;
                }

                path += st.nextToken() + '/';
            }
        } catch (ModuleException x) {
            // Library ModuleExceptions are turned into IOException here, as in every other request
            // method below.
            throw new IOException(ThrowableUtil.detailedReason(x));
        }

        if (topCollectionPath == null) {
            if (errors == null) {
                // With no DAV header and no error status along the way, a 404 error naming
                // initialPath is built so the caller still gets a DAVException.
                errors = new DAVException.Error(
                    initialPath, null, STATUS_NOT_FOUND, "Not Found",
                    Msg.msg("noDAVResource"));
            }

            throw new DAVException(errors);
        }
    }

    /**
     * Writes every response header as "name: value" to standard error.
     */
    private void printHeaders(HTTPResponse rsp)
        throws IOException, ModuleException
    {
        Enumeration<String> names = rsp.listHeaders();

        while (names.hasMoreElements()) {
            String name = names.nextElement();
            String value = rsp.getHeader(name);

            System.err.println(name + ": " + value);
        }
    }

    /**
     * Splits on commas and trims each token, so "1, 2, access-control" gives "1", "2" and
     * "access-control"; an empty header gives an empty array.
     */
    private static String[] features(String listOfFeatures)
    {
        StringTokenizer st = new StringTokenizer(listOfFeatures, ",");

        String[] features = new String[st.countTokens()];

        for (int i = 0; i < features.length; ++i) {
            String tok = st.nextToken();
            features[i] = tok.trim();
        }

        return features;
    }

    public String getTopCollectionPath()
    {
        // Null cannot be seen by callers, since the constructor throws before returning when no
        // top collection is found.
        return topCollectionPath;
    }
    public String[] getTopCollectionFeatures()
    {
        // Returns the stored array itself, so changes the caller makes to it are seen by later
        // calls.
        return topCollectionFeatures;
    }

    /**
     * Null selects UTF-8; any other name is replaced by its canonical form, so "utf8" is stored as
     * "UTF-8". An illegal or unsupported name becomes IllegalArgumentException.
     */
    public synchronized void setURIEncoding(String uriEncoding)
    {
        if (uriEncoding == null) {
            uriEncoding = REQUEST_ENCODING;

        } else {
            try {
                uriEncoding = Charset.forName(uriEncoding).name();
            } catch (Exception x) {
                throw new IllegalArgumentException(
                    Msg.msg("unsupportedEncoding", uriEncoding));
            }
        }

        this.uriEncoding = uriEncoding;
    }
    public synchronized String getURIEncoding()
    {
        return uriEncoding;
    }

    public synchronized void setTrace(boolean trace)
    {
        this.trace = trace;
    }
    public synchronized boolean getTrace()
    {
        return trace;
    }

    public synchronized void setUseSimpleRefs(boolean useSimpleRefs)
    {
        this.useSimpleRefs = useSimpleRefs;
    }
    public synchronized boolean getUseSimpleRefs()
    {
        return useSimpleRefs;
    }

    /**
     * Negative values are stored as 0; the value is passed straight to the shared connection.
     */
    public synchronized void setTimeout(int milliseconds)
    {
        if (milliseconds < 0) {
            milliseconds = 0;
        }

        httpClient.setTimeout(milliseconds);
    }
    public synchronized int getTimeout()
    {
        return httpClient.getTimeout();
    }

    /**
     * Accepts only 200 and 204. On any other status it closes the body stream before raising the
     * error. On success the returned Content holds the live response, and the body is read later
     * through openContent.
     */
    public synchronized Content get(String path)
        throws IOException, DAVException
    {
        assert path != null;

        if (!checkPath(path)) {
            throw new IllegalArgumentException(
                Msg.msg("illegalArgument", "path", path));
        }

        try {
            if (trace) {
                System.out.println("--> GET " + encode(path));
            }

            // The caller passes a decoded path; encode percent-encodes it here just before
            // sending.
            HTTPResponse rsp = httpClient.Get(encode(path));
            int statusCode = rsp.getStatusCode();

            if (trace) {
                System.out.println("<-- " + statusCode);
            }

            if (statusCode != STATUS_OK && statusCode != STATUS_NO_CONTENT) {
                rsp.getInputStream().close();

                DAVException.Error errors = new DAVException.Error(
                    path, null, statusCode, rsp.getReasonLine(), null);
                throw new DAVException(errors);
            }

            return new HTTPContent(rsp);

        } catch (ModuleException x) {
            throw new IOException(ThrowableUtil.detailedReason(x));
        }
    }

    /**
     * Same checks as get, but a HEAD response has no body to close; the returned Content is useful
     * for its type, length and date headers.
     */
    public synchronized Content head(String path)
        throws IOException, DAVException
    {
        assert path != null;

        if (!checkPath(path)) {
            throw new IllegalArgumentException(
                Msg.msg("illegalArgument", "path", path));
        }

        try {
            if (trace) {
                System.out.println("--> HEAD " + encode(path));
            }

            HTTPResponse rsp = httpClient.Head(encode(path));
            int statusCode = rsp.getStatusCode();

            if (trace) {
                System.out.println("<-- " + statusCode);
            }

            if (statusCode != STATUS_OK && statusCode != STATUS_NO_CONTENT) {
                DAVException.Error errors = new DAVException.Error(
                    path, null, statusCode, rsp.getReasonLine(), null);
                throw new DAVException(errors);
            }

            return new HTTPContent(rsp);

        } catch (ModuleException x) {
            throw new IOException(ThrowableUtil.detailedReason(x));
        }
    }

    public PropertyList[] propfind(String path, QName[] properties, int depth)
        throws IOException, DAVException
    {
        // Plain PROPFIND with lockResource false.
        return propfind(path, properties, depth, false);
    }

    /**
     * Sends a PROPFIND whose body lists the requested names, or the special all-properties or
     * names-only request. Only 207 is a success status. Per-resource errors inside the multistatus
     * body are thrown as one DAVException, and otherwise one PropertyList per resource described
     * is returned.
     */
    public synchronized PropertyList[] propfind(
        String path, QName[] properties, int depth, boolean lockResource)
        throws IOException, DAVException
    {
        assert path != null;

        if (!checkPath(path)) {
            throw new IllegalArgumentException(
                Msg.msg("illegalArgument", "path", path));
        }

        assert properties != null;
        // An empty array is allowed only when it is the ALL_PROPERTIES or PROPERTY_NAMES constant
        // itself. The comparisons here and below are identity tests, so callers must pass the
        // constants, not copies of them.
        assert properties.length > 0 || properties == ALL_PROPERTIES ||
            properties == PROPERTY_NAMES;

        // Each local name must pass XMLText.isNCName before anything is sent, so a bad name fails
        // with IllegalArgumentException instead of a server error; for the empty constant arrays
        // the loop does nothing.
        for (QName p : properties) {
            String name = p.getLocalPart();

            if (!XMLText.isNCName(name)) {
                throw new IllegalArgumentException(
                    Msg.msg("badPropertyName", name));
            }
        }

        // depthHeader maps 0 or less to "0", 1 to "1" and anything larger to "infinity".
        NVPair[] reqHeaders = {
            new NVPair("Content-Type", REQUEST_CONTENT_TYPE),
            depthHeader(depth)
        };

        Propfind propfind = new Propfind(properties);

        if (trace) {
            System.out.println("--> PROPFIND " + encode(path));

            for (NVPair h : reqHeaders) {
                System.out.println("--> " + h.getName() + ": " + h.getValue());
            }

            System.out.println("--> " + propfind.toString());
        }

        // Created before the request so the same parser settings, including the URI encoding used
        // to decode hrefs, serve the read below.
        Multistatus multistatus = new Multistatus(uriEncoding, lockResource);

        try {
            HTTPResponse rsp = extensionMethod(
                "PROPFIND", encode(path), propfind, reqHeaders);

            int statusCode = rsp.getStatusCode();

            if (trace) {
                System.out.println("<-- " + statusCode);
            }

            // A plain 200 counts as a failure here, because the property data is expected only in
            // a 207 body.
            if (statusCode != STATUS_MULTISTATUS) {
                DAVException.Error errors = new DAVException.Error(
                    path, null, statusCode, rsp.getReasonLine(), null);
                throw new DAVException(errors);
            }

            readResponse(multistatus, rsp.getInputStream());

        } catch (ModuleException x) {
            throw new IOException(ThrowableUtil.detailedReason(x));
        }

        // A 207 can still report failures for some resources; any such error fails the whole call.
        if (multistatus.containsError()) {
            throw new DAVException(multistatus.getErrors());

        } else {
            // The identity test tells the reader whether only names were requested.
            return multistatus.getPropertyLists(properties == PROPERTY_NAMES);
        }
    }

    public void proppatch(String path, Property[] properties)
        throws IOException, DAVException
    {
        // Plain PROPPATCH with lockResource false.
        proppatch(path, properties, false);
    }

    /**
     * Sends a property update for one resource. An If header is added when the resource or a deep
     * ancestor is locked here. 200, 201 and 204 count as success without reading a body, and a 207
     * body fails the call only if it contains an error.
     */
    public synchronized void proppatch(
        String path, Property[] properties, boolean lockResource)
        throws IOException, DAVException
    {
        ArrayList<NVPair> reqHeaders = new ArrayList<NVPair>();

        assert path != null;

        if (!checkPath(path)) {
            throw new IllegalArgumentException(
                Msg.msg("illegalArgument", "path", path));
        }

        assert properties != null;
        // Unlike propfind, an empty property array is never allowed here.
        assert properties.length > 0;

        for (Property p : properties) {
            String name = p.name.getLocalPart();

            if (!XMLText.isNCName(name)) {
                throw new IllegalArgumentException(
                    Msg.msg("badPropertyName", name));
            }
        }

        reqHeaders.add(
            new NVPair("Content-Type", REQUEST_CONTENT_TYPE));

        // This PROPPATCH may be making changes to a resource that is
        // locked.

        Lock lock = lookupLock(path);

        if (lock != null) {
            // The tagged list names the lock's own resource, which may be an ancestor holding a
            // deep lock rather than path itself.
            reqHeaders.add(ifHeader(lock.resource, lock.id));
        }

        NVPair[] reqHdrs = reqHeaders.toArray(new NVPair[reqHeaders.size()]);

        Propertyupdate propertyupdate = new Propertyupdate(properties);

        if (trace) {
            System.out.println("--> PROPPATCH " + encode(path));

            for (NVPair h: reqHdrs) {
                System.out.println("--> " + h.getName() + ": " + h.getValue());
            }

            System.out.println("--> " + propertyupdate.toString());
        }

        try {
            HTTPResponse rsp = extensionMethod(
                "PROPPATCH", encode(path), propertyupdate, reqHdrs);

            int statusCode = rsp.getStatusCode();

            if (trace) {
                System.out.println("<-- " + statusCode);
            }

            switch (statusCode) {
            case STATUS_OK:
            case STATUS_CREATED:
            case STATUS_NO_CONTENT:
                break; // OK

            case STATUS_MULTISTATUS:
                Multistatus multistatus = new Multistatus(uriEncoding, lockResource);
                readResponse(multistatus, rsp.getInputStream());

                if (multistatus.containsError()) {
                    throw new DAVException(multistatus.getErrors());
                }
                break;

            default:
                DAVException.Error errors = new DAVException.Error(
                    path, null, statusCode, rsp.getReasonLine(), null);
                throw new DAVException(errors);
            }

        } catch (ModuleException x) {
            throw new IOException(ThrowableUtil.detailedReason(x));
        }
    }

    /**
     * Uploads content with a streamed PUT. The request is started first and the body is then
     * written into its output stream. Locks on the resource and on a shallow-locked parent are
     * sent as one If header. A PersistentContent may be sent a second time after a socket failure
     * or when the library asks for a retry. 200, 201 and 204 count as success.
     */
    public synchronized void put(String path, Content content)
        throws IOException, DAVException
    {
        boolean retryContent = false;
        byte[] buf = new byte[8192];
        // This local list shadows the lockList field; it only gathers locks for the If header.
        ArrayList<Lock> lockList = new ArrayList<Lock>();
        ArrayList<NVPair> reqHeaders = new ArrayList<NVPair>();

        assert path != null;

        if (!checkPath(path)) {
            throw new IllegalArgumentException(
                Msg.msg("illegalArgument", "path", path));
        }

        String contentType = content.getContentType();

        if (contentType != null) {
            reqHeaders.add(new NVPair("Content-Type", contentType));
        }

        long contentLength = content.getContentLength();

        // HttpOutputStream takes an int length, so content longer than Integer.MAX_VALUE is
        // refused before any request.
        if (contentLength > Integer.MAX_VALUE) {
            throw new IOException(Msg.msg("contentLengthLimit"));
        }

        // Pass the lock on the resource itself and the shallow lock on
        // its parent, if any.

        Lock lock = lookupLock(path);

        if (lock != null) {
            lockList.add(lock);
        }

        // The parent's lock is needed only if it is shallow; a deep parent lock is already what
        // lookupLock(path) returned when the resource has no lock of its own.
        lock = lookupLock(parent(path));

        if (lock != null && !lock.isDeep) {
            lockList.add(lock);
        }

        if (lockList.size() > 0) {
            reqHeaders.add(ifHeader(
                lockList.toArray(new Lock[lockList.size()])));
        }

        NVPair[] reqHdrs = reqHeaders.toArray(new NVPair[reqHeaders.size()]);

        if (trace) {
            System.out.println("--> PUT " + encode(path));

            for (NVPair h: reqHdrs) {
                System.out.println("--> " + h.getName() + ": " + h.getValue());
            }
        }

        try {
            int statusCode;
            HTTPResponse rsp;
            HttpOutputStream out;

            // Opened before the request starts; the finally block below closes it on every path.
            InputStream in = content.openContent();

            // A known positive length gives a fixed-length stream; zero or unknown (negative)
            // lengths use a stream without a declared length.
            if (contentLength > 0) {
                out = new HttpOutputStream((int) contentLength);
            } else {
                out = new HttpOutputStream();
            }

            int nread;

            try {
                // With deferred streamed writes enabled in the static block, Put returns before
                // the body is written, and the bytes copied below become the request body.
                rsp = httpClient.Put(encode(path), out, reqHdrs);

                while ((nread = in.read(buf)) != -1) {
                    if (nread > 0) {
                        try {
                            out.write(buf, 0, nread);

                        } catch (SocketException x) {
                            // A SocketException while writing is retried only for
                            // PersistentContent, which can be reopened and read from the start;
                            // other content rethrows it.
                            if (content instanceof PersistentContent) {
                                // Persistent content can be sent again.
                                retryContent = true;
                                break;

                            } else {
                                throw x;
                            }
                        }
                    }
                }

                // A failed stream is not flushed; it is dropped and a fresh one is used for the
                // retry.
                if (!retryContent) {
                    out.flush();
                }
            } finally {
                in.close();
            }

            if (retryContent) {
                if (trace) {
                    System.out.println("Retrying request...");
                }

                // The retry repeats the whole request on a new stream, and writeContent reopens
                // the content from its first byte.
                if (contentLength > 0) {
                    out = new HttpOutputStream((int) contentLength);
                } else {
                    out = new HttpOutputStream();
                }

                rsp = httpClient.Put(encode(path), out, reqHdrs);
                writeContent(content, out);
            }

            // Closing the output stream completes the request body, and only afterwards is the
            // status read.
            out.close();

            // retryRequest() reports that the library wants the request sent again; only
            // PersistentContent is resent, other content keeps the first response.
            if (rsp.retryRequest() && content instanceof PersistentContent) {
                // Persistent content may be "reloaded" and resent.
                if (trace) {
                    statusCode = rsp.getStatusCode();
                    System.out.println("<-- " + statusCode);
                    System.out.println("Retrying request...");
                }

                rsp = httpClient.Put(encode(path), out, reqHdrs);
                writeContent(content, out);

                out.close();
            }

            // The status is read from whichever response was sent last, first or retried.
            statusCode = rsp.getStatusCode();

            if (trace) {
                System.out.println("<-- " + statusCode);
            }

            if (statusCode != STATUS_OK &&
                statusCode != STATUS_NO_CONTENT &&
                statusCode != STATUS_CREATED) {
                DAVException.Error errors = new DAVException.Error(
                    path, null, statusCode, rsp.getReasonLine(), null);
                throw new DAVException(errors);
            }

        } catch (ModuleException x) {
            throw new IOException(ThrowableUtil.detailedReason(x));
        }
    }

    /**
     * Copies the content into out in 8 KiB chunks and flushes, closing the content's stream even
     * when writing fails; out itself stays open for the caller to close.
     */
    static void writeContent(Content content, OutputStream out)
        throws IOException
    {
        InputStream in = content.openContent();
        byte[] buf = new byte[8192];
        int nread;

        try {
            while ((nread = in.read(buf)) != -1) {
                if (nread > 0) {
                    out.write(buf, 0, nread);
                }
            }

            out.flush();
        } finally {
            in.close();
        }
    }

    /**
     * Creates a collection, sending the same lock set as put. Only 201 counts as success. A 207
     * body is always raised as an error, because this method accepts no success status that comes
     * with a body.
     */
    public synchronized void mkcol(String path)
        throws IOException, DAVException
    {
        ArrayList<Lock> lockList = new ArrayList<Lock>();
        // An empty header array is sent when no lock applies.
        NVPair[] reqHdrs = new NVPair[0];

        assert path != null;

        if (!checkPath(path)) {
            throw new IllegalArgumentException(
                Msg.msg("illegalArgument", "path", path));
        }

        // Same locks as in put().

        Lock lock = lookupLock(path);

        if (lock != null) {
            lockList.add(lock);
        }

        lock = lookupLock(parent(path));

        if (lock != null && !lock.isDeep) {
            lockList.add(lock);
        }

        if (lockList.size() > 0) {
            ArrayList<NVPair> reqHeaders = new ArrayList<NVPair>();
            reqHeaders.add(ifHeader(
                lockList.toArray(new Lock[lockList.size()])));

            reqHdrs = reqHeaders.toArray(new NVPair[reqHeaders.size()]);
        }

        if (trace) {
            System.out.println("--> MKCOL " + encode(path));

            for (NVPair h: reqHdrs) {
                System.out.println("--> " + h.getName() + ": " + h.getValue());
            }
        }

        try {
            HTTPResponse rsp =
                extensionMethod("MKCOL", encode(path), null, reqHdrs);

            int statusCode = rsp.getStatusCode();

            if (trace) {
                System.out.println("<-- " + statusCode);
            }

            switch (statusCode) {
            case STATUS_CREATED:
                break; // OK

            case STATUS_MULTISTATUS:
                Multistatus multistatus = new Multistatus(uriEncoding);
                readResponse(multistatus, rsp.getInputStream());

                throw new DAVException(multistatus.getErrors());

            default:
                DAVException.Error errors = new DAVException.Error(
                    path, null, statusCode, rsp.getReasonLine(), null);
                throw new DAVException(errors);
            }

        } catch (ModuleException x) {
            throw new IOException(ThrowableUtil.detailedReason(x));
        }
    }

    /**
     * Deletes a resource after gathering the locks that apply: its own, a shallow lock on its
     * parent, and, for a collection without a deep lock of its own, every known lock below it. On
     * success the table entries at or below path are forgotten.
     */
    public synchronized void delete(String path)
        throws IOException, DAVException
    {
        ArrayList<Lock> lockList = new ArrayList<Lock>();
        NVPair[] reqHdrs = new NVPair[0];

        assert path != null;

        if (!checkPath(path)) {
            throw new IllegalArgumentException(
                Msg.msg("illegalArgument", "path", path));
        }

        // Same locks as in put()/mkcol(), plus the member locks of a
        // collection.

        Lock lock = lookupLock(path);

        if (lock != null) {
            lockList.add(lock);
        }

        lock = lookupLock(parent(path));

        if (lock != null && !lock.isDeep) {
            lockList.add(lock);
        }

        // isCollection costs an extra depth-0 PROPFIND before the DELETE.
        if (isCollection(path)) {
            lock = lookupLock(path);

            if (lock == null || !lock.isDeep) {
                lockList.addAll(lookupMemberLocks(path));
                // No direct Infinity lock, so loop through each member.
            }
        }

        if (lockList.size() > 0) {
            ArrayList<NVPair> reqHeaders = new ArrayList<NVPair>();
            reqHeaders.add(ifHeader(
                lockList.toArray(new Lock[lockList.size()])));

            reqHdrs = reqHeaders.toArray(new NVPair[reqHeaders.size()]);
        }

        if (trace) {
            System.out.println("--> DELETE " + encode(path));

            for (NVPair h: reqHdrs) {
                System.out.println("--> " + h.getName() + ": " + h.getValue());
            }
        }

        try {
            HTTPResponse rsp = httpClient.Delete(encode(path), reqHdrs);
            int statusCode = rsp.getStatusCode();

            // DELETE goes through httpClient.Delete rather than extensionMethod, so the single
            // resend after a 3xx status is repeated here; the second response is used whatever its
            // status.
            if (statusCode / 100 == 3) {
                // Redirected: send the request once more.
                if (trace) {
                    System.out.println("<-- " + statusCode);
                    System.out.println("Retrying request...");
                }

                rsp = httpClient.Delete(encode(path), reqHdrs);
                statusCode = rsp.getStatusCode();
            }

            if (trace) {
                System.out.println("<-- " + statusCode);
            }

            switch (statusCode) {
            case STATUS_OK:
            case STATUS_NO_CONTENT:
                break; // OK

            case STATUS_MULTISTATUS:
                Multistatus multistatus = new Multistatus(uriEncoding);
                readResponse(multistatus, rsp.getInputStream());

                throw new DAVException(multistatus.getErrors());

            default:
                DAVException.Error errors = new DAVException.Error(
                    path, null, statusCode, rsp.getReasonLine(), null);
                throw new DAVException(errors);
            }

        } catch (ModuleException x) {
            throw new IOException(ThrowableUtil.detailedReason(x));
        }

        // Only locks whose resource string is at least as long as path are dropped: deleting
        // "/a/b" removes "/a/b/" and "/a/b/c" but keeps a shallow lock on "/a/" or a deep ancestor
        // lock.
        if (lockList.size() > 0) {
            int len = path.length();

            for (Lock l : lockList) {
                if (l.resource.length() >= len) {
                    removeLock(l.resource);
                }
            }
        }
    }

    /**
     * False both for a non-collection and when the resource type cannot be found, such as when
     * PROPFIND fails.
     */
    private boolean isCollection(String path)
        throws IOException
    {
        Resourcetype result = resourcetype(path);
        return result != null && result.isCollection;
    }

    /**
     * Reads the resourcetype property with a depth-0 PROPFIND. Any DAVException, such as a missing
     * resource, yields null, while IOException still propagates. Only the first PropertyList
     * returned is inspected.
     */
    private Resourcetype resourcetype(String path)
        throws IOException
    {
        QName[] properties = { RESOURCETYPE_PROP };

        PropertyList[] propertyLists;

        try {
            propertyLists = propfind(path, properties, 0);
        } catch (DAVException x) {
            return null;
        }

        Resourcetype result = null;

        if (propertyLists.length > 0) {
            Property[] resources = propertyLists[0].properties;

            for (Property r : resources) {
                if (r.name.equals(RESOURCETYPE_PROP)) {
                    // The property value is cast to Resourcetype, the object the response reader
                    // produces for this property.
                    result  = (Resourcetype) r.value;
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Copies from to to, with Depth "infinity" when recursive and "0" otherwise, and an Overwrite
     * header of T or F. Only destination locks go into the If header. On success, destination
     * locks at or below to that the server no longer reports are forgotten.
     */
    public synchronized void copy(
        String from, String to, boolean overwrite, boolean recursive)
        throws IOException, DAVException
    {
        ArrayList<Lock> lockList = new ArrayList<Lock>();
        ArrayList<NVPair> reqHeaders = new ArrayList<NVPair>();

        assert from != null;

        if (!checkPath(from)) {
            throw new IllegalArgumentException(
                Msg.msg("illegalArgument", "from", from));
        }

        assert to != null;

        if (!checkPath(to)) {
            throw new IllegalArgumentException(
                Msg.msg("illegalArgument", "to", to));
        }

        reqHeaders.add(destinationHeader(to));

        // depthHeader turns 2 into "infinity"; any value above 1 would do the same.
        reqHeaders.add(depthHeader(recursive ? 2 : 0));

        reqHeaders.add(overwriteHeader(overwrite));

        Lock lock = lookupLock(to);

        if (lock != null) {
            lockList.add(lock);
        }

        // One more PROPFIND tells which destination locks matter: a missing destination needs its
        // parent's shallow lock, and an existing collection needs its members' locks.
        Resourcetype destination = resourcetype(to);

        if (destination == null) {
            lock = lookupLock(parent(to));

            if (lock != null && !lock.isDeep) {
                lockList.add(lock);
            }

        } else if (destination.isCollection) {
            // An existing destination collection: its member locks are
            // needed too.

            lock = lookupLock(to);

            if (lock == null || !lock.isDeep) {
                lockList.addAll(lookupMemberLocks(to));
                // No direct Infinity lock, so loop through each member.
            }
        }

        if (lockList.size() > 0) {
            reqHeaders.add(ifHeader(
                lockList.toArray(new Lock[lockList.size()])));
        }

        NVPair[] reqHdrs = reqHeaders.toArray(new NVPair[reqHeaders.size()]);

        if (trace) {
            System.out.println("--> COPY " + encode(from));

            for (NVPair h: reqHdrs) {
                System.out.println("--> " + h.getName() + ": " + h.getValue());
            }
        }

        try {
            HTTPResponse rsp =
                extensionMethod("COPY", encode(from), null, reqHdrs);

            int statusCode = rsp.getStatusCode();

            if (trace) {
                System.out.println("<-- " + statusCode);
            }

            switch (statusCode) {
            case STATUS_OK:
            case STATUS_NO_CONTENT:
            case STATUS_CREATED:
                break; // OK

            case STATUS_MULTISTATUS:
                Multistatus multistatus = new Multistatus(uriEncoding);
                readResponse(multistatus, rsp.getInputStream());

                throw new DAVException(multistatus.getErrors());

            default:
                DAVException.Error errors = new DAVException.Error(
                    from, null, statusCode, rsp.getReasonLine(), null);
                throw new DAVException(errors);
            }
        } catch (ModuleException x) {
            throw new IOException(ThrowableUtil.detailedReason(x));
        }

        // Each destination lock at or below to is checked against the server with checkLock; only
        // those it no longer lists are dropped, while shorter ancestor and parent locks are kept
        // without a request.
        if (lockList.size() > 0) {
            // Forget the destination locks which no longer exist on the
            // server.

            int len = to.length();

            for (Lock l : lockList) {
                if (l.resource.length() >= len) {
                    if (!checkLock(l)) {
                        removeLock(l.resource);
                    }
                }
            }
        }
    }

    /**
     * Sends a depth-0 PROPFIND for lockdiscovery on the lock's resource and returns true if any
     * active lock there has the same id. A lone 404 error means the resource is gone and gives
     * false. Other DAVExceptions propagate, and a missing lockdiscovery property also gives false.
     */
    private boolean checkLock(Lock lock)
        throws IOException, DAVException
    {
        QName[] properties = { LOCKDISCOVERY_PROP };

        Lock[] activeLocks = null;

        PropertyList[] propertyLists;

        try {
            propertyLists = propfind(lock.resource, properties, 0);
        } catch (DAVException x) {
            if (x.errors.length == 1 && x.errors[0].statusCode == STATUS_NOT_FOUND) {
                // Resource does not exist.
                return false;
            }
            throw x;
        }

        if (propertyLists.length > 0) {
            Property[] resources = propertyLists[0].properties;

            for (Property r : resources) {
                if (r.name.equals(LOCKDISCOVERY_PROP)) {
                    activeLocks  = (Lock[]) r.value;
                    break;
                }
            }
        }

        if (activeLocks != null) {
            for (int i = 0; i < activeLocks.length; ++i) {
                if (activeLocks[i].id.equals(lock.id)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Moves from to to in one request whose If header joins source locks and destination locks.
     * The source locks are its own lock, a shallow parent lock and member locks. The destination
     * locks are its own lock, a shallow parent lock when it does not exist yet, or member locks
     * when it is a collection. After success the table is pruned on both sides.
     */
    public synchronized void move(String from, String to, boolean overwrite)
        throws IOException, DAVException
    {
        ArrayList<Lock> lockList = new ArrayList<Lock>();
        // Kept apart from the source list because the pruning rules for the two sides differ after
        // the move.
        ArrayList<Lock> destinationLockList = new ArrayList<Lock>();
        ArrayList<NVPair> reqHeaders = new ArrayList<NVPair>();

        assert from != null;

        if (!checkPath(from)) {
            throw new IllegalArgumentException(
                Msg.msg("illegalArgument", "from", from));
        }

        assert to != null;

        if (!checkPath(to)) {
            throw new IllegalArgumentException(
                Msg.msg("illegalArgument", "to", to));
        }

        reqHeaders.add(destinationHeader(to));

        reqHeaders.add(overwriteHeader(overwrite));

        Lock lock = lookupLock(from);

        if (lock != null) {
            lockList.add(lock);
        }

        lock = lookupLock(parent(from));

        if (lock != null && !lock.isDeep) {
            lockList.add(lock);
        }

        if (isCollection(from)) {
            lock = lookupLock(from);

            if (lock == null || !lock.isDeep) {
                lockList.addAll(lookupMemberLocks(from));
                // No direct Infinity lock, so loop through each member.
            }
        }

        lock = lookupLock(to);

        if (lock != null) {
            destinationLockList.add(lock);
        }

        Resourcetype destination = resourcetype(to);

        if (destination == null) {
            String parent = parent(to);

            // When both paths share a parent, that parent's shallow lock is already in the source
            // list and is not added a second time.
            if (!parent.equals(parent(from))) {
                lock = lookupLock(parent);

                if (lock != null && !lock.isDeep) {
                    destinationLockList.add(lock);
                }
            }

        } else if (destination.isCollection) {
            lock = lookupLock(to);

            if (lock == null || !lock.isDeep) {
                destinationLockList.addAll(lookupMemberLocks(to));
                // No direct Infinity lock, so loop through each member.
            }
        }

        if (lockList.size() > 0 || destinationLockList.size() > 0) {
            ArrayList<Lock> both = new ArrayList<Lock>(lockList);
            both.addAll(destinationLockList);

            reqHeaders.add(ifHeader(
                both.toArray(new Lock[both.size()])));
        }

        NVPair[] reqHdrs = reqHeaders.toArray(new NVPair[reqHeaders.size()]);

        if (trace) {
            System.out.println("--> MOVE " + encode(from));

            for (NVPair h: reqHdrs) {
                System.out.println("--> " + h.getName() + ": " + h.getValue());
            }
        }

        try {
            HTTPResponse rsp =
                extensionMethod("MOVE", encode(from), null, reqHdrs);

            int statusCode = rsp.getStatusCode();

            if (trace) {
                System.out.println("<-- " + statusCode);
            }

            switch (statusCode) {
            case STATUS_OK:
            case STATUS_NO_CONTENT:
            case STATUS_CREATED:
                break; // OK

            case STATUS_MULTISTATUS:
                Multistatus multistatus = new Multistatus(uriEncoding);
                readResponse(multistatus, rsp.getInputStream());

                throw new DAVException(multistatus.getErrors());

            default:
                DAVException.Error errors = new DAVException.Error(
                    from, null, statusCode, rsp.getReasonLine(), null);
                throw new DAVException(errors);
            }
        } catch (ModuleException x) {
            throw new IOException(ThrowableUtil.detailedReason(x));
        }

        // Everything at or below from has moved away, so those entries are dropped without asking
        // the server.
        if (lockList.size() > 0) {
            int len = from.length();

            for (Lock l : lockList) {
                if (l.resource.length() >= len) {
                    removeLock(l.resource);
                }
            }
        }

        if (destinationLockList.size() > 0) {
            int len = to.length();

            for (Lock l : destinationLockList) {
                int len2 = l.resource.length();

                // Ancestor locks, whose resource string is shorter than to, are kept. The lock
                // whose string length equals to is kept only if checkLock still finds it. Longer
                // member paths, including "/x/y/" for to "/x/y", are dropped.
                if (len2 < len || (len2 == len && checkLock(l))) {
                    continue;
                }

                removeLock(l.resource);
            }
        }
    }

    /**
     * Sends a LOCK with a lockinfo body, a Depth of "0" or "infinity", and a Timeout header. On
     * 200 or 201 it requires both a Lock-Token header and a lockdiscovery property in the body. It
     * then picks or builds the Lock, stores it in the table under its resource and returns it.
     */
    public synchronized Lock lock(
        String path, boolean exclusive, boolean recursive,
        int seconds, String who)
        throws IOException, DAVException
    {
        assert path != null;

        if (!checkPath(path)) {
            throw new IllegalArgumentException(
                Msg.msg("illegalArgument", "path", path));
        }

        NVPair[] reqHeaders = {
            new NVPair("Content-Type", REQUEST_CONTENT_TYPE),
            depthHeader(recursive ? 2 : 0),
            timeoutHeader(seconds)
        };

        // The lockinfo body is built from the negated exclusive flag and the owner text who.
        Lockinfo lockinfo = new Lockinfo(!exclusive, who);

        if (trace) {
            System.out.println("--> LOCK " + encode(path));

            for (NVPair h : reqHeaders) {
                System.out.println("--> " + h.getName() + ": " + h.getValue());
            }

            System.out.println("--> " + lockinfo.toString());
        }

        String lockToken = null;
        Lock[] lockList = null;

        try {
            HTTPResponse rsp =
                extensionMethod("LOCK", encode(path), lockinfo, reqHeaders);

            int statusCode = rsp.getStatusCode();

            if (trace) {
                System.out.println("<-- " + statusCode);
            }

            switch (statusCode) {
            case STATUS_OK:
            case STATUS_CREATED:
                // A missing Lock-Token header is an IOException even though the status reported
                // success.
                lockToken = rsp.getHeader("Lock-Token");

                if (lockToken == null) {
                    throw new IOException(Msg.msg("noLockToken"));
                }

                // The response body is a prop element for this path, read into Prop instead of a
                // multistatus.
                Prop prop = new Prop(path);
                readResponse(prop, rsp.getInputStream());

                lockList = getLockdiscovery(prop);

                if (lockList == null || lockList.length == 0) {
                    throw new IOException(Msg.msg("noLockdiscovery"));
                }

                break; // OK

            case STATUS_MULTISTATUS:
                Multistatus multistatus = new Multistatus(uriEncoding);
                readResponse(multistatus, rsp.getInputStream());

                throw new DAVException(multistatus.getErrors());

            default:
                DAVException.Error errors = new DAVException.Error(
                    path, null, statusCode, rsp.getReasonLine(), null);
                throw new DAVException(errors);
            }

        } catch (ModuleException x) {
            throw new IOException(ThrowableUtil.detailedReason(x));
        }

        if (trace) {
            System.out.println("<-- Lock-Token: " + lockToken);
        }

        // The header must be wrapped in angle brackets, which are stripped: "<urn:t1>" becomes
        // "urn:t1", the form stored in Lock.id and later wrapped again by lockTokenHeader and
        // taggedList.
        if (!lockToken.startsWith("<") || !lockToken.endsWith(">")) {
            throw new IOException(Msg.msg("badLockToken", lockToken));
        }

        lockToken = lockToken.substring(1, lockToken.length() - 1);

        Lock lock = findLock(lockToken, lockList);

        // If the server's lockdiscovery lists several locks and none has this token, a Lock is
        // built from the request arguments instead.
        if (lock == null) {
            lock = new Lock(
                path, lockToken, exclusive, recursive, seconds, who);
        }

        // putLock replaces any earlier entry under the same resource key.
        putLock(lock);
        return lock;
    }

    /**
     * Returns the value of the first lockdiscovery property in the parsed prop, or null when the
     * body has none.
     */
    private Lock[] getLockdiscovery(Prop prop)
    {
        Property[] props = prop.getProperties();

        for (Property p : props) {
            if (p.name.equals(LOCKDISCOVERY_PROP)) {
                return (Lock[]) p.value;
            }
        }

        return null;
    }
    /**
     * With several active locks the one whose id matches is chosen, or null if none does. With
     * exactly one it is taken whatever its id, and a missing id is filled with the given token.
     * Callers ensure the array is non-empty, since lockList[0] is read unchecked.
     */
    private Lock findLock(String id, Lock[] lockList)
    {
        Lock found = null;

        if (lockList.length > 1) {
            // Find shared lock by matching its id.

            for (int i = 0; i < lockList.length; ++i) {
                if (id.equals(lockList[i].id)) {
                    found = lockList[i];
                    break;
                }
            }

        } else {
            // Single lock.

            found = lockList[0];
            if (found.id == null) {
                // The lockdiscovery has no lock token: use the one of
                // the Lock-Token header.
                found.id = id;
            }
        }

        return found;
    }

    /**
     * Refreshes a lock this client holds directly on path, trying the path with and without a
     * trailing slash, by sending LOCK with an If header and a new Timeout but no body or Depth.
     * Without such a lock it returns null and sends nothing. Only 200 is accepted.
     */
    public synchronized Lock relock(String path, int seconds)
        throws IOException, DAVException
    {
        assert path != null;

        if (!checkPath(path)) {
            throw new IllegalArgumentException(
                Msg.msg("illegalArgument", "path", path));
        }

        Lock lock = lookupDirectLock(path);

        if (lock == null) {
            // Cannot renew resource not previously locked by this object.
            return null;
        }

        NVPair[] reqHeaders = {
            ifHeader(lock.resource, lock.id),
            timeoutHeader(seconds)
        };

        if (trace) {
            System.out.println("--> LOCK " + encode(path));

            for (NVPair h : reqHeaders) {
                System.out.println("--> " + h.getName() + ": " + h.getValue());
            }
        }

        Lock[] lockList = null;

        try {
            HTTPResponse rsp =
                extensionMethod("LOCK", encode(path), null, reqHeaders);

            int statusCode = rsp.getStatusCode();

            if (trace) {
                System.out.println("<-- " + statusCode);
            }

            switch (statusCode) {
            case STATUS_OK:
                Prop prop = new Prop(path);
                readResponse(prop, rsp.getInputStream());

                lockList = getLockdiscovery(prop);

                if (lockList == null || lockList.length == 0) {
                    throw new IOException(Msg.msg("noLockdiscovery"));
                }

                break; // OK

            default:
                DAVException.Error errors = new DAVException.Error(
                    path, null, statusCode, rsp.getReasonLine(), null);
                throw new DAVException(errors);
            }

        } catch (ModuleException x) {
            throw new IOException(ThrowableUtil.detailedReason(x));
        }

        // The server's description replaces the stored lock when found; otherwise the old Lock
        // object is stored again unchanged.
        Lock found = findLock(lock.id, lockList);

        if (found != null) {
            lock = found;
        }

        putLock(lock);
        return lock;
    }

    /**
     * Releases only a direct lock on path, trying both trailing-slash forms; a deep ancestor lock
     * is not used, and null is returned without a request. The table entry is removed only after
     * the server accepted UNLOCK.
     */
    public synchronized Lock unlock(String path)
        throws IOException, DAVException
    {
        assert path != null;

        if (!checkPath(path)) {
            throw new IllegalArgumentException(
                Msg.msg("illegalArgument", "path", path));
        }

        Lock lock = lookupDirectLock(path);

        if (lock != null) {
            unlock(lock.resource, lock.id);
            removeLock(lock.resource);
        }

        return lock;
    }

    /**
     * Works from the caller's Lock even if the table never held it; removeLock on its resource is
     * then harmless when there is no entry.
     */
    public synchronized Lock unlock(Lock lock)
        throws IOException, DAVException
    {
        assert lock != null;
        assert lock.resource != null;
        assert lock.id != null;

        if (!checkPath(lock.resource)) {
            throw new IllegalArgumentException(
                Msg.msg("illegalArgument", "lock.resource", lock.resource));
        }

        unlock(lock.resource, lock.id);
        removeLock(lock.resource);

        return lock;
    }

    /**
     * Sends UNLOCK with the token wrapped as "<token>" in a Lock-Token header; only 200 and 204
     * count as success.
     */
    private void unlock(String path, String lockToken)
        throws IOException, DAVException
    {
        NVPair[] reqHeaders = { lockTokenHeader(lockToken) };

        if (trace) {
            System.out.println("--> UNLOCK " + encode(path));

            for (NVPair h : reqHeaders) {
                System.out.println("--> " + h.getName() + ": " + h.getValue());
            }
        }

        try {
            HTTPResponse rsp =
                extensionMethod("UNLOCK", encode(path), null, reqHeaders);

            int statusCode = rsp.getStatusCode();

            if (trace) {
                System.out.println("<-- " + statusCode);
            }

            switch (statusCode) {
            case STATUS_OK:
            case STATUS_NO_CONTENT:
                break;

            default:
                DAVException.Error errors = new DAVException.Error(
                    path, null, statusCode, rsp.getReasonLine(), null);
                throw new DAVException(errors);
            }

        } catch (ModuleException x) {
            throw new IOException(ThrowableUtil.detailedReason(x));
        }
    }

    // Lock management methods.

    public synchronized Lock getLock(String resource)
    {
        // Looks up the exact key only, with no trailing-slash variant and no inheritance from
        // ancestors, after dropping expired entries.
        sweepLocks();
        return lockMap.get(resource);
    }

    /**
     * Removes expired locks through the iterator so entries can be removed during the loop; the
     * cached array is invalidated only when something was removed.
     */
    private void sweepLocks()
    {
        boolean swept = false;

        for (Iterator<Lock> i = lockMap.values().iterator(); i.hasNext();) {
            Lock lock = i.next();

            if (lock.hasExpired()) {
                i.remove();
                swept = true;
            }
        }

        if (swept) {
            lockList = null;
        }
    }

    /**
     * Rebuilds the cached array only after a change, so callers share the same array until the
     * table changes again.
     */
    public synchronized Lock[] getAllLocks()
    {
        sweepLocks();

        if (lockList == null) {
            lockList = new Lock[lockMap.size()];
            lockMap.values().toArray(lockList);
        }

        return lockList;
    }

    public synchronized Lock putLock(Lock lock)
    {
        // Returns the lock previously stored under the same resource. The sweep afterwards can
        // drop the new lock at once if it has already expired.
        Lock old = lockMap.put(lock.resource, lock);
        lockList = null;

        sweepLocks();
        return old;
    }

    public synchronized void putAllLocks(Lock[] locks)
    {
        // Locks with the same resource overwrite one another, so the last one in the array wins.
        for (int i = 0; i < locks.length; ++i) {
            Lock lock = locks[i];
            lockMap.put(lock.resource, lock);
        }

        lockList = null;
        sweepLocks();
    }

    public synchronized Lock removeLock(String resource)
    {
        // Exact key only: removing "/a" does not remove an entry stored as "/a/".
        Lock lock = lockMap.remove(resource);
        if (lock != null) {
            lockList = null;
        }

        sweepLocks();
        return lock;
    }

    public synchronized void removeAllLocks()
    {
        // Forgets every lock locally without any UNLOCK request.
        lockMap.clear();
        lockList = null;
    }

    // Get the direct lock of resource |path| or else the deep lock of
    // one of its ancestors.
    public synchronized Lock lookupLock(String path)
    {
        // The direct lock wins. Otherwise only deep locks on ancestors count, tried from "/"
        // downwards in both slash forms: for "/a/b/c" the keys checked are "/", "/a", "/a/",
        // "/a/b" and "/a/b/". The last component is skipped because it is the resource itself.
        Lock lock = lookupDirectLock(path);

        if (lock != null) {
            return lock;
        }

        // path=/a/b/c

        String[] list = pathComponents(path);

        String resource = "/";
        lock = lockMap.get(resource);
        if (lock != null && lock.isDeep) {
            return lock;
        }

        int last = list.length - 1;

        for (int i = 0; i < last; ++i) {
            resource += list[i]; // /a, /a/b

            lock = lockMap.get(resource);
            if (lock != null && lock.isDeep) {
                return lock;
            }

            resource += '/'; // /a/, /a/b/

            lock = lockMap.get(resource);
            if (lock != null && lock.isDeep) {
                return lock;
            }
        }

        return null;
    }

    // Get the direct lock associated with resource |path|.
    private Lock lookupDirectLock(String path)
    {
        // Sweeps first so an expired lock is never returned. Then it tries the exact key and the
        // other slash form, so "/a/b/" also finds "/a/b" and "/a/b" also finds "/a/b/".
        sweepLocks();

        Lock lock = lockMap.get(path);

        if (lock == null) {
            if (path.endsWith("/")) {
                lock = lockMap.get(path.substring(0, path.length() - 1));
            } else {
                lock = lockMap.get(path + '/');
            }
        }

        return lock;
    }

    /**
     * Returns every unexpired lock strictly below the collection at any depth. The collection is
     * normalised to end in "/", so "/a" matches "/a/b" and "/a/b/c/" but neither "/a/" itself nor
     * "/ab".
     */
    private ArrayList<Lock> lookupMemberLocks(String collection)
    {
        ArrayList<Lock> memberLocks = new ArrayList<Lock>();

        if (!collection.endsWith("/")) {
            collection += '/';
        }

        int len = collection.length();

        for (Lock l : lockMap.values()) {
            if (!l.hasExpired()) {
                if (l.resource.length() > len &&
                    l.resource.startsWith(collection)) {
                    memberLocks.add(l);
                }
            }
        }

        return memberLocks;
    }

    /**
     * Accepts a path at or below the top collection, or equal to it without its trailing slash.
     * Under top "/dav/", "/dav" and "/dav/x" pass, while "/other", "/dav//x" and "/dav/x/../y"
     * fail. Before the top collection is known, "/" stands in as the root.
     */
    private boolean checkPath(String path)
    {
        String topCollection = topCollectionPath;

        if (topCollection == null) {
            topCollection = "/";
        }

        if (!path.startsWith(topCollection)) {
            // Without this guard, an empty path under top "/" would pass, because "".concat("/")
            // equals "/".
            if (path.length() == 0) {
                return false;
            }

            if (!path.concat("/").equals(topCollection)) {
                return false;
            }

            // Fall through

        } else {
            String s = path.substring(topCollection.length());

            // A doubled slash in the remainder would give an empty segment that the tokenizer
            // below would silently skip, so it is rejected here.
            if (s.contains("//")) {
                return false;
            }

            StringTokenizer st = new StringTokenizer(s, "/");

            while (st.hasMoreTokens()) {
                String tok = st.nextToken();

                if (tok.equals(".") || tok.equals("..")) {
                    return false;
                }
            }

            // Fall through
        }

        return true;
    }

    /**
     * "/" stays "/", "/a/b/" and "/a/b" both give "/a", and "/a" gives the empty string. Results
     * never end in "/", so lock lookups depend on lookupDirectLock trying the slashed form, and ""
     * finds "/". The path must contain a '/', which any path accepted by checkPath does.
     */
    private static String parent(String path)
    {
        if (path.equals("/")) {
            return path;
        }

        if (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }

        return path.substring(0, path.lastIndexOf('/'));
    }

    /**
     * Returns only non-empty segments, so "/a//b/" gives "a" and "b".
     */
    private static String[] pathComponents(String path)
    {
        StringTokenizer st = new StringTokenizer(path, "/");

        String[] segments = new String[st.countTokens()];

        for (int i = 0; i < segments.length; ++i) {
            segments[i] = st.nextToken();
        }

        return segments;
    }

    private String encode(String path)
    {
        // Quotes the full path with URIComponent and then percent-encodes it in the configured
        // charset; every request path and every If or Destination reference goes through here.
        return URIComponent.encode(URIComponent.quoteFullPath(path), uriEncoding);
    }
    private String decode(String path)
    {
        return decode(path, uriEncoding);
    }
    /**
     * Keeps each '/' as a token and decodes only the text between slashes with the given charset;
     * it is static so callers can pass the encoding themselves.
     */
    static String decode(String path, String uriEncoding)
    {
        StringTokenizer st = new StringTokenizer(path, "/", true);
        StringBuilder buf = new StringBuilder();

        while (st.hasMoreTokens()) {
            String tok = st.nextToken();

            if (!tok.equals("/")) {
                tok = URIComponent.decode(tok, uriEncoding);
            }

            buf.append(tok);
        }

        return buf.toString();
    }

    /**
     * Callers pass 2 for recursive requests, which this maps to "infinity"; negative depths become
     * "0".
     */
    private NVPair depthHeader(int depth)
    {
        String d;

        if (depth <= 0) {
            d = "0";
        } else if (depth == 1) {
            d = "1";
        } else {
            d = "infinity";
        }

        return new NVPair("Depth", d);
    }

    private NVPair timeoutHeader(int seconds)
    {
        String s;

        // Zero or negative seconds ask for an infinite timeout; 600 gives "Second-600".
        if (seconds <= 0) {
            s = "Infinite";
        } else {
            s = "Second-" + seconds;
        }

        return new NVPair("Timeout", s);
    }

    private NVPair lockTokenHeader(String lockToken)
    {
        // Wraps the bare token in angle brackets, the reverse of the stripping done in lock().
        return new NVPair("Lock-Token", '<' + lockToken + '>');
    }

    private NVPair ifHeader(String resource, String lockToken)
    {
        return new NVPair("If", taggedList(resource, lockToken));
    }
    private NVPair ifHeader(Lock[] lockList)
    {
        StringBuilder buf = new StringBuilder();

        for (int i = 0; i < lockList.length; ++i) {
            if (i > 0) {
                buf.append(' ');
            }

            taggedList(lockList[i].resource, lockList[i].id, buf);
        }

        return new NVPair("If", buf.toString());
    }

    private String taggedList(String resource, String lockToken)
    {
        StringBuilder buf = new StringBuilder();
        taggedList(resource, lockToken, buf);

        return buf.toString();
    }
    private void taggedList(
        String resource, String lockToken, StringBuilder buf)
    {
        buf.append('<');

        if (!useSimpleRefs) {
            buf.append(baseURL);
        }

        buf.append(encode(resource)).append('>');

        buf.append(" (<").append(lockToken).append(">)");
    }

    private NVPair destinationHeader(String path)
    {
        // Uses the same absolute-or-simple choice as taggedList, so the two headers agree in form.
        return new NVPair(
            "Destination", useSimpleRefs? encode(path) : baseURL + encode(path));
    }
    private NVPair overwriteHeader(boolean f)
    {
        // "T" lets the server replace an existing destination, and "F" asks it to refuse.
        return new NVPair("Overwrite", f? "T" : "F");
    }

    /**
     * Serialises the XML body once to bytes so the same data can be resent. A body of null sends
     * the request with no entity. Any 3xx status triggers exactly one resend to the same path, and
     * that second response is returned whatever its status.
     */
    private HTTPResponse extensionMethod(
        String method, String path, DAVRequest body, NVPair[] headers)
        throws IOException, ModuleException
    {
        byte[] data = null;

        if (body != null) {
            data = writeRequest(body);
        }

        HTTPResponse rsp = httpClient.ExtensionMethod(method, path, data, headers);
        int statusCode = rsp.getStatusCode();

        if (statusCode / 100 == 3) {
            // Redirected: send the request once more.
            if (trace) {
                System.out.println("<-- " + statusCode);
                System.out.println("Retrying request...");
            }

            rsp = httpClient.ExtensionMethod(method, path, data, headers);
        }

        return rsp;
    }

    /**
     * Collects the serialised request in memory for extensionMethod.
     */
    private byte[] writeRequest(DAVRequest request)
        throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeRequest(request, out);
        return out.toByteArray();
    }

    /**
     * Writes an XML 1.0 document declared and encoded in UTF-8, letting the request write its own
     * elements. It closes the writer and out on every path and turns XMLStreamException into
     * IOException.
     */
    private void writeRequest(DAVRequest request, OutputStream out)
        throws IOException
    {
        XMLStreamWriter writer = null;

        try {
            writer = createXMLStreamWriter(out, REQUEST_ENCODING);
            writer.writeStartDocument(REQUEST_ENCODING, "1.0");

            request.write(writer);

            writer.writeEndDocument();
            writer.flush();

        } catch (XMLStreamException x) {
            throw new IOException(ThrowableUtil.detailedReason(x));

        } finally {
            if (writer != null) {
                close(writer);
            }

            out.close();
        }
    }

    /**
     * Parses the response body into the given reader object. It always closes the input stream,
     * including after a parse failure, which is rethrown as IOException.
     */
    private void readResponse(DAVResponse response, InputStream in)
        throws IOException
    {
        XMLStreamReader reader = null;

        // When tracing, the whole body is read into memory, printed with newlines removed, and
        // then parsed from that copy, since the network stream can be read only once.
        if (trace) {
            byte[] buf = new byte[4096];
            int nread;
            ByteArrayOutputStream out = new ByteArrayOutputStream();

            try {
                while ((nread = in.read(buf)) != -1) {
                    if (nread > 0) {
                        out.write(buf, 0, nread);
                    }
                }
            } finally {
                in.close();
            }

            System.out.println("<-- " + out.toString().replace("\n", ""));
            in = new ByteArrayInputStream(out.toByteArray());
        }

        try {
            reader = createXMLStreamReader(in);
            response.read(reader);

        } catch (XMLStreamException x) {
            throw new IOException(ThrowableUtil.detailedReason(x));

        } finally {
            if (reader != null) {
                close(reader);
            }

            in.close();
        }
    }

    private XMLStreamReader createXMLStreamReader(InputStream in)
        throws XMLStreamException
    {
        XMLStreamReader reader = null;

        // Creating readers from the shared factory is serialized on the factory object.
        synchronized (inputFactory) {
            reader = inputFactory.createXMLStreamReader(in);
        }

        return reader;
    }
    private XMLStreamWriter createXMLStreamWriter(OutputStream out, String encoding)
        throws XMLStreamException
    {
        XMLStreamWriter writer = null;

        // Creating writers from the shared factory is serialized on the factory object, as for
        // readers.
        synchronized (outputFactory) {
            writer = outputFactory.createXMLStreamWriter(out, encoding);
        }

        return writer;
    }

    /**
     * Close failures are ignored so they cannot hide the outcome of the parse.
     */
    private void close(XMLStreamReader reader)
    {
        try {
            reader.close();
        } catch (XMLStreamException x) {
            // Ignore
        }
    }
    /**
     * Close failures are ignored, and out is still closed by the caller's finally block.
     */
    private void close(XMLStreamWriter writer)
    {
        try {
            writer.close();
        } catch (XMLStreamException x) {
            // Ignore
        }
    }

    /**
     * Content view of a GET or HEAD response. Headers are read once in the constructor, and the
     * body is reached only through openContent.
     */
    private static class HTTPContent implements Content
    {
        private HTTPResponse response;

        private String contentType;
        private long contentLength;
        private long lastModified;

        HTTPContent(HTTPResponse r)
            throws IOException
        {
            // -1 marks an unknown length or date until a header supplies one.
            contentLength = -1;
            lastModified = -1;

            response = r;

            try {
                initialize();
            } catch (ModuleException x) {
                throw new IOException(ThrowableUtil.detailedReason(x));
            }
        }

        void initialize()
            throws IOException, ModuleException
        {
            String h;

            h = response.getHeader("Content-Type");

            if (h != null) {
                // contentType stays null when the response has no Content-Type header.
                contentType = h;
            }

            try {
                // A Content-Length that does not parse as an int leaves the length at -1.
                contentLength = response.getHeaderAsInt("Content-Length");
            } catch (NumberFormatException x) {
                contentLength = -1;
            }

            try {
                // An unparsable Last-Modified date is ignored, leaving -1; a parsed date is stored
                // as epoch milliseconds.
                Date d = response.getHeaderAsDate("Last-Modified");

                if (d != null) {
                    lastModified = d.getTime();
                }

            } catch (IllegalArgumentException x) {
            }
        }

        public String getContentType()
        {
            return contentType;
        }

        public long getContentLength()
        {
            return contentLength;
        }

        public long getContentDate()
        {
            return lastModified;
        }

        @Override
        // Opens a new InputStream for reading the content.
        public InputStream openContent() throws IOException
        {
            try {
                // No new request is made; the stream comes from the response already received.
                return response.getInputStream();
            } catch (ModuleException x) {
                throw new IOException(ThrowableUtil.detailedReason(x));
            }
        }
    }

    /**
     * Authenticator that answers every request from the DAV_USERNAME and DAV_PASSWORD environment
     * variables.
     */
    private static class BatchAuthenticator extends Authenticator
    {
        @Override
        protected PasswordAuthentication getPasswordAuthentication()
        {
            String username = System.getenv("DAV_USERNAME");
            String password = System.getenv("DAV_PASSWORD");

            // Both variables must be set; if either is missing, null is returned and no
            // credentials are supplied.
            if (username != null && password != null) {
                return new PasswordAuthentication(
                    username, password.toCharArray());
            }

            return null;
        }
    }
}
