package cl.mivavel.lib.server;

/**
 * Pairs a listener with the statistics that record its execution times.
 */
final class ListenerStats {

	private final RequestListener listener;
	private final ExecutionStats stats;

	/**
	 * Stores the listener and updates its statistics when service 
	 * executions are recorded.
	 *
	 * @param listener registered service listener
	 * @param stats execution statistics of the listener
	 */
	ListenerStats(RequestListener listener, ExecutionStats stats) {
		if(listener == null) {
			throw new NullPointerException("service listener is null");
		}
		if(stats == null) {
			throw new NullPointerException("service statistics is null");
		}
		this.listener = listener;
		this.stats = stats;
	}

	/**
	 * Returns the wrapped service listener.
	 *
	 * @return service listener associated with the statistics
	 */
	final RequestListener getListener() {
		return this.listener;
	}

	/**
	 * Updates the wrapped statistics with a processing that started at the given time.
	 *
	 * @param startNS start time of the processing, in nanoseconds
	 */
	final void recordElapsed(long startNS) {
		// The start time is passed through to the statistics unchanged.
		this.stats.updateStats(startNS);
	}

}
