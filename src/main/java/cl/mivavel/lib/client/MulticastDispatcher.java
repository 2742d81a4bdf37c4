package cl.mivavel.lib.client;

import cl.mivavel.lib.message.Message;

import java.util.concurrent.ArrayBlockingQueue;

/**
 * Dispatcher thread of the multicast messages of a {@linkplain ClientChannel}
 * to their {@linkplain MulticastListener} callbacks.
 */
final class MulticastDispatcher extends Thread
{
    // The client channel associated to this dispatcher thread
    private final ClientChannel channel;
    // The queue of pending multicast messages
    private final ArrayBlockingQueue<Message> queue;

    // Named after the creating thread
    MulticastDispatcher(final ClientChannel clientChannel) {
        super();
        channel = clientChannel;
        String auxName;
        // Taking the creator's name makes log lines traceable to the channel that owns the
        // dispatcher.
        if((auxName = currentThread().getName()) != null && auxName.isEmpty() == false) {
            setName(auxName + " Multicast");
        } else {
            setName("ClientChannel Multicast");
        }
        // As a daemon thread it never keeps the JVM alive.
        setDaemon(true);
        // The bounded queue of 100 makes the receiving side block through enqueue when listeners
        // fall behind.
        queue = new ArrayBlockingQueue<>(100);
    }
    
    // Enqueues a received multicast message, blocking while the queue is full
    final void enqueue(final Message multicastMessage) throws Exception {
        if(multicastMessage == null) {
            throw new NullPointerException("message is null");
        }
        queue.put(multicastMessage);
    }

    // Discards pending messages and stops the thread
    final void shutdown() {
        // Pending messages are dropped and never delivered.
        queue.clear();
        interrupt();
    }
    
    @Override
    public final void run() {
        try {
            while(interrupted() == false) {
                Message multicastMessage;
                try {
                    multicastMessage = queue.take();
                } catch(InterruptedException ie) {
                    break;
                }
                // A failing listener is logged and does not stop the dispatcher thread.
                try {
                    channel.dispatchMulticast(multicastMessage);
                } catch(Throwable t) {
                    channel.severe(t, "Error dispatching multicast message");
                }
            }
        } finally {
            queue.clear();
        }
    }    
}
