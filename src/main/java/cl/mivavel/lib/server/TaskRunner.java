package cl.mivavel.lib.server;

import java.util.concurrent.Callable;

/**
 * Packages a task together with its listener callback.
 *
 * <p>After the task runs, a {@link TaskResultEvent} is passed to the listener
 * through {@link ServerChannel#runLater}. When a request is attached, errors of
 * the listener are reported as request errors.</p>
 *
 * @param <T> value type produced by the task
 */
final class TaskRunner<T> implements Runnable {

	private final ServerChannel channel;
	private final RequestEvent request;
	private final Callable<T> task;
	private final TaskResultListener<T> listener;
	private final String taskName;

	TaskRunner(ServerChannel channel, Callable<T> task, TaskResultListener<T> listener, RequestEvent request, String taskName) {
		// The channel and request may be null here; task and listener are required.
		if(task == null) {
			throw new NullPointerException("task callable is null");
		}
		if(listener == null) {
			throw new NullPointerException("task result listener is null");
		}
		this.channel = channel;
		this.task = task;
		this.listener = listener;
		this.request = request;
		this.taskName = taskName;
	}

	@Override
	public final void run() {
		T returned = null;
		Throwable thrown = null;
		// The measured time covers only the task, not the later delivery of the result.
		long startTimeNS = System.nanoTime();
		try {
			// Any Throwable, including an Error, is captured into the event instead of ending this
			// thread.
			returned = this.channel.runTask(this.task, this.taskName);
		} catch (Throwable t) {
			thrown = t;
		}
		long elapsedNS = System.nanoTime() - startTimeNS;
		TaskResultEvent<T> event = new TaskResultEvent<T>(this.channel, returned, thrown, this.request, elapsedNS);
		// The listener runs later through the channel, not on the task thread.
		this.channel.runLater(()->{
			try {
				if(this.request == null) {
					this.listener.handleTaskResult(event);
				} else {
					// When a request is attached, a listener failure is reported as an error of
					// that request rather than thrown, and a listener that leaves the request
					// unanswered gets the error reply ServerChannel.dispatchReply sends.
					this.request.markReplyRequired();
					try {
						this.listener.handleTaskResult(event);
					} catch(Throwable t) {
						this.channel.requestError(this.request, t);
					}
					if(this.request.isReplyPending()) {
						this.request.sendErrorReply("Service %s did not send a reply", this.request.getDestination());
					}
				}
			} catch(Throwable t) {
				// Without a request, a listener failure, or a failure of the error report, is
				// wrapped in a ServerException.
				throw new ServerException("Error executing task result listener", t);
			}
		});
		
	}

}
