/*
 * JNIException whose int status is widened to long and kept as the status.
 */
package cz.valsanix.exception;

public class JNINotInitialized extends JNIException
{
    private static final long serialVersionUID = 1L;

    public JNINotInitialized(int status, String message)
    {
        super(status, message);
    }
}
