package com.obdelio.davclient;

import java.util.ArrayList;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Represent the <code>multistatus</code> element.
 */
final class Multistatus implements DAVResponse, Constants
{
    /**
     * A DAV:propstat.
     */
    private static final class Propstat
    {
        Property[] properties = new Property[0];
        String statusLine = null;
        String description = null;
    }

    private String uriEncoding;

    /** Reads every DAV:prop of the document. */
    private Prop prop;

    private ArrayList<PropertyList> propertyLists = new ArrayList<PropertyList>();
    private ArrayList<DAVException.Error> errors = new ArrayList<DAVException.Error>();

    public Multistatus(String uriEncoding)
    {
        this(uriEncoding, false);
    }

    /**
     * With lockResource, a lock belongs to the resource named by its DAV:lockroot when the server
     * sends one, else to the resource of the DAV:response.
     */
    public Multistatus(String uriEncoding, boolean lockResource)
    {
        this.uriEncoding = uriEncoding;

        prop = new Prop(null, lockResource ? uriEncoding : null);
    }

    public void read(XMLStreamReader stream)
        throws XMLStreamException
    {
        stream.nextTag();
        stream.require(XMLStreamConstants.START_ELEMENT, DAV_NS, "multistatus");

        stream.next();
        while (Prop.nextChild(stream)) {
            if (Prop.isDAV(stream, "response")) {
                readResponse(stream);
            } else {
                Prop.skipElement(stream);
            }
        }
    }

    /**
     * Adds a PropertyList and the errors of a DAV:response.
     */
    private void readResponse(XMLStreamReader stream)
        throws XMLStreamException
    {
        // A status may be given for several hrefs at once. The first one is the resource of the
        // propstats.
        ArrayList<String> paths = new ArrayList<String>();
        ArrayList<Propstat> propstats = new ArrayList<Propstat>();
        String statusLine = null;
        String description = null;

        stream.next();
        while (Prop.nextChild(stream)) {
            if (Prop.isDAV(stream, "href")) {
                paths.add(decodePath(Prop.readText(stream), uriEncoding));
            } else if (Prop.isDAV(stream, "propstat")) {
                propstats.add(readPropstat(stream, paths.get(0)));
            } else if (Prop.isDAV(stream, "status")) {
                statusLine = Prop.readText(stream);
            } else if (Prop.isDAV(stream, "responsedescription")) {
                description = Prop.readText(stream);
            } else {
                Prop.skipElement(stream);
            }
        }

        String path = paths.get(0);
        ArrayList<Property> found = new ArrayList<Property>();

        for (Propstat propstat : propstats) {
            int code = statusCode(propstat.statusLine);

            if (code / 100 == 2) {
                for (Property p : propstat.properties) {
                    found.add(p);
                }

            } else if (code >= 300 && code != 404) {
                // A 404 only says that the resource lacks these properties.
                String reason = reasonPhrase(propstat.statusLine);
                String text = (propstat.description != null) ?
                    propstat.description : description;

                // A failed propstat without properties is still an error.
                if (propstat.properties.length == 0) {
                    errors.add(new DAVException.Error(path, null, code, reason, text));
                }

                for (Property p : propstat.properties) {
                    errors.add(new DAVException.Error(path, p.name, code, reason, text));
                }
            }
        }

        if (statusLine != null) {
            int code = statusCode(statusLine);

            if (code >= 300) {
                for (String p : paths) {
                    errors.add(new DAVException.Error(
                        p, null, code, reasonPhrase(statusLine), description));
                }
            }
        }

        propertyLists.add(
            new PropertyList(path, found.toArray(new Property[found.size()])));
    }

    private Propstat readPropstat(XMLStreamReader stream, String path)
        throws XMLStreamException
    {
        Propstat propstat = new Propstat();

        stream.next();
        while (Prop.nextChild(stream)) {
            if (Prop.isDAV(stream, "prop")) {
                propstat.properties = prop.readProp(stream, path);
            } else if (Prop.isDAV(stream, "status")) {
                propstat.statusLine = Prop.readText(stream);
            } else if (Prop.isDAV(stream, "responsedescription")) {
                propstat.description = Prop.readText(stream);
            } else {
                Prop.skipElement(stream);
            }
        }

        return propstat;
    }

    /**
     * "HTTP/1.1 404 Not Found" gives 404.
     */
    private static int statusCode(String statusLine)
    {
        int start = statusLine.indexOf(' ') + 1;
        int end = statusLine.indexOf(' ', start);

        if (end < 0) {
            end = statusLine.length();
        }

        return Integer.parseInt(statusLine.substring(start, end));
    }

    /**
     * "HTTP/1.1 404 Not Found" gives "Not Found".
     */
    private static String reasonPhrase(String statusLine)
    {
        int start = statusLine.indexOf(' ') + 1;
        int end = statusLine.indexOf(' ', start);

        return (end < 0) ? "" : statusLine.substring(end + 1);
    }

    /**
     * Returns the decoded path of an href, which is an absolute path or a full URL. For example,
     * "http://host:8080/dav/a%20b/" gives "/dav/a b/".
     */
    static String decodePath(String href, String uriEncoding)
    {
        String path = href;

        int i = path.indexOf("://");
        if (i >= 0) {
            int j = path.indexOf('/', i + 3);
            path = (j < 0) ? "/" : path.substring(j);
        }

        return DAVClient.decode(path, uriEncoding);
    }

    /**
     * True when a response failed, or a propstat failed with another status than 404.
     */
    public boolean containsError()
    {
        return !errors.isEmpty();
    }

    /**
     * The failures, in document order.
     */
    public DAVException.Error[] getErrors()
    {
        return errors.toArray(new DAVException.Error[errors.size()]);
    }

    /**
     * One PropertyList per response, in document order, with the properties of its successful
     * propstats. With namesOnly, the values are null.
     */
    public PropertyList[] getPropertyLists(boolean namesOnly)
    {
        PropertyList[] lists = propertyLists.toArray(new PropertyList[propertyLists.size()]);

        if (namesOnly) {
            for (int i = 0; i < lists.length; ++i) {
                Property[] properties = lists[i].properties;
                Property[] names = new Property[properties.length];

                for (int j = 0; j < properties.length; ++j) {
                    names[j] = new Property(properties[j].name, null);
                }

                lists[i] = new PropertyList(lists[i].path, names);
            }
        }

        return lists;
    }
}
