/*
 * Tests the CryptoUtils import of a CA certificate into the key store file named by a system
 * property, and the PEM helpers. Importing the same certificate twice must leave the file byte for
 * byte unchanged, and removing it must make it no longer installed. With the property cleared, the
 * import throws ICAException. The property is restored after each test.
 */
package cz.valsanix.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.security.cert.X509Certificate;
import java.util.List;

import org.junit.After;
import org.junit.Test;

import cz.valsanix.exception.ICAException;

/**
 * The trusted CA import as JSigner calls it after an update that asks for it, and the PEM helpers.
 */
public class CryptoUtilsTest {

    /**
     * Read when the instance is made, before the test changes it; JUnit makes a new instance for
     * each test.
     */
    private final String m_cacerts = System.getProperty(CryptoUtils.PROPERTY_USER_TRUSTED_CACERTS);

    @After
    public void restore() {
        if (m_cacerts == null) {
            System.clearProperty(CryptoUtils.PROPERTY_USER_TRUSTED_CACERTS);
        } else {
            System.setProperty(CryptoUtils.PROPERTY_USER_TRUSTED_CACERTS, m_cacerts);
        }
    }

    @Test
    public void theCACertificateIsImportedOnceAndRemoved() throws Exception {
        File store = new File(Files.createTempDirectory("cacerts").toFile(), "trusted.cacerts");
        System.setProperty(CryptoUtils.PROPERTY_USER_TRUSTED_CACERTS, store.getPath());
        X509Certificate x509 = CryptoUtils.loadCertificateSICA200909();

        CryptoUtils.keyStoreUserTrustedCACertsImportCert("sica_200909", x509);
        byte[] imported = Files.readAllBytes(store.toPath());
        CryptoUtils.keyStoreUserTrustedCACertsImportCert("sica_200909", x509);

        assertArrayEquals(imported, Files.readAllBytes(store.toPath()));
        assertTrue(CryptoUtils.keyStoreUserTrustedCACertsIsInstalled(x509));
        CryptoUtils.keyStoreUserTrustedCACertsRemoveCert(x509);
        assertFalse(CryptoUtils.keyStoreUserTrustedCACertsIsInstalled(x509));
    }

    @Test
    public void withoutTheUsersTrustedCAStoreTheImportFails() throws Exception {
        System.clearProperty(CryptoUtils.PROPERTY_USER_TRUSTED_CACERTS);
        try {
            CryptoUtils.keyStoreUserTrustedCACertsImportCert("sica_200909", CryptoUtils.loadCertificateSICA200909());
            fail("imported");
        } catch (ICAException ex) {
            assertEquals("Cannot find TrustedCAStore", ex.getMessage());
        }
    }

    @Test
    public void pemTextReadsBack() throws Exception {
        X509Certificate x509 = CryptoUtils.loadCertificateSICA200909();
        String pem = CryptoUtils.x509ToPEM(x509);

        assertEquals(x509, CryptoUtils.loadCertPEM(pem));
        String store = new String(Files.readAllBytes(new File(getClass().getResource("/store.pem").toURI()).toPath()));
        // Text outside PEM blocks is skipped, and a final END line without a BEGIN adds nothing.
        // One certificate from pem and two from store.pem make three, in the order they appear in
        // the text.
        List<X509Certificate> list = CryptoUtils.getCertificateList("noise\n" + pem + "\n" + store + "-----END CERTIFICATE-----\n");
        assertEquals(3, list.size());
        assertEquals(x509, list.get(0));
        assertEquals("CN=Signer Two,O=Second Issuer,C=CZ", list.get(2).getSubjectX500Principal().getName());
    }
}
