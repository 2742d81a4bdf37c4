/*
 * Callback that works on a given socket and returns a typed result.
 */
package cl.mivavel.lib.server;

import java.io.IOException;
import java.net.Socket;

@FunctionalInterface
public interface SocketExecutor<T> {

	T executeSocket(Socket socket) throws IOException, Exception;
}
