/*
 * Reads a whole file into one string by decoding it through a reader and appending it chunk by
 * chunk, and closes the file even when opening the reader or reading fails.
 */
package com.obdelio.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;

/**
 * File helpers.
 */
public final class FileUtil
{
    private FileUtil()
    {
    }

    /**
     * Returns the whole content of a file as a string. A null encoding means the platform default.
     */
    public static String loadString(File file, String encoding)
        throws IOException
    {
        FileInputStream in = new FileInputStream(file);
        try {
            Reader reader;
            if (encoding == null) {
                reader = new InputStreamReader(in);
            } else {
                // An unknown encoding name throws here, and the finally block still closes the
                // file.
                reader = new InputStreamReader(in, encoding);
            }
            StringBuilder builder = new StringBuilder();
            char[] buffer = new char[8192];
            int count;
            // Each read fills at most 8192 chars, and -1 marks the end of the file.
            while ((count = reader.read(buffer)) != -1) {
                builder.append(buffer, 0, count);
            }
            return builder.toString();
        } finally {
            in.close();
        }
    }
}
