/*
 * Rejects a certificate whose key-usage extension lacks the digitalSignature bit, which is index 0
 * of getKeyUsage; a certificate without that extension gets null and passes.
 */
package cz.valsanix.certificate;

import cz.valsanix.certificate.exception.CertificateValidatorException;

import java.security.cert.X509Certificate;

public class CertificateSignDataValidator extends ICertificateValidator {

	public CertificateSignDataValidator() {
		super();
	}

	@Override
	public void validate(X509Certificate cert) throws CertificateValidatorException {
		boolean[] keyUsage = cert.getKeyUsage();
		if(keyUsage != null && !keyUsage[0])
			throw new CertificateValidatorException("Key usage digitalSignature is required.");
	}

}
