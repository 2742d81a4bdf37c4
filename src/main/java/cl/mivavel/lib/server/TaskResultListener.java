/*
 * Callback that receives a finished task's result event and may throw any exception.
 */
package cl.mivavel.lib.server;

import java.util.EventListener;

public interface TaskResultListener<T> extends EventListener {

	void handleTaskResult(TaskResultEvent<T> evt) throws Exception;
}
