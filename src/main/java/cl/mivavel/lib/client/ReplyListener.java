package cl.mivavel.lib.client;

import java.util.EventListener;

/**
 * Use this interface to receive replies that arrive to a client channel
 * without matching any currently-executing request.
 */
public interface ReplyListener extends EventListener
{
    /**
     * Called when the client receives a reply that is not a
     * reply to a known request.
     *
     * @param replyEvent The reply message plus the client channel.
     * @throws Exception Any caught exception while executing the method.
     */
    public void handleReply(ReplyEvent replyEvent) throws Exception;
}
