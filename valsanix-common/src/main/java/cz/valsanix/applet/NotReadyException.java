package cz.valsanix.applet;

import cz.valsanix.exception.ICAException;

/**
 * This exception is thrown when an operation which requires the
 * applet to be in the ready state is called when the applet is not ready.
 */
public class NotReadyException extends ICAException
{
    private static final long serialVersionUID = 1L;

    /**
     * Carries a message only, with no underlying cause to chain.
     */
    public NotReadyException(String theMessage)
    {
        super(theMessage);
    }

}
