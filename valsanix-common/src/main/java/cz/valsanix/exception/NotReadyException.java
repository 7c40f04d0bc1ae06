/*
 * ICAException with a message only, so its status stays Long.MAX_VALUE.
 */
package cz.valsanix.exception;

public class NotReadyException extends ICAException
{
    private static final long serialVersionUID = 1L;

    public NotReadyException(String message)
    {
        super(message);
    }
}
