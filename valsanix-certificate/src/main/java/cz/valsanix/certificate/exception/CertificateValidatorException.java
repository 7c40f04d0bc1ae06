/*
 * Message-only rejection exception, thrown by the serial-number and key-usage validators.
 */
package cz.valsanix.certificate.exception;

import cz.valsanix.exception.ICAException;

public class CertificateValidatorException extends ICAException {

	private static final long serialVersionUID = 1L;

	public CertificateValidatorException(final String errorMessage) {
		super(errorMessage);
	}
}
