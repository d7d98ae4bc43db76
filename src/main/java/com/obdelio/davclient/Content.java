package com.obdelio.davclient;

import java.io.IOException;
import java.io.InputStream;

/**
 * The content of a {@DAV} resource: what GET and HEAD return and what PUT sends.
 */
public interface Content
{
    /** Returns the MIME type, or null when it is unknown. */
    String getContentType();

    /** Returns the length in bytes, or -1 when it is unknown. */
    long getContentLength();

    /** Returns the date in milliseconds since the epoch, or -1 when it is unknown. */
    long getContentDate();

    /** Opens a stream on the content. The caller must close it. */
    InputStream openContent() throws IOException;
}
