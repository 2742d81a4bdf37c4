/*
 * Declares four ways to run a SocketExecutor, optionally naming a network, a socket, or both; each
 * returns the executor's result type.
 */
package cl.mivavel.lib.server;

import java.io.IOException;

public interface SocketServices {
	
	<T> T executeSocket(SocketExecutor<T> executor) throws IOException, Exception;
	<T> T executeSocket(SocketExecutor<T> executor, String socketName) throws IOException, Exception;
	<T> T executeSocket(String networkName, SocketExecutor<T> executor) throws IOException, Exception;
	<T> T executeSocket(String networkName, SocketExecutor<T> executor, String socketName) throws IOException, Exception;
	
}
