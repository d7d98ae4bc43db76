package com.obdelio.davclient;

import java.util.HashSet;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Represent the <code>propertyupdate</code> element.
 */
final class Propertyupdate implements DAVRequest, Constants
{
    private static final String DAV_PREFIX = "d";

    private Property[] properties;

    public Propertyupdate(Property[] properties)
    {
        this.properties = properties;
    }

    /**
     * Writes, for example, <d:propertyupdate xmlns:d="DAV:" xmlns:_n="urn:x"><d:set><d:prop>
     * <_n:author>Ann</_n:author></d:prop></d:set><d:remove><d:prop><_n:draft/></d:prop>
     * </d:remove></d:propertyupdate>. Each property has its own set or remove element, in the
     * order given. An Element value is the property element itself, as propfind gives it, and is
     * written as it stands.
     */
    public void write(XMLStreamWriter stream)
        throws XMLStreamException
    {
        // One generator for the whole request: the prefixes of the names and of the values'
        // markup are all bound on the root element.
        DOMUtil.PrefixGenerator generator = new DOMUtil.PrefixGenerator();
        HashSet<String> bound = new HashSet<String>();

        stream.writeStartElement(DAV_PREFIX, "propertyupdate", DAV_NS);
        stream.writeNamespace(DAV_PREFIX, DAV_NS);

        for (Property p : properties) {
            Propfind.bindName(p.name, generator, bound, stream);

            if (p.value instanceof Element) {
                bindNamespaces((Element) p.value, generator, bound, stream);
            }
        }

        for (Property p : properties) {
            // The prefix is given, because a value may bind DAV: to a generated prefix as well.
            stream.writeStartElement(DAV_PREFIX, (p.value == null) ? "remove" : "set", DAV_NS);
            stream.writeStartElement(DAV_PREFIX, "prop", DAV_NS);

            if (p.value == null) {
                Propfind.writeName(p.name, true, generator, stream);

            } else if (p.value instanceof Element) {
                DOMUtil.saveElement((Element) p.value, generator, stream);

            } else {
                Propfind.writeName(p.name, false, generator, stream);
                stream.writeCharacters(p.value.toString());
                stream.writeEndElement();
            }

            stream.writeEndElement();
            stream.writeEndElement();
        }

        stream.writeEndElement();
    }

    /**
     * Binds the namespaces of an element, of its attributes and of its descendants.
     */
    private static void bindNamespaces(Element element, DOMUtil.PrefixGenerator generator,
                                       HashSet<String> bound, XMLStreamWriter stream)
        throws XMLStreamException
    {
        Propfind.bindNamespace(element.getNamespaceURI(), generator, bound, stream);

        NamedNodeMap attrMap = element.getAttributes();

        for (int i = 0; i < attrMap.getLength(); i++) {
            Attr attr = (Attr) attrMap.item(i);
            Propfind.bindNamespace(attr.getNamespaceURI(), generator, bound, stream);
        }

        for (Node child = element.getFirstChild(); child != null;
             child = child.getNextSibling()) {
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                bindNamespaces((Element) child, generator, bound, stream);
            }
        }
    }

    /**
     * Serializes the request for display.
     */
    public String toString()
    {
        return DAVRequest.toXML(this);
    }
}
