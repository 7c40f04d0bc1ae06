/*
 * Exception type for registry reads; its two constructors pass either a message alone or a message
 * with the underlying cause to ICAException.
 */
package cz.valsanix.win;

import cz.valsanix.exception.ICAException;

/**
 * The Windows registry could not be read.
 */
public class RegistryException extends ICAException {

    private static final long serialVersionUID = 1L;

    public RegistryException(String message) {
        super(message);
    }

    public RegistryException(String message, Throwable cause) {
        super(message, cause);
    }
}
