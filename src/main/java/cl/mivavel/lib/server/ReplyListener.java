package cl.mivavel.lib.server;

/**
 * The {@code ReplyListener} interface defines a contract for listeners that
 * are notified when a reply event occurs. This interface allows classes to handle
 * reply events by implementing the {@code handleReply} method.
 *
 * <p>Classes implementing this interface should provide the logic for processing
 * reply events.</p>
 *
 * <p>This listener can be given to any method sending a request which waits for a reply.
 * </p>
 */
public interface ReplyListener extends java.util.EventListener {
	/**
	 * Handles a reply event. This method is invoked when a reply to a
	 * sent request has been received. The implementation should verify the
	 * reply status before proceeding to use it.
	 *
	 * @param event the {@link ReplyEvent} containing the event details
	 * @throws Exception if an error occurs while processing the event
	 */
	void handleReply(ReplyEvent event) throws Exception;
}
