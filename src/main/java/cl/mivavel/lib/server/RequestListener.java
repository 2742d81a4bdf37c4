package cl.mivavel.lib.server;

/**
 * The {@code RequestListener} interface defines a contract for listeners that
 * are notified when a request event occurs. This interface allows classes to
 * handle incoming requests by implementing the {@code handleRequest} method.
 *
 * <p>Classes implementing this interface are expected to provide the logic for
 * processing incoming requests and must reply back or throw an exception to
 * signal the server that the request has failed.</p>
 */
public interface RequestListener extends java.util.EventListener {
	/**
     * Processes a request event. This method is invoked when a request is received
     * by the server. The implementation should define the behavior for handling
     * the event and should call either {@code sendReply()} or {@code sendErrorReply()}
     * when the request cannot be processed.
     *
     * @param event the {@link RequestEvent} containing the request details
     * @throws Exception if an error occurs while processing the request
     */
	void handleRequest(RequestEvent event) throws Exception;
}
