package cl.mivavel.lib.server;

import java.sql.SQLException;

/**
 * Interface providing services for executing operations using SQL connections.
 */
public interface SQLServices {

	/**
	 * Executes an operation using a SQL connection.
	 *
	 * @param <T> the type of the result
	 * @param processor the operation to execute
	 * @return the result of the executed operation
	 * @throws SQLException if a database access error occurs
	 * @throws Exception if any other error occurs during the execution
	 */
	public <T> T executeSQL(SQLExecutor<T> processor) throws SQLException, Exception;

	/**
	 * Executes an operation using a SQL connection from a specified context.
	 *
	 * @param <T> the type of the result
	 * @param sqlName the name of the connection to use, or {@code null}, to use the default
	 * @param processor the operation to execute
	 * @return the result of the executed operation
	 * @throws SQLException if a database access error occurs
	 * @throws Exception if any other error occurs during the execution
	 */
	public <T> T executeSQL(String sqlName, SQLExecutor<T> processor) throws SQLException, Exception;

	/**
	 * Executes an operation using a SQL connection from a specified context.
	 *
	 * @param <T> the type of the result
	 * @param processor the operation to execute
	 * @param policy an optional concurrency control hint to help handling the operation, or
	 * 	{@code null}
	 * @return the result of the executed operation
	 * @throws SQLException if a database access error occurs
	 * @throws Exception if any other error occurs during the execution
	 */
	public <T> T executeSQL(SQLExecutor<T> processor, String policy) throws SQLException, Exception;

	/**
	 * Executes an operation using a SQL connection from a specified context.
	 *
	 * @param <T> the type of the result
	 * @param sqlName the name of the connection to use, or {@code null}, to use the default
	 * @param processor the operation to execute
	 * @param policy an optional concurrency control hint to help handling the operation, or
	 * 	{@code null}
	 * @return the result of the executed operation
	 * @throws SQLException if a database access error occurs
	 * @throws Exception if any other error occurs during the execution
	 */
	public <T> T executeSQL(String sqlName, SQLExecutor<T> processor, String policy) throws SQLException, Exception;
}
