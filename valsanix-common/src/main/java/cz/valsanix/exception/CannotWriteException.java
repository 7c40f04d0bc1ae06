/*
 * Checked ICAException with a message and cause; it sets no status, so getICAStatus returns
 * Long.MAX_VALUE.
 */
package cz.valsanix.exception;

public class CannotWriteException extends ICAException
{
    private static final long serialVersionUID = 1L;

    public CannotWriteException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
