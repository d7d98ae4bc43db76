package com.obdelio.davclient;

import java.util.HashSet;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Represent the <code>propfind</code> element.
 */
final class Propfind implements DAVRequest, Constants
{
    private static final String DAV_PREFIX = "d";

    private QName[] properties;

    public Propfind(QName[] properties)
    {
        this.properties = properties;
    }

    /**
     * Writes, for example, <d:propfind xmlns:d="DAV:" xmlns:_n="urn:x"><d:prop><d:getetag/>
     * <_n:author/></d:prop></d:propfind>; <d:allprop/> for ALL_PROPERTIES and <d:propname/>
     * for PROPERTY_NAMES.
     */
    public void write(XMLStreamWriter stream)
        throws XMLStreamException
    {
        stream.writeStartElement(DAV_PREFIX, "propfind", DAV_NS);
        stream.writeNamespace(DAV_PREFIX, DAV_NS);

        // Both constants are empty arrays, so they are told apart by identity before anything
        // else.
        if (properties == PROPERTY_NAMES) {
            stream.writeEmptyElement(DAV_NS, "propname");

        } else if (properties == ALL_PROPERTIES) {
            stream.writeEmptyElement(DAV_NS, "allprop");

        } else {
            DOMUtil.PrefixGenerator generator = new DOMUtil.PrefixGenerator();
            HashSet<String> bound = new HashSet<String>();

            for (QName name : properties) {
                bindName(name, generator, bound, stream);
            }

            stream.writeStartElement(DAV_NS, "prop");

            for (QName name : properties) {
                writeName(name, true, generator, stream);
            }

            stream.writeEndElement();
        }

        stream.writeEndElement();
    }

    /**
     * Binds the prefix that the generator gives to the namespace of a name, once per request, as
     * {@link #bindNamespace} does. A DAV: name has prefix "d" and needs nothing more.
     */
    static void bindName(QName name, DOMUtil.PrefixGenerator generator,
                         HashSet<String> bound, XMLStreamWriter stream)
        throws XMLStreamException
    {
        if (!DAV_NS.equals(name.getNamespaceURI())) {
            bindNamespace(name.getNamespaceURI(), generator, bound, stream);
        }
    }

    /**
     * Binds the prefix that the generator gives to a namespace, once per request. Call it right
     * after the root start tag, so the binding is in scope for the whole body. No namespace and
     * the xml namespace are not bound.
     */
    static void bindNamespace(String namespaceURI, DOMUtil.PrefixGenerator generator,
                              HashSet<String> bound, XMLStreamWriter stream)
        throws XMLStreamException
    {
        if (namespaceURI == null || !bound.add(namespaceURI)) {
            return;
        }

        String prefix = generator.getPrefix(namespaceURI);

        if (prefix != null && !prefix.equals("xml")) {
            stream.writeNamespace(prefix, namespaceURI);
        }
    }

    /**
     * Writes the start tag, or an empty element, named after a property. A DAV: name takes prefix
     * "d", any other the generator's prefix, both bound by the caller.
     */
    static void writeName(QName name, boolean empty, DOMUtil.PrefixGenerator generator,
                          XMLStreamWriter stream)
        throws XMLStreamException
    {
        String namespaceURI = name.getNamespaceURI();
        String localName = name.getLocalPart();
        String prefix;

        if (DAV_NS.equals(namespaceURI)) {
            prefix = DAV_PREFIX;
        } else {
            prefix = generator.getPrefix(namespaceURI);
        }

        if (prefix == null) {
            if (empty) {
                stream.writeEmptyElement(localName);
            } else {
                stream.writeStartElement(localName);
            }
        } else {
            if (empty) {
                stream.writeEmptyElement(prefix, localName, namespaceURI);
            } else {
                stream.writeStartElement(prefix, localName, namespaceURI);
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
