/*
 * Message-only exception subtype of ICAException; the constructor just passes the message on.
 */
package cz.valsanix.certificate.exception;

import cz.valsanix.exception.ICAException;

public class NotValidCertificate extends ICAException {

    private static final long serialVersionUID = 1L;

    public NotValidCertificate(final String errorMessage) {
        super(errorMessage);
    }
}
