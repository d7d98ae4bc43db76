package com.obdelio.davclient;

import java.util.ArrayList;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Represent the <code>prop</code> element: the body of a LOCK response, or a part of a
 * <code>multistatus</code>.
 * <p>
 * Like {@link DOMUtil#loadElement}, the readers of an element start at its START_ELEMENT and
 * stop at the event that follows its END_ELEMENT.
 */
final class Prop implements DAVResponse, Constants
{
    private String path;
    private String lockrootEncoding;

    /** Created on first use. */
    private Document nodeFactory = null;

    private Property[] properties;

    public Prop(String path)
    {
        this(path, null);
    }

    /**
     * With a lockrootEncoding, a lock belongs to the resource named by its DAV:lockroot, decoded
     * with that encoding, when the server sends one.
     */
    Prop(String path, String lockrootEncoding)
    {
        this.path = path;
        this.lockrootEncoding = lockrootEncoding;
    }

    /**
     * Reads a document whose root element is DAV:prop. Its locks belong to the path.
     */
    public void read(XMLStreamReader stream)
        throws XMLStreamException
    {
        stream.nextTag();
        properties = readProp(stream, path);
    }

    public Property[] getProperties()
    {
        return properties;
    }

    /**
     * Reads the DAV:prop element at the current START_ELEMENT. Its locks belong to resource.
     */
    Property[] readProp(XMLStreamReader stream, String resource)
        throws XMLStreamException
    {
        stream.require(XMLStreamConstants.START_ELEMENT, DAV_NS, "prop");

        ArrayList<Property> list = new ArrayList<Property>();

        stream.next();
        while (nextChild(stream)) {
            QName name = stream.getName();
            Object value;

            if (name.equals(RESOURCETYPE_PROP)) {
                value = new Resourcetype(hasChild(stream, "collection"));
            } else if (name.equals(LOCKDISCOVERY_PROP)) {
                value = readLockdiscovery(stream, resource);
            } else {
                value = readValue(stream);
            }

            list.add(new Property(name, value));
        }

        return list.toArray(new Property[list.size()]);
    }

    /**
     * An element with child elements gives an Element, any other its text.
     */
    private Object readValue(XMLStreamReader stream)
        throws XMLStreamException
    {
        Element element = DOMUtil.loadElement(stream, getNodeFactory());

        for (Node child = element.getFirstChild(); child != null;
             child = child.getNextSibling()) {
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                return element;
            }
        }

        return element.getTextContent();
    }

    /**
     * One Lock per DAV:activelock.
     */
    private Lock[] readLockdiscovery(XMLStreamReader stream, String resource)
        throws XMLStreamException
    {
        ArrayList<Lock> list = new ArrayList<Lock>();

        stream.next();
        while (nextChild(stream)) {
            if (isDAV(stream, "activelock")) {
                list.add(readActivelock(stream, resource));
            } else {
                skipElement(stream);
            }
        }

        return list.toArray(new Lock[list.size()]);
    }

    private Lock readActivelock(XMLStreamReader stream, String resource)
        throws XMLStreamException
    {
        boolean exclusive = false;
        boolean deep = false;
        int seconds = 0;
        String owner = null;
        String id = null;
        String lockroot = null;

        stream.next();
        while (nextChild(stream)) {
            if (isDAV(stream, "lockscope")) {
                exclusive = hasChild(stream, "exclusive");
            } else if (isDAV(stream, "depth")) {
                deep = readText(stream).equalsIgnoreCase("infinity");
            } else if (isDAV(stream, "timeout")) {
                seconds = seconds(readText(stream));
            } else if (isDAV(stream, "owner")) {
                // The text of any markup, such as an href, is kept.
                owner = DOMUtil.loadElement(stream, getNodeFactory()).getTextContent();
            } else if (isDAV(stream, "locktoken")) {
                id = readHref(stream);
            } else if (isDAV(stream, "lockroot")) {
                lockroot = readHref(stream);
            } else {
                skipElement(stream);
            }
        }

        if (lockroot != null && lockrootEncoding != null) {
            resource = Multistatus.decodePath(lockroot, lockrootEncoding);
        }

        return new Lock(resource, id, exclusive, deep, seconds, owner);
    }

    /**
     * "Second-600" gives 600. "Infinite" gives 0, meaning infinite.
     */
    private static int seconds(String timeout)
    {
        if (timeout.regionMatches(true, 0, "Second-", 0, 7)) {
            return Integer.parseInt(timeout.substring(7));
        }

        return 0;
    }

    /**
     * Returns the text of the element's DAV:href child, or null when there is none.
     */
    private static String readHref(XMLStreamReader stream)
        throws XMLStreamException
    {
        String href = null;

        stream.next();
        while (nextChild(stream)) {
            if (isDAV(stream, "href")) {
                href = readText(stream);
            } else {
                skipElement(stream);
            }
        }

        return href;
    }

    /**
     * Tells whether the element has a child named DAV:localName, as DAV:resourcetype has
     * DAV:collection.
     */
    private static boolean hasChild(XMLStreamReader stream, String localName)
        throws XMLStreamException
    {
        boolean found = false;

        stream.next();
        while (nextChild(stream)) {
            if (isDAV(stream, localName)) {
                found = true;
            }
            skipElement(stream);
        }

        return found;
    }

    private Document getNodeFactory()
    {
        if (nodeFactory == null) {
            nodeFactory = DOMUtil.createNodeFactory();
        }
        return nodeFactory;
    }

    // --------------------------------------------------------------------

    /**
     * Moves to the next child element of the element being read. Returns true at its
     * START_ELEMENT, or false past the parent's END_ELEMENT once there are no more children.
     */
    static boolean nextChild(XMLStreamReader stream)
        throws XMLStreamException
    {
        for (;;) {
            switch (stream.getEventType()) {
            case XMLStreamConstants.START_ELEMENT:
                return true;

            case XMLStreamConstants.END_ELEMENT:
                stream.next();
                return false;

            default:
                stream.next();
                break; // case
            }
        }
    }

    static boolean isDAV(XMLStreamReader stream, String localName)
    {
        return DAV_NS.equals(stream.getNamespaceURI()) &&
            localName.equals(stream.getLocalName());
    }

    /**
     * Returns the trimmed text of a text-only element.
     */
    static String readText(XMLStreamReader stream)
        throws XMLStreamException
    {
        String text = stream.getElementText();
        stream.next();
        return text.trim();
    }

    /**
     * Skips an element whole.
     */
    static void skipElement(XMLStreamReader stream)
        throws XMLStreamException
    {
        int depth = 1;

        while (depth > 0) {
            int event = stream.next();

            if (event == XMLStreamConstants.START_ELEMENT) {
                ++depth;
            } else if (event == XMLStreamConstants.END_ELEMENT) {
                --depth;
            }
        }

        stream.next();
    }
}
