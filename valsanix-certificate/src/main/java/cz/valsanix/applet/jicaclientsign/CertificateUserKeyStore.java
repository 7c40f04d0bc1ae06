/*
 * Collects user X.509 certificates from a platform-specific source into an in-memory list that
 * callers then read by index or search. The public loadStore chooses the source by OS: on Windows
 * the native Windows store, on OSX/Unix either a PKCS#11 call or a PKCS#12 file picked in a
 * dialog, and on any other OS it raises an error. Each source returns a Base64 string. The private
 * loadStore(String, ...) decodes that string, filters the certificates through a
 * CertificateValidator and merges the survivors into mCertificates. The merge keeps one
 * certificate per subject/issuer pair, the one with the latest expiry. The list is cleared at the
 * start of every public load, so counts and indexes describe the last load only.
 */
package cz.valsanix.applet.jicaclientsign;

import cz.valsanix.applet.JNIException;
import cz.valsanix.certificate.CertificateNotCommertialTwinsValidator;
import cz.valsanix.crypto.CryptoUtils;
import cz.valsanix.utils.SystemUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

class CertificateUserKeyStore {

    private static final Logger m_logger = Logger.getLogger(CertificateUserKeyStore.class.getName());
    /**
     * Certificates that passed validation in the last load, with at most one entry for each
     * subject DN plus issuer DN pair.
     */
    private final List<X509Certificate> mCertificates;
    /**
     * Upper size limit for a PKCS#12 file in bytes: 1024 * 1024 = 1048576.
     */
    public static final int PKCS12_FILE_MAXSIZE = 1024 * 1024;

    public CertificateUserKeyStore() {
		mCertificates = new ArrayList<X509Certificate>();
    }
    
    /**
     * Returns the number of certificates kept. bIncludeAll is passed to the Windows store call; on
     * OSX/Unix, true selects the PKCS#11 source and false the PKCS#12 file dialog. validator may
     * be null, in which case the shared singleton is used.
     */
    public int loadStore(boolean bIncludeAll, JICAClientSignNative jicaClientSign, PropertyStorage storage, CertificateValidator validator) throws JNIException, KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
        // Because the list is cleared first, a cancelled or failed load leaves the store empty
        // rather than holding the previous result.
        mCertificates.clear();

        if (SystemUtils.detectOS() == SystemUtils.eOSType.Windows) {
            loadStoreWindows(bIncludeAll,jicaClientSign,validator);
        } else if (SystemUtils.detectOS() != SystemUtils.eOSType.OSX && SystemUtils.detectOS() != SystemUtils.eOSType.Unix) {
            JICAClientSignNative.APPLET_ERR_OS_NOT_SUPPORTED.throwException();
        }
        else
        {
            if (bIncludeAll == true)
            {
                loadStorePKCS11(jicaClientSign,validator);
            } 
            else 
            {
                String keyStoreFileName = loadStorePKCS12(jicaClientSign, storage.getPKCS12FileName(), validator);
                // The file path is saved only when at least one certificate survived validation,
                // so next time the dialog is prefilled with a file that yielded certificates.
                if (mCertificates.size() > 0)
                {
                    storage.setPKCS12FileName(keyStoreFileName);
                    storage.save();
                }
            } 
        }

        return mCertificates.size();
    }

    private void loadStoreWindows(boolean bIncludeAll, JICAClientSignNative jicaClientSign, CertificateValidator validator) throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException, JNIException {
        loadStore(jicaClientSign.CertificateLoadWindowsStore(bIncludeAll), validator);
    }

    private void loadStorePKCS11(JICAClientSignNative jicaClientSign, CertificateValidator validator) throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException, JNIException {
        loadStore(jicaClientSign.CertificateLoadPkcs11Store(), validator);
    }
    
    /**
     * Shows the login dialog prefilled with fileName, reads the chosen file, Base64-encodes it and
     * passes it with the password to the native PKCS#12 loader. Returns the absolute path of the
     * file. Cancelling the dialog, or ending it with no file, raises the cancelled error.
     */
    private String loadStorePKCS12(JICAClientSignNative jicaClientSign, String fileName, CertificateValidator validator) throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException, JNIException {
        FileChooser kschooser = new FileChooser();
        String fileContentBase64 = null;

        if (kschooser.showLoginDialog(fileName, "Browse for a PKCS#12 KeyStore file") == false   ) {
            JICAClientSignNative.APPLET_ERR_JNI_CANCELLED.throwException();
        }

        File pkcs12File = kschooser.getSelectedFile();

        if (pkcs12File == null) {
            JICAClientSignNative.APPLET_ERR_JNI_CANCELLED.throwException();
        }

        m_logger.log(Level.INFO, "Loading PKCS#12 file {0}", pkcs12File.getAbsolutePath());

        // load file as byte array
        FileInputStream fin = null;
        try {
            fin = new FileInputStream(pkcs12File);
            
            // A file larger than PKCS12_FILE_MAXSIZE raises the load-failed error before any bytes
            // are read.
            if (fin.available() > PKCS12_FILE_MAXSIZE) {
            	JICAClientSignNative.APPLET_ERR_JNI_LOAD_FILE_FAILED.throwException();
            }
            
            byte[] buffer = new byte[fin.available()];
            fin.read(buffer);

            // convert into String base64 encoded string
            fileContentBase64 = Base64.getMimeEncoder().encodeToString(buffer);
        } finally {
            try {
                if (fin != null) {
                    fin.close();
                }
            } catch (IOException e) {
            }
        }
        
        String password = kschooser.getPassword();
        // This ensures the native loader receives an empty string rather than null.
        if (password == null) {
            password = "";
        }

        loadStore(jicaClientSign.CertificateLoadPkcs12Store( fileContentBase64, password ), validator);
        
        // loaded without exception - return loaded file path
        return pkcs12File.getAbsolutePath();
    }
    
    /**
     * Decodes the Base64 certificate list, removes every certificate a validator rejects, then
     * merges the rest into mCertificates.
     */
    private void loadStore(String strBase64B, CertificateValidator validator) throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
        List<X509Certificate> certs = CryptoUtils.getCertificateList(strBase64B);
        
        // With no validator given, the singleton's added validators are cleared. Only its built-in
        // checks and the twins check added below then apply.
        if (validator == null) {
            validator = CertificateValidator.getInstance();
            validator.clear();
        }

        validator.addValidator(new CertificateNotCommertialTwinsValidator());
        
        // validate certificates
        Iterator<X509Certificate> itr = certs.iterator();
        while (itr.hasNext()) {
            X509Certificate cert = itr.next();
            try {
                // Any exception counts as rejection. The certificate is logged by serial number
                // and issuer, then removed through the iterator, so the loop stays valid.
                validator.validateCertificateThroable(cert);
            } catch (Exception e) {
                m_logger.log(Level.INFO, "skip certificate SN {0}, ISSUER {1}, reason: {2}",
                    new Object[]{cert.getSerialNumber().toString(10), cert.getIssuerDN().getName(), e.getMessage()});
                
                itr.remove();
            }
        }

        for (X509Certificate newCert : certs) {
            boolean bAppend = true;
            for (Iterator<X509Certificate> it = mCertificates.iterator(); it.hasNext(); ) {
                X509Certificate origCert = it.next();
                if (newCert.getSubjectDN().equals(origCert.getSubjectDN())
                 && newCert.getIssuerDN().equals(origCert.getIssuerDN())) {
                    bAppend = newCert.getNotAfter().compareTo(origCert.getNotAfter()) > 0;
                    if (bAppend == true) {
                        it.remove();
                    }
                    // Stopping at the first match is enough because the list holds at most one
                    // certificate per pair.
                    break;
                }
            }

            if (bAppend == true) {
                mCertificates.add(newCert);
            }
        }
    }

    public void logStore() {
        m_logger.log(Level.INFO, "user certificate store:");
        for (X509Certificate cert : mCertificates) {
            if (cert != null) {
                m_logger.log(Level.INFO, "certificate SN {0}, ISSUER {1}", new Object[]{cert.getSerialNumber().toString(10), cert.getIssuerDN().getName()});
            } else {
                m_logger.log(Level.INFO, "certificate is null");
            }
        }
    }

    public void addLogHandler(Handler handler) throws SecurityException {
        m_logger.addHandler(handler);
    }

    /**
     * Throws for any index outside 0 to getCount()-1.
     */
    public X509Certificate getCertificate(int index) throws IndexOutOfBoundsException {
        return mCertificates.get(index);
    }

    public int getCount() {
        return mCertificates.size();
    }

    /**
     * Matches on the full encoded bytes. A null argument returns false, and an entry whose
     * encoding fails counts as no match.
     */
    public boolean isPresent(X509Certificate cert) {
        boolean bRes = false;
        
        for (X509Certificate cErt : mCertificates) {
            if ((cErt != null) && (cert != null)) {
                try {
                    bRes = Arrays.equals(cErt.getEncoded(), cert.getEncoded());
                } catch (CertificateEncodingException ex) {
                }

                if (bRes) {
                    break;
                }
            }
        }
        
        return bRes;
    }

    /**
     * Uses the same subject plus issuer key as the merge in loadStore, so true means a load would
     * treat cert as the same identity.
     */
    public boolean isPresentSubject(X509Certificate cert) {
        boolean bRes = false;
        
        for (X509Certificate cErt : mCertificates) {
            if ((cErt != null) && (cert != null)) {
                bRes = cErt.getSubjectDN().equals(cert.getSubjectDN())
                       && cErt.getIssuerDN().equals(cert.getIssuerDN());
                if (bRes) {
                    break;
                }
            }
        }
        
        return bRes;
    }

}
