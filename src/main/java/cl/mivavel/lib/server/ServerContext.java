package cl.mivavel.lib.server;

import cl.mivavel.lib.aio.Waiter;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * The {@code ServerContext} interface provides access to the context in which a service runs.
 * It defines methods that allow for accessing services available from the server,
 * such as configuration properties, execution contexts, and other utilities.
 *
 * <p>Implementations of this interface will contain the logic to retrieve and manage
 * the context for task execution, network connections, and shared memory variables.</p>
 */
public interface ServerContext {

    /**
     * Returns the ID of the server process.
     *
     * @return the process ID
     */
    public int getProcessID();

    /**
     * Returns the execution statistics registry for a given source name.
     *
     * @param srcName the name of the source
     * @return the corresponding {@link ExecutionStats} registry
     */
    public ExecutionStats getExecutionStats(String srcName);

    /**
     * Removes the execution statistics registry associated with a source name.
     *
     * @param srcName the name of the source
     */
    public void removeExecutionStats(String srcName);

    /**
     * Returns the current server configuration properties.
     *
     * @return a map of configuration properties
     */
    public Map<String, String> getProperties();

    /**
     * Gets the value of a specific configuration property.
     *
     * @param name the property name
     * @return the property value, or null if not found
     */
    public String getProperty(String name);

	/**
	 * Allocates a {@link Waiter} instance to handle I/O callbacks until it
	 * is released by the caller.
	 * 
	 * @return a Waiter instance
	 */
	public Waiter allocateWaiter();

	/**
	 * Releases a previously allocated {@link Waiter} instance.
	 * 
	 * @param forRel the instance to release
	 */
	public void releaseWaiter(Waiter forRel);

    /** Executes a given operation using the provided JSch session.
     *
     * @param processor     The operation to be executed with the provided JSch session.
     * @param scope         The name of the server configuration element used to initialize
     *	                    the Session, or {@code null} to use a default configuration.
     * @param concurrencyIf an optional hint on how to handle parallel executions, or {@code null}
     * @param threadCreatorIf the name of the calling thread's creator, or {@code null}
     * @param <T>           The type of the result returned by the operation.
     * @return The result of the operation.
     * @throws Exception If an error occurs during the operation.
     */
    public <T> T executeJsch(String scope, JschExecutor<T> processor, String concurrencyIf, String threadCreatorIf) throws Exception;

	/**
	 * Executes a given operation using the provided Socket.
	 *
	 * @param processor     The operation to be executed with the provided Socket.
	 * @param scope         The name of the server configuration element used to initialize
	 *	                    the Socket, or {@code null} to use a default configuration.
	 * @param concurrencyIf an optional hint on how to handle parallel executions, or {@code null}
	 * @param threadCreatorIf the name of the calling thread's creator, or {@code null}
	 * @param <T>           The type of the result returned by the operation.
	 * @return The result of the operation.
	 * @throws IOException If the socket cannot be established
	 * @throws Exception if an error occurs during the operation.
	 */
	public <T> T executeSocket(String scope, SocketExecutor<T> processor, String concurrencyIf, String threadCreatorIf) throws IOException, Exception;

    /**
     * Executes a given operation using the provided SQL session.
     *
     * @param processor     The operation to be executed with the provided SQL session.
     * @param scope         The name of the server configuration element used to initialize
     *	                    the Session, or {@code null} to use a default configuration.
     * @param concurrencyIf an optional hint on how to handle parallel executions, or {@code null}
     * @param threadCreatorIf the name of the calling thread's creator, or {@code null}
     * @param <T>           The type of the result returned by the operation.
     * @return The result of the operation.
     * @throws Exception If an error occurs during the operation.
     */
    public <T> T executeSQL(String scope, SQLExecutor<T> processor, String concurrencyIf, String threadCreatorIf) throws SQLException, Exception;

    /**
	 * Executes an operation on a task worker or other task execution context.
	 *
	 * @param processor scope to be executed within a task execution context
	 * @param scopeName type/group name used by collectors of runtime stats.
	 * @param ownerName entity which creates the thread.
	 * @return the result of the task
	 * @throws Exception if nested call throws an error or there is a context execution error
	 */
	public <T> T executeTask(Callable<T> processor, String scopeName, String ownerName) throws Exception;

	 /**
     * Executes a task asynchronously.
     *
     * @param task the task to be executed
     */
    public void executeTaskAsync(Runnable task);

    /**
     * Registers a pending reply so that it can later be looked up by its key.
     *
     * @param pendingReply the {@link PendingReply} instance with the reply metadata
     */
    public void addPendingReply(PendingReply pendingReply);

    /**
     * Removes the {@link PendingReply} instance associated with the
     * provided key, if it exists, so that it can be used or cleared at
     * a future point by the caller.
     *
     * @param forKey the key identifying the pending reply
     * @return the {@link PendingReply} instance, or null if it does not exist
     */
    public PendingReply removePendingReply(String forKey);

    /**
     * Adds a new delayed event to the {@code DelayQueue} associated
     * with the target server.
     *
     * @param nextEvent the new event to process that knows the server instance and its own timeout
     * @throws NullPointerException if the event is null
     */
    public void addDelayedEvent(DeplayedEvent nextEvent);

    /**
     * Removes a delayed event from the {@code DelayQueue} associated
     * with the target server.
     *
     * @param forRemoval the event to remove
     * @throws NullPointerException if the event is null
     * @return {@code true} if the event has been succesfully removed, otherwise {@code false}
     */
    public boolean removeDelayedEvent(DeplayedEvent forRemoval);

    /**
     * Sends an email to a specified recipient from the calling thread.
     *
     * @param nameIf the target mailer configuration key, or {@code null} for default
     * @param mailTo the recipient of the email
     * @param subject the subject of the email
     * @param text the object to send as the email's text body
     * @throws Exception if an error occurs
     */
    public void sendMail(String nameIf, String mailTo, String subject, String text) throws Exception;

	/**
	 * Decodes a scrambled password and returns it as clear text.
	 *
	 * @param passwordPath the path that stores the scrambled password
	 * @param userName the user name of the password owner
	 * @param serverID the user's server id of the password owner
	 * @return the password as clear text
	 * @throws Exception if the operation fails
	 */
	public String decodePassword(String passwordPath, String userName, String serverID) throws Exception;

	/**
	 * Returns or creates a shared boolean value identified by it's name
	 *
	 * @param forName the name of the variable, case sensitive
	 * @param inival  the initial value of creation, ignored if the name exists already
	 *
	 * @return a new or existing variable value
	 */
	public SharedBoolean enterSharedBoolean(String forName, boolean inival);

	/**
	 * Returns or creates a shared integer value identified by it's name
	 *
	 * @param forName the name of the variable, case sensitive
	 * @param inival  the initial value of creation, ignored if the name exists already
	 *
	 * @return a new or existing variable value
	 */
	public SharedInteger enterSharedInteger(String forName, int inival);

	/**
	 * Returns or creates a shared long value identified by it's name
	 *
	 * @param forName the name of the variable, case sensitive
	 * @param inival  the initial value of creation, ignored if the name exists already
	 * @return a new or existing variable value
	 */
	public SharedLong enterSharedLong(String forName, long inival);

	/**
	 * Returns or creates a shared string value identified by it's name
	 *
	 * @param forName the name of the variable, case sensitive
	 * @param inival  the initial value of creation, ignored if the name exists already
	 * @return a new or existing variable value
	 */
	public SharedString enterSharedString(String forName, String inival);
}
