package cl.mivavel.lib.client;

import java.util.EventListener;

/**
 * The listener for multicast messages.
 */
public interface MulticastListener extends EventListener
{
    /**
     * Called when a multicast message is received by a client channel.
     * @param event The event object.
     * @throws Exception Any caught exception while executing the method.
     */
    public void handleMulticast(MulticastEvent event) throws Exception;
}
