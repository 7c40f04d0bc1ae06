/*
 * ICAException carrying only a message, leaving the status at Long.MAX_VALUE.
 */
package cz.valsanix.exception;

public class NotSupportedException extends ICAException
{
    private static final long serialVersionUID = 1L;

    public NotSupportedException(String message)
    {
        super(message);
    }
}
