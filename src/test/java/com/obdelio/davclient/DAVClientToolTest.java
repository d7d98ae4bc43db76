/*
 * Drives DAVClientTool's command interpreter in the same process. A Console subclass sorts every
 * message into an error list or an info list. setUp uses the tool's own commands to make a fresh
 * server collection for each test, enter it and point the local directory at a temporary folder.
 * ok and fails clear both lists, run one command line, and check its boolean result and which list
 * was filled. Paths in commands are relative to the current collection, and quotes allow names
 * with spaces.
 */
package com.obdelio.davclient;

import static org.junit.Assert.*;

import com.obdelio.util.Console;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Runs the commands against the server of src/test/dav-server, found through DAV_URL. */
public class DAVClientToolTest
{
    /**
     * Static so that directory names stay distinct across the per-test instances JUnit creates.
     */
    private static int count;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Filled by the console during a command, and cleared by ok and fails before each command.
     */
    private ArrayList<String> infos = new ArrayList<String>();
    private ArrayList<String> errors = new ArrayList<String>();
    private DAVClientTool tool;
    private String top;
    private String dir;

    @Before
    public void setUp()
        throws Exception
    {
        String u = System.getenv("DAV_URL");
        assertNotNull("DAV_URL is unset: run the tests under src/test/dav-server", u);
        // ERROR messages go to errors, and every other type goes to infos.
        Console console = new Console() {
            public void showMessage(String message, MessageType type)
            {
                (type == MessageType.ERROR ? errors : infos).add(message);
            }
        };
        tool = new DAVClientTool(new URL(u), "UTF-8", console);
        // The collection the tool starts in. cd expectations are written as top plus relative
        // parts.
        top = tool.getCurrentCollection();
        dir = "t" + (++count) + "-" + System.nanoTime();
        ok("mkdir " + dir);
        ok("cd " + dir);
        // Quoted because the temporary folder's path may contain spaces.
        ok("lcd \"" + folder.getRoot() + "\"");
    }

    /** Runs a command that must succeed; returns its output. */
    private String ok(String command)
    {
        infos.clear();
        errors.clear();
        boolean result = tool.execCommand(command);
        assertTrue(command + ": " + errors, result);
        // Success also requires that no error message was shown.
        assertEquals(0, errors.size());
        return String.join("\n", infos);
    }

    /** Runs a command that must fail; returns its error messages. */
    private String fails(String command)
    {
        infos.clear();
        errors.clear();
        assertFalse(command, tool.execCommand(command));
        // Failure must come with at least one error message.
        assertTrue(command, errors.size() > 0);
        return String.join("\n", errors);
    }

    private File local(String name, String text)
        throws Exception
    {
        File file = new File(folder.getRoot(), name);
        // The file is written into the same folder the tool's lcd points at, so a bare name in
        // "put" finds it.
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private void put(String name, String text)
        throws Exception
    {
        local(name, text);
        ok("put " + name);
    }

    @Test
    public void testUnknownCommandAndUsage()
    {
        // An unknown command names itself in the message. A wrong argument count or unknown option
        // shows that command's usage line.
        assertTrue(fails("frobnicate x").contains("frobnicate"));
        assertTrue(fails("mkdir").contains("mkdir path"));
        assertTrue(fails("mkdir a b").contains("mkdir path"));
        assertTrue(fails("cp -x a b").contains("cp [-r] [-f] from to"));
        assertTrue(fails("trace maybe").contains("trace on|off"));
        assertTrue(tool.getCommandSummary().contains("lock [-s] [-r]"));
        assertTrue(tool.getCommandUsage("ls").startsWith("ls [path]"));
        assertTrue(tool.getCommandUsage("nope").contains("nope"));
    }

    @Test
    public void testCd()
        throws Exception
    {
        ok("mkdir \"a b\"");
        ok("cd \"a b\"");
        assertEquals(top + dir + "/a b/", tool.getCurrentCollection());
        // "../.." leads up to top, "./" and "//" are ignored, and "a b/.." cancels out, so the
        // whole path ends in dir.
        ok("cd \"../.././" + dir + "//a b/..\"");
        assertEquals(top + dir + "/", tool.getCurrentCollection());
        put("f.txt", "x");
        // cd to a file, to a missing name or above the top collection fails. A bare cd returns to
        // top.
        assertTrue(fails("cd f.txt").contains("f.txt"));
        fails("cd missing");
        fails("cd /");
        fails("cd ../..");
        ok("cd");
        assertEquals(top, tool.getCurrentCollection());
    }

    @Test
    public void testLcd()
        throws Exception
    {
        File sub = folder.newFolder("sub");
        ok("lcd sub");
        // Compared as canonical files because the temporary path may run through symbolic links.
        assertEquals(sub.getCanonicalFile(), tool.getCurrentDirectory().getCanonicalFile());
        ok("lcd ..");
        assertEquals(folder.getRoot().getCanonicalFile(),
                     tool.getCurrentDirectory().getCanonicalFile());
        local("f.txt", "x");
        fails("lcd f.txt");
        fails("lcd missing");
    }

    @Test
    public void testPutGetLsHead()
        throws Exception
    {
        put("a.txt", "hello");
        ok("put a.txt \"b c.txt\"");
        ok("mkdir sub");
        // One line for each entry. A file shows its size right-aligned followed by two spaces, and
        // a collection shows no size and a trailing '/'. An empty collection gives empty output.
        String[] lines = ok("ls").split("\n");
        assertEquals(3, lines.length);
        assertTrue(lines[0], lines[0].matches(" +5  .*  a\\.txt"));
        assertTrue(lines[1], lines[1].endsWith("  b c.txt"));
        assertTrue(lines[2], lines[2].matches(" +  .*  sub/"));
        assertEquals("", ok("ls sub"));
        // An absolute path works regardless of the current collection.
        assertTrue(ok("ls /" + top + dir + "/").contains("a.txt"));
        assertTrue(ok("head a.txt").contains("5"));
        // With one argument get keeps the remote name, and with two the second argument is the
        // local name.
        ok("get \"b c.txt\"");
        ok("get a.txt copy.txt");
        assertEquals("hello", new String(Files.readAllBytes(new File(folder.getRoot(),
            "copy.txt").toPath()), StandardCharsets.UTF_8));
        assertTrue(new File(folder.getRoot(), "b c.txt").isFile());
        fails("get missing.txt");
        fails("head missing.txt");
        fails("ls missing");
        fails("put missing.txt");
    }

    @Test
    public void testMkdirRm()
        throws Exception
    {
        ok("mkdir d");
        // mkdir of an existing name fails, rm of a missing name fails, and mkdir under a missing
        // parent fails.
        fails("mkdir d");
        ok("rm d");
        fails("rm d");
        fails("mkdir x/y");
        assertEquals("", ok("ls"));
    }

    @Test
    public void testCpMv()
        throws Exception
    {
        put("a.txt", "hello");
        ok("cp a.txt b.txt");
        // Without -f, cp refuses an existing target; with -f it overwrites. The same rule holds
        // for mv below.
        fails("cp a.txt b.txt");
        ok("cp -f a.txt b.txt");
        ok("mkdir c");
        ok("cp a.txt c/a.txt");
        // -r copies members. Without it, c3 arrives as an empty collection.
        ok("cp -r c c2");
        assertTrue(ok("ls c2").contains("a.txt"));
        ok("cp c c3");
        assertEquals("", ok("ls c3"));
        ok("mv b.txt e.txt");
        fails("mv a.txt e.txt");
        ok("mv -f a.txt e.txt");
        fails("mv missing.txt f.txt");
        // A target outside the top collection fails.
        fails("cp a.txt /elsewhere");
        String ls = ok("ls");
        assertFalse(ls.contains("a.txt"));
        assertTrue(ls.contains("e.txt"));
    }

    @Test
    public void testProps()
        throws Exception
    {
        put("a.txt", "hello");
        // Output is "name: value". DAV properties appear by their local name, and others as
        // {namespace}local.
        assertEquals("getcontentlength: 5", ok("props a.txt getcontentlength"));
        ok("propset a.txt {urn:x}color \"dark red\"");
        assertEquals("{urn:x}color: dark red", ok("props a.txt {urn:x}color"));
        assertTrue(ok("props a.txt").contains("{urn:x}color: dark red"));
        assertTrue(ok("props -n a.txt").contains("{urn:x}color"));
        // Without a path, props reads the current collection, and its resourcetype prints as
        // "collection".
        assertTrue(ok("props").contains("resourcetype: collection"));
        ok("propdel a.txt {urn:x}color");
        assertFalse(ok("props a.txt").contains("dark red"));
        fails("props missing.txt");
        // -n lists names only, so it takes no property names.
        fails("props -n a.txt getetag");
    }

    @Test
    public void testLocks()
        throws Exception
    {
        put("a.txt", "hello");
        // -t sets the timeout and -o the owner. Without -s the lock is exclusive, and -r gives
        // depth infinity, as shown below.
        String lock = ok("lock -t 600 -o me a.txt");
        assertTrue(lock, lock.contains("a.txt") && lock.contains("exclusive")
                   && lock.contains("me"));
        assertTrue(ok("locks").contains("a.txt"));
        assertTrue(ok("relock a.txt 300").contains("a.txt"));
        ok("unlock a.txt");
        assertEquals("", ok("locks"));
        // Unlock without a held lock fails and names the path. relock without a timeout, a timeout
        // that is not a number, and lock with no path all fail.
        assertTrue(fails("unlock a.txt").contains("a.txt"));
        fails("relock a.txt");
        fails("lock -t soon a.txt");
        fails("lock -s");
        ok("mkdir c");
        assertTrue(ok("lock -s -r c").contains("depth infinity"));
        ok("unlock c");
    }

    @Test
    public void testTrace()
    {
        // Only checks that commands still succeed while tracing is on.
        ok("trace on");
        ok("ls");
        ok("trace off");
    }
}
