package cz.valsanix.certificate;

import cz.valsanix.certificate.exception.CertificateValidatorException;

import java.math.BigInteger;
import java.security.cert.X509Certificate;

/**
 * Certificate serial number validator.
 */
public class CertificateSerialNumberValidator extends ICertificateValidator {

	private final String mSerialNumber;

	private final int mRadix;

	/**
	 * Constructor.
	 * 
	 * @param serialNumber
	 *            certificate serial number
	 * @param radix
	 *            serial number radix about which certificate is converted to
	 *            biginteger
	 */
	public CertificateSerialNumberValidator(String serialNumber, int radix) {
		this.mSerialNumber = serialNumber;
		this.mRadix = radix;
	}

	@Override
	public void validate(X509Certificate certificate) throws Exception {
		BigInteger serialNumber = certificate.getSerialNumber();
		// A null serial passes without any check.
		if (serialNumber != null) {
			// Parsed on every call, so a malformed string or bad radix fails here rather than in
			// the constructor; comparing by value lets "0a" in radix 16 match serial 10.
			if (serialNumber.compareTo(new BigInteger(mSerialNumber, mRadix)) != 0) {
				throw new CertificateValidatorException("different serial number");
			}
		}
	}

}
