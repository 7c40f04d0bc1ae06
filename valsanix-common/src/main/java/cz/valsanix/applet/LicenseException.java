/*
 * Exception whose hostname argument is passed as ICAException's only constructor argument.
 */
package cz.valsanix.applet;

import cz.valsanix.exception.ICAException;

public class LicenseException extends ICAException
{
    private static final long serialVersionUID = 1L;

    public LicenseException(String hostname)
    {
        super(hostname);
    }
}
