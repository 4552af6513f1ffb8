/*
 * Holds submitted runnables in a FIFO queue and chains them: each worker thread starts the next
 * one once its task ends, so tasks run in order, one at a time.
 */
package zentera.application.chat.service;

import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.Executor;

import zentera.application.utilis.Log;

/**
 * Executes the tasks one at a time, each on a new thread.
 * 
 */
public class DumpTaskExecutor implements Executor {
	private static final String TAG = "DumpTaskExecutor";
	public boolean dumpInProgress = false;
	private Runnable actualRunnable;
	private Queue<Runnable> qTask = new LinkedList<Runnable>();

	@Override
	public synchronized void execute(Runnable r) {
		qTask.add(r);
		// A null actualRunnable means no chain is running; otherwise the current worker will take
		// this task from the queue.
		if (actualRunnable == null)
			scheduleNext();
	}

	private synchronized void scheduleNext() {
		dumpInProgress = true;
		actualRunnable = qTask.poll();
		if (actualRunnable != null){
			new Thread(new Runnable() {

				@Override
				public void run() {
					try{
					if (actualRunnable != null){
						actualRunnable.run();
					}
					}
					catch(Exception ex){
						Log.e(TAG, "scheduleNext Exception "+ex.getLocalizedMessage());
					}
					finally{
					// Runs even if the task throws, so a failure does not stall the queue; an
					// empty queue clears actualRunnable and dumpInProgress.
					scheduleNext();
					}
				}
			}).start();
		}
		else
			dumpInProgress = false;
	}

}
