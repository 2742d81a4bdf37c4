/*
 * Runs an interactive console that sends typed commands to servers over named consoles. Settings
 * come from a properties file (default mivavel-con.ini, overridable with the props.file system
 * property) layered over system properties. Keys of the form mivavel.client.NAME.* are grouped
 * into one ConsoleChannel per name. The read loop handles the local "use" command itself and sends
 * every other line to the current console after authenticate makes sure it is connected.
 * Credentials that last logged in are kept and tried first on any console.
 */
package cl.mivavel.lib.console;

import cl.mivavel.lib.client.ReplyEvent;
import cl.mivavel.lib.message.Message;

import java.io.Console;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The console access to MivaVel server commands.
 */
public final class ConsoleApp
{
    /**
     * Matches a bare "use", which lists consoles, or "use prod", where group 1 names the console
     * to switch to.
     */
    private static final Pattern usePattern
            = Pattern.compile("^use(?:\\s+(\\w+))?$",Pattern.CASE_INSENSITIVE);

    private final Properties properties;
    private final Console console;
    private final Map<String,ConsoleChannel> consoles;

    /**
     * Built and sorted by name on the first bare "use" and reused afterwards, because the console
     * map does not change after construction.
     */
    private List<ConsoleChannel> consoleList;
    /**
     * Stays null until switchTo authenticates a console, and remote commands are refused until
     * then.
     */
    private ConsoleChannel current;

    /**
     * Only written after a login succeeds, and cleared when reusing them fails.
     */
    private String username;
    private String password;

    private ConsoleApp(final File propsFile) throws IOException {
        super();
        // Properties must be loaded first because loadConsoles reads them through the field.
        properties = loadProperties(propsFile);
        consoles = loadConsoles();
        if(consoles.size() == 0) {
            throw new IllegalStateException("No consoles defined in " + propsFile);
        }
        // System.console returns null when there is no interactive terminal, e.g. with redirected
        // input, and the prompts below need one.
        console = System.console();
        if(console == null) {
            throw new IllegalStateException("System.console is not available");
        }
    }

    private static Properties loadProperties(final File propsFile) throws IOException {
        // System properties act as defaults, so getProperty falls back to them and
        // stringPropertyNames also lists them when consoles are grouped.
        Properties props = new Properties(System.getProperties());
        // A missing or unreadable file is not an error here; only the system properties are used
        // then.
        if(propsFile.canRead() == true) {
            try(FileInputStream stream=new FileInputStream(propsFile)) {
                props.load(stream);
            }
        }
        return props;
    }

    private Map<String,ConsoleChannel> loadConsoles() {
        Properties props = properties;
        // Keys such as mivavel.client.prod.switch.uri group under "PROD"; each group becomes one
        // console.
        Pattern pattern = Pattern.compile("^mivavel\\.client\\.(\\w+)\\..+$");
        HashMap<String,Properties> groups = new HashMap<>();
        Matcher matcher;
        for(String key : props.stringPropertyNames()) {
            if((matcher = pattern.matcher(key)).matches() == false) {
                continue;
            }
            String consoleName = matcher.group(1).toUpperCase();
            // Each group gets only its own keys and no defaults, so a ConsoleChannel sees nothing
            // from other groups or the system.
            groups.computeIfAbsent(consoleName, (k) -> new Properties()).put(key, props.getProperty(key));
        }
        HashMap<String,ConsoleChannel> channels = new HashMap<>();
        for(Map.Entry<String,Properties> entry : groups.entrySet()) {
            String consoleName = entry.getKey();
            ConsoleChannel channel = new ConsoleChannel(this, consoleName, entry.getValue());
            channels.put(consoleName, channel);
        }
        return channels;
    }

    private void printf(String format, Object... args) {
        console.format(format, args);
    }

    private void authenticate(ConsoleChannel consoleChannel) throws Exception {
        // A console already connected needs no credentials.
        if(consoleChannel.ensureConnected() == true) {
            return;
        }
        // Try with the last credentials that worked
        if((username != null) && (password != null)) {
            try {
                consoleChannel.login(username, password);
                return;
            } catch(Throwable t) {
                username = null;
                password = null;
                // Try with actual user input
            }
        }
        String prompt = consoleChannel.getName();
        String user;
        // Provide a loop to reject blank names
        do {
            // readLine returns null at end of input, which ends the prompt instead of looping
            // forever.
            if((user = console.readLine("%s Username: ", prompt)) == null) {
                throw new EOFException("User name entry was cancelled");
            }
            user = user.trim();
        } while(user.isBlank());
        char[] pwd;
        // This local shadows the field, which is why the field is set through this.password below.
        String password;
        do {
            if((pwd = console.readPassword("%s Password: ", prompt)) == null) {
                throw new EOFException("Password entry was cancelled");
            }
            password = (new String(pwd)).trim();
        } while(password.isBlank());
        // login throws if the connection fails, so bad credentials are never cached.
        consoleChannel.login(user, password);
        username = user;
        this.password = password;
    }

    private void switchTo(String name) {
        // Map keys were upper-cased in loadConsoles, so "use prod" finds PROD.
        name = name.toUpperCase();
        ConsoleChannel consoleChannel;
        if((consoleChannel = consoles.get(name)) == null) {
            printf("%s is not defined%n", name);
            return;
        }
        try {
            authenticate(consoleChannel);
        } catch(Throwable t) {
            printf("%s%n", describeError(t));
            return;
        }
        String uri = consoleChannel.getUri();
        String switchName = consoleChannel.getSwitchName();
        printf("using %s uri=[%s] switch=%s%n", name, uri, switchName);
        current = consoleChannel;
    }

    private static String trimTrailing(String text) {
        return ((text == null) ? "" : text.stripTrailing());
    }

    /**
     * Called by ConsoleChannel for replies that match no pending request, and prints them as they
     * arrive.
     */
    final void onReply(final ReplyEvent replyEvent) {
        Message replyMessage = replyEvent.getMessage();
        if(replyMessage != null) {
            printf("%s%n", trimTrailing(replyMessage.getText()));
        }
    }

    private static String describeError(Throwable error) {
        StringBuilder builder = new StringBuilder(128);
        // Walks the cause chain, e.g. an error "Error loading" caused by one saying "denied" gives
        // "Error loading: denied"; a blank message falls back to toString.
        for(Throwable t=error; t != null; t=t.getCause()) {
            if(builder.length() > 0) {
                builder.append(": ");
            }
            String msg;
            if((msg = t.getMessage()) == null || msg.isBlank()) {
                msg = t.toString();
            }
            builder.append(msg);
        }
        // "null" only comes out when the error passed in is itself null.
        return (builder.isEmpty() ? "null" : builder.toString());
    }

    public static void main(String[] args) {
        try {
            String propsPath=System.getProperty("props.file","mivavel-con.ini") ;
            ConsoleApp app=new ConsoleApp(new File(propsPath));
            String appVersion = "1.1.19601220.093000";
            Package appPack = app.getClass().getPackage();
            String verRead;
            // The package version is only available when the jar manifest supplies it; otherwise
            // the built-in text is shown.
            if(appPack != null && (verRead = appPack.getImplementationVersion()) != null) {
                appVersion = verRead;
            }
            app.printf("MivaVel Console version %s%n", appVersion);
            String initialChannel;
            // Can also be given as a system property, since those are the property defaults.
            if(((initialChannel = app.properties.getProperty("initial.channel")) != null) && !initialChannel.isBlank()) {
                app.switchTo(initialChannel);
            }
            String buffer;
            while((buffer=app.console.readLine())!=null) {
                buffer=buffer.trim() ;
                if(buffer.isEmpty()) {
                    app.printf("") ;
                    continue ;
                }
                // Local commands
                Matcher matcher;
                if((matcher = usePattern.matcher(buffer)).matches()) {
                    String consoleName;
                    if((consoleName = matcher.group(1)) != null && consoleName.isBlank() == false) {
                        app.switchTo(consoleName);
                    } else {
                        if(app.consoleList == null) {
                            app.consoleList = new ArrayList<>(app.consoles.values());
                            Collections.sort(app.consoleList, Comparator.comparing(ConsoleChannel::getName));
                        }
                        for(ConsoleChannel channel : app.consoleList) {
                            String uri = channel.getUri();
                            consoleName = channel.getName();
                            String switchName = channel.getSwitchName();
                            boolean isCurrent = (channel == app.current);
                            String currentText = ((isCurrent == true) ? " (current)" : "");
                            app.printf("%s %s switch=%s%s%n", consoleName, uri, switchName, currentText);
                        }
                    }
                    continue ;
                }
                // Remote commands
                ConsoleChannel channel;
                // Lines other than "use" need a selected console.
                if((channel = app.current) == null) {
                    app.printf("Type \"use\" to display or select consoles%n");
                    continue ;
                }
                try {
                    // Rechecks the connection before each command: after a failed send the channel
                    // is closed, so this reconnects with cached credentials or prompts again.
                    app.authenticate(channel);
                    String textOut;
                    if((textOut = trimTrailing(channel.sendCommand(buffer))).isEmpty()) {
                        app.printf("");
                    } else {
                        app.printf("%s%n", textOut);
                    }
                } catch(Throwable t) {
                    app.printf("%s%n", describeError(t));
                }
            }
        } catch(Throwable t) {
            // Only startup failures reach here; the read loop itself ends normally when readLine
            // returns null.
            System.err.println(describeError(t));
            System.exit(1);
        }
    }
}
