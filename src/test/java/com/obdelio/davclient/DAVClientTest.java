/*
 * Tests the DAVClient API directly against a running server. setUp creates a fresh collection for
 * each test, named from a counter and the clock, so tests neither share resources nor collide with
 * earlier runs. Each test works only below dir. Helpers wrap propfind at depth 0 to fetch one
 * property value, and reduce a DAVException to the status code of its first error. The tests cover
 * construction checks, content transfer, property reads and writes, copy, move and delete,
 * locking, and percent-encoded names.
 */
package com.obdelio.davclient;

import static org.junit.Assert.*;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

import javax.xml.XMLConstants;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/** Runs against the server of src/test/dav-server, found through DAV_URL. */
public class DAVClientTest implements Constants
{
    /**
     * Static because JUnit 4 makes a new instance for each test method, so the counter keeps
     * directory names distinct within one run.
     */
    private static int count;

    private URL url;
    private DAVClient dav;
    private String dir;

    @Before
    public void setUp()
        throws Exception
    {
        String u = System.getenv("DAV_URL");
        assertNotNull("DAV_URL is unset: run the tests under src/test/dav-server", u);
        url = new URL(u);
        dav = client(url.getPath(), null);
        // Always ends with '/'. For example, the path "/dav/" gives "/dav/t1-<nanoTime>/".
        dir = url.getPath() + "t" + (++count) + "-" + System.nanoTime() + "/";
        dav.mkcol(dir);
    }

    /**
     * Same protocol, host and port as DAV_URL. Only the path and the URI encoding vary between
     * clients.
     */
    private DAVClient client(String path, String encoding)
        throws Exception
    {
        return new DAVClient(url.getProtocol(), url.getHost(), url.getPort(), path, encoding);
    }

    private static ByteContent text(String s)
    {
        // UTF-8 bytes with type text/plain, so a five-letter word has content length 5.
        return new ByteContent(s.getBytes(StandardCharsets.UTF_8), "text/plain");
    }

    private static String read(DAVClient c, String path)
        throws Exception
    {
        // try-with-resources closes the response stream even when reading fails.
        try (InputStream in = c.get(path).openContent()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Returns null only when the name is absent. A property that is present can still carry a null
     * value, as in a PROPERTY_NAMES listing.
     */
    private static Property find(PropertyList list, QName name)
    {
        for (Property p : list.properties) {
            if (p.name.equals(name)) {
                return p;
            }
        }
        return null;
    }

    private Object value(String path, QName name)
        throws Exception
    {
        // Depth 0 asks about the resource itself, so exactly one property list is expected.
        PropertyList[] lists = dav.propfind(path, new QName[] { name }, 0);
        assertEquals(1, lists.length);
        Property p = find(lists[0], name);
        assertNotNull(name + " missing", p);
        return p.value;
    }

    private boolean isCollection(String path)
        throws Exception
    {
        return ((Resourcetype) value(path, RESOURCETYPE_PROP)).isCollection;
    }

    private static int status(DAVException x)
    {
        // Assumes the exception carries at least one error; these tests use only the first.
        return x.errors[0].statusCode;
    }

    private int getStatus(String path)
    {
        // The GET must throw. The test then uses its status code, such as 404 for a deleted
        // resource.
        return status(assertThrows(DAVException.class, () -> dav.get(path)));
    }

    @Test
    public void connect()
        throws Exception
    {
        // A client made at a deeper path still reports "/dav/" as its top collection. A path
        // outside the server's DAV space fails at construction with DAVException. The ftp scheme
        // and ports 1 and 70000 are refused before any request, with IllegalArgumentException.
        assertEquals("/dav/", client(url.getPath() + "x/y/", null).getTopCollectionPath());
        assertThrows(DAVException.class, () -> client("/nodav/", null));
        String host = url.getHost();
        assertThrows(IllegalArgumentException.class, () -> new DAVClient("ftp", host, url.getPort(), "/dav/"));
        assertThrows(IllegalArgumentException.class, () -> new DAVClient("http", host, 1, "/dav/"));
        assertThrows(IllegalArgumentException.class, () -> new DAVClient("http", host, 70000, "/dav/"));
    }

    @Test
    public void putGetHead()
        throws Exception
    {
        dav.put(dir + "a.txt", text("hello"));
        File f = File.createTempFile("dav", ".txt");
        f.deleteOnExit();
        Files.write(f.toPath(), "from a file\n".getBytes(StandardCharsets.UTF_8));
        // FileContent sends the file's bytes. "from a file\n" is 11 characters plus the newline,
        // hence 12.
        dav.put(dir + "f.txt", new FileContent(f));

        assertEquals("hello", read(dav, dir + "a.txt"));
        assertEquals("from a file\n", read(dav, dir + "f.txt"));
        assertEquals(5, dav.head(dir + "a.txt").getContentLength());
        assertEquals(12, dav.head(dir + "f.txt").getContentLength());
    }

    @Test
    public void propfind()
        throws Exception
    {
        String a = dir + "a.txt";
        dav.put(a, text("hello"));
        // The content length comes back as the string "5", not as a number.
        assertEquals("5", value(a, GETCONTENTLENGTH_PROP));

        // ALL_PROPERTIES returns values, while PROPERTY_NAMES below returns the same names with
        // null values.
        PropertyList all = dav.propfind(a, ALL_PROPERTIES, 0)[0];
        assertEquals(a, all.path);
        assertNotNull(find(all, GETETAG_PROP).value);
        assertFalse(((Resourcetype) find(all, RESOURCETYPE_PROP).value).isCollection);

        PropertyList names = dav.propfind(a, PROPERTY_NAMES, 0)[0];
        for (QName n : new QName[] { GETETAG_PROP, RESOURCETYPE_PROP, GETCONTENTLENGTH_PROP }) {
            assertNotNull(n + " missing", find(names, n));
            assertNull(find(names, n).value);
        }
    }

    /** Element names and trimmed text, for example "{urn:t}meta[by{urn:t}author[Ann]]". */
    private static String tree(Element element)
    {
        // Recursion writes each element as {namespace}local[...] and writes each non-element child
        // as its trimmed text. So "by" followed by two author elements gives the expected string
        // built below.
        StringBuilder buf = new StringBuilder("{" + element.getNamespaceURI() + "}");
        buf.append(element.getLocalName()).append('[');
        for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element) {
                buf.append(tree((Element) child));
            } else {
                buf.append(child.getTextContent().trim());
            }
        }
        return buf.append(']').toString();
    }

    @Test
    public void proppatch()
        throws Exception
    {
        String a = dir + "a.txt";
        String b = dir + "b.txt";
        dav.put(a, text("hello"));
        dav.put(b, text("world"));
        String ns = "urn:x-dav-test:";
        QName note = new QName(ns, "note");
        QName meta = new QName(ns, "meta");
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Document doc = factory.newDocumentBuilder().newDocument();
        // The value is the property element itself, with xml:lang: text, then two elements.
        Element value = doc.createElementNS(ns, "t:meta");
        // Checked after the round trip, so xml:lang on the value element must survive both
        // proppatch and propfind.
        value.setAttributeNS(XMLConstants.XML_NS_URI, "xml:lang", "en");
        value.appendChild(doc.createTextNode("by"));
        for (String name : new String[] { "Ann", "Bo" }) {
            Element author = doc.createElementNS(ns, "t:author");
            author.setTextContent(name);
            value.appendChild(author);
        }
        String expected = "{" + ns + "}meta[by{" + ns + "}author[Ann]{" + ns + "}author[Bo]]";

        // One request sets a text value and an element value together.
        dav.proppatch(a, new Property[] { new Property(note, "some text"), new Property(meta, value) });
        assertEquals("some text", value(a, note));
        Element back = (Element) value(a, meta);
        assertEquals(expected, tree(back));
        assertEquals("en", back.getAttributeNS(XMLConstants.XML_NS_URI, "lang"));

        // What propfind gives, proppatch writes back unchanged.
        dav.proppatch(b, new Property[] { new Property(meta, back) });
        Element copied = (Element) value(b, meta);
        assertEquals(expected, tree(copied));
        assertEquals("en", copied.getAttributeNS(XMLConstants.XML_NS_URI, "lang"));

        // A null value removes the property. Afterwards the names listing lacks note but still has
        // meta.
        dav.proppatch(a, new Property[] { new Property(note, null) });
        PropertyList names = dav.propfind(a, PROPERTY_NAMES, 0)[0];
        assertNull(find(names, note));
        assertNotNull(find(names, meta));
    }

    @Test
    public void mkcol()
        throws Exception
    {
        // A trailing '/' names a collection here, and resourcetype confirms that only the
        // collection, not its member, is one.
        dav.mkcol(dir + "sub/");
        assertTrue(isCollection(dir + "sub/"));
        dav.put(dir + "sub/a.txt", text("x"));
        assertFalse(isCollection(dir + "sub/a.txt"));
    }

    @Test
    public void copy()
        throws Exception
    {
        dav.mkcol(dir + "c/");
        dav.put(dir + "c/m.txt", text("member"));
        // The last argument selects a deep copy. The shallow copy is a lone collection, so depth 1
        // lists only itself and its member answers 404.
        dav.copy(dir + "c/", dir + "shallow/", false, false);
        dav.copy(dir + "c/", dir + "deep/", false, true);
        assertTrue(isCollection(dir + "shallow/"));
        assertEquals(1, dav.propfind(dir + "shallow/", new QName[] { RESOURCETYPE_PROP }, 1).length);
        assertEquals(404, getStatus(dir + "shallow/m.txt"));
        assertEquals("member", read(dav, dir + "deep/m.txt"));

        dav.put(dir + "a.txt", text("a"));
        // With overwrite false and an existing destination the server answers 412, and the
        // destination keeps its old content.
        DAVException x = assertThrows(DAVException.class,
            () -> dav.copy(dir + "a.txt", dir + "c/m.txt", false, false));
        assertEquals(412, status(x));
        assertEquals("member", read(dav, dir + "c/m.txt"));
    }

    @Test
    public void copyToNamesNeedingEncoding()
        throws Exception
    {
        dav.put(dir + "src.txt", text("data"));
        // '%' and é must be percent-encoded in the destination: "100%.txt" has to travel as
        // "100%25.txt".
        for (String name : new String[] { "100%.txt", "été.txt" }) {
            dav.copy(dir + "src.txt", dir + name, false, false);
            assertEquals(name, "data", read(dav, dir + name));
        }
    }

    @Test
    public void moveAndDelete()
        throws Exception
    {
        dav.put(dir + "a.txt", text("moved"));
        // After the move the source answers 404.
        dav.move(dir + "a.txt", dir + "b.txt", false);
        assertEquals("moved", read(dav, dir + "b.txt"));
        assertEquals(404, getStatus(dir + "a.txt"));

        dav.delete(dir + "b.txt");
        assertEquals(404, getStatus(dir + "b.txt"));
        dav.mkcol(dir + "c/");
        dav.put(dir + "c/m.txt", text("x"));
        // Deleting a collection also removes its members.
        dav.delete(dir + "c/");
        assertEquals(404, getStatus(dir + "c/m.txt"));
    }

    @Test
    public void lockSharedAndExclusive()
        throws Exception
    {
        String a = dir + "a.txt";
        dav.put(a, text("v1"));

        // The scope asked for is the scope that the server reports.
        for (boolean exclusive : new boolean[] { false, true }) {
            // Arguments: exclusive or shared, not deep, a timeout of 600 and an owner. Only the
            // shared lock is released in the loop, so the exclusive one stays held for the rest of
            // the test.
            Lock lock = dav.lock(a, exclusive, false, 600, "tester");
            assertEquals(exclusive, lock.isExclusive);
            Lock[] active = (Lock[]) value(a, LOCKDISCOVERY_PROP);
            assertEquals(1, active.length);
            assertEquals(exclusive, active[0].isExclusive);
            if (!exclusive) {
                assertNotNull(dav.unlock(a));
            }
        }
        Lock lock = dav.getLock(a);

        // The lock holder can still write. A second client without the lock gets 423, and the
        // content stays "v2".
        dav.put(a, text("v2"));
        DAVClient other = client(url.getPath(), null);
        assertEquals(423, status(assertThrows(DAVException.class, () -> other.put(a, text("v3")))));
        assertEquals("v2", read(other, a));

        assertNotNull(dav.relock(a, 300));
        // unlock returns the lock it released. A second unlock returns null because no lock is
        // held, and after that the other client can write.
        assertEquals(lock.id, dav.unlock(a).id);
        assertNull(dav.unlock(a));
        other.put(a, text("v4"));
        assertEquals("v4", read(dav, a));
    }

    @Test
    public void lookupLockOfDeepAncestor()
        throws Exception
    {
        String c = dir + "c/";
        dav.mkcol(c);
        dav.put(c + "m.txt", text("x"));
        // A deep lock on the collection also covers its member. lookupLock returns the same Lock
        // object for the member, not a copy.
        Lock lock = dav.lock(c, true, true, 600, "tester");
        assertTrue(lock.isDeep);
        assertSame(lock, dav.lookupLock(c + "m.txt"));

        dav.put(c + "m.txt", text("y"));
        DAVClient other = client(url.getPath(), null);
        assertEquals(423, status(assertThrows(DAVException.class, () -> other.put(c + "m.txt", text("z")))));
        assertSame(lock, dav.unlock(c));
    }

    @Test
    public void encodedNamesRoundTrip()
        throws Exception
    {
        // Each encoding gets its own subdirectory, and the names contain a space, '%' and é. The
        // paths from depth 1 come back decoded, so they equal the names sent, including the
        // collection itself.
        for (String encoding : new String[] { null, "ISO-8859-1" }) {
            DAVClient c = client(url.getPath(), encoding);
            String d = dir + (encoding == null ? "utf8/" : "latin1/");
            c.mkcol(d);
            Set<String> expected = new HashSet<>();
            expected.add(d);
            for (String name : new String[] { "a b%.txt", "été.txt" }) {
                c.put(d + name, text(name));
                expected.add(d + name);
            }
            Set<String> paths = new HashSet<>();
            for (PropertyList l : c.propfind(d, new QName[] { RESOURCETYPE_PROP }, 1)) {
                paths.add(l.path);
            }
            assertEquals(String.valueOf(encoding), expected, paths);
            assertEquals("été.txt", read(c, d + "été.txt"));
        }
    }
}
