package com.obdelio.davclient;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * The XML body of a response.
 */
interface DAVResponse
{
    /**
     * Reads the body. The reader is at START_DOCUMENT and coalesces text.
     */
    void read(XMLStreamReader stream)
        throws XMLStreamException;
}
