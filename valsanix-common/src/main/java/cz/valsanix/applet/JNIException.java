/*
 * Deprecated exception carrying a status and message through ICAException, convertible to and from
 * AppletError.
 */
package cz.valsanix.applet;

import cz.valsanix.exception.ICAException;

@Deprecated
public class JNIException extends ICAException
{
    private static final long serialVersionUID = 1L;

    public JNIException(long status, String message)
    {
        super(status, message);
    }


    /**
     * Class JNIException - constructor
     * @param err Error from JNI
     */
    
    public JNIException(AppletError err)
    {
        // Only the base message is copied, so the error's additional message is dropped, unlike
        // throwException, which passes getFullMessage.
        super(err.getStatus(), err.getMessage());
    }
    
    
    public AppletError toAppleError() {
        return new AppletError(getICAStatus(), getMessage());
    }

}
