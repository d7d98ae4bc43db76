/*
 * Runs a small WebDAV command shell. main calls parse, which fills the fields from the arguments,
 * then initialize, which builds the writers, the command list, a default Authenticator and a
 * DAVClientTool, then run. run either reads commands from standard input or runs the collected
 * list in batch mode. Lines starting with '!' go to the system shell, '?' prints help, and
 * anything else goes to DAVClientTool.execCommand. Credentials come from -a options, then the
 * DAV_USERNAME and DAV_PASSWORD environment variables, then a prompt. The exit status is 1 for bad
 * arguments, 2 for setup errors or unexpected batch results, and 0 otherwise.
 */
package com.obdelio.davclient;

import com.obdelio.netutil.HttpsURLConnectionUtil;
import com.obdelio.util.Console;
import com.obdelio.util.FileUtil;
import com.obdelio.util.StringUtil;
import com.obdelio.util.SystemUtil;
import com.obdelio.util.ThrowableUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

/**
 * The CLI (Command Line Interface) of a tiny WebDAV client.
 *
 * @see DAVClientTool
 */
public class DAVClientCLI 
    implements Console
{
    /**
     * One credential from a -a option or from a prompt; the realm "-" serves as a catch-all in the
     * Authenticator's lookup.
     */
    private static class AuthInfo
    {
        String realm;
        String userName;
        char[] password;

        AuthInfo(String realm, String userName, String passwordText)
        {
            this.realm = realm;
            this.userName = userName;
            // Kept as a char array, the form PasswordAuthentication takes.
            password = passwordText.toCharArray();
        }
    }

    // Authenticator registered via java.net.Authenticator.setDefault()

    private class Authenticator extends java.net.Authenticator
    {
        /**
         * Looks up credentials for the realm named in the server's challenge, in a fixed order.
         * First an -a entry with exactly that realm, then the first -a entry with realm "-", then
         * both environment variables, then, in interactive mode only, a prompt. Returning null
         * gives the connection no credentials. Example: with "-a - bob x" and a challenge for
         * realm "files", the first pass finds nothing and the second returns bob.
         */
        protected PasswordAuthentication getPasswordAuthentication() 
        {
            String prompt = getRequestingPrompt();
            String userName = null;
            char[] password = null;
            
            // When a realm is given more than once, the first matching entry wins.
            for (AuthInfo info : authInfoList) {
                if (info.realm.equals(prompt)) {
                    userName = info.userName;
                    password = info.password;
                    break;
                }
            }
            
            if (userName == null) {
                for (AuthInfo info : authInfoList) {
                    if (info.realm.equals("-")) {
                        userName = info.userName;
                        password = info.password;
                        break;
                    }
                }
            }

            if (userName != null) {
                // Via command-line option `-a'.
                return new PasswordAuthentication(userName, password);
            }

            // Via env vars.

            userName = System.getenv("DAV_USERNAME");
            String passwordText = System.getenv("DAV_PASSWORD");
            if (passwordText != null) {
                password = passwordText.toCharArray();
            }

            // Either variable alone is ignored.
            if (userName != null && password != null) {
                return new PasswordAuthentication(userName, password);
            }
            
            // Batch runs never prompt, so a script does not wait on standard input for
            // credentials.
            if (interactive) {
                // Prompt the user.
                AuthInfo info = getAuthInfo(prompt);
                // The answer is not added to authInfoList, so a later challenge asks again; null
                // means input ended or could not be read.
                if (info != null) {
                    return new PasswordAuthentication(info.userName, info.password);
                }
            }
            
            return null;
        }
    }

    // -----------------------------------------------------------------------
    
    // Syntax:
    //
    // dav-client-cli 
    //     [-a realm user-name password]
    //     [-e encoding]
    //     [-c command]
    //     [-f command-file]
    //     [-n]
    //     [-u uri-encoding]
    //     server-url

    private String serverURL;
    /**
     * Passed to DAVClientTool; -u overrides it.
     */
    private String uriEncoding = "UTF-8";
    private DAVClientTool davClientTool;
    /**
     * Filled by -a in command-line order and read by the Authenticator on each challenge.
     */
    private ArrayList<AuthInfo> authInfoList = new ArrayList<AuthInfo>();
    private String commandFile;
    /**
     * Holds the -c commands in their order, followed by the lines of the -f file that initialize
     * appends. A non-empty list turns off interactive mode.
     */
    private ArrayList<String> commandList = new ArrayList<String>();
    /**
     * Cleared by -n.
     */
    private boolean validateServer = true;
    /**
     * Set by -t: batch commands are echoed with "> " and error messages go to standard output,
     * into the same stream as the echoes.
     */
    private boolean testMode;
    private boolean interactive = true;

    /**
     * Set by -e. When null, the console writers keep the platform default.
     */
    private String encoding;
    /**
     * Both writers flush on println. initialize replaces them when -e is given.
     */
    private PrintWriter stdout = new PrintWriter(System.out, true);
    private PrintWriter stderr = new PrintWriter(System.err, true);

    /**
     * The one reader of standard input, shared by the command loop and the credential prompt, so
     * neither takes lines buffered for the other.
     */
    private BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in));
    
    /**
     * Locale.US fixes '.' as the decimal separator and ',' for grouping in timing messages.
     */
    private NumberFormat numberFormat = NumberFormat.getInstance(Locale.US);

    private DAVClientCLI() 
    {
    }

    /**
     * Fills the fields from args. An unknown option, a missing option value, a second positional
     * argument or an absent server URL ends the process through usage. Options may come before or
     * after the URL.
     */
    private void parse(String[] args)
    {
        for (int i = 0; i < args.length; i++) {
            String arg = args[i];
            
            if (arg.startsWith("-")) {
                String option = arg.substring(1);

                if (option.equals("a")) {
                    // -a needs three values at args[i+1] to args[i+3]. Example: with 4 arguments
                    // and i = 0, the check is 3 < 4, and the three ++i reads take indexes 1, 2 and
                    // 3.
                    if (i + 3 < args.length) {
                        authInfoList.add(new AuthInfo(
                            args[++i], args[++i], args[++i]));
                    } else {
                        usage();
                    }
                    
                } else if (option.equals("c")) {
                    // ++i moves onto the value, so the loop's own i++ then steps past it.
                    if (++i < args.length) {
                        commandList.add(args[i]);
                    } else {
                        usage();
                    }
                    
                } else if (option.equals("e")) {
                    if (++i < args.length) {
                        encoding = args[i];
                    } else {
                        usage();
                    }
                    
                } else if (option.equals("f")) {
                    if (++i < args.length) {
                        commandFile = args[i];
                    } else {
                        usage();
                    }
                    
                } else if (option.equals("n")) {
                    validateServer = false;

                } else if (option.equals("t")) {
                    // Support of test scripts.
                    testMode = true;
                    
                } else if (option.equals("u")) {
                    if (++i < args.length) {
                        uriEncoding = args[i];
                    } else {
                        usage();
                    }
                    
                } else {
                    usage();
                }
                
            } else {
                if (serverURL == null) {
                    serverURL = arg;
                } else {
                    usage();
                }
            }
        }

        if (serverURL == null) {
            usage();
        }
    }

    /**
     * Must run after parse and before run. It swaps in encoded writers before any later message is
     * printed, and it settles interactive mode before run or any authentication reads it.
     */
    private void initialize()
    {
        if (encoding != null) {
            try {
                stdout = new PrintWriter(
                    new OutputStreamWriter(System.out, encoding), true);
                stderr = new PrintWriter(
                    new OutputStreamWriter(System.err, encoding), true);
            } catch (UnsupportedEncodingException e) {
                // error exits with status 2 and never returns, so no later step sees a failed
                // setup.
                error(Msg.msg("unsupportedEncoding", encoding));
            }
        }
        
        if (commandFile != null) {
            String content = null;
            try {
                content = FileUtil.loadString(new File(commandFile), encoding);
            } catch (IOException e) {
                // Because error exits, content is never null when it is split below.
                error(Msg.msg("cannotLoadFile", commandFile, reason(e)));
            }
            
            // Each line is trimmed, and blank lines and lines starting with '#' are dropped; for
            // example "  ls  " becomes "ls".
            String[] lines = StringUtil.split(content, '\n');
            for (String line : lines) {
                line = line.trim();
                if (line.length() > 0 && line.charAt(0) != '#') {
                    commandList.add(line);
                }
            }
        }

        // Any -c or -f command switches to batch mode, even when standard input is a terminal.
        if (commandList.size() > 0) {
            interactive = false;
        }
        
        // Installed process-wide, so the JDK's HTTP connections consult authInfoList whenever they
        // meet an authentication challenge.
        java.net.Authenticator.setDefault(new Authenticator());

        if (!validateServer) {
            // Add support for self-signed certficates.
            HttpsURLConnectionUtil.setValidateServer(false);
        }

        try {
            // A malformed URL and a failure in the DAVClientTool constructor both end up here: the
            // stack trace is printed, then the process exits with status 2.
            URL url = new URL(serverURL);
            davClientTool = new DAVClientTool(url, uriEncoding, this);
        } catch (Exception e) {
            e.printStackTrace();
            error(Msg.msg("cannotCreateClient", reason(e)));
        }
    }

    private void run()
        throws IOException
    {
        if (interactive) {
            for (;;) {
                // Before each line, the prompt shows the tool's current collection.
                stdout.print(davClientTool.getCurrentCollection() + "> ");
                stdout.flush();
                
                String line = stdin.readLine();
                // End of input ends the session, like q.
                if (line == null) {
                    break;
                }

                line = line.trim();
                if (line.length() == 0 || line.charAt(0) == '#') {
                    continue;
                }
                
                // Only the exact word q quits; "q x" is passed to the tool as a command.
                if (line.equals("q")) {
                    break;
                }
                
                // The first character picks the handler. Results are ignored here, so a failing
                // command does not end an interactive session.
                switch (line.charAt(0)) {
                case '!':
                    // A shell command
                    execShellCommand(line.substring(1).trim());
                    break;
                    
                case '?':
                    printCommandUsage(line.substring(1).trim());
                    break;

                default:
                    execCommand(line);
                    break;
                }
            }

        } else {
            // Commands run in order. The first whose outcome differs from the expected one ends
            // the process with status 2.
            for (String command : commandList) {
                // A command is expected to fail if it starts with '-'.
                boolean expectFailure = false;

                if (testMode) {
                    stdout.println("> " + command);
                }

                // The '-' is removed before the '!' test, so "-!cmd" is a shell command that is
                // expected to fail.
                if (command.startsWith("-")) {
                    expectFailure = true;
                    command = command.substring(1).trim();
                }

                boolean result;
                if (command.startsWith("!")) {
                    command = command.substring(1).trim();
                    result = execShellCommand(command);
                } else {
                    result = execCommand(command);
                }
                
                // The process exits when the result equals expectFailure. true/true is a success
                // that should have failed, and it gets a message. false/false is an ordinary
                // failure and exits with no further message here.
                if (result == expectFailure) {
                    if (result) {
                        error(Msg.msg("commandFailureExpected", command));
                    }
                    System.exit(2);
                }
            }
        }
    }

    /**
     * Strips an optional "time " prefix (5 characters), runs the rest through the tool and returns
     * the tool's result. The timing message is shown whether or not the command succeeded.
     */
    private boolean execCommand(String command)
    {
        boolean timed = false;
        if (command.startsWith("time ")) {
            timed = true;
            command = command.substring(5).trim();
        }

        long startTime = 0;
        if (timed) {
            startTime = System.currentTimeMillis();
        }

        boolean result = davClientTool.execCommand(command);

        if (timed) {
            long endTime = System.currentTimeMillis();
            // Converts milliseconds to seconds: 1234 ms gives 1.234, which format prints with
            // exactly three decimals.
            double duration = (endTime - startTime) / 1000.0;

            showMessage(Msg.msg("commandExecutionTime", command, 
                                format(duration, 3)), MessageType.INFO);
        }
        
        return result;
    }
    
    /**
     * Runs the command through SystemUtil.shellExec in the tool's current directory, with this
     * console for output. It succeeds only on exit status 0.
     */
    private boolean execShellCommand(String command)
    {
        // An empty command, such as a bare "!", counts as success and starts no process.
        if (command.length() == 0) {
            return true;
        }

        // -1 stays in place when shellExec throws, so that case returns false. The exception and a
        // non-zero status get separate messages.
        int status = -1;
        String reason = null;

        try {
            status = SystemUtil.shellExec(
                command, null, davClientTool.getCurrentDirectory(), this);
        } catch (Exception e) {
            reason = reason(e);
        }

        if (reason != null) {
            showMessage(Msg.msg("shellCommandExecution", command, reason), 
                        MessageType.ERROR);
        } else if (status != 0) {
            showMessage(Msg.msg("shellCommandFailure", command, status), 
                        MessageType.ERROR);
        }
        
        return (status == 0);
    }

    /**
     * '?' alone prints the command summary; "? topic" prints the usage for that topic.
     */
    private void printCommandUsage(String topic)
    {
        if (topic.length() > 0) {
            stdout.println(davClientTool.getCommandUsage(topic));
        } else {
            stdout.println(davClientTool.getCommandSummary());
        }
    }

    /**
     * Prints the usage text to standard error and exits with status 1; it never returns.
     */
    private void usage()
    {
        stderr.println(Msg.msg("cliUsage"));
        System.exit(1);
    }
    
    private void error(String message)
    {
        showMessage(message, MessageType.ERROR);
        System.exit(2);
    }
    
    private static String reason(Exception e)
    {
        return ThrowableUtil.reason(e);
    }

    /**
     * Setting the minimum and maximum to the same value gives a fixed number of decimals, e.g. 0.5
     * with 3 digits gives "0.500". The formatter is shared, so each call sets both again.
     */
    private String format(double number, int digits)
    {
        numberFormat.setMinimumFractionDigits(digits);
        numberFormat.setMaximumFractionDigits(digits);
        return numberFormat.format(number);
    }

    /**
     * Prompts on stdout for a user name and a password and reads both lines from the shared stdin
     * reader. A read error or end of input at either prompt returns null. The password is the
     * whole line, untrimmed.
     */
    private AuthInfo getAuthInfo(String realm)
    {
        String userName = null;
        String password = null;

        stdout.println(Msg.msg("authenticationRequired", realm));
        stdout.print(Msg.msg("userNamePrompt"));
        stdout.flush();
        try {
            userName = stdin.readLine();
        } catch (IOException e) {
            // empty
        }
        if (userName == null) {
            return null;
        }
        
        stdout.print(Msg.msg("passwordPrompt"));
        stdout.flush();
        try {
            password = stdin.readLine();
        } catch (IOException e) {
            // empty
        }
        if (password == null) {
            return null;
        }
        
        return new AuthInfo(realm, userName, password);
    }

    /**
     * Prints a message to standard output or, for errors outside test mode,
     * to standard error.
     */
    public void showMessage(String message, MessageType type)
    {
        PrintWriter writer;
        if (type == MessageType.ERROR && !testMode) {
            writer = stderr;
        } else {
            writer = stdout;
        }
        writer.println(message);
    }
    
    /**
     * The order matters: parse fills the fields that initialize reads, and run needs the tool that
     * initialize builds. Status 0 is reached only if nothing earlier exited.
     */
    public static void main(String[] args)
        throws Exception
    {
        DAVClientCLI cli = new DAVClientCLI();
        cli.parse(args);
        cli.initialize();
        cli.run();
        System.exit(0);
    }
}
