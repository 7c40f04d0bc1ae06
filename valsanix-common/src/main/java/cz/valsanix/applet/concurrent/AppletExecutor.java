package cz.valsanix.applet.concurrent;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Manages the execution of actions in a thread pool.
 * 
 */
public class AppletExecutor {

    /**
     * Executor service wrapping my thread so it can be later shut down from the <code>AppletExecutor</code> object.
     * A thread ends as soon as it has no action to run, so a finished action holds none.
     */
    private final ExecutorService m_pool = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 0L, TimeUnit.SECONDS,
            new SynchronousQueue<Runnable>());

    /**
     * Submits the action for execution in a thread in the thread pool. Wraps it with an <code>AppletFuture</code>
     * object.
     * 
     * @param action
     *            action to execute in the thread
     * @param callback
     *            callback to notify when the <code>AppletFuture</code> is completed
     */
    public <T> Future<T> execute(AppletAction<T> action, FutureCallback<T> callback) {
        // Callers get the pool's own Future, not the AppletFuture; the callback is reached only
        // through the AppletFuture completed inside the task.
        AppletFuture<T> future = new AppletFuture<T>(callback);

        return m_pool.submit(new AppletExecuteTask<T>(action, future));
    }

    /**
     * Wraps an executable action with a future. The future is completed on successful completion of the action and also
     * in case the action fails.
     * 
     */
    class AppletExecuteTask<T> implements Callable<T> {

        /**
         * The action to execute.
         */
        public AppletAction<T> m_action;

        /**
         * The future to complete.
         */
        private final AppletFuture<T> m_future;

        public AppletExecuteTask(AppletAction<T> action, AppletFuture<T> future) {
            m_action = action;
            m_future = future;
        }

        /**
         * Executes the wrapped action with future. Completes the future on the action complete or on the action
         * exception.
         * 
         * @return the response of the action
         * @throws Exception
         *             if the action fails
         */
        @Override
        public T call() throws Exception {
            T result;
            try {
                result = m_action.run();

                // A null future skips notification, but the action still runs and its outcome is
                // still returned.
                if (m_future != null) {
                    synchronized (this) {
                        m_future.completed(result);
                    }
                }
            } catch (Exception ex) {
                if (m_future != null) {
                    synchronized (this) {
                        m_future.failed(ex);
                    }
                }
            } finally {
                // The value returned comes from the future, so it reflects both the success and
                // the failure path.
                result = m_future.get();
            }

            return result;
        }
    }
}
