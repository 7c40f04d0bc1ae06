/*
 * Carries a message and underlying cause for failures while detecting SecureStore information.
 */
package cz.valsanix.applet.info;

import cz.valsanix.exception.ICAException;

public class SecureStoreInfoException extends ICAException {

    private static final long serialVersionUID = 1L;

    public SecureStoreInfoException(String message, Throwable cause) {
        super(message, cause);
    }
}
