package cl.mivavel.examples;

import cl.mivavel.lib.client.ClientBase;
import cl.mivavel.lib.client.ClientException;

/**
 * Example client: the actions hello and relay call the example server module's services and
 * print the reply. Run with -Dname=..., -Duri=tcp://host:port and -Daction=hello|relay.
 */
public class ExampleClient extends ClientBase {

    public ExampleClient() {
        // Each action sends the text "world" and waits up to 5000 ms; throwOnError turns an error
        // reply into a ClientException instead of printing it.
        register("hello", channel -> println(ClientException.throwOnError(channel.sendRequest("EXAMPLE.HELLO", "world", 5000)).getText()));
        register("relay", channel -> println(ClientException.throwOnError(channel.sendRequest("EXAMPLE.RELAY", "world", 5000)).getText()));
    }

    public static void main(String[] args) {
        try {
            new ExampleClient().connectAndExecute();
        } catch (Throwable t) {
            // Any failure, from connect or an action, ends here.
            printCompactStackTrace(t);
        }
    }
}
