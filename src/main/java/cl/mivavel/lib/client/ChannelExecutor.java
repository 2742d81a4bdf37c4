/*
 * Callback that runs work on a LogicalChannel and returns a typed result.
 */
package cl.mivavel.lib.client;

public interface ChannelExecutor<T> {
    
   T executeChannel(LogicalChannel channel) throws Exception;

}
