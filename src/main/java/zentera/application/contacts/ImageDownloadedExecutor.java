/*
 * Runs submitted tasks one at a time in submission order, each on a freshly started thread.
 * execute queues the task and starts the chain only when nothing is running; when a task ends,
 * scheduleNext polls the next one. An empty queue leaves the running slot null, so a later execute
 * restarts the chain.
 */
package zentera.application.contacts;

import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.Executor;

import zentera.application.utilis.Log;

public class ImageDownloadedExecutor implements Executor {

    private static final String TAG = "ImageDownloadedExecutor";
    private Runnable actualRunnable;
    private Queue<Runnable> qTask = new LinkedList<Runnable>();
    @Override
    public synchronized void execute(Runnable command) {
        qTask.add(command);
         if (actualRunnable == null)
            scheduleNext();

    }

    private synchronized void scheduleNext()
    {
        actualRunnable = qTask.poll();
        if (actualRunnable != null)
        {
            new Thread(new Runnable() {
                @Override
                public void run() {

                    try
                    {
                        if (actualRunnable != null)
                        actualRunnable.run();
                    }
                    catch (Exception ex)
                    {
                        Log.e(TAG,"scheduleNext Exception "+ex.getLocalizedMessage());
                    }
                    finally
                    {
                        // Called in finally so that a task which throws still lets the queue move
                        // on.
                        scheduleNext();
                    }



                }
            }).start();
        }
    }
}
