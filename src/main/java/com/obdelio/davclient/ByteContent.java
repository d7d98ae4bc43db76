/*
 * Wraps an in-memory byte array as persistent content. The length is the array length, and the
 * type and date are returned as given. Each openContent call returns a fresh stream over the same
 * array, so the content can be read any number of times.
 */
package com.obdelio.davclient;

import java.io.ByteArrayInputStream;
import java.io.IOException;

/**
 * A {@DAV} resource implemented as a byte array.
 */
public class ByteContent implements PersistentContent
{
    public final byte[] bytes;
    public final String contentType;
    /**
     * -1 marks an unknown date; both shorter constructors pass it, and the one-argument
     * constructor also leaves contentType null.
     */
    public final long date;
    
    public ByteContent(byte[] bytes)
    {
        this(bytes, null, -1);
    }

    public ByteContent(byte[] bytes, String contentType)
    {
        this(bytes, contentType, -1);
    }

    public ByteContent(byte[] bytes, String contentType, long date)
    {
        this.bytes = bytes;
        this.contentType = contentType;
        this.date = date;
    }

    public long getContentLength()
    {
        return bytes.length;
    }

    public String getContentType() 
    {
        return contentType;
    }

    public long getContentDate()
    {
        return date;
    }

    public ByteArrayInputStream openContent() throws IOException
    {
        return new ByteArrayInputStream(bytes);
    }
}
