/*
 * Wraps one client channel for a single console group and keeps its properties, to which login
 * adds the credentials. ensureConnected connects only after a successful login and afterwards
 * registers this object so that unmatched replies go to ConsoleApp.onReply. sendCommand sends a
 * line to MIVAVEL.COMMAND; if sending fails it closes the channel and marks it logged out, so the
 * next call has to log in again.
 */
package cl.mivavel.lib.console;

import cl.mivavel.lib.client.ClientChannel;
import cl.mivavel.lib.client.ClientException;
import cl.mivavel.lib.client.ReplyEvent;
import cl.mivavel.lib.client.ReplyListener;
import cl.mivavel.lib.message.Message;

import java.util.Properties;

final class ConsoleChannel implements ReplyListener
{
    private final ClientChannel channel;
    private final Properties properties;
    private final ConsoleApp app;
    private final String propertyPrefix;
    private final String name;
    private final String uri;

    private boolean loggedIn;

    ConsoleChannel(final ConsoleApp app, final String name, final Properties properties) {
        if((name == null) || name.isBlank()) {
            throw new NullPointerException("channel name is null or blank");
        }
        if(properties == null) {
            throw new NullPointerException("channel properties is null");
        }
        this.app = app;
        this.name = name;
        this.properties = properties;
        // E.g. console PROD reads its URI from mivavel.client.prod.switch.uri.
        propertyPrefix = "mivavel.client." + name.toLowerCase();
        String propUri;
        if(((propUri = properties.getProperty(propertyPrefix + ".switch.uri")) == null) || propUri.isBlank()) {
            throw new NullPointerException("Missing property: "+propertyPrefix+".switch.uri") ;
        }
        uri = propUri;
        channel = new ClientChannel();
    }

    final String getName() {
        return name;
    }

    final String getUri() {
        return uri;
    }

    final String getSwitchName() {
        String switchName;
        // "?" is shown while the channel reports no name, e.g. before it has connected.
        return ((switchName = channel.getMivaVelName()) == null) ? "?" : switchName;
    }

    final void login(final String username, final String password) throws Exception {
        if((username == null) || username.isBlank()) {
            throw new NullPointerException("username is null or blank");
        }
        if((password == null) || password.isBlank()) {
            throw new NullPointerException("password is null or blank");
        }
        // Written into the same properties later passed to connect.
        properties.put(propertyPrefix + ".user.name", username);
        properties.put(propertyPrefix + ".user.password", password);
        // Set first so that ensureConnected attempts the connection; if it fails, ensureConnected
        // clears the flag again.
        loggedIn = true;
        ensureConnected();
    }

    final boolean ensureConnected() throws Exception {
        if(channel.isConnected() == true) {
            return true;
        }
        // A channel that was never logged in, or lost its login, cannot reconnect without new
        // credentials.
        if(loggedIn == false) {
            return false;
        }
        try {
            channel.connect(name, properties);
        } catch(Throwable t) {
            loggedIn = false;
            throw t;
        }
        // Registered again after each successful connect.
        channel.setUnexpectedReplyListener(this);
        return true;
    }

    final String sendCommand(String text) throws Exception {
        Message replyMessage;
        try {
            replyMessage = channel.sendRequest("MIVAVEL.COMMAND", text);
        } catch(Throwable t) {
            // Any send failure drops the connection, and the next authenticate has to log in
            // again.
            loggedIn = false;
            channel.close();
            throw t;
        }
        // An error status in the reply is raised here but leaves the connection open.
        ClientException.throwOnError(replyMessage);
        return replyMessage.getText();
    }

    @Override
    public final void handleReply(final ReplyEvent replyEvent) throws Exception {
        app.onReply(replyEvent);
    }
}
