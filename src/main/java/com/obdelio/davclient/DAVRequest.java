package com.obdelio.davclient;

import java.io.StringWriter;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * The XML body of a request.
 */
interface DAVRequest
{
    /**
     * Writes the root element of the body. The document has been started. The writer may or may
     * not repair namespaces, so every prefix used is bound with writeNamespace.
     */
    void write(XMLStreamWriter stream)
        throws XMLStreamException;

    /**
     * Serializes a request for display. A writer error returns the exception text instead of
     * XML, and errors on close are ignored.
     */
    static String toXML(DAVRequest request)
    {
        StringWriter buffer = new StringWriter();

        XMLOutputFactory factory = XMLOutputFactory.newInstance();
        XMLStreamWriter stream = null;

        try {
            stream = factory.createXMLStreamWriter(buffer);
            stream.writeStartDocument();
            request.write(stream);
            stream.writeEndDocument();
            stream.flush();

        } catch (XMLStreamException e) {
            return e.toString();
            
        } finally {
            try {
                if (stream != null) {
                    stream.close();
                }
            } catch (XMLStreamException e) {
            }
        }
        
        return buffer.toString();
    }
}
