/*
 * Hooks into a channel's message flow: initialize and terminate bracket calls that inspect
 * received and outgoing messages, each returning a boolean.
 */
package cl.mivavel.lib.channel;

import cl.mivavel.lib.message.Message;

public interface ChannelFilter {

    void initialize(FilterContext context) throws Exception;

    boolean afterInboundReceived(FilterContext context, Message message) throws Exception;

    boolean beforeOutboundSent(FilterContext context, Message message) throws Exception;

    void terminate(FilterContext context) throws Exception;

}
