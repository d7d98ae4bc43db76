package com.obdelio.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Helpers for running external commands.
 */
public final class SystemUtil
{
    private SystemUtil()
    {
    }

    /**
     * Copies each line of a stream to a console, with the given message type.
     */
    private static final class LineCopier
        extends Thread
    {
        private final InputStream in;
        private final Console console;
        private final Console.MessageType type;
        private IOException error;

        LineCopier(InputStream in, Console console, Console.MessageType type)
        {
            this.in = in;
            this.console = console;
            this.type = type;
        }

        public void run()
        {
            try {
                copyLines(in, console, type);
            } catch (IOException e) {
                error = e;
            }
        }
    }

    /**
     * Runs a command through the platform's shell (/bin/sh -c, or cmd /c on Windows) in the given
     * directory and returns its exit status. A null envp keeps the current environment. Standard
     * output lines are shown as INFO and standard error lines as ERROR. The command's standard
     * input is empty.
     */
    public static int shellExec(String command, String[] envp, File directory, Console console)
        throws IOException, InterruptedException
    {
        String[] cmdarray;
        if (System.getProperty("os.name").startsWith("Windows")) {
            cmdarray = new String[] { "cmd", "/c", command };
        } else {
            cmdarray = new String[] { "/bin/sh", "-c", command };
        }

        Process process = Runtime.getRuntime().exec(cmdarray, envp, directory);
        process.getOutputStream().close();

        // Standard error is read on a second thread, so that neither pipe fills up and blocks.
        LineCopier errCopier = new LineCopier(
            process.getErrorStream(), console, Console.MessageType.ERROR);
        errCopier.start();
        try {
            copyLines(process.getInputStream(), console, Console.MessageType.INFO);
        } finally {
            errCopier.join();
        }
        if (errCopier.error != null) {
            throw errCopier.error;
        }

        return process.waitFor();
    }

    private static void copyLines(InputStream in, Console console, Console.MessageType type)
        throws IOException
    {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                console.showMessage(line, type);
            }
        } finally {
            reader.close();
        }
    }
}
