/*
 * Tests two utilities: that SystemUtil.shellExec runs a shell command in a given directory,
 * reports standard output lines as INFO and standard error lines as ERROR to a Console, and
 * returns the exit status, and that XMLText.isNCName accepts and rejects sample names.
 */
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
        // Canonical so the path matches what pwd prints when the temporary folder sits behind a
        // symbolic link.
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
        // One line from pwd and one from echo; contains checks below leave their order unasserted.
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
        // Rejected cases: empty, leading digit, colon, leading hyphen and embedded space.
        for (String name : new String[] { "", "1a", "a:b", "-a", "a b" }) {
            assertFalse(name, XMLText.isNCName(name));
        }
    }
}
