/*
 * Turns a Message into a ByteBuffer of outbound bytes, given a codec context.
 */
package cl.mivavel.lib.channel;

import cl.mivavel.lib.message.Message;

import java.nio.ByteBuffer;

public interface ChannelEncoder {

    ByteBuffer encodeOutbound(CodecContext context, Message message) throws Exception;

}
