package com.obdelio.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UtilTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void shellExecReportsLinesAndStatus()
        throws Exception
    {
        File dir = folder.getRoot().getCanonicalFile();
        final List<String> lines = new ArrayList<String>();
        Console console = new Console()
        {
            public synchronized void showMessage(String message, MessageType type)
            {
                lines.add(type + " " + message);
            }
        };

        int status = SystemUtil.shellExec("pwd; echo oops >&2; exit 3", null, dir, console);

        assertEquals(3, status);
        assertEquals(2, lines.size());
        assertTrue(lines.contains("INFO " + dir.getPath()));
        assertTrue(lines.contains("ERROR oops"));
    }

    @Test
    public void isNCName()
    {
        for (String name : new String[] { "getetag", "_a-b.c", "\u00e9t\u00e9" }) {
            assertTrue(name, XMLText.isNCName(name));
        }
        for (String name : new String[] { "", "1a", "a:b", "-a", "a b" }) {
            assertFalse(name, XMLText.isNCName(name));
        }
    }

    @Test
    public void uriComponentRoundTrip()
    {
        String ete = "\u00e9t\u00e9.txt";
        assertEquals("a%20b%25.txt", encode("a b%.txt", "UTF-8"));
        assertEquals("%C3%A9t%C3%A9.txt", encode(ete, "UTF-8"));
        assertEquals("%E9t%E9.txt", encode(ete, "ISO-8859-1"));
        for (String charset : new String[] { "UTF-8", "ISO-8859-1" }) {
            for (String name : new String[] { "a b%.txt", ete }) {
                assertEquals(name, URIComponent.decode(encode(name, charset), charset));
            }
        }
    }

    private static String encode(String path, String charset)
    {
        return URIComponent.encode(URIComponent.quoteFullPath(path), charset);
    }
}
