/*
 * Base of every certificate check: validate returns normally to accept and throws to reject.
 */
package cz.valsanix.certificate;

import java.security.cert.X509Certificate;

public abstract class ICertificateValidator {

	public ICertificateValidator() {
	}

	public abstract void validate(X509Certificate cert) throws Exception;

}
