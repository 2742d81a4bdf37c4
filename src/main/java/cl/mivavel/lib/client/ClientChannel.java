/*
 * Keeps one client connection to a switch and layers request/reply calls, multicast subscriptions
 * and short-lived logical channels on top of the message reading and writing inherited from
 * ChannelBase. connect reads settings from Properties or system properties, resolves the switch
 * URI, opens the transport and completes a Connect handshake whose reply supplies the channel name
 * used in later reply paths. Inbound messages enter through handleInbound. Replies are routed by
 * their ReplyPath label to the single waiting direct request, to a registered logical channel, or
 * to the unexpected-reply listener. Multicasts are queued to a dispatcher thread that calls back
 * into dispatchMulticast. Only one direct request can wait at a time, guarded by the shared
 * Waiter, and close resets all of this state; it runs at the start of every connect and again when
 * a connect fails.
 */
package cl.mivavel.lib.client;

import cl.mivavel.lib.aio.ChannelBase;
import cl.mivavel.lib.aio.Waiter;
import cl.mivavel.lib.message.Message;
import cl.mivavel.lib.util.Base64;

import java.io.Serializable;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Being AutoCloseable, try-with-resources calls close, which also tears down the inherited
 * transport through super.close.
 */
public final class ClientChannel extends ChannelBase implements AutoCloseable {

    // (sw:)server.serv
    // [sw:](server).(service)
    static final Pattern destinationPattern = Pattern.compile("^(?:([\\w-]+)\\:)?([\\w-]+)(?:\\.(\\[.\\]|[\\w-]+))?$");
    /**
     * Matches a bare name of word characters and hyphens; resolveSwitchUri treats such a value as
     * the name of an environment variable or system property rather than as a URI.
     */
    private static final Pattern namePattern = Pattern.compile("^[\\w-]+$");

    /**
     * Upper-cased multicast name to its listener; read on the dispatcher thread while other
     * threads add and remove entries.
     */
    private final ConcurrentHashMap<String, MulticastListener> multicastListeners;
    /**
     * Open logical channels keyed by the id from nextChannelId; dispatchReply looks up the text
     * before the first '/' of a reply path here.
     */
    private final ConcurrentHashMap<String, LogicalChannel> logicalChannels;
    /**
     * One counter shared by direct requests and logical channels, so ids handed out by this client
     * differ in their number; it is never reset.
     */
    private final AtomicInteger idSequence;
    /**
     * Serializes the check-then-connect in executeOnLogicalChannel so concurrent first callers
     * open a single connection.
     */
    private final ReentrantLock connectLock;
    /**
     * Holds the reply path of the one outstanding direct request and the value delivered to it: a
     * Message from dispatchReply or a String notice from close.
     */
    private final Waiter replyWaiter;

    private volatile ReplyListener unexpectedReplyListener;
    private volatile MulticastDispatcher multicastDispatcher;
    /**
     * True only while close walks the logical channels; it makes unregisterLogicalChannel skip
     * removal and makes executeOnLogicalChannel refuse new channels.
     */
    private volatile boolean closing;
    private volatile String mivaVelVersion;
    private volatile String mivaVelName;
    /**
     * Set from the Connect reply; once non-null, nextChannelId appends it to the counter instead
     * of prefixing the client name.
     */
    private volatile String channelName;
    /**
     * Upper-cased client name, set just before the transport opens so ids made during the
     * handshake already carry it.
     */
    private volatile String name;
    private volatile URI mivaVelUri;

    /**
     * Starts unconnected; sendMessage refuses to write until connect succeeds.
     */
    public ClientChannel() {
        this.multicastListeners = new ConcurrentHashMap<>();
        this.logicalChannels = new ConcurrentHashMap<>();
        this.idSequence = new AtomicInteger(0);
        this.connectLock = new ReentrantLock();
        this.replyWaiter = new Waiter();
        this.closing = false;
    }

    public final String getName() {
        return this.name;
    }

    public final String getMivaVelName() {
        return this.mivaVelName;
    }

    public final String getMivaVelVersion() {
        return this.mivaVelVersion;
    }

    public final URI getMivaVelURI() {
        return this.mivaVelUri;
    }

    public final String getVersion() {
        Package pkg;
        String version;
        // The package's Implementation-Version is null when the package or its manifest entry is
        // missing; in either case the fixed string is returned.
        return ((version = ((pkg = this.getClass().getPackage()) != null) ? pkg.getImplementationVersion() : null) != null) ? version : "1.1.19601220.093000";
    }

    public final ReplyListener getUnexpectedReplyListener() {
        return this.unexpectedReplyListener;
    }

    /**
     * Receives replies that match neither the waiting request nor a logical channel. close clears
     * it, and connect calls close first, so a listener set before connecting is dropped.
     */
    public final void setUnexpectedReplyListener(ReplyListener listener) {
        this.unexpectedReplyListener = listener;
    }

    @Override
    protected final void handleInbound(Message inbound) throws Exception {
        Message.Type type;
        // Reply and Initialize share the same reply routing.
        switch (type = inbound.getType()) {
            case Reply:
            case Initialize: {
                this.dispatchReply(inbound);
                break;
            }
            case Multicast: {
                MulticastDispatcher dispatcher;
                if ((dispatcher = this.multicastDispatcher) == null) {
                    (dispatcher = new MulticastDispatcher(this)).start();
                    this.multicastDispatcher = dispatcher;
                }
                dispatcher.enqueue(inbound);
                break;
            }
            case PollEnq: {
                // Answers the switch's poll at once on the inbound thread.
                this.sendMessage(new Message(Message.Type.PollAck));
                break;
            }
            case Stop: {
                // A Stop from the switch surfaces as an exception thrown out of handleInbound,
                // carrying the switch's text.
                throw new Exception("Stop message: " + inbound.getText());
            }
            default: {
                throw new IllegalArgumentException("Invalid message type: " + type);
            }
        }
    }

    public final void sendMulticast(String name, Serializable data) throws Exception {
        String mcast;
        Message multicast;
        if (name == null || name.isEmpty()) {
            throw new NullPointerException("multicast name is null or empty");
        }
        // Upper-casing here and in enableMulticast keeps the label this client sends and the
        // listener key in the same case.
        mcast = name.toUpperCase();
        multicast = Message.valueOf(data);
        multicast.putLabel(Message.Label.ServiceName, mcast);
        multicast.setType(Message.Type.Multicast);
        this.sendMessage(multicast);
    }

    public final void enableMulticast(String name, MulticastListener listener) throws Exception {
        String mcast;
        Message reply;
        MulticastListener previous;
        if (name == null || name.isEmpty()) {
            throw new NullPointerException("multicast name is null or empty");
        }
        if (listener == null) {
            throw new NullPointerException("multicast listener is null");
        }
        mcast = name.toUpperCase();
        // The listener is registered before the request, so a multicast the switch relays as soon
        // as it accepts finds it. A negative status means the switch refused; a refused or failed
        // request puts back the listener the name had before.
        previous = this.multicastListeners.put(mcast, listener);
        try {
            // A timeout of 0 is passed on, so this request waits with no limit.
            if ((reply = this.sendRequest("MIVAVEL.MCAST_ENABLE", new Message(mcast))).getStatus() < 0) {
                throw new Exception(reply.getText());
            }
        } catch (Throwable throwable) {
            if (previous != null) {
                this.multicastListeners.put(mcast, previous);
            } else {
                this.multicastListeners.remove(mcast);
            }
            throw throwable;
        }
    }

    public final void disableMulticast(String name) throws Exception {
        String mcast;
        Message reply;
        if (name == null || name.isEmpty()) {
            throw new NullPointerException("multicast name is null or empty");
        }
        mcast = name.toUpperCase();
        // The local listener stays in place until the switch accepts; "*" then drops every
        // listener at once.
        if ((reply = this.sendRequest("MIVAVEL.MCAST_DISABLE", new Message(mcast))).getStatus() < 0) {
            throw new Exception(reply.getText());
        }
        if ("*".equals(mcast)) {
            this.multicastListeners.clear();
        } else {
            this.multicastListeners.remove(mcast);
        }
    }

    /**
     * Called by the multicast dispatcher for each queued message.
     */
    final void dispatchMulticast(Message message) throws Exception {
        String mcast;
        MulticastListener listener;
        if ((mcast = message.getLabel(Message.Label.ServiceName)) == null || mcast.isEmpty()) {
            throw new IllegalArgumentException("Missing multicast name");
        }
        // Listener failures are logged and swallowed so the dispatcher keeps delivering later
        // multicasts.
        if ((listener = this.multicastListeners.get(mcast)) != null) {
            try {
                listener.handleMulticast(new MulticastEvent(this, message));
            } catch (Throwable throwable) {
                this.severe(throwable, "Error dispatching multicast message");
            }
        } else {
            // With no listener for the name, the switch is told to stop sending it. The request
            // carries no ReplyPath, so nothing waits, and any reply lands with the
            // unexpected-reply listener.
            message = new Message(Message.Type.Request);
            message.putLabel(Message.Label.ServerName, "MIVAVEL");
            message.putLabel(Message.Label.ServiceName, "MCAST_DISABLE");
            message.setText(mcast);
            this.sendMessage(message);
        }
    }

    public final Message sendRequest(String destination, Serializable data) throws Exception {
        return this.sendRequest(destination, data, 0);
    }

    /**
     * Timeout is in milliseconds, and 0 waits with no limit. Example: "sw1:orders.create" gives
     * switch SW1, server ORDERS and service "create" (the service keeps its case), while "orders"
     * leaves switch and service unset.
     */
    public final Message sendRequest(String destination, Serializable data, int timeout) throws SocketTimeoutException, Exception {
        Matcher matcher;
        Message request;
        String switchName, serverName, serviceName;
        if (destination == null || destination.isEmpty()) {
            throw new NullPointerException("destination is null or empty");
        }
        if (timeout < 0) {
            throw new IllegalArgumentException("timeout is negative: " + timeout);
        }
        if (!(matcher = destinationPattern.matcher(destination)).matches()) {
            throw new IllegalArgumentException("Invalid destination: " + destination);
        }
        switchName = ((switchName = matcher.group(1)) != null) ? switchName.toUpperCase() : null;
        serverName = matcher.group(2).toUpperCase();
        serviceName = matcher.group(3);
        request = Message.valueOf(data);
        request.putLabel(Message.Label.SwitchName, switchName);
        request.putLabel(Message.Label.ServerName, serverName);
        request.putLabel(Message.Label.ServiceName, serviceName);
        request.setType(Message.Type.Request);
        // The timeout also travels to the switch in the status field.
        request.setStatus(timeout);
        return this.sendAndAwaitReply(request, timeout);
    }

    /**
     * Builds a reply path or logical channel id from the next counter value. Example with the
     * counter at 4: with channelName CH the id is "5CH"; before the handshake, with name ORDERS,
     * it is "ORDERS5"; with neither set it is "CLIENT5".
     */
    private String nextChannelId() {
        String channelId;
        channelId = String.valueOf(this.idSequence.incrementAndGet());
        if (this.channelName != null) {
            channelId += this.channelName;
        } else if (this.name != null) {
            channelId = this.name + channelId;
        } else {
            channelId = "CLIENT".concat(channelId);
        }
        return channelId;
    }

    /**
     * Sends one message and blocks for the reply whose ReplyPath matches. Only one such request
     * may be outstanding, and a second caller fails at once rather than queueing.
     */
    private Message sendAndAwaitReply(Message message, int timeout) throws InterruptedException, SocketTimeoutException, Exception {
        Object reply;
        String replyPath;
        long nanos;
        this.replyWaiter.lock();
        try {
            if (this.replyWaiter.hasId()) {
                throw new IllegalStateException("Another request is executing");
            }
            replyPath = this.nextChannelId();
            // The id is registered before sending so that a reply arriving immediately already
            // finds it in dispatchReply.
            this.replyWaiter.initialize(replyPath);
            message.putLabel(Message.Label.ReplyPath, replyPath);
            try {
                this.sendMessage(message);
            } catch (Throwable throwable) {
                // A failed send must not leave the waiter looking busy.
                this.replyWaiter.clear();
                throw throwable;
            }
            // The remaining wait is kept in nanoseconds, and awaitNanos returns what is left, so
            // wakes without a value still respect the overall limit. Example: a timeout of 500
            // gives 500000000 ns.
            nanos = TimeUnit.MILLISECONDS.toNanos(timeout);
            while (true) {
                // A String value is the notice close leaves for a waiting caller; it becomes a
                // ClientException.
                if ((reply = this.replyWaiter.getValue()) instanceof String) {
                    this.replyWaiter.clear();
                    throw new ClientException("Error while waiting for reply: " + reply);
                }
                if (reply != null) {
                    this.replyWaiter.clear();
                    return (Message) reply;
                }
                // With a zero timeout only a delivered value ends the loop; a wake without one
                // just waits again.
                if (timeout <= 0) {
                    this.replyWaiter.await();
                } else if (nanos <= 0) {
                    break;
                } else {
                    nanos = this.replyWaiter.awaitNanos(nanos);
                }
            }
            this.replyWaiter.clear();
            throw new SocketTimeoutException("Timeout while waiting for reply");
        } catch (InterruptedException exception) {
            // An interrupted wait must not leave the waiter looking busy either.
            this.replyWaiter.clear();
            throw exception;
        } finally {
            this.replyWaiter.unlock();
        }
    }

    /**
     * Routes a reply in order: to the waiting direct request if the path matches, then to the
     * logical channel named by the text before the first '/', else to the unexpected-reply
     * listener. With no listener set, the reply is dropped.
     */
    private void dispatchReply(Message message) {
        String replyPath;
        int ownerIdx;
        LogicalChannel owner;
        ReplyListener listener;
        if ((replyPath = message.getLabel(Message.Label.ReplyPath)) != null && !replyPath.isEmpty()) {
            this.replyWaiter.lock();
            try {
                if (replyPath.equals(this.replyWaiter.getId())) {
                    this.replyWaiter.setValue(message);
                    this.replyWaiter.signal();
                    return;
                }
            } finally {
                this.replyWaiter.unlock();
            }
            // indexOf greater than 0 requires a non-empty owner id; offerReply returning false
            // falls through to the unexpected-reply listener.
            if ((ownerIdx = replyPath.indexOf('/')) > 0 && (owner = this.logicalChannels.get(replyPath.substring(0, ownerIdx))) != null && owner.offerReply(replyPath, message)) {
                return;
            }
        }
        // Listener errors are logged here so they do not propagate out of handleInbound.
        if ((listener = this.unexpectedReplyListener) != null) {
            try {
                listener.handleReply(new ReplyEvent(this, message));
            } catch (Throwable throwable) {
                this.severe(throwable, "Error dispatching unexpected reply message");
            }
        }
    }

    /**
     * Every outbound path goes through here; it refuses to write before connect or after close.
     */
    public final void sendMessage(Message message) throws Exception {
        if (message == null) {
            throw new NullPointerException("message is null");
        }
        if (!this.isConnected()) {
            throw new IllegalStateException("client is not connected");
        }
        this.writeMessage(message);
    }

    /**
     * Connects on first use with the given settings, runs the executor on a fresh logical channel
     * and closes that channel afterwards. A failure to close after success is thrown to the
     * caller.
     */
    final <T> T executeOnLogicalChannel(String name, Properties properties, ChannelExecutor<T> executor) throws Exception {
        if (name == null || name.isEmpty()) {
            throw new NullPointerException("client name is null or empty");
        }
        if (properties == null) {
            throw new NullPointerException("client properties is null");
        }
        if (executor == null) {
            throw new NullPointerException("channel executor is null");
        }
        // Only the connect check holds the lock; the channel work below runs without it, so
        // callers can use separate channels concurrently.
        this.connectLock.lock();
        try {
            if (!this.isConnected()) {
                this.connect(name, properties);
            }
        } finally {
            this.connectLock.unlock();
        }
        String channelId;
        LogicalChannel logicalChannel;
        T result;
        // Refuses new channels while close is closing the existing ones.
        if (this.closing) {
            throw new IllegalStateException("Client channel is closing");
        }
        channelId = this.nextChannelId();
        // Registered before the executor runs so that dispatchReply can route replies for it.
        this.logicalChannels.put(channelId, logicalChannel = new LogicalChannel(this, channelId));
        try {
            result = executor.executeChannel(logicalChannel);
        } catch (Throwable throwable) {
            // keep the executor's failure and attach a close failure to it
            try {
                logicalChannel.close();
            } catch (Throwable closeFailure) {
                // The identity check avoids suppressing an exception into itself, which
                // addSuppressed rejects with IllegalArgumentException.
                if (closeFailure != throwable) {
                    throwable.addSuppressed(closeFailure);
                }
            }
            throw throwable;
        }
        logicalChannel.close();
        return result;
    }

    /**
     * While close iterates the map, removal is skipped; close clears the map once all channels are
     * closed.
     */
    final void unregisterLogicalChannel(LogicalChannel logicalChannel) {
        if (!this.closing) {
            this.logicalChannels.remove(logicalChannel.getName());
        }
    }

    /**
     * Reads settings, resolves the switch URI, opens the transport, sends Connect and stores what
     * the reply names. Any failure closes everything again and rethrows.
     */
    public final void connect(String name, Properties properties) throws Exception {
        Message connectMessage;
        Message reply;
        String prefix;
        String value;
        String channelPassword;
        String userName;
        String userPassword;
        int timeout;
        if (name == null || name.isEmpty()) {
            throw new NullPointerException("client name is null or empty");
        }
        if (properties == null) {
            throw new NullPointerException("client properties is null");
        }
        if (this.isConnected()) {
            throw new IllegalStateException("client is already connected");
        }
        // Resets leftover state from an earlier connection, including the unexpected-reply
        // listener.
        this.close();
        try {
            String clientName = name.toUpperCase();
            // Renames the calling thread, not a thread owned by this channel.
            Thread.currentThread().setName(clientName + " Client");
            // Settings are read under a prefix built from the lower-cased name. Example: name
            // "Orders" reads "mivavel.client.orders.trace", while the client registers as ORDERS.
            prefix = "mivavel.client." + name.toLowerCase();
            // Unset optional settings keep ChannelBase's values. A non-numeric value for a numeric
            // key throws NumberFormatException and ends the connect, and any boolean text other
            // than "true" reads as false.
            if ((value = lookupProperty(properties, prefix + ".compression.threshold", null)) != null) {
                this.setCompressionThreshold(Integer.parseInt(value));
            }
            if ((value = lookupProperty(properties, prefix + ".keep.alive", null)) != null) {
                this.setSoKeepAlive(Boolean.parseBoolean(value));
            }
            if ((value = lookupProperty(properties, prefix + ".reader.buffer.free", null)) != null) {
                this.setReaderBufferFreeSize(Integer.parseInt(value));
            }
            if ((value = lookupProperty(properties, prefix + ".reader.buffer.max", null)) != null) {
                this.setReaderBufferMaxSize(Integer.parseInt(value));
            }
            if ((value = lookupProperty(properties, prefix + ".reader.buffer.min", null)) != null) {
                this.setReaderBufferMinSize(Integer.parseInt(value));
            }
            if ((value = lookupProperty(properties, prefix + ".reader.buffer.warn", null)) != null) {
                this.setReaderBufferWarnSize(Integer.parseInt(value));
            }
            if ((value = lookupProperty(properties, prefix + ".tcp.nodelay", null)) != null) {
                this.setTcpNoDelay(Boolean.parseBoolean(value));
            }
            if ((value = lookupProperty(properties, prefix + ".trace", null)) != null) {
                this.setTracing(Boolean.parseBoolean(value));
            }
            if ((value = lookupProperty(properties, prefix + ".trust.store", null)) != null) {
                this.setTrustStoreFile(value);
            }
            if ((value = lookupProperty(properties, prefix + ".writer.queue.size", null)) != null) {
                this.setWriterQueueSize(Integer.parseInt(value));
            }
            {
                String uriKey = prefix + ".switch.uri";
                // The default "MIVAVEL" is first resolved as an environment variable or system
                // property holding the URI.
                String uriValue = lookupProperty(properties, uriKey, "MIVAVEL");
                this.name = clientName;
                this.mivaVelUri = resolveSwitchUri(uriValue, uriKey);
            }
            // name must already be set here because ids made during the handshake use it.
            this.connect(this.mivaVelUri, clientName);
            channelPassword = lookupProperty(properties, prefix + ".channel.password", null);
            // A missing, zero or negative reply timeout becomes 10000 ms, for the handshake only;
            // sendRequest takes its own timeout.
            timeout = Integer.parseInt(lookupProperty(properties, prefix + ".reply.timeout", "0"));
            if (timeout <= 0) {
                timeout = 10000;
            }
            if ((userName = lookupProperty(properties, prefix + ".user.name", null)) != null) {
                userName = userName.toUpperCase();
            }
            userPassword = lookupProperty(properties, prefix + ".user.password", null);
            (connectMessage = new Message(Message.Type.Connect)).putText("clientName", clientName);
            connectMessage.putText("clientPass", channelPassword);
            connectMessage.putText("userName", userName);
            // Only a digest of user and password is sent; with either missing, the field is null.
            connectMessage.putText("userPass", digestCredentials(userName, userPassword));
            // The handshake uses the same single-request waiter as sendRequest; any status other
            // than SUCCESS fails the connect with the switch's text.
            if ((reply = this.sendAndAwaitReply(connectMessage, timeout)).getStatus() != Message.SUCCESS) {
                throw new ClientException(reply.getText());
            }
            // From here on, nextChannelId appends channelName.
            this.channelName = reply.getText("channelName");
            this.mivaVelName = reply.getText("mivaVelName");
            this.mivaVelVersion = reply.getText("mivaVelVersion");
        } catch (Throwable throwable) {
            this.close();
            throw throwable;
        }
    }

    /**
     * Builds Properties for connect(String, Properties). The URI or name still goes through
     * resolveSwitchUri, and system properties can supply the other settings.
     */
    public final void connect(String name, String nameOrUri, String username, String password) throws Exception {
        if (name == null || name.isEmpty()) {
            throw new NullPointerException("client name is null or empty");
        }
        if (nameOrUri == null || nameOrUri.isEmpty()) {
            throw new NullPointerException("client uri is null or empty");
        }
        if (username == null || username.isEmpty()) {
            throw new NullPointerException("user name is null or empty");
        }
        if (password == null) {
            throw new NullPointerException("user password is null");
        }
        Properties properties = new Properties();
        String prefix = "mivavel.client." + name.toLowerCase();
        properties.setProperty(prefix + ".switch.uri", nameOrUri);
        properties.setProperty(prefix + ".user.name", username);
        properties.setProperty(prefix + ".user.password", password);
        this.connect(name, properties);
    }

    /**
     * Same as the four-argument form but without credentials, so the Connect message carries no
     * user digest.
     */
    public final void connect(String name, String nameOrUri) throws Exception {
        if (name == null || name.isEmpty()) {
            throw new NullPointerException("client name is null or empty");
        }
        if (nameOrUri == null || nameOrUri.isEmpty()) {
            throw new NullPointerException("client uri is null or empty");
        }
        Properties properties = new Properties();
        String prefix = "mivavel.client." + name.toLowerCase();
        properties.setProperty(prefix + ".switch.uri", nameOrUri);
        this.connect(name, properties);
    }

    @Override
    public final void close() {
        String cannedMessage;
        MulticastDispatcher dispatcher;
        cannedMessage = "Close while waiting for reply";
        try {
            this.unexpectedReplyListener = null;
            this.mivaVelVersion = null;
            this.name = null;
            this.channelName = null;
            this.mivaVelName = null;
            this.mivaVelUri = null;
            this.replyWaiter.lock();
            try {
                if (this.replyWaiter.hasId()) {
                    // Only an outstanding request is woken; the String makes sendAndAwaitReply
                    // throw ClientException.
                    this.replyWaiter.setValue(cannedMessage);
                    this.replyWaiter.signal();
                }
            } finally {
                this.replyWaiter.unlock();
            }
            if ((dispatcher = this.multicastDispatcher) != null) {
                try {
                    this.multicastDispatcher = null;
                    dispatcher.shutdown();
                } catch (Throwable throwable) {
                    this.severe(throwable, "Error closing multicast dispatcher");
                }
            }
            try {
                // closing stays true only for this loop, turning unregisterLogicalChannel into a
                // no-op while the map is iterated.
                this.closing = true;
                for (LogicalChannel logicalChannel : this.logicalChannels.values()) {
                    try {
                        logicalChannel.close();
                    } catch (Throwable throwable) {
                        this.severe(throwable, "Error closing logical channel");
                    }
                }
                this.logicalChannels.clear();
            } finally {
                this.closing = false;
            }
            this.multicastListeners.clear();
        } finally {
            super.close();
        }
    }

    /**
     * The given Properties win over system properties; the default applies only when both are
     * missing.
     */
    private static String lookupProperty(Properties properties, String name, String defaultValue) {
        String value;
        if ((value = properties.getProperty(name)) != null) {
            return value;
        }
        return System.getProperty(name, defaultValue);
    }

    /**
     * Returns null unless both user and password are present. Otherwise it hashes fixed marker
     * bytes around and between the UTF-8 user and password with SHA-256 and Base64-encodes the
     * 32-byte result; changing any byte or their order changes every digest.
     */
    private static String digestCredentials(String user, String password) throws Exception {
        String digest;
        MessageDigest sha256;
        digest = null;
        if (user != null && password != null) {
            sha256 = MessageDigest.getInstance("SHA-256");
            try {
                sha256.update((byte) 0x0c);
                sha256.update(user.getBytes(StandardCharsets.UTF_8));
                sha256.update((byte) 0x09);
                sha256.update(password.getBytes(StandardCharsets.UTF_8));
                sha256.update((byte) 0x0d);
                digest = Base64.encodeBasic(sha256.digest());
            } finally {
                // reset clears the digest state even if hashing throws.
                sha256.reset();
            }
        }
        return digest;
    }

    /**
     * Turns the configured value into a URI that must have a scheme, host and port. A bare name is
     * tried first as an environment variable, then as a system property, with empty counting as
     * unset; otherwise the value itself is parsed. Example: with neither set, "MIVAVEL" parses to
     * a URI with no scheme and fails with "Missing scheme".
     */
    private static URI resolveSwitchUri(String uri, String property) throws URISyntaxException {
        String resolvedValue;
        URI switchUri;
        if (uri == null || uri.isEmpty()) {
            throw new NullPointerException("Missing value of property " + property);
        }
        resolvedValue = null;
        if (namePattern.matcher(uri).matches()) {
            try {
                resolvedValue = System.getenv(uri);
            } catch (Throwable throwable) {
                resolvedValue = null;
            }
            if (resolvedValue == null || resolvedValue.isEmpty()) {
                resolvedValue = System.getProperty(uri);
            }
            if (resolvedValue == null || resolvedValue.isEmpty()) {
                resolvedValue = null;
            }
        }
        if (resolvedValue == null) {
            resolvedValue = uri;
        }
        switchUri = new URI(resolvedValue);
        if (switchUri.getScheme() == null) {
            throw new IllegalArgumentException("Missing scheme in " + property + " = " + uri);
        }
        if (switchUri.getHost() == null) {
            throw new IllegalArgumentException("Missing host in " + property + " = " + uri);
        }
        // getPort is -1 when the URI names no port, and no default port is assumed.
        if (switchUri.getPort() < 0) {
            throw new IllegalArgumentException("Missing port in " + property + " = " + uri);
        }
        return switchUri;
    }

}
