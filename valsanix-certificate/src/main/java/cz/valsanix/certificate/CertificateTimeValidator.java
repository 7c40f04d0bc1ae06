/*
 * Checks the certificate's validity period against the current time when built without a date, or
 * against the fixed mDate otherwise. CertificateExpiredException or
 * CertificateNotYetValidException reports a failure.
 */
package cz.valsanix.certificate;

import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Date;

public class CertificateTimeValidator extends ICertificateValidator {

    private final Date mDate;

    public CertificateTimeValidator() {
        mDate = null;
    }

    public CertificateTimeValidator(final Date date) {
        mDate = date;
    }

    @Override
    public void validate(final X509Certificate cert) throws CertificateExpiredException, CertificateNotYetValidException {
        if (mDate == null) {
            cert.checkValidity();
        } else {
            cert.checkValidity(mDate);
        }
    }

}
