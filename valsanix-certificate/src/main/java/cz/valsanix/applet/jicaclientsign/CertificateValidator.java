/*
 * Runs a certificate through a fixed chain of two validators, time and then signed data, and after
 * them through a list of added validators; any exception means rejection. Both lists are static.
 * Every instance, including the singleton from getInstance, therefore shares the same added
 * validators until clear is called.
 */
package cz.valsanix.applet.jicaclientsign;

import cz.valsanix.certificate.CertificateSignDataValidator;
import cz.valsanix.certificate.CertificateTimeValidator;
import cz.valsanix.certificate.ICertificateValidator;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

class CertificateValidator {

    private static CertificateValidator mInstance = null;
    /* custom operation validator */
    final private static List<ICertificateValidator> mCustomValidator;
    /* validators always present */
    final private static List<ICertificateValidator> mValidator;

    static {
    	mCustomValidator = new ArrayList<ICertificateValidator>();
        mValidator = new ArrayList<ICertificateValidator>();
        mValidator.add(new CertificateTimeValidator());
        mValidator.add(new CertificateSignDataValidator());
    }

    protected CertificateValidator() {
    }

    /**
     * Created lazily; synchronized so that concurrent first calls still produce one instance.
     */
    public static synchronized CertificateValidator getInstance() {
        if (mInstance == null) {
            mInstance = new CertificateValidator();
        }

        return mInstance;
    }

    public void addValidator(ICertificateValidator validator) {
        mCustomValidator.add(validator);
    }

    /**
     * Removes only the added validators; the two built-in ones always stay.
     */
    public void clear() {
        mCustomValidator.clear();
    }

    /**
     * Stops at the first validator that throws, and the built-in validators always run before the
     * added ones.
     */
    public void validateCertificateThroable(X509Certificate cert) throws Exception {
        for (ICertificateValidator validator : mValidator) {
            validator.validate(cert);
        }

        for (ICertificateValidator validator : mCustomValidator) {
            validator.validate(cert);
        }
    }
}
