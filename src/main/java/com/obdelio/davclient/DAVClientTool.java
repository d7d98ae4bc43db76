/*
 * Turns typed command lines into DAVClient requests and shows their results through a Console. The
 * constructor builds the client from a URL and fills an ordered command table. execCommand splits
 * a line with splitWords, finds the table entry by the first word, and checks options and word
 * counts with parseArgs before calling the entry's handler. Handlers share currentCollection and
 * currentDirectory, against which remotePath and localFile resolve relative names, and cd and lcd
 * change them. A UsageError shows the command's usage message, any other exception shows its
 * reason, and both make execCommand return false.
 */
package com.obdelio.davclient;

import com.obdelio.util.Console;
import com.obdelio.util.StringUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URIComponent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.TimeZone;
import java.util.TreeMap;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Runs the commands typed in {@link DAVClientCLI}, one {@link DAVClient} request each.
 */
public class DAVClientTool
    implements Constants
{
    /**
     * Runs a command whose arguments have been checked against its table entry.
     */
    private interface Handler
    {
        /**
         * Receives Args whose option letters and word count already match the table entry; a
         * handler may still throw UsageError for checks the table cannot express, such as props -n
         * with extra words or trace with a word other than on or off.
         */
        void run(Args args) throws Exception;
    }

    /**
     * An entry of the command table. The usage text is message "usage." + name.
     */
    private static class Command
    {
        final String name;
        /**
         * Letters accepted as options without a value; parseArgs stores them with an empty string.
         */
        final String flags;
        /**
         * Letters whose option consumes the following word as its value.
         */
        final String valueOptions;
        /**
         * Inclusive bounds on the words left after the options; props uses Integer.MAX_VALUE for
         * no upper bound.
         */
        final int minArgs;
        final int maxArgs;
        final Handler handler;

        Command(String name, String flags, String valueOptions, int minArgs, int maxArgs,
                Handler handler)
        {
            this.name = name;
            this.flags = flags;
            this.valueOptions = valueOptions;
            this.minArgs = minArgs;
            this.maxArgs = maxArgs;
            this.handler = handler;
        }
    }

    /**
     * The options (flags map to "") and the other words of a command line.
     */
    private static class Args
    {
        /**
         * Presence of a key, not its value, tells whether an option was given, because flags map
         * to "" and a quoted "" can also be a value.
         */
        final HashMap<Character,String> options = new HashMap<Character,String>();
        final ArrayList<String> words = new ArrayList<String>();

        boolean has(char option)
        {
            return options.containsKey(option);
        }

        /**
         * Gives the default when there are fewer than i + 1 words, so ls with no words lists ".".
         */
        String word(int i, String defaultValue)
        {
            return (i < words.size()) ? words.get(i) : defaultValue;
        }
    }

    /** Wrong arguments: the usage of the command is shown. */
    private static class UsageError extends Exception
    {
    }

    /** A failure found by this class, not by DAVClient. */
    private static class Failure extends Exception
    {
        Failure(String message)
        {
            super(message);
        }
    }

    /** Dates as HTTP sends them, e.g. "Sun, 06 Nov 1994 08:49:37 GMT". */
    private static final String DATE_PATTERN = "EEE, dd MMM yyyy HH:mm:ss 'GMT'";

    /**
     * Requested with depth 1 by ls to get each member's kind, size and date.
     */
    private static final QName[] LS_PROPERTIES = {
        RESOURCETYPE_PROP, GETCONTENTLENGTH_PROP, GETLASTMODIFIED_PROP
    };

    private DAVClient davClient;
    private Console console;
    /**
     * This class stores it with a trailing slash whenever it derives it from a path, because
     * remotePath joins it to relative names without adding a separator.
     */
    private String currentCollection;
    private File currentDirectory;
    /**
     * Insertion order is kept so getCommandSummary lists commands in the order they are added
     * below.
     */
    private LinkedHashMap<String,Command> commands = new LinkedHashMap<String,Command>();

    public DAVClientTool(URL url, String uriEncoding, Console console)
        throws IOException, DAVException
    {
        // An empty decoded path, as in a URL that names only a host, becomes the root "/".
        String path = URIComponent.decode(url.getPath(), uriEncoding);
        if (path.length() == 0) {
            path = "/";
        }

        davClient = new DAVClient(url.getProtocol(), url.getHost(), url.getPort(), path,
                                  uriEncoding);
        this.console = console;
        currentCollection = path.endsWith("/") ? path : path + '/';
        // Local names start out relative to the JVM's working directory.
        currentDirectory = new File(System.getProperty("user.dir"));

        // name, flags, options taking a value, min and max number of other words, handler
        addCommand("cd", "", "", 0, 1, this::cd);
        addCommand("lcd", "", "", 1, 1, this::lcd);
        addCommand("ls", "", "", 0, 1, this::ls);
        // The first word is the path and any further words are property names to fetch.
        addCommand("props", "n", "", 0, Integer.MAX_VALUE, this::props);
        addCommand("propset", "", "", 3, 3, this::propset);
        addCommand("propdel", "", "", 2, 2, this::propdel);
        addCommand("head", "", "", 1, 1, this::head);
        addCommand("get", "", "", 1, 2, this::get);
        addCommand("put", "", "", 1, 2, this::put);
        addCommand("mkdir", "", "", 1, 1, this::mkdir);
        addCommand("rm", "", "", 1, 1, this::rm);
        addCommand("cp", "rf", "", 2, 2, this::cp);
        addCommand("mv", "f", "", 2, 2, this::mv);
        // -s and -r are flags, while -t (seconds) and -o each take the next word as a value.
        addCommand("lock", "sr", "to", 1, 1, this::lock);
        addCommand("relock", "", "", 1, 2, this::relock);
        addCommand("unlock", "", "", 1, 1, this::unlock);
        addCommand("locks", "", "", 0, 0, this::locks);
        addCommand("trace", "", "", 1, 1, this::trace);
    }

    /**
     * A later call with a name already in the table replaces the entry but keeps its original
     * position in the LinkedHashMap.
     */
    private void addCommand(String name, String flags, String valueOptions, int minArgs,
                            int maxArgs, Handler handler)
    {
        commands.put(name, new Command(name, flags, valueOptions, minArgs, maxArgs, handler));
    }

    public String getCurrentCollection()
    {
        return currentCollection;
    }

    public File getCurrentDirectory()
    {
        return currentDirectory;
    }

    /**
     * The first line of each usage text, that is, the syntax of each command.
     */
    public String getCommandSummary()
    {
        StringBuilder lines = new StringBuilder();
        for (String name : commands.keySet()) {
            // Only the text up to the first newline of each usage message is used, indented by two
            // spaces; a message with no newline is used whole.
            String usage = Msg.msg("usage." + name);
            int end = usage.indexOf('\n');
            lines.append("  ").append((end < 0) ? usage : usage.substring(0, end)).append('\n');
        }
        return Msg.msg("commandSummary", lines.toString());
    }

    public String getCommandUsage(String topic)
    {
        // An unknown topic returns the unknownCommand message instead of throwing.
        if (commands.containsKey(topic)) {
            return Msg.msg("usage." + topic);
        }
        return Msg.msg("unknownCommand", topic);
    }

    /**
     * Runs a command line. Returns false, after showing an error, when it fails.
     */
    public boolean execCommand(String command)
    {
        ArrayList<String> words = splitWords(command);
        // A blank or whitespace-only line gives no words and counts as success.
        if (words.size() == 0) {
            return true;
        }

        Command cmd = commands.get(words.get(0));
        if (cmd == null) {
            error(Msg.msg("unknownCommand", words.get(0)));
            return false;
        }

        try {
            // parseArgs runs inside the try so that its UsageError is reported with this command's
            // usage.
            cmd.handler.run(parseArgs(cmd, words));
            return true;
        } catch (UsageError e) {
            // The full usage message of the command is shown, not only its first line.
            error(Msg.msg("badUsage", Msg.msg("usage." + cmd.name)));
        } catch (Exception e) {
            // DAVException lists its errors, IllegalArgumentException names the bad path.
            error(ThrowableUtil.reason(e));
        }
        return false;
    }

    /**
     * Splits at spaces; a word between double quotes may hold spaces (and "" is an empty word).
     */
    private static ArrayList<String> splitWords(String line)
    {
        // word stays null between words, so runs of spaces or tabs never create empty words; only
        // quotes can produce one.
        ArrayList<String> words = new ArrayList<String>();
        StringBuilder word = null;
        boolean quoted = false;

        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (c == '"') {
                // A quote toggles quoting without ending the word, so a"b c"d gives the single
                // word ab cd; quote characters are never kept in a word, and an unclosed quote
                // runs to the end of the line.
                quoted = !quoted;
                if (word == null) {
                    word = new StringBuilder();
                }
            } else if ((c == ' ' || c == '\t') && !quoted) {
                if (word != null) {
                    words.add(word.toString());
                    word = null;
                }
            } else {
                if (word == null) {
                    word = new StringBuilder();
                }
                word.append(c);
            }
        }
        if (word != null) {
            words.add(word.toString());
        }
        return words;
    }

    /**
     * Options come first, each in its own word ("-r -f", not "-rf").
     */
    private static Args parseArgs(Command cmd, ArrayList<String> words)
        throws UsageError
    {
        Args args = new Args();
        // Starts at 1 to skip the command name.
        int i = 1;

        for (; i < words.size(); i++) {
            String word = words.get(i);
            // Option parsing stops at the first word that does not start with '-' or is a bare
            // "-", and every later word, even one like "-f", is a plain word.
            if (word.length() < 2 || word.charAt(0) != '-') {
                break;
            }
            // Combined options such as "-rf" are rejected rather than split.
            if (word.length() != 2) {
                throw new UsageError();
            }
            char option = word.charAt(1);
            if (cmd.flags.indexOf(option) >= 0) {
                args.options.put(option, "");
            } else if (cmd.valueOptions.indexOf(option) >= 0 && i + 1 < words.size()) {
                args.options.put(option, words.get(++i));
            } else {
                throw new UsageError();
            }
        }

        for (; i < words.size(); i++) {
            args.words.add(words.get(i));
        }
        if (args.words.size() < cmd.minArgs || args.words.size() > cmd.maxArgs) {
            throw new UsageError();
        }
        return args;
    }

    // -----------------------------------------------------------------------
    // Commands

    private void cd(Args args)
        throws Exception
    {
        if (args.words.size() == 0) {
            // With no argument, returns to the client's top collection without checking it through
            // a request.
            currentCollection = davClient.getTopCollectionPath();
            return;
        }

        String path = remotePath(args.words.get(0));
        // Checks with a depth-0 PROPFIND; remotePath drops trailing slashes, so one is added back,
        // while "/" stays as it is.
        if (!isCollection(path)) {
            throw new Failure(Msg.msg("notACollection", path));
        }
        currentCollection = path.endsWith("/") ? path : path + '/';
    }

    private void lcd(Args args)
        throws Exception
    {
        File dir = localFile(args.words.get(0));
        // isDirectory is also false for a path that does not exist, so both cases report
        // notADirectory.
        if (!dir.isDirectory()) {
            throw new Failure(Msg.msg("notADirectory", dir.getPath()));
        }
        currentDirectory = dir;
    }

    private void ls(Args args)
        throws Exception
    {
        String path = remotePath(args.word(0, "."));
        // Depth 1 returns the collection itself as well as its members.
        PropertyList[] lists = davClient.propfind(path, LS_PROPERTIES, 1);

        // Sorted by name, the collection itself left out.
        TreeMap<String,String> lines = new TreeMap<String,String>();
        for (PropertyList list : lists) {
            String member = stripSlash(list.path);
            // Both sides have a trailing slash stripped because a response path may end in "/"
            // while remotePath never returns one except for the root.
            if (member.equals(stripSlash(path))) {
                continue;
            }

            // The display name is the last segment; for example, /dav/docs/a.txt gives a.txt.
            String name = member.substring(member.lastIndexOf('/') + 1);
            String size = "";
            String date = "";
            for (Property p : list.properties) {
                if (p.name.equals(RESOURCETYPE_PROP) && p.value != null
                    && ((Resourcetype) p.value).isCollection) {
                    name += '/';
                } else if (p.name.equals(GETCONTENTLENGTH_PROP) && p.value != null) {
                    size = (String) p.value;
                } else if (p.name.equals(GETLASTMODIFIED_PROP) && p.value != null) {
                    date = (String) p.value;
                }
            }
            // Collections get a slash appended and their size blanked even if the server sent a
            // length.
            if (name.endsWith("/")) {
                size = "";
            }
            // The TreeMap sorts lines by name in String order, so upper case sorts before lower
            // case, and a repeated name keeps only the last line; the message's placeholders are
            // filled by String.format after Msg has run it through MessageFormat with no
            // arguments.
            lines.put(name, String.format(Msg.msg("lsLine"), size, date, name));
        }

        for (String line : lines.values()) {
            info(line);
        }
    }

    private void props(Args args)
        throws Exception
    {
        boolean namesOnly = args.has('n');
        // With -n, only the path word is allowed.
        if (namesOnly && args.words.size() > 1) {
            throw new UsageError();
        }

        QName[] names = ALL_PROPERTIES;
        if (namesOnly) {
            names = PROPERTY_NAMES;
        } else if (args.words.size() > 1) {
            // Words after the path become the requested names; props /a getetag {urn:x}color asks
            // for DAV: getetag and color in namespace urn:x.
            names = new QName[args.words.size() - 1];
            for (int i = 0; i < names.length; i++) {
                names[i] = propertyName(args.words.get(i + 1));
            }
        }

        PropertyList[] lists = davClient.propfind(remotePath(args.word(0, ".")), names, 0);
        for (PropertyList list : lists) {
            for (Property p : list.properties) {
                String name = propertyName(p.name);
                if (namesOnly) {
                    info(name);
                } else if (p.value instanceof Lock[]) {
                    for (Lock lock : (Lock[]) p.value) {
                        info(Msg.msg("propLine", name, lockLine(lock)));
                    }
                } else {
                    info(Msg.msg("propLine", name, propertyValue(p.value)));
                }
            }
        }
    }

    private void propset(Args args)
        throws Exception
    {
        Property property = new Property(propertyName(args.words.get(1)), args.words.get(2));
        davClient.proppatch(remotePath(args.words.get(0)), new Property[] { property });
    }

    private void propdel(Args args)
        throws Exception
    {
        // Differs from propset only in passing a null value to proppatch.
        Property property = new Property(propertyName(args.words.get(1)), null);
        davClient.proppatch(remotePath(args.words.get(0)), new Property[] { property });
    }

    private void head(Args args)
        throws Exception
    {
        Content content = davClient.head(remotePath(args.words.get(0)));
        String unknown = Msg.msg("unknown");

        String type = content.getContentType();
        long length = content.getContentLength();
        long date = content.getContentDate();

        // Each unknown field (null type, negative length or negative date) is shown with the
        // unknown message instead of a value.
        info(Msg.msg("headInfo",
                     (type == null) ? unknown : type,
                     (length < 0) ? unknown : Long.toString(length),
                     (date < 0) ? unknown : formatDate(date)));
    }

    private void get(Args args)
        throws Exception
    {
        String path = remotePath(args.words.get(0));
        // The default local name is the last remote segment; for example, /dav/a/b.txt saves to
        // b.txt in the current directory.
        File file = localFile(args.word(1, path.substring(path.lastIndexOf('/') + 1)));

        Content content = davClient.get(path);
        // The local file is opened only after davClient.get has returned, and try-with-resources
        // closes it even when writeContent throws.
        try (OutputStream out = new FileOutputStream(file)) {
            DAVClient.writeContent(content, out);
        }
    }

    private void put(Args args)
        throws Exception
    {
        File file = localFile(args.words.get(0));
        // Checked before any request, so a missing file or a directory fails here without
        // contacting the server.
        if (!file.isFile()) {
            throw new Failure(Msg.msg("noSuchFile", file.getPath()));
        }
        // By default the file keeps its own name in the current collection.
        davClient.put(remotePath(args.word(1, file.getName())), new FileContent(file));
    }

    private void mkdir(Args args)
        throws Exception
    {
        davClient.mkcol(remotePath(args.words.get(0)));
    }

    private void rm(Args args)
        throws Exception
    {
        davClient.delete(remotePath(args.words.get(0)));
    }

    private void cp(Args args)
        throws Exception
    {
        davClient.copy(remotePath(args.words.get(0)), remotePath(args.words.get(1)),
                       args.has('f'), args.has('r'));
    }

    private void mv(Args args)
        throws Exception
    {
        davClient.move(remotePath(args.words.get(0)), remotePath(args.words.get(1)),
                       args.has('f'));
    }

    private void lock(Args args)
        throws Exception
    {
        // Without -t, 0 seconds is passed; a -t value that is not an integer becomes a UsageError.
        // -s is passed negated and -r as given, and an absent -o passes a null owner.
        int seconds = args.has('t') ? seconds(args.options.get('t')) : 0;
        Lock lock = davClient.lock(remotePath(args.words.get(0)), !args.has('s'),
                                   args.has('r'), seconds, args.options.get('o'));
        info(lockLine(lock));
    }

    private void relock(Args args)
        throws Exception
    {
        String path = remotePath(args.words.get(0));
        // With no seconds word, "0" is used; a null result means the client knows no lock for the
        // path.
        Lock lock = davClient.relock(path, seconds(args.word(1, "0")));
        if (lock == null) {
            throw new Failure(Msg.msg("noLock", path));
        }
        info(lockLine(lock));
    }

    private void unlock(Args args)
        throws Exception
    {
        String path = remotePath(args.words.get(0));
        if (davClient.unlock(path) == null) {
            throw new Failure(Msg.msg("noLock", path));
        }
    }

    private void locks(Args args)
    {
        for (Lock lock : davClient.getAllLocks()) {
            info(lockLine(lock));
        }
    }

    private void trace(Args args)
        throws UsageError
    {
        // Checked here because the command table can only check how many words there are.
        String mode = args.words.get(0);
        if (!mode.equals("on") && !mode.equals("off")) {
            throw new UsageError();
        }
        davClient.setTrace(mode.equals("on"));
    }

    // -----------------------------------------------------------------------
    // Helpers

    /**
     * Makes a remote path absolute and resolves its ".", ".." and empty segments. The result has
     * no trailing slash, except "/".
     */
    private String remotePath(String path)
    {
        // Example: with currentCollection /dav/docs/, ../img/./a.png becomes
        // /dav/docs/../img/./a.png, and the loop keeps dav, drops docs for "..", skips ".", and
        // returns /dav/img/a.png.
        String full = path.startsWith("/") ? path : currentCollection + path;
        ArrayList<String> segments = new ArrayList<String>();

        for (String segment : StringUtil.split(full, '/')) {
            if (segment.equals("..")) {
                // A ".." at the root is dropped instead of failing, so /.. gives "/".
                if (segments.size() > 0) {
                    segments.remove(segments.size() - 1);
                }
            } else if (segment.length() > 0 && !segment.equals(".")) {
                segments.add(segment);
            }
        }

        StringBuilder buf = new StringBuilder();
        for (String segment : segments) {
            buf.append('/').append(segment);
        }
        // A trailing slash in the input is lost; sub/ gives /dav/docs/sub.
        return (buf.length() == 0) ? "/" : buf.toString();
    }

    private static String stripSlash(String path)
    {
        // Removes one trailing slash but leaves the root "/" unchanged.
        if (path.length() > 1 && path.endsWith("/")) {
            return path.substring(0, path.length() - 1);
        }
        return path;
    }

    private File localFile(String name)
    {
        File file = new File(name);
        if (!file.isAbsolute()) {
            // Relative names resolve against currentDirectory instead of the JVM's working
            // directory.
            file = new File(currentDirectory, name);
        }
        // Path.normalize removes "." and ".." by name only, without touching the file system or
        // following links.
        return file.toPath().normalize().toFile();
    }

    private boolean isCollection(String path)
        throws IOException, DAVException
    {
        QName[] names = { RESOURCETYPE_PROP };
        for (PropertyList list : davClient.propfind(path, names, 0)) {
            for (Property p : list.properties) {
                if (p.name.equals(RESOURCETYPE_PROP) && p.value != null) {
                    // The first resourcetype with a value decides; no such property in the
                    // response means false.
                    return ((Resourcetype) p.value).isCollection;
                }
            }
        }
        return false;
    }

    private static int seconds(String text)
        throws UsageError
    {
        try {
            // Negative numbers are accepted and, like 0, are shown as infinite by lockLine.
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            throw new UsageError();
        }
    }

    /**
     * "getetag" is a DAV: property, "{namespace}name" any other.
     */
    private static QName propertyName(String name)
    {
        // QName.valueOf splits "{urn:x}color" into namespace urn:x and local part color; a name
        // without a brace gets DAV_NS.
        return name.startsWith("{") ? QName.valueOf(name) : new QName(DAV_NS, name);
    }

    private static String propertyName(QName name)
    {
        // The inverse of the parser above, so printed names can be typed back into propset or
        // props.
        if (DAV_NS.equals(name.getNamespaceURI())) {
            return name.getLocalPart();
        }
        return '{' + name.getNamespaceURI() + '}' + name.getLocalPart();
    }

    private static String propertyValue(Object value)
        throws XMLStreamException
    {
        if (value == null) {
            return "";
        } else if (value instanceof Resourcetype) {
            return ((Resourcetype) value).isCollection ? Msg.msg("collection") : "";
        } else if (value instanceof Element) {
            // The XML content of the property element.
            StringWriter buffer = new StringWriter();
            XMLOutputFactory factory = XMLOutputFactory.newInstance();
            // A repairing writer declares the namespaces the child nodes use, since the children
            // are written without their parent element.
            factory.setProperty(XMLOutputFactory.IS_REPAIRING_NAMESPACES, true);
            XMLStreamWriter writer = factory.createXMLStreamWriter(buffer);
            DOMUtil.PrefixGenerator generator = new DOMUtil.PrefixGenerator();
            for (Node child = ((Element) value).getFirstChild(); child != null;
                 child = child.getNextSibling()) {
                DOMUtil.saveNode(child, generator, writer);
            }
            writer.close();
            // Surrounding whitespace, such as indentation text between child elements, is trimmed
            // away.
            return buffer.toString().trim();
        }
        return value.toString();
    }

    private static String lockLine(Lock lock)
    {
        // The timeout is given as a string such as "3600s", so MessageFormat does not group its
        // digits; a null owner is shown as an empty string.
        return Msg.msg("lockLine", lock.resource, lock.id,
                       lock.isExclusive ? 1 : 0, lock.isDeep ? 1 : 0,
                       (lock.timeout <= 0) ? Msg.msg("infinite") : lock.timeout + "s",
                       (lock.owner == null) ? "" : lock.owner);
    }

    private static String formatDate(long date)
    {
        // Locale.US keeps English day and month names whatever the default locale is, and the GMT
        // zone matches the literal GMT in the pattern.
        SimpleDateFormat format = new SimpleDateFormat(DATE_PATTERN, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(new Date(date));
    }

    private void info(String message)
    {
        console.showMessage(message, Console.MessageType.INFO);
    }

    private void error(String message)
    {
        console.showMessage(message, Console.MessageType.ERROR);
    }
}
