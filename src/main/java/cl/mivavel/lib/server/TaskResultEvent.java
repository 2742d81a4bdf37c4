package cl.mivavel.lib.server;

import java.util.EventObject;
import java.util.concurrent.ExecutionException;

/**
 * Describes the completion of a task.
 *
 * <p>The event may contain either the produced value or the {@link Throwable}
 * raised during execution. When a request is associated with the task, the
 * included {@link RequestEvent} identifies it.</p>
 *
 * @param <T> value type produced by the task
 * @see RequestEvent
 */
public final class TaskResultEvent<T> extends EventObject {

	private static final long serialVersionUID = 1L;
	private final ServerChannel channel;
	private final RequestEvent request;
	private final Throwable thrown;
	private final long elapsedNS;
	private final T value;
	
	/**
	 * The channel also becomes the event source. Normally one of returned and thrown is set;
	 * elapsedNS is measured by the caller.
	 */
	public TaskResultEvent(ServerChannel channel, T returned, Throwable thrown, RequestEvent request, long elapsedNS) {
		super(channel);
		this.channel = channel;
		this.value = returned;
		this.thrown = thrown;
		this.request = request;
		this.elapsedNS = elapsedNS;
	}
	
	public final ServerChannel getServerChannel() {
		return this.channel;
	}
	
	/**
	 * Rethrows a stored Exception or Error unchanged. Any other Throwable is wrapped in
	 * ExecutionException, so a failed task never yields a value here.
	 */
	public final T getValue() throws Exception {
		if(this.thrown != null) {
			if(this.thrown instanceof Exception) {
				throw (Exception)this.thrown;	
			}
			if(this.thrown instanceof Error) {
				throw (Error)this.thrown;	
			}
			throw new ExecutionException(this.thrown);
		}
		return this.value;
	}
	
	public final Throwable getError() {
		return this.thrown;
	}
	
	public final RequestEvent getRequest() {
		return this.request;
	}
	
	public final long getElapsedNS() {
		return this.elapsedNS;
	}
}
