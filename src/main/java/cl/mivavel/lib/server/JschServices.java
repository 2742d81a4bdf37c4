package cl.mivavel.lib.server;

/**
 * Interface providing services for executing operations using JSch sessions.
 * <p>
 * This interface allows for executing operations using a JSch session from the context
 * of the current thread, the default connection, or a named connection. A concurrency
 * policy hint may be given to it.
 * </p>
 */
public interface JschServices {

	/**
	 * Executes an operation using a JSch session from the context of the current thread or the default connection.
	 *
	 * @param <T> the type of the result
	 * @param processor the operation to execute
	 * @return the result of the executed operation
	 * @throws Exception if an error occurs during the execution
	 */
	public <T> T executeJsch(JschExecutor<T> processor) throws Exception;

	/**
	 * Executes an operation using a JSch session from the context of the current thread or a specified connection name.
	 *
	 * @param <T> the type of the result
	 * @param jschName the name of the connection to use, or {@code null}, to use the default
	 * @param processor the operation to execute
	 * @return the result of the executed operation
	 * @throws Exception if an error occurs during the execution
	 */
	public <T> T executeJsch(String jschName, JschExecutor<T> processor) throws Exception;

	/**
	 * Executes an operation using a JSch session, with a concurrency policy hint.
	 *
	 * @param <T> the type of the result
	 * @param processor the operation to execute
	 * @param policy an optional concurrency control hint to help handling the operation, or
	 * 	{@code null}
	 * @return the result of the executed operation
	 * @throws Exception if an error occurs during the execution
	 */
	public <T> T executeJsch(JschExecutor<T> processor, String policy) throws Exception;

	/**
	 * Executes an operation using a JSch session from the context of a specified connection name.
	 *
	 * @param jschName the name of the connection to use, or {@code null}, to use the default
	 * @param processor the operation to execute
	 * @param policy an optional concurrency control hint to help handling the operation, or
	 * 	{@code null}
	 * @param <T> the type of the result
	 * @return the result of the executed operation
	 * @throws Exception if an error occurs during the execution
	 */
	public <T> T executeJsch(String jschName, JschExecutor<T> processor, String policy) throws Exception;
}
