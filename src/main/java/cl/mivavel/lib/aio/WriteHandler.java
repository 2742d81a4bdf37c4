/*
 * Callback for writeMessage that receives a Throwable and returns a boolean.
 */
package cl.mivavel.lib.aio;

public interface WriteHandler {

	boolean writeCompleted(Throwable t) throws Exception;
}
