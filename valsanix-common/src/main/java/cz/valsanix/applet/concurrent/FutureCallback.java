package cz.valsanix.applet.concurrent;

/**
 * Callback for architecture for asynchronous processing.
 * 
 */
public interface FutureCallback<T> {

    /**
     * Is called when the <code>AppletAction</code> is completed.
     * 
     * @param result
     *            completed result of the action
     */
    public void completed(T result);

    /**
     * Is called when the <code>AppletAction</code> fails.
     * 
     * @param ex
     *            exception that caused the fail
     */
    public void failed(Exception ex);

    /**
     * Is called when the <code>AppletFuture</code> is cancelled.
     */
    public void cancelled();
}
