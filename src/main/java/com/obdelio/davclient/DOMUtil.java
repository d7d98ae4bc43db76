/*
 * Converts between StAX streams and DOM. loadElement reads one element subtree from an
 * XMLStreamReader into nodes made by a factory Document from createNodeFactory. saveElement and
 * saveNode write a DOM subtree back to an XMLStreamWriter. When writing, an optional
 * PrefixGenerator replaces the nodes' own prefixes with generated ones, kept per namespace for as
 * long as that generator is reused. qName joins a prefix and a local name, and eventToString
 * describes the reader's current event for error messages.
 */
package com.obdelio.davclient;

import java.util.HashMap;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.w3c.dom.Attr;
import org.w3c.dom.Comment;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.Text;

final class DOMUtil
{
    private DOMUtil()
    {
    }

    /**
     * Returns an empty Document with no root element and no DTD, used only to create nodes. A
     * failure to obtain a DocumentBuilder is rethrown as an AssertionError, so callers handle no
     * checked exception.
     */
    public static Document createNodeFactory()
    {
        DOMImplementation impl;
        try {
            impl = DocumentBuilderFactory.newInstance().
                newDocumentBuilder().getDOMImplementation();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return impl.createDocument(null, null, null); // DTD == null
    }

    // --------------------------------------------------------------------

    /**
     * Current event in an <code>XMLStreamReader</code> must be
     * {@link javax.xml.stream.XMLStreamConstants#START_ELEMENT}.
     * After the call, current event will be the event following the
     * matching {@link javax.xml.stream.XMLStreamConstants#END_ELEMENT}
     * event.
     */
    public static Element loadElement(XMLStreamReader stream, Document factory)
        throws XMLStreamException
    {
        // require throws XMLStreamException unless the reader is on a START_ELEMENT. That
        // guarantees parent is set before any text, comment or processing-instruction case uses
        // it.
        stream.require(XMLStreamConstants.START_ELEMENT, null, null);

        // root is made by the START_ELEMENT case below, as every element is, with its attributes.
        Element root = null;

        // parent tracks the innermost open element while the subtree is read; null before root.
        Node parent = null;

        // The loop starts on the current event instead of calling next first, so the opening
        // START_ELEMENT is handled like any other.
        for (int event = stream.getEventType();; event = stream.next()) {
            switch (event) {
            case XMLStreamConstants.CDATA:
            case XMLStreamConstants.CHARACTERS:
            case XMLStreamConstants.SPACE:
                // CDATA sections and ignorable whitespace become plain text nodes, so saving
                // writes them as escaped characters.
                parent.appendChild(
                    factory.createTextNode(stream.getText()));
                break; // case
                
            case XMLStreamConstants.COMMENT:
                parent.appendChild(
                    factory.createComment(stream.getText()));
                break; // case
                
            // The root is never appended to a parent, so moving up from it yields null, which
            // marks the end of the subtree. Example for <a><b/>x</a>: a becomes root and parent; b
            // is appended and becomes parent; END b returns to a; x is added to a; END a gives
            // null, and a is returned.
            case XMLStreamConstants.END_ELEMENT:
                parent = parent.getParentNode();
                if (parent == null) {
                    // Advancing once more leaves the reader on the event after the closing tag, as
                    // the contract above states.
                    stream.next();
                    return root;
                }
                break; // case
                
            case XMLStreamConstants.PROCESSING_INSTRUCTION:
                parent.appendChild(
                    factory.createProcessingInstruction(
                        stream.getPITarget(), stream.getPIData()));
                break; // case
                
            case XMLStreamConstants.START_ELEMENT:
                {
                    // The element keeps the prefix from the source, e.g. "D:href" in the DAV:
                    // namespace, although saveElement with a generator ignores it.
                    Element elem = factory.createElementNS(
                        stream.getNamespaceURI(), 
                        qName(stream.getPrefix(), stream.getLocalName()));
                    
                    int n = stream.getAttributeCount();
                    for (int i = 0; i < n; i++) {
                        // Use getAttributePrefix().
                        // The DOM Attr.getPrefix() is very weird and creates 
                        // strange, sometimes non-well-formed qualified names.
                        String prefix = stream.getAttributePrefix(i);
                        String localName = stream.getAttributeLocalName(i);
                        // Namespace declarations are skipped; createElementNS and
                        // createAttributeNS already record the namespace each name needs.
                        if ("xmlns".equals(prefix) || "xmlns".equals(localName)) {
                            continue;
                        }
                        
                        Attr attr = factory.createAttributeNS(
                            stream.getAttributeNamespace(i), 
                            qName(prefix, localName));
                        
                        // Value and normalized value are the 
                        // same.
                        attr.setValue(stream.getAttributeValue(i));
                        elem.setAttributeNodeNS(attr);
                    }

                    // The first element becomes root and stays detached; each later one joins the
                    // innermost open element.
                    if (root == null) {
                        root = elem;
                    } else {
                        parent.appendChild(elem);
                    }
                    parent = elem;
                }
                break; // case
            
            // Events with no case here, such as DTD or entity references, abort with a message
            // that names the event.
            default:
                throw new XMLStreamException(Msg.msg("unexpectedEventType", 
                    eventToString(stream)), stream.getLocation());
            }
        }
    }

    // --------------------------------------------------------------------

    public static final String qName(String prefix, String localName)
    {
        // A null or empty prefix gives the bare local name; ("D", "href") gives "D:href".
        if (prefix == null || prefix.length() == 0) {
            return localName;
        } else {
            StringBuilder builder = new StringBuilder(prefix);
            builder.append(':');
            builder.append(localName);
            return builder.toString();
        }
    }

    /**
     * Names the current event type. Element events add {namespace}localName, processing
     * instructions add the target and entity references add the name. An unknown type prints as
     * its number.
     */
    public static final String eventToString(XMLStreamReader stream)
    {
        StringBuilder builder = new StringBuilder();

        int type = stream.getEventType();
        switch (type) {
        case XMLStreamConstants.START_DOCUMENT:
            builder.append("START_DOCUMENT");
            break; // case

        case XMLStreamConstants.END_DOCUMENT:
            builder.append("END_DOCUMENT");
            break; // case

        case XMLStreamConstants.START_ELEMENT:
            builder.append("START_ELEMENT ");
            {
                String nsURI = stream.getNamespaceURI();
                if (nsURI != null) {
                    builder.append('{');
                    builder.append(nsURI);
                    builder.append('}');
                }
                builder.append(stream.getLocalName());
            }
            break; // case

        case XMLStreamConstants.END_ELEMENT:
            builder.append("END_ELEMENT ");
            {
                String nsURI = stream.getNamespaceURI();
                if (nsURI != null) {
                    builder.append('{');
                    builder.append(nsURI);
                    builder.append('}');
                }
                builder.append(stream.getLocalName());
            }
            break; // case

        case XMLStreamConstants.CHARACTERS:
            builder.append("CHARACTERS");
            break; // case

        case XMLStreamConstants.ATTRIBUTE:
            builder.append("ATTRIBUTE");
            break; // case

        case XMLStreamConstants.COMMENT:
            builder.append("COMMENT");
            break; // case

        case XMLStreamConstants.SPACE:
            builder.append("SPACE");
            break; // case

        case XMLStreamConstants.PROCESSING_INSTRUCTION:
            builder.append("PROCESSING_INSTRUCTION ");
            builder.append(stream.getPITarget());
            break; // case

        case XMLStreamConstants.ENTITY_REFERENCE:
            builder.append("ENTITY_REFERENCE ");
            builder.append(stream.getLocalName());
            break; // case

        case XMLStreamConstants.DTD:
            builder.append("DTD");
            break; // case

        case XMLStreamConstants.CDATA:
            builder.append("CDATA");
            break; // case

        case XMLStreamConstants.NAMESPACE:
            builder.append("NAMESPACE");
            break; // case

        default:
            builder.append(type);
            break; // case
        }

        return builder.toString();
    }

    // --------------------------------------------------------------------

    /**
     * A prefix generator used when {@link #saveElement saving} a DOM 
     * element.
     */
    public static final class PrefixGenerator
    {
        /**
         * Created on first use; maps each namespace URI to the prefix handed out for it.
         */
        private HashMap<String, String> nsToPrefix = null;
        
        public PrefixGenerator()
        {
        }

        /**
         * Generates a prefix for a namespace URI.
         *
         * @return The prefix for namespaceURI. Returns null if namespaceURI
         * is null or empty.
         */
        public String getPrefix(String namespaceURI)
        {
            String prefix = null;

            if (namespaceURI == null || "".equals(namespaceURI)) {
                // Using an unprefixed name.
                prefix = null;
            } else if (XMLConstants.XML_NS_URI.equals(namespaceURI)) {
                // The xml prefix is fixed by the XML Namespaces rules, so that namespace uses it
                // and takes no counter slot.
                prefix = "xml";
            } else {
                if (nsToPrefix == null) {
                    nsToPrefix = new HashMap<String,String>();
                }

                prefix = nsToPrefix.get(namespaceURI);
                if (prefix == null) {
                    // The prefix follows the number of namespaces already seen: the first gets
                    // "_n", the second "_n2", the third "_n3", and none gets "_n1". A URI seen
                    // before gets its earlier prefix back.
                    int i = nsToPrefix.size();
                    if (i == 0) {
                        prefix = "_n";
                    } else {
                        prefix = "_n" + Integer.toString(1 + i);
                    }
                    nsToPrefix.put(namespaceURI, prefix);
                }
            }

            return prefix;
        }
    }

    /**
     * Writes without a generator, leaving prefix choice to the writer.
     */
    public static final void saveElement(
        Element element, XMLStreamWriter stream)
        throws XMLStreamException
    {
        saveElement(element, null, stream);
    }

    /**
     * Writes the start tag, then the attributes, then each child through saveNode, which recurses
     * back here for nested elements, then the end tag. The start and end calls pair up, so the
     * writer's element stack stays balanced.
     */
    public static final void saveElement(
        Element element, PrefixGenerator generator, XMLStreamWriter stream)
        throws XMLStreamException
    {
        String nsURI = element.getNamespaceURI();
        String name = element.getLocalName();
        // Note: this element's prefix may not be meaningful anymore.

        if (generator != null) {
            // With a generator, the element's own prefix is ignored in favour of the generated
            // one; a null or empty namespace gives an unprefixed name.
            String prefix = generator.getPrefix(nsURI);
            if (prefix == null) {
                stream.writeStartElement(name);
            } else {
                stream.writeStartElement(prefix, name, nsURI);
            }
        } else {
            if (nsURI == null) {
                stream.writeStartElement(name);
            } else {
                // Only the namespace URI is passed here, so the writer has to supply a prefix for
                // it.
                stream.writeStartElement(nsURI, name);
            }
        }

        // -----------------------------------------------------------------
        // Write all attributes.

        if (element.hasAttributes()) {
            NamedNodeMap attrMap = element.getAttributes();

            int n = attrMap.getLength();
            for (int i = 0; i < n; i++) {
                Attr attr = (Attr) attrMap.item(i);

                // nsURI and name are reused for each attribute; the element's start tag has
                // already been written, so nothing else reads the old values.
                nsURI = attr.getNamespaceURI();
                name = attr.getLocalName();
                String value = attr.getValue();

                // Attributes share the generator with elements, so an attribute in the element's
                // namespace gets the same prefix.
                if (generator != null) {
                    String prefix = generator.getPrefix(nsURI);
                    if (prefix == null) {
                        stream.writeAttribute(name, value);
                    } else {
                        stream.writeAttribute(prefix, nsURI, name, value);
                    }
                } else {
                    if (nsURI == null) {
                        stream.writeAttribute(name, value);
                    } else {
                        stream.writeAttribute(nsURI, name, value);
                    }
                }
            }
        }

        // -----------------------------------------------------------------
        // Write this element's children.

        for (Node child = element.getFirstChild(); child != null; 
             child = child.getNextSibling()) {
            // Children are written in document order; the recursion goes as deep as the subtree.
            saveNode(child, generator, stream);
        }

        // -----------------------------------------------------------------

        stream.writeEndElement();
    }

    /**
     * Same as the three-argument form, without a prefix generator.
     */
    public static final void saveNode(
        Node node, XMLStreamWriter stream)
        throws XMLStreamException
    {
        saveNode(node, null, stream);
    }

    public static final void saveNode(
        Node node, 
        PrefixGenerator generator, 
        XMLStreamWriter stream)
        throws XMLStreamException
    {
        // Comments, elements, processing instructions and text nodes are written; any other node
        // type produces no output.
        switch (node.getNodeType()) {
        case Node.COMMENT_NODE:
            stream.writeComment(((Comment) node).getData());
            break; // case
            
        case Node.ELEMENT_NODE:
            saveElement((Element) node, generator, stream);
            break; // case
            
        case Node.PROCESSING_INSTRUCTION_NODE:
            {
                ProcessingInstruction pi = (ProcessingInstruction) node;
                stream.writeProcessingInstruction(pi.getTarget(), pi.getData());
            }
            break; // case
            
        case Node.TEXT_NODE:
            stream.writeCharacters(((Text) node).getData());
            break; // case
        }
    }

    // --------------------------------------------------------------------
}
