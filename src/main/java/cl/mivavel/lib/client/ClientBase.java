/*
 * Base for command-line clients: subclasses register named actions, and connectAndExecute reads
 * system properties, opens a ClientChannel and runs the action picked by name. Names match
 * ignoring case, since registration and lookup both lower-case them.
 */
package cl.mivavel.lib.client;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;

public abstract class ClientBase {

    public interface Action {
        void execute(ClientChannel channel) throws Exception;
    }

    private final Map<String, Action> actions;

    protected ClientBase() {
        this.actions = new HashMap<>();
    }

    /**
     * Rejects null or blank names and null actions with NullPointerException, and a name already
     * taken, ignoring case, with IllegalArgumentException; for example, registering "List" after
     * "list" fails.
     */
    protected void register(String actionName, Action action) {
        if (actionName == null || actionName.isBlank()) {
            throw new NullPointerException("action name is null or blank");
        } else if (action == null) {
            throw new NullPointerException("client action is null");
        } else if (this.actions.putIfAbsent(actionName.toLowerCase(), action) != null) {
            throw new IllegalArgumentException("Action name already defined: " + actionName);
        }
    }

    protected void println(String format, Object... args) {
        System.out.println(format(format, args));
    }

    protected void print(String format, Object... args) {
        System.out.print(format(format, args));
    }

    /**
     * Without args the format string comes back unchanged, so literal % signs survive; a
     * formatting error is swallowed and also yields the raw string.
     */
    protected String format(String format, Object... args) {
        if (args != null && args.length > 0) {
            try {
                return format.formatted(args);
            } catch (Throwable ignored) {
            }
        }

        return format;
    }

    protected void connectAndExecute() throws Exception {
        final var name   = System.getProperty("name", "CLIENT");
        final var uri    = System.getProperty("uri", "SWITCHURI");
        final var actionName = System.getProperty("action", "?");

        // Try-with-resources closes the channel even when the action is unknown or throws; the
        // connection is opened before the action name is checked.
        try (ClientChannel channel = new ClientChannel()) {
            channel.connect(name, uri);

            final var action = this.actions.get(actionName.toLowerCase());
            if (action == null) {
                throw new IllegalArgumentException("Unregistered action name: " + actionName);
            } else {
                action.execute(channel);
            }
        }
    }

    protected static void printCompactStackTrace(Throwable t) {
        // One ExecutionException wrapper is dropped so the printed chain starts at its cause; the
        // process then exits with status 1.
        if (t instanceof ExecutionException && t.getCause() != null) {
            t = t.getCause();
        }

        // --- une ligne par cause de la pile

        final var builder = new StringBuilder(200);

        while (t != null) {
            if (builder.length() > 0) {
                builder.append(System.lineSeparator());
            }
            builder.append("? ").append(t.toString());
            t = t.getCause();
        }

        System.err.println(builder.isEmpty() ? "? null error" : builder.toString());
        System.exit(1);
    }

}
