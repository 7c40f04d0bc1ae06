package cz.valsanix.applet;

import cz.valsanix.exception.ICAException;

/**
 * This exception is thrown when the applet cannot write its output.
 */
public class CannotWriteException extends ICAException
{
    private static final long serialVersionUID = 1L;

    /**
     * The cause keeps the underlying write failure available to callers.
     */
    public CannotWriteException(String theMessage, Throwable theCause)
    {
        super(theMessage, theCause);
    }
}
