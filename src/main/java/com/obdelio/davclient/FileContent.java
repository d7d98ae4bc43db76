/*
 * Exposes a file on disk as persistent content. Length and date are read from the file on each
 * call, so they follow later changes. Each openContent call opens a new stream, which the caller
 * must close. The one-argument constructor leaves the content type null.
 */
package com.obdelio.davclient;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * A {@DAV} resource implemented as a file.
 */
public class FileContent implements PersistentContent
{
    public final File file;
    public final String contentType;
    
    public FileContent(File file)
    {
        this(file, null);
    }

    public FileContent(File file, String contentType)
    {
        this.file = file;
        this.contentType = contentType;
    }

    public long getContentLength()
    {
        return file.length();
    }

    public String getContentType() 
    {
        return contentType;
    }

    public long getContentDate()
    {
        return file.lastModified();
    }

    public FileInputStream openContent() throws IOException
    {
        return new FileInputStream(file);
    }
}
