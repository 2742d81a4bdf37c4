package cl.mivavel.lib.server;

import com.jcraft.jsch.Session;

/**
 * Interface representing an operation that can execute using a JSch session and potentially throw an exception.
 *
 * @param <T> the type of the result returned by the executeJsch method
 */
@FunctionalInterface
public interface JschExecutor<T> {

	/**
	 * Executes an operation using a JSch session.
	 *
	 * @param jsch the JSch session to use for the execution
	 * @return the result of type T from the execution
	 * @throws Exception if an error occurs during the execution
	 */
	T executeJsch(Session jsch) throws Exception;
}
