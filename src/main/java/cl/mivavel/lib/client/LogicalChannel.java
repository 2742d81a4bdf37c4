/*
 * Sends one request at a time over a shared client channel and blocks until the matching reply
 * arrives, the timeout runs out, or the channel is closed. sendRequest checks the destination and
 * builds the request message, then sendAndWait marks the waiter with a fresh reply path, sends,
 * and waits on it. offerReply is how a reply reaches the waiter: it stores the reply only when its
 * reply path equals the one being waited on. close stores an error text in the waiter instead,
 * which the waiting loop turns into a ServerException.
 */
package cl.mivavel.lib.client;

import cl.mivavel.lib.aio.Waiter;
import cl.mivavel.lib.message.Message;
import cl.mivavel.lib.server.ServerException;

import java.io.Serializable;
import java.net.SocketTimeoutException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;

/**
 * A logical channel multiplexed over a physical client channel,
 * obtained through the {@linkplain LogicalChannels} API.
 * <P>
 * Only one request may be executing at a time on a logical channel.
 */
public final class LogicalChannel implements AutoCloseable
{
    private final ClientChannel channel;
    private final AtomicInteger requestCounter;
    private final String name;
    private final Waiter waiter;
    /**
     * Read without the waiter lock in sendRequest, so volatile makes a close on another thread
     * visible to later requests.
     */
    private volatile boolean closed;
    
    LogicalChannel(ClientChannel clientChannel, String channelName) {
        if(channelName == null || channelName.isEmpty()) {
            throw new NullPointerException("name is null or empty");
        }
        channel = clientChannel;
        name = channelName;
        requestCounter = new AtomicInteger(0);
        waiter = new Waiter();
        closed = false;
    }
    
    final String getName() { return name; }

    public final Message sendRequest(final String destination, final Serializable data) throws Exception {
        // A timeout of zero waits for the reply with no time limit.
        return sendRequest(destination, data, 0);
    }

    public final Message sendRequest(final String destination, final Serializable data,
                                     final int timeout) throws SocketTimeoutException, Exception {
        if(destination == null || destination.isEmpty()) {
            throw new NullPointerException("destination is null or empty");
        }
        if(timeout < 0) {
            throw new IllegalArgumentException("timeout is negative: " + timeout);
        }
        if(closed) {
            throw new IllegalStateException("Logical channel is closed");
        }
        String switchName, serverName, serviceName;
        Matcher matcher = ClientChannel.destinationPattern.matcher(destination);
        if(matcher.matches() == false) {
            throw new IllegalArgumentException("Invalid destination: " + destination);
        }
        // Group 1 is optional, so the switch name may stay null; the server name in group 2 is
        // upper-cased.
        if((switchName = matcher.group(1)) != null) {
            switchName = switchName.toUpperCase();
        }
        serverName = matcher.group(2).toUpperCase();
        serviceName = matcher.group(3);
        Message requestMessage = Message.valueOf(data);
        requestMessage.putLabel(Message.Label.SwitchName, switchName);
        requestMessage.putLabel(Message.Label.ServerName, serverName);
        requestMessage.putLabel(Message.Label.ServiceName, serviceName);
        requestMessage.setType(Message.Type.Request);
        // The status field carries the timeout in milliseconds on the outgoing request.
        requestMessage.setStatus(timeout);
        return sendAndWait(requestMessage, timeout);
    }

    private Message sendAndWait(final Message requestMessage,
                                final int timeout) throws InterruptedException, SocketTimeoutException, Exception {
        waiter.lock();
        try {
            // While the waiter holds an id, a request is in flight, so a second concurrent call is
            // rejected.
            if(waiter.hasId() == true) {
                throw new IllegalStateException("Another request is executing");
            }
            // The counter makes each reply path unique, e.g. channel "A" on its third request
            // waits on "A/3". A late reply to an earlier request then no longer matches in
            // offerReply.
            String replyPath = getName() + '/' + requestCounter.incrementAndGet();
            waiter.initialize(replyPath);
            requestMessage.putLabel(Message.Label.ReplyPath, replyPath);
            try {
                channel.sendMessage(requestMessage);
            } catch(Throwable throwable) {
                // A failed send must not leave the channel looking busy.
                waiter.clear();
                throw throwable;
            }
            // Only used when timeout is positive, e.g. 1500 ms gives 1,500,000,000 ns, reduced by
            // the time each awaitNanos call returns.
            long remainingNanos = TimeUnit.MILLISECONDS.toNanos(timeout);
            Object received;
            for(;;) {
                // A String in the waiter is the error text stored by close; a reply stored by
                // offerReply is a Message.
                if((received = waiter.getValue()) instanceof String) {
                    waiter.clear();
                    throw new ServerException("Error while waiting for reply: " + received);
                }
                if(received != null) {
                    break;
                }
                // The loop rechecks the value after every wake-up, so a wake-up with nothing
                // stored just waits again.
                if(timeout <= 0) {
                    waiter.await();
                } else {
                    if(remainingNanos <= 0) {
                        waiter.clear();
                        throw new SocketTimeoutException("Timeout while waiting for reply");
                    }
                    remainingNanos = waiter.awaitNanos(remainingNanos);
                }
            }
            waiter.clear();
            return (Message) received;
        } catch(InterruptedException exception) {
            // An interrupted wait must not leave the channel looking busy either.
            waiter.clear();
            throw exception;
        } finally {
            waiter.unlock();
        }
    }

    final boolean offerReply(final String replyPath, final Message replyMessage) {
        if(replyPath == null) {
            return false;
        }
        waiter.lock();
        try {
            // A null or different id means no request is waiting for this path, so the caller
            // keeps the reply.
            if(replyPath.equals(waiter.getId()) == false) {
                return false;
            }
            waiter.setValue(replyMessage);
            waiter.signal();
            return true;
        } finally {
            waiter.unlock();
        }
    }

    // Wakes up a waiting request with an error message
    @Override
    public final void close() {
        // Set before waking the waiter so that no new request starts once close has begun.
        closed = true;
        channel.unregisterLogicalChannel(this);
        waiter.lock();
        try {
            if(waiter.hasId() == true) {
                waiter.setValue("Logical channel is being closed");
                waiter.signal();
            }
        } finally {
            waiter.unlock();
        }
    }
}
