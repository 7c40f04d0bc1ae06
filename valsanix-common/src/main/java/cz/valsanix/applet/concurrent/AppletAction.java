package cz.valsanix.applet.concurrent;

/**
 * Provides a method for the action that will execute in the <code>AppletExecutor</code>.
 * 
 */
public interface AppletAction<T> {

    /**
     * Implements the action that will be executed in the <code>AppletExecutor</code>.
     * 
     * @return a value of the general type <code>T</code>
     * @throws Exception
     *             when the action fails
     */
    public T run() throws Exception;
}
