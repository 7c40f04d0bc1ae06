/*
 * Checks four certificate validators against PEM test certificates loaded from the classpath: each
 * test passes the certificates it expects to be accepted straight to validate, and sends the
 * refusals it expects through assertRejected, which demands one given exception type.
 */
package cz.valsanix.certificate;

import static org.junit.Assert.fail;

import java.io.InputStream;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.junit.Test;

import cz.valsanix.certificate.exception.CertificateValidatorException;
import cz.valsanix.certificate.exception.CommercialTwinsCertificateException;

/**
 * Certificates made once with openssl: plain (no extensions, serial 0x0A, valid for a century), nosign (key usage
 * without digitalSignature), twin (the private extension without QC statements), qualified (with QcCompliance) and
 * expired (one day in 2000).
 */
public class CertificateValidatorsTest {

    private static X509Certificate load(String name) throws Exception {
        // Each name maps to /certificates/<name>.pem on the test classpath.
        try (InputStream is = CertificateValidatorsTest.class.getResourceAsStream("/certificates/" + name + ".pem")) {
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(is);
        }
    }

    private static void assertRejected(ICertificateValidator validator, String name, Class<? extends Exception> type)
            throws Exception {
        // fail throws AssertionError, an Error rather than an Exception, so the catch below does
        // not swallow it; an exception of any other type is rethrown so the test reports it.
        try {
            validator.validate(load(name));
            fail(name + " accepted");
        } catch (Exception ex) {
            if (!type.isInstance(ex)) {
                throw ex;
            }
        }
    }

    @Test
    public void time() throws Exception {
        X509Certificate plain = load("plain");
        new CertificateTimeValidator().validate(plain);
        assertRejected(new CertificateTimeValidator(), "expired", CertificateExpiredException.class);

        // One second after notBefore the plain certificate is current, and one second before
        // notBefore it is not yet valid.
        new CertificateTimeValidator(new Date(plain.getNotBefore().getTime() + 1000)).validate(plain);
        assertRejected(new CertificateTimeValidator(new Date(plain.getNotBefore().getTime() - 1000)), "plain",
                CertificateNotYetValidException.class);
        // With a fixed date given, even the expired certificate is expected to pass, so the
        // validator judges the date it was given rather than the clock.
        new CertificateTimeValidator(new Date(946728000000L)).validate(load("expired"));
    }

    @Test
    public void keyUsageForSigning() throws Exception {
        new CertificateSignDataValidator().validate(load("plain"));
        new CertificateSignDataValidator().validate(load("qualified"));
        assertRejected(new CertificateSignDataValidator(), "nosign", CertificateValidatorException.class);
    }

    @Test
    public void serialNumbers() throws Exception {
        // Serial 0x0A is 10. "0a" read in radix 16 and "10" read in radix 10 both give 10 and
        // match, while "10" read in radix 16 is 16 and is refused.
        new CertificateSerialNumberValidator("0a", 16).validate(load("plain"));
        new CertificateSerialNumberValidator("10", 10).validate(load("plain"));
        assertRejected(new CertificateSerialNumberValidator("10", 16), "plain", CertificateValidatorException.class);

        // The list passes when any entry matches, here "A" in radix 16, which is 10. An empty list
        // is expected to pass too, and a list with no match (255 and 16) is refused.
        new CertificateSerialNumbersValidator(new String[] { "ff", "A" }, 16).validate(load("plain"));
        new CertificateSerialNumbersValidator(new String[0], 16).validate(load("plain"));
        assertRejected(new CertificateSerialNumbersValidator(new String[] { "ff", "10" }, 16), "plain",
                CertificateValidatorException.class);
    }

    @Test
    public void commercialTwins() throws Exception {
        new CertificateNotCommertialTwinsValidator().validate(load("plain"));
        new CertificateNotCommertialTwinsValidator().validate(load("qualified"));
        assertRejected(new CertificateNotCommertialTwinsValidator(), "twin", CommercialTwinsCertificateException.class);
    }
}
