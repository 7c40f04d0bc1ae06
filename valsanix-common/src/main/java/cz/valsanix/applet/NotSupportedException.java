package cz.valsanix.applet;

import cz.valsanix.exception.ICAException;

/**
 * This exception is thrown when the applet tries to use some
 * function that is not supported in the current java environment.
 */
public class NotSupportedException extends ICAException 
{
    private static final long serialVersionUID = 1L;

    /**
     * Message only; the unsupported function is reported without a wrapped cause.
     */
    public NotSupportedException(String theMessage)
    {
        super(theMessage);
    }
}
