/*
 * Integration tests that start the packaged command-line jar as a child process, feed it standard
 * input and check its merged output and exit status. Each test calls run, which stores the exit
 * status and output in fields that the assertions read next, so each call replaces the previous
 * results. The server URLs come from environment variables. run requires the plain URL, and only
 * the credential test uses the one that needs authentication. The exit codes checked are 0 for
 * success, 2 when a command fails unexpectedly and 1 for bad arguments, which also print the usage
 * text.
 */
package com.obdelio.davclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * Runs dav-client-cli from target/dav-client-cli.jar in a separate process, as its users do.
 */
public class DAVClientCLIIT
{
    /**
     * Both are read once when the class loads and are null when the variable is unset.
     */
    private static final String URL = System.getenv("DAV_URL");
    private static final String AUTH_URL = System.getenv("DAV_AUTH_URL");

    /**
     * Set by every call to run; the next call overwrites them.
     */
    private int status;
    private String output;

    /**
     * Standard error is merged into standard output, so output holds both streams in the order
     * they were written.
     */
    private void run(String input, Map<String, String> env, String... args)
        throws Exception
    {
        // Checked before anything starts, so a missing server fails with this message rather than
        // with a null argument.
        assertNotNull("DAV_URL is not set: run the tests through src/test/dav-server", URL);

        // java.home starts the child on the same runtime as the tests. The jar path is relative,
        // so the tests must run from the project directory.
        ArrayList<String> command = new ArrayList<String>(Arrays.asList(
            System.getProperty("java.home") + "/bin/java", "-jar",
            "target/dav-client-cli.jar"));
        command.addAll(Arrays.asList(args));

        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
        // Credentials inherited from the test environment are removed before env is added, so only
        // the map a test passes can supply them.
        builder.environment().remove("DAV_USERNAME");
        builder.environment().remove("DAV_PASSWORD");
        builder.environment().putAll(env);
        Process process = builder.start();

        OutputStream stdin = process.getOutputStream();
        stdin.write(input.getBytes(StandardCharsets.UTF_8));
        // Closing standard input gives the child end of input; an interactive run would otherwise
        // wait for more lines.
        stdin.close();

        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        InputStream stdout = process.getInputStream();
        // All output is read before waitFor, so a child that fills the pipe cannot block both
        // sides.
        stdout.transferTo(buffer);
        status = process.waitFor();
        output = buffer.toString(StandardCharsets.UTF_8);
    }

    private void run(String... args)
        throws Exception
    {
        // No input and no extra environment, which is enough for batch runs that take their
        // commands from -c or -f.
        run("", new HashMap<String, String>(), args);
    }

    private static String commandFile(String text)
        throws Exception
    {
        // The file is deleted when the test JVM exits, and its path is passed to -f.
        File file = File.createTempFile("commands", ".txt");
        file.deleteOnExit();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file.getPath();
    }

    @Test
    public void batchModeEchoesAndPassesExpectedFailures()
        throws Exception
    {
        // A leading '-' marks a command that is expected to fail, so removing a missing name still
        // gives exit status 0. Each command appears in the output after "> ".
        run("-t", "-c", "mkdir cli-batch", "-c", "-rm cli-missing", "-c", "ls", URL);

        assertEquals(output, 0, status);
        assertTrue(output, output.contains("> mkdir cli-batch\n"));
        assertTrue(output, output.contains("> -rm cli-missing\n"));
        assertTrue(output, output.contains("cli-batch/"));
    }

    @Test
    public void unexpectedFailureExitsWith2AndSkipsTheRest()
        throws Exception
    {
        // The unexpected failure gives exit status 2, and the mkdir after it never runs. The
        // second run confirms this, because "-cd" of that name succeeds only when cd fails.
        run("-c", "rm cli-missing", "-c", "mkdir cli-skipped", URL);
        assertEquals(output, 2, status);

        run("-t", "-c", "-cd cli-skipped", URL);
        assertEquals(output, 0, status);

        // The reverse case: "-ls" succeeds where a failure was expected, which also gives exit
        // status 2.
        run("-t", "-c", "mkdir cli-unexpected", "-c", "-ls", URL);
        assertEquals(output, 2, status);
        assertTrue(output, output.contains("\"ls\" was expected to fail"));
    }

    @Test
    public void commandFileRunsAfterTheCommandsOfC()
        throws Exception
    {
        // Blank lines and comment lines, including an indented one, are skipped. The -c command
        // runs first, so the parent exists before the file's "mkdir cli-file/sub".
        String file = commandFile("# a comment\n\nmkdir cli-file/sub\n  # another\nls cli-file\n");

        run("-t", "-f", file, "-c", "mkdir cli-file", URL);

        assertEquals(output, 0, status);
        assertTrue(output, output.indexOf("> mkdir cli-file\n") <
                   output.indexOf("> mkdir cli-file/sub\n"));
        assertFalse(output, output.contains("comment"));
        assertTrue(output, output.contains("sub/"));
    }

    @Test
    public void credentialsFromOptionOrEnvironment()
        throws Exception
    {
        // -a takes three values, here a realm, a user name and a password.
        run("-t", "-a", "DAV test", "alice", "secret", "-c", "mkdir cli-auth", AUTH_URL);
        assertEquals(output, 0, status);

        Map<String, String> env = new HashMap<String, String>();
        env.put("DAV_USERNAME", "alice");
        env.put("DAV_PASSWORD", "secret");
        // The same credentials supplied only through DAV_USERNAME and DAV_PASSWORD.
        run("", env, "-t", "-c", "cd cli-auth", AUTH_URL);
        assertEquals(output, 0, status);

        run("-t", "-a", "DAV test", "alice", "wrong", "-c", "ls", AUTH_URL);
        // A wrong password makes the command fail, which gives exit status 2.
        assertEquals(output, 2, status);

        // Interactive: the prompt and the commands read the same piped input.
        run("alice\nsecret\nls\n", new HashMap<String, String>(), AUTH_URL);
        assertEquals(output, 0, status);
        assertTrue(output, output.contains("cli-auth/"));
    }

    @Test
    public void uriEncodingOption()
        throws Exception
    {
        // é percent-encodes as %E9 in ISO-8859-1 but as %C3%A9 in UTF-8, so the name the server
        // stores depends on -u.
        run("-t", "-u", "ISO-8859-1", "-e", "UTF-8",
            "-f", commandFile("mkdir cli-\u00e9t\u00e9\nls\n"), URL);
        assertEquals(output, 0, status);
        assertTrue(output, output.contains("cli-\u00e9t\u00e9/"));

        // The server holds the name in ISO-8859-1, so UTF-8 does not find it.
        run("-t", "-e", "UTF-8", "-f", commandFile("-cd cli-\u00e9t\u00e9\n"), URL);
        // "-cd" expects failure, so status 0 shows the UTF-8 form of the name is not found.
        assertEquals(output, 0, status);
    }

    @Test
    public void badArgumentsPrintTheUsage()
        throws Exception
    {
        // An unknown option, and also no arguments at all, both give status 1 and output that
        // begins with the usage line.
        run("-x", URL);
        assertEquals(1, status);
        assertTrue(output, output.startsWith("Usage: dav-client-cli"));

        run();
        assertEquals(1, status);
        assertTrue(output, output.startsWith("Usage: dav-client-cli"));
    }

    @Test
    public void shellCommandRunsInTheLocalDirectory()
        throws Exception
    {
        File directory = Files.createTempDirectory("cli").toFile();
        new File(directory, "cli-marker.txt").createNewFile();

        // lcd sets the directory in which "!" commands run. The non-zero exit of the shell is
        // reported as "exit status 3", and the leading '-' makes that failure expected.
        run("-t", "-c", "lcd " + directory, "-c", "!ls", "-c", "-!exit 3", URL);

        assertEquals(output, 0, status);
        assertTrue(output, output.contains("cli-marker.txt"));
        assertTrue(output, output.contains("exit status 3"));
    }

    @Test
    public void interactiveSession()
        throws Exception
    {
        // "?" and "? ls" print help, and "time ls" prints the time taken. The input after "q" is
        // never run, so the new collection is never listed.
        run("?\n? ls\ntime ls\nmkdir cli-interactive\nq\nls\n", new HashMap<String, String>(),
            URL);

        assertEquals(output, 0, status);
        // The prompt shows the current collection before the first command.
        assertTrue(output, output.startsWith("/dav/> "));
        assertTrue(output, output.contains("propset"));
        assertTrue(output, output.contains("command \"ls\" executed in"));
        assertFalse(output, output.contains("cli-interactive/"));
    }
}
