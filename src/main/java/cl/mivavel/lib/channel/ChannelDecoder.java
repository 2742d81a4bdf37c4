/*
 * Turns bytes from a ByteBuffer into a Message, given a codec context.
 */
package cl.mivavel.lib.channel;

import cl.mivavel.lib.message.Message;

import java.nio.ByteBuffer;

public interface ChannelDecoder {

    Message decodeInbound(CodecContext context, ByteBuffer buffer) throws Exception;

}
