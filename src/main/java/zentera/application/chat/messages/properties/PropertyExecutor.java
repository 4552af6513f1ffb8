/*
 * Runs submitted tasks one after another in submission order, each on a new thread. execute queues
 * a task and starts the chain only when nothing is running, and each worker thread, whether its
 * task ends or throws, then polls the next one. Exceptions are logged and do not stop the queue.
 */
package zentera.application.chat.messages.properties;

import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.Executor;

import zentera.application.utilis.Log;

public class PropertyExecutor implements Executor {
	
	private static final String TAG = "PropertyExecutor";

	private Queue<Runnable> qTask = new LinkedList<Runnable>();
	
	@Override
	public synchronized void execute(Runnable command) {
		qTask.add(command);
		if(actualRunnable == null) {
			scheduleNext();
		}
	}
	
	private Runnable actualRunnable;
	
	private synchronized void scheduleNext() {
		actualRunnable = qTask.poll();
		if(actualRunnable != null) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						if(actualRunnable != null) {
							actualRunnable.run();
						}
					} catch (Exception e) {
						Log.e(TAG, "scheduleNext Exception "+e.getLocalizedMessage());
					} finally {
						scheduleNext();
					}
				}
			}).start();
		}
	}
	
}
