/*
 * Writes a LOCK request body: a lockinfo element in the DAV: namespace under the prefix "d". It
 * holds a shared or exclusive lockscope, a write locktype and, when one is given, an owner text.
 * toString renders the same XML through DAVRequest.toXML.
 */
package com.obdelio.davclient;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Represent the <code>lockinfo</code> element.
 */
final class Lockinfo implements DAVRequest, Constants
{
    private static final String DAV_PREFIX = "d";
    
    private boolean shared;
    private String owner;
    
    public Lockinfo(boolean shared, String owner)
    {
        this.shared = shared;
        this.owner = owner;
    }

    public void write(XMLStreamWriter stream)
        throws XMLStreamException
    {
        stream.writeStartElement(DAV_PREFIX, "lockinfo", DAV_NS);
        // The declaration must come right after the start tag, before any child. The children pass
        // only DAV_NS and take their prefix from the writer.
        stream.writeNamespace(DAV_PREFIX, DAV_NS);

        stream.writeStartElement(DAV_NS, "lockscope");
        stream.writeEmptyElement(DAV_NS, shared ? "shared" : "exclusive");
        stream.writeEndElement();
        
        stream.writeStartElement(DAV_NS, "locktype");
        stream.writeEmptyElement(DAV_NS, "write");
        stream.writeEndElement();
        
        if (owner != null) {
            stream.writeStartElement(DAV_NS, "owner");
            stream.writeCharacters(owner);
            stream.writeEndElement();
        }
        
        stream.writeEndElement();
    }
    
    /**
     * Serializes the request for display.
     */
    public String toString()
    {
        return DAVRequest.toXML(this);
    }
}
