/*
 * Accepts a certificate only when its serial number numerically equals one of the configured
 * strings, each parsed in mRadix; an empty list accepts every certificate.
 */
package cz.valsanix.certificate;

import cz.valsanix.certificate.exception.CertificateValidatorException;

import java.math.BigInteger;
import java.security.cert.X509Certificate;

public class CertificateSerialNumbersValidator extends ICertificateValidator {

    private final String[] mSerialNumbers;
    private final int mRadix;

    public CertificateSerialNumbersValidator(final String[] serialNumbers, final int radix) {
        mSerialNumbers = serialNumbers;
        mRadix = radix;
    }

    @Override
    public void validate(final X509Certificate cert) throws Exception {

        boolean serial = false;
        BigInteger certSerial = null;
        for (final String serialNumber : mSerialNumbers) {

            certSerial = cert.getSerialNumber();
            // The comparison is numeric, so with radix 16 both "0a" and "000A" match serial 10. A
            // string that is invalid in the radix makes the BigInteger constructor throw
            // NumberFormatException out of validate.
            if (certSerial != null && certSerial.compareTo(new BigInteger(serialNumber, mRadix)) == 0) {
                serial = true;
                break;
            }
        }

        if (mSerialNumbers.length > 0 && !serial) {
            throw new CertificateValidatorException("different serial number");
        }
    }

}
