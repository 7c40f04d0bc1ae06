/*
 * Exception signalling a failed update, passing its message straight to ICAException.
 */
package cz.valsanix.applet;

import cz.valsanix.exception.ICAException;

public class UpdateFailedException extends ICAException
{
    private static final long serialVersionUID = 1L;

    public UpdateFailedException(String message)
    {
        super(message);
    }
}
