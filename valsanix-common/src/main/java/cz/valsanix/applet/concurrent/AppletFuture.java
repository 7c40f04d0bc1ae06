package cz.valsanix.applet.concurrent;

/**
 * Keeps the outcome of an <code>AppletAction</code> and hands it to the <code>FutureCallback</code>, when there
 * is one.
 * 
 */
public class AppletFuture<T> {

    /**
     * Callback to notify, may be null.
     */
    private final FutureCallback<T> m_callback;

    private T m_result = null;

    private Exception m_exception = null;

    public AppletFuture(FutureCallback<T> callback) {
        m_callback = callback;
    }

    /**
     * Keeps the result of the action and hands it to the callback.
     * 
     * @param result
     *            result of the action
     */
    public void completed(T result) {
        m_result = result;
        if (m_callback != null) {
            m_callback.completed(result);
        }
    }

    /**
     * Keeps the exception of the action and hands it to the callback.
     * 
     * @param ex
     *            exception that caused the fail
     */
    public void failed(Exception ex) {
        m_exception = ex;
        if (m_callback != null) {
            m_callback.failed(ex);
        }
    }

    /**
     * @return the result of the action
     * @throws Exception
     *             the very exception the action failed with
     */
    public T get() throws Exception {
        if (m_exception != null) {
            throw m_exception;
        }
        return m_result;
    }
}
