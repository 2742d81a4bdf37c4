package cl.mivavel.examples;

import cl.mivavel.lib.server.ServerChannel;

/**
 * Example server module: HELLO replies with a greeting for the request text, RELAY passes its
 * text to HELLO as a sub-request and replies with that answer.
 */
public class ExampleServer extends ServerChannel {

    @Override
    protected void handleInitialize() throws Exception {
        addRequestListener("HELLO", request -> request.sendReply("Hello, %s", request.getMessage().getText()));
        // RELAY reaches HELLO through the switch under this module's own name, and its own reply
        // is sent only from the sub-request's callback.
        addRequestListener("RELAY", request -> request.sendSubRequest(getName() + ".HELLO", request.getMessage().getText(),
                reply -> request.sendReply("Relayed: " + reply.getSuccessMessage().getText()), 5000));
    }
}
