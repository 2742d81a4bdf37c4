package cl.mivavel.lib.server;

/**
 * The {@code RequestErrorListener} interface defines a contract for listeners that
 * are notified when a request error event occurs. This interface allows classes to handle
 * error events associated with requests by implementing the {@code handleRequestError} method.
 *
 * <p>Implement this interface to respond to request errors, such as exceptions or failures during
 * request processing.</p>
 *
 * <p>A listener can be set on a {@link RequestEvent} using
 * {@link RequestEvent#setErrorListener(RequestErrorListener)}.</p>
 */
public interface RequestErrorListener extends java.util.EventListener {

	/**
     * Processes a request error event. This method is invoked when an error occurs during
     * request processing. The implementation should define the behavior for handling the
     * error event.
     *
     * @param event the {@link RequestErrorEvent} containing details about the error
     * @throws Exception if an error occurs while processing the error event
     */
	public void handleRequestError(RequestErrorEvent event) throws Exception;
}
