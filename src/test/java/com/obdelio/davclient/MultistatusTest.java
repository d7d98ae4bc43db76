/*
 * Unit tests that parse multistatus and prop XML from strings through StAX, with no server. The
 * multistatus helper wraps response fragments in a root that declares DAV: as D and urn:x as x. It
 * reads them into a Multistatus with UTF-8 URI decoding and a lock-resource flag, and the tests
 * then inspect its property lists and errors. Covered: found and missing properties, error
 * reporting, and lockdiscovery values, including where each lock's resource path comes from.
 */
package com.obdelio.davclient;

import static org.junit.Assert.*;

import java.io.StringReader;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;

import org.junit.Test;
import org.w3c.dom.Element;

public class MultistatusTest implements Constants
{
    /**
     * A propstat whose status is 200, shared by the fragments below.
     */
    private static final String OK = "<D:status>HTTP/1.1 200 OK</D:status>";

    private static XMLStreamReader reader(String xml)
        throws Exception
    {
        XMLInputFactory factory = XMLInputFactory.newInstance();
        // Coalescing merges adjacent character data into one text event, so a value is never
        // split.
        factory.setProperty(XMLInputFactory.IS_COALESCING, true);
        return factory.createXMLStreamReader(new StringReader(xml));
    }

    private static Multistatus multistatus(String responses, boolean lockResource)
        throws Exception
    {
        // The flag picks each lock's resource: the lockroot when true, the response's own path
        // when false, as lockdiscovery shows.
        Multistatus ms = new Multistatus("UTF-8", lockResource);
        ms.read(reader("<?xml version='1.0'?><D:multistatus xmlns:D='DAV:' xmlns:x='urn:x'>"
                       + responses + "</D:multistatus>"));
        return ms;
    }

    @Test
    public void foundAndMissingProperties()
        throws Exception
    {
        Multistatus ms = multistatus(
            "<D:response><D:href>http://h:8080/dav/a%20b/%C3%A9</D:href><D:propstat><D:prop>"
            + "<D:displayname>Top</D:displayname><D:resourcetype><D:collection/></D:resourcetype>"
            + "<x:empty/><x:tree><x:leaf>1</x:leaf></x:tree></D:prop>" + OK + "</D:propstat>"
            + "<D:propstat><D:prop><D:getcontentlength/></D:prop>"
            + "<D:status>HTTP/1.1 404 Not Found</D:status></D:propstat></D:response>"
            + "<D:response><D:href>/dav/f</D:href><D:propstat><D:prop><D:resourcetype/>"
            + "</D:prop>" + OK + "</D:propstat></D:response>", false);

        assertFalse(ms.containsError());

        PropertyList[] lists = ms.getPropertyLists(false);
        assertEquals(2, lists.length);
        assertEquals("/dav/a b/\u00e9", lists[0].path);
        Property[] props = lists[0].properties;
        assertEquals(4, props.length);
        assertEquals(DISPLAYNAME_PROP, props[0].name);
        assertEquals("Top", props[0].value);
        assertTrue(((Resourcetype) props[1].value).isCollection);
        // An empty element gives "" and an element with children gives an Element. A resourcetype
        // without a collection child is not a collection.
        assertEquals("", props[2].value);
        Element tree = (Element) props[3].value;
        assertEquals("leaf", tree.getFirstChild().getLocalName());
        assertEquals("/dav/f", lists[1].path);
        assertFalse(((Resourcetype) lists[1].properties[0].value).isCollection);

        PropertyList[] names = ms.getPropertyLists(true);
        // In name mode the same properties come back with null values.
        assertNull(names[0].properties[0].value);
    }

    @Test
    public void errors()
        throws Exception
    {
        // The response inside the unknown element is skipped, so errors come only from the two
        // real responses. A failed propstat yields one error for each property, with reason phrase
        // and description, while the 200 propstat beside it still supplies q. A response-level
        // status yields an error with a null property.
        Multistatus ms = multistatus(
            "<x:unknown><D:response/></x:unknown>"
            + "<D:response><D:href>/dav/a</D:href><D:propstat><D:prop><x:p/></D:prop>"
            + "<D:status>HTTP/1.1 500 Internal Server Error</D:status><D:error><x:why/></D:error>"
            + "<D:responsedescription>broken</D:responsedescription></D:propstat>"
            + "<D:propstat><D:prop><x:q>v</x:q></D:prop>" + OK + "</D:propstat></D:response>"
            + "<D:response><D:href>/dav/b</D:href><D:status>HTTP/1.1 423 Locked</D:status>"
            + "<D:location><D:href>/x</D:href></D:location></D:response>", false);

        assertTrue(ms.containsError());
        DAVException.Error[] errors = ms.getErrors();
        assertEquals(2, errors.length);
        assertEquals(new QName("urn:x", "p"), errors[0].property);
        assertEquals(500, errors[0].statusCode);
        assertEquals("Internal Server Error", errors[0].reasonPhrase);
        assertEquals("broken", errors[0].description);
        assertEquals("/dav/b", errors[1].path);
        assertNull(errors[1].property);
        assertEquals(423, errors[1].statusCode);
        assertEquals("v", ms.getPropertyLists(false)[0].properties[0].value);
    }

    /**
     * Depth Infinity becomes isDeep and Second-600 becomes 600 seconds. The hrefs of locktoken and
     * owner become id and owner, and the lockroot contains an encoded space.
     */
    private static final String ACTIVELOCK =
        "<D:activelock><D:locktype><D:write/></D:locktype>"
        + "<D:lockscope><D:exclusive/></D:lockscope><D:depth>Infinity</D:depth>"
        + "<D:owner><D:href>mailto:ann</D:href></D:owner><D:timeout>Second-600</D:timeout>"
        + "<D:locktoken><D:href>opaquelocktoken:t1</D:href></D:locktoken>"
        + "<D:lockroot><D:href>http://h/dav/d%20r/</D:href></D:lockroot></D:activelock>";

    @Test
    public void lockdiscovery()
        throws Exception
    {
        String response = "<D:response><D:href>/dav/d%20r/f</D:href><D:propstat><D:prop>"
            + "<D:lockdiscovery>" + ACTIVELOCK + "</D:lockdiscovery></D:prop>" + OK
            + "</D:propstat></D:response>";

        // With the flag set, the resource is the lockroot with host and encoding removed: "/dav/d
        // r/". Without it, the resource is the response path "/dav/d r/f".
        Lock[] locks = (Lock[]) multistatus(response, true)
            .getPropertyLists(false)[0].properties[0].value;
        assertEquals(1, locks.length);
        assertEquals("/dav/d r/", locks[0].resource);
        assertTrue(locks[0].isExclusive);
        assertTrue(locks[0].isDeep);
        assertEquals(600, locks[0].timeout);
        assertEquals("opaquelocktoken:t1", locks[0].id);
        assertEquals("mailto:ann", locks[0].owner);

        locks = (Lock[]) multistatus(response, false)
            .getPropertyLists(false)[0].properties[0].value;
        assertEquals("/dav/d r/f", locks[0].resource);
    }

    @Test
    public void propOfLockResponse()
        throws Exception
    {
        // A Prop takes its path from the constructor. A lock that has no lockroot, like the first
        // one here, takes that path.
        Prop prop = new Prop("/dav/f");
        prop.read(reader("<?xml version='1.0'?><D:prop xmlns:D='DAV:'><D:lockdiscovery>"
            + "<D:activelock><D:lockscope><D:shared/></D:lockscope><D:depth>0</D:depth>"
            + "<D:timeout>Infinite</D:timeout></D:activelock>" + ACTIVELOCK
            + "</D:lockdiscovery></D:prop>"));

        Lock[] locks = (Lock[]) prop.getProperties()[0].value;
        assertEquals(2, locks.length);
        assertFalse(locks[0].isExclusive);
        assertFalse(locks[0].isDeep);
        // Timeout "Infinite" gives 0 and depth 0 gives a lock that is not deep. The lock without a
        // locktype still parses.
        assertEquals(0, locks[0].timeout);
        assertEquals("/dav/f", locks[1].resource);
    }
}
