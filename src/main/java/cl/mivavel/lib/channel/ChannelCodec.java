/*
 * Joins inbound decoding and outbound encoding with initialize and terminate hooks.
 */
package cl.mivavel.lib.channel;

public interface ChannelCodec extends ChannelDecoder, ChannelEncoder {

    void initialize(CodecContext context) throws Exception;

    void terminate(CodecContext context) throws Exception;

}
