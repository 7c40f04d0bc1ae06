/*
 * Deprecated JNIException subtype; its int status is widened to long.
 */
package cz.valsanix.applet;

@Deprecated
public class JNINotInitialized extends JNIException
{
    private static final long serialVersionUID = 1L;

    public JNINotInitialized(int status, String message)
    {
        super(status, message);
    }

}
