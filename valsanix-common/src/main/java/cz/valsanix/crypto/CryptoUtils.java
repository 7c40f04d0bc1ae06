/*
 * Loads X.509 certificates from class-path resources, files, DER bytes or PEM text, turns them
 * back into PEM, and adds or removes certificate entries in a keystore file. Every parser ends in
 * loadCert(InputStream), which parses one certificate and closes the stream. Keystore edits run in
 * a fixed order: loadKeyStore reads the file, or starts an empty store when the file is missing,
 * then the entry is changed and looked up again with getCertificateAlias, and only then does
 * WriteFile overwrite the file with the same password. The UserTrustedCACerts methods take that
 * file name from a system property and fail with ICAException when it is unset.
 */
package cz.valsanix.crypto;

import cz.valsanix.exception.ICAException;
import cz.valsanix.utils.SystemUtils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CryptoUtils
{
    private static final Logger m_logger = Logger.getLogger(CryptoUtils.class.getName());
    
    public static final String BEGIN_CERTIFICATE = "-----BEGIN CERTIFICATE-----";
    public static final String END_CERTIFICATE = "-----END CERTIFICATE-----";
    public static final String CERTIFICATE_FACTORY = "X.509";
    public static final String PASSWD_USER_TRUSTED_CACERTS = "";
    public static final String PROPERTY_USER_TRUSTED_CACERTS = "deployment.user.security.trusted.cacerts";
    public static final String SICA200909_ALIAS = "sica_200909";
    public static final String SICA200909_FNAME = "certificates/sica_200909.cer";

    /**
     * Returns null instead of throwing when the bundled resource cannot be found.
     */
    public static X509Certificate loadCertificateSICA200909() throws FileNotFoundException, CertificateException
    {
        return loadX509FromResource(SICA200909_FNAME);
    }
    
    /**
     * getResourceAsStream resolves a path without a leading slash against this class's package, so
     * the default resource is looked up under cz/valsanix/crypto/certificates; a missing resource
     * yields null.
     */
    public static X509Certificate loadX509FromResource(String path) throws FileNotFoundException, CertificateException
    {
        X509Certificate x509 = null;
        InputStream is = CryptoUtils.class.getResourceAsStream(path);
        
        if (is != null)
        {
            x509 = loadCert(is);
        }
        
        return x509;
    }
    
    /**
     * Logs the property value at INFO and throws ICAException when the property is unset or empty,
     * so callers never receive an empty file name.
     */
    public static String getFNameOfUserTrustedCACertsKeyStore() throws ICAException
    {
        String fnameTrustedCACerts = System.getProperty(PROPERTY_USER_TRUSTED_CACERTS, "");
        m_logger.log(Level.INFO, PROPERTY_USER_TRUSTED_CACERTS + " = {0}", fnameTrustedCACerts);
        
        if ((fnameTrustedCACerts == null) || fnameTrustedCACerts.isEmpty())
        {
            throw new ICAException("Cannot find TrustedCAStore");
        }
        
        return fnameTrustedCACerts;
    }
    
    /**
     * A certificate that is not in the store leaves the file untouched.
     */
    public static void keyStoreUserTrustedCACertsRemoveCert(X509Certificate x509) throws FileNotFoundException, ICAException, KeyStoreException, CertificateException, NoSuchAlgorithmException, NoSuchProviderException, IOException
    {
        String fnameTrustedCACerts = getFNameOfUserTrustedCACertsKeyStore();
        keyStoreRemoveCert(fnameTrustedCACerts, PASSWD_USER_TRUSTED_CACERTS, x509);
    }

    public static X509Certificate loadCertFile(String fname) throws FileNotFoundException, CertificateException
    {
        FileInputStream fis = new FileInputStream(fname);
        
        return loadCert(fis);
    }

    public static X509Certificate loadCert(byte[] der) throws FileNotFoundException, CertificateException
    {
        ByteArrayInputStream bis = new ByteArrayInputStream(der);
        
        return loadCert(bis);
    }

    /**
     * The text becomes bytes in the platform default charset; the X.509 factory accepts Base64
     * text between BEGIN and END lines as well as raw DER.
     */
    public static X509Certificate loadCertPEM(String pem) throws FileNotFoundException, CertificateException
    {
        ByteArrayInputStream bis = new ByteArrayInputStream(pem.getBytes());
        
        return loadCert(bis);
    }
    
    /**
     * generateCertificate reads only the first certificate in the stream; the stream is then
     * closed and a failing close is ignored.
     */
    public static X509Certificate loadCert(InputStream is) throws FileNotFoundException, CertificateException
    {
        CertificateFactory cf = CertificateFactory.getInstance(CERTIFICATE_FACTORY);
        X509Certificate cert = (X509Certificate)cf.generateCertificate(is);
        try {is.close();} catch (IOException ex) {}

        return cert;
    }
    
    /**
     * The MIME encoder wraps at 64 characters and puts separators only between lines, so the last
     * body line usually needs the LF added below. For example, a 1000-byte encoding gives 1336
     * characters: 20 full lines and one line of 56.
     */
    public static String x509ToPEM(X509Certificate x509) throws CertificateEncodingException
    {
        String pem = BEGIN_CERTIFICATE + SystemUtils.LF;
        Base64.Encoder encoder = Base64.getMimeEncoder(64, SystemUtils.LF.getBytes());
        pem += encoder.encodeToString(x509.getEncoded());
        if (pem.endsWith(SystemUtils.LF) == false)
        {
            pem += SystemUtils.LF;
        }
        pem += END_CERTIFICATE + SystemUtils.LF;

        return pem;
    }
    
    /**
     * Decodes the text with the platform default charset; text without any PEM block gives an
     * empty list.
     */
    public static List<X509Certificate> getCertificateList(String pems) throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException
    {
        InputStream is = new ByteArrayInputStream(pems.getBytes());
            
        return getCertificateList(is);
    }
    
    /**
     * Collects lines from a BEGIN marker through the next END marker, dropping blank lines, and
     * parses each block on its END line. Markers must fill a whole line exactly, so a marker with
     * trailing spaces is not recognised. Text outside blocks is left out, and so is a block with
     * no END line.
     */
    public static List<X509Certificate> getCertificateList(InputStream is) throws CertificateException, IOException
    {
        List<X509Certificate> certificates = new ArrayList<X509Certificate>();
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        boolean pemBegin = false;
        String pem = "";

        for (String line = reader.readLine(); line != null; line = reader.readLine())
        {
            // A second BEGIN before an END discards the partial block and starts over.
            if (line.compareTo(BEGIN_CERTIFICATE) == 0)
            {
                pem = "";
                pemBegin = true;
            }
            if (pemBegin && line.length() > 0)
            {
                pem += (line + SystemUtils.LF);
            }
            if (pemBegin && (line.compareTo(END_CERTIFICATE) == 0))
            {
                pemBegin = false;
                // A block that fails to parse is skipped, so the list holds only the parsed
                // certificates, in input order.
                try {certificates.add(loadCertPEM(pem));} 
                catch (CertificateException ex){}
            }
        }

        return certificates;
    }

    /**
     * Overwrites the file with the store protected by passwd; exceptions from store still
     * propagate after the stream is closed, while a failing close is ignored.
     */
    public static void WriteFile(KeyStore ks, String passwd, String fname) throws FileNotFoundException, KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException
    {
        FileOutputStream fos = null;
        
        try
        {
            fos = new FileOutputStream(fname);
            ks.store(fos, passwd.toCharArray());
        }
        finally
        {
            try {if (fos != null) fos.close();}
            catch (IOException ex) {}
        }
    }
    
    /**
     * A null or empty provider selects the default provider for the type. With exists false, a
     * missing file gives an empty store held only in memory until WriteFile saves it; otherwise
     * the file is read, and a missing file throws FileNotFoundException.
     */
    public static KeyStore loadKeyStore(String fname, String passwd, String type, String provider, boolean exists) throws FileNotFoundException, KeyStoreException, CertificateException, NoSuchAlgorithmException, NoSuchProviderException, IOException
    {
        KeyStore ks = null;
        InputStream is = null;
        
        if ((provider != null) && (provider.isEmpty() == false))
        {
            ks = KeyStore.getInstance(type, provider);
        }
        else
        {
            ks = KeyStore.getInstance(type);
        }
        // when the store need not exist and the file is missing, start with an empty store
        if (exists == false)
        {
            File fp = new File(fname);
            if (fp.exists() == false)
            {
                m_logger.log(Level.INFO, "{0} was created", fname);
                ks.load(null, passwd.toCharArray());
                return ks;
            }
        }
        is = new FileInputStream(fname);
        // The stream is closed whether or not load succeeds; KeyStore.load reports a wrong
        // password or a corrupt file as IOException.
        try
        {
            ks.load(is, passwd.toCharArray());
        }
        finally
        {
            try { if (is != null) is.close();}
            catch (IOException ex){}        
        }
        
        return ks;
    }
    
    /**
     * Parses the PEM first, so malformed text throws CertificateException before the keystore is
     * read.
     */
    public static void keyStoreImportCert(String fname, String passwd, String certAlias, String certPEM) throws FileNotFoundException, KeyStoreException, CertificateException, NoSuchAlgorithmException, NoSuchProviderException, IOException, ICAException
    {
        X509Certificate x509 = loadCertPEM(certPEM);
        
        keyStoreImportCert(fname, passwd, certAlias, x509);
    }
    
    /**
     * Import is keyed by certificate, not by alias: if getCertificateAlias finds the certificate
     * under any alias, nothing is written and certAlias is ignored. Otherwise the certificate is
     * stored under certAlias and the file is rewritten, which also creates a missing file.
     */
    public static void keyStoreImportCert(String fname, String passwd, String certAlias, X509Certificate x509) throws FileNotFoundException, KeyStoreException, CertificateException, NoSuchAlgorithmException, NoSuchProviderException, IOException, ICAException
    {
        KeyStore ks = loadKeyStore(fname, passwd, KeyStore.getDefaultType(), "", false);
        String alias = ks.getCertificateAlias(x509);
        if (alias == null)
        {
            ks.setCertificateEntry(certAlias, x509);
            alias = ks.getCertificateAlias(x509);
            // The second lookup confirms the entry before writing, so a failed add throws and
            // leaves the file untouched.
            if (alias == null)
            {
                throw new ICAException(certAlias + " certificate is not present");
            }
            WriteFile(ks, passwd, fname);
        }
        m_logger.log(Level.INFO, "certificate is present as {0}", alias);
    }
    
    /**
     * Imports into the store named by the property; a certificate that is already present leaves
     * the file unchanged.
     */
    public static void keyStoreUserTrustedCACertsImportCert(String certAlias, X509Certificate x509) throws ICAException, FileNotFoundException, KeyStoreException, CertificateException, NoSuchAlgorithmException, NoSuchProviderException, IOException
    {
        String fnameTrustedCACerts = getFNameOfUserTrustedCACertsKeyStore();

        keyStoreImportCert(fnameTrustedCACerts, PASSWD_USER_TRUSTED_CACERTS, certAlias, x509);
    }
    
    public static void keyStoreUserTrustedCACertsImportCert(String certAlias, String certPEM) throws ICAException, FileNotFoundException, KeyStoreException, CertificateException, NoSuchAlgorithmException, NoSuchProviderException, IOException
    {
        String fnameTrustedCACerts = getFNameOfUserTrustedCACertsKeyStore();

        keyStoreImportCert(fnameTrustedCACerts, PASSWD_USER_TRUSTED_CACERTS, certAlias, certPEM);
    }
    
    /**
     * A missing store file loads as an empty store, so the answer is false rather than an
     * exception; an unset property still throws ICAException.
     */
    public static boolean keyStoreUserTrustedCACertsIsInstalled(X509Certificate x509) throws ICAException, FileNotFoundException, KeyStoreException, CertificateException, NoSuchAlgorithmException, NoSuchProviderException, IOException
    {
        String fnameTrustedCACerts = getFNameOfUserTrustedCACertsKeyStore();

        KeyStore ks = loadKeyStore(fnameTrustedCACerts, PASSWD_USER_TRUSTED_CACERTS, KeyStore.getDefaultType(), "", false);
        String alias = ks.getCertificateAlias(x509);
        
        return (alias != null);
    }
    
    public static void keyStoreRemoveCert(String fname, String passwd, String certPEM) throws FileNotFoundException, ICAException, KeyStoreException, CertificateException, NoSuchAlgorithmException, NoSuchProviderException, IOException
    {
        X509Certificate x509 = loadCertPEM(certPEM);
        
        keyStoreRemoveCert(fname, passwd, x509);
    }

    /**
     * Deletes the entry under the first alias found for the certificate, then looks the
     * certificate up again. If the same certificate is still stored under another alias,
     * ICAException is thrown and nothing is written. An absent certificate changes nothing and
     * logs nothing.
     */
    public static void keyStoreRemoveCert(String fname, String passwd, X509Certificate x509) throws FileNotFoundException, ICAException, KeyStoreException, CertificateException, NoSuchAlgorithmException, NoSuchProviderException, IOException
    {
        KeyStore ks = loadKeyStore(fname, passwd, KeyStore.getDefaultType(), "", false);
        String alias = ks.getCertificateAlias(x509);
        if (alias != null)
        {
            ks.deleteEntry(alias);
            String alias2 = ks.getCertificateAlias(x509);
            if (alias2 != null)
            {
                throw new ICAException(alias2 + " certificate was not removed");
            }
            WriteFile(ks, passwd, fname);
            m_logger.log(Level.INFO, "{0} certificate was removed", alias);
        }
    }
}
