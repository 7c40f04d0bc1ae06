/*
 * ICAException whose status and message come from a JNIError, or are turned back into one.
 */
package cz.valsanix.exception;

import cz.valsanix.jni.JNIError;

public class JNIException extends ICAException
{
    private static final long serialVersionUID = 1L;

    public JNIException(long status, String message)
    {
        super(status, message);
    }
    
    public JNIException(JNIError err)
    {
        super(err.getStatus(), err.getMessage());
    }

    /**
     * Builds a JNIError from this exception's status and message, mirroring the JNIError
     * constructor.
     */
    public JNIError toAppleError()
    {
        return new JNIError(getICAStatus(), getMessage());
    }
}
