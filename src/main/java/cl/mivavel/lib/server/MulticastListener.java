package cl.mivavel.lib.server;

/**
 * The {@code MulticastListener} interface defines a contract for listeners that are
 * notified when a multicast event occurs. This interface allows classes to handle
 * multicast events by implementing the {@code handleMulticast} method.
 *
 * <p>Classes implementing this interface should provide the logic for processing
 * multicast events.</p>
 */

public interface MulticastListener extends java.util.EventListener {

	/**
     * Processes a multicast event. This method is invoked when a multicast message
     * is received. The implementation should define the behavior for handling the
     * event.
     *
     * @param event the event object containing the event details
     * @throws Exception if an error occurs while processing the event
     */
	public void handleMulticast(MulticastEvent event) throws Exception;
}
