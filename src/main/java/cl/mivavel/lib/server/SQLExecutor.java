package cl.mivavel.lib.server;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Interface representing an operation that can execute using a SQL connection and potentially throw an exception.
 *
 * @param <T> the type of the result returned by the execute method
 */
@FunctionalInterface
public interface SQLExecutor<T> {

	/**
	 * Executes an operation using a SQL connection.
	 *
	 * @param connection the SQL connection to use for the execution
	 * @return the result of type T from the execution
	 * @throws SQLException if a database access error occurs
	 * @throws Exception if any other error occurs during the execution
	 */
	T executeSQL(Connection connection) throws SQLException, Exception;
}
