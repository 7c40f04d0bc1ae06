/*
 * Message-only exception thrown when the private extension appears without the QcCompliance
 * statement.
 */
package cz.valsanix.certificate.exception;

import cz.valsanix.exception.ICAException;

public class CommercialTwinsCertificateException extends ICAException {

    private static final long serialVersionUID = 1L;

    public CommercialTwinsCertificateException(final String errorMessage) {
        super(errorMessage);
    }
}
