/*
 * Tracks the chosen signing certificate and a history of certificates used, with the most recent
 * first. set accepts a certificate only if the store holds it and the validator passes it. get,
 * when nothing is set, picks from the history by exact match, then by subject match, then takes
 * the store's only certificate, and keeps the result. saveHistory moves the current signer to the
 * front and writes the history into Properties as hex. loadHistory reads it back and keeps only
 * certificates valid now.
 */
package cz.valsanix.applet.jicaclientsign;

import cz.valsanix.applet.JNIException;
import cz.valsanix.crypto.CryptoUtils;
import cz.valsanix.utils.Utils;

import java.io.FileNotFoundException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

class SignerCertificate {

    private final static Logger m_logger = Logger.getLogger(SignerCertificate.class.getName()); 

    /**
     * Null means no signer is chosen. set clears it first, so a set that throws leaves nothing
     * selected.
     */
    private X509Certificate mSignerX509 = null;
    // Pole podepisujicich certificates. Prvni je posledni pouzity
    private final List<X509Certificate> mCertificatesHistory = new ArrayList<>();
    
    public SignerCertificate() {
        
    }
       
   /**
     * Ulozi historii pouzitych certifikatu do konfigurace
     * @param props konfigurace
    */
    public void saveHistory(Properties props) {
        // Duplicates are matched by comparing DER encodings. An entry whose encoding fails stays
        // in the list.
        if (mSignerX509 != null) {
            Iterator<X509Certificate> i = mCertificatesHistory.iterator();
            while (i.hasNext()) {
                X509Certificate x509 = i.next();
                try {
                    byte buf1[] = mSignerX509.getEncoded();
                    byte buf2[] = x509.getEncoded();
                    if (Arrays.equals(buf1, buf2)) {
                        i.remove();
                    }
                } catch (CertificateEncodingException exc) {
                }
            }
            // For example, history [A, B, C] with signer B becomes [B, A, C].
            mCertificatesHistory.add(0, mSignerX509);
        }
        // The count is the list size, but the index advances only for entries that encode, so the
        // written keys stay contiguous. loadHistory skips any index with no key.
        props.setProperty("signer.history.count", Integer.toString(mCertificatesHistory.size()));
        int i = 0;
        for (X509Certificate x509 : mCertificatesHistory) {
            try {
                props.setProperty("signer.history.certificate_hex." + Integer.toString(i), Utils.Bytes2HexString(x509.getEncoded()));
                ++i;
            } catch (CertificateEncodingException exc) {
                m_logger.log(Level.WARNING, exc.getMessage());
            }
        }        
    }
    
    /**
     * Nacte historii pouzitych certifikatu dle konfigurace
     * @param props
    */
    public void loadHistory(Properties props) {
        // Clearing first makes a load replace the history, never append to it.
        mCertificatesHistory.clear();
        // Empty properties leave an empty history and skip logHistory.
        if (props.isEmpty())
            return;
        // Utils.str2Int gets 0 as its second argument. With a count of 0 the loop does nothing.
        int count = Utils.str2Int(props.getProperty("signer.history.count"), 0);
        for (int i = 0; i < count; ++i) {
            String hex = props.getProperty("signer.history.certificate_hex." + Integer.toString(i));
            if (hex != null) {
                byte buf[] = Utils.hexStringToByteArray(hex);
                try {
                    X509Certificate x509 = CryptoUtils.loadCert(buf);
                    try {
                        // Checked against the current time. Expired or not-yet-valid certificates
                        // are logged and dropped, so the next saveHistory writes the history
                        // without them.
                        x509.checkValidity();
                        mCertificatesHistory.add(x509);
                    } catch (CertificateExpiredException exc) {
                        m_logger.log(Level.WARNING, exc.getMessage());
                    } catch (CertificateNotYetValidException exc) {
                        m_logger.log(Level.WARNING, exc.getMessage());
                    }
                } catch (FileNotFoundException exc) {
                    m_logger.log(Level.WARNING, exc.getMessage());
                } catch (CertificateException exc) {
                    m_logger.log(Level.WARNING, exc.getMessage());
                }
            }
        }
        logHistory();
    }   
    
    /**
     * nastavi certifikat
     * @param x509
     * @param store
     * @throws java.io.FileNotFoundException
     * @throws java.security.cert.CertificateException
     * @throws cz.valsanix.applet.JNIException
     * @throws java.lang.Exception
     */
    public void set(X509Certificate x509, CertificateUserKeyStore store) throws FileNotFoundException,CertificateException, JNIException, Exception {
        mSignerX509 = null;
        // A null argument only clears the selection; the store is not consulted.
        if (x509 != null) {
            
            // Either an exact match or a certificate with the same subject counts as present.
            // Otherwise the store-lookup error is thrown.
            boolean isCertInStore = store.isPresent(x509) || store.isPresentSubject(x509);
            if (!isCertInStore) {
                JICAClientSignNative.APPLET_ERR_JNI_SIGNER_NOT_FOUND_IN_STORE.throwException();
            }            
            // If validation throws, mSignerX509 stays null.
            CertificateValidator.getInstance().validateCertificateThroable(x509);
            mSignerX509 = x509;
        }
    }
    
    public void clear() {
        mSignerX509 = null;
    }
    
    /**
     * najde certifikat v store dle historie (shodny certifikat, pak shodny subjekt),
     * pripadne jediny certifikat ve store
     * @param store
     * @return 
     */
    public X509Certificate get(CertificateUserKeyStore store) {
        // First pass: the newest history entry the store holds exactly wins.
        if (mSignerX509 == null) {
            for (X509Certificate x509: mCertificatesHistory) {
                if (store.isPresent(x509)) {
                    mSignerX509 = x509;
                    m_logger.log(Level.INFO, "signer in history");
                    break;      
                }
            }
        }
        // Second pass: match by subject. For example, history [A] with a store holding a newer
        // certificate for A's subject returns A itself, not the store's certificate.
        if (mSignerX509 == null) {
            for (X509Certificate x509: mCertificatesHistory) {
                if (store.isPresentSubject(x509)) {
                    mSignerX509 = x509;
                    m_logger.log(Level.INFO, "signer's subject in history");
                    break;      
                }
            }
        }
        // Used only when the store holds exactly one certificate. An out-of-range index is
        // swallowed and leaves null.
        if (mSignerX509 == null && store.getCount() == 1) {
            try {
                mSignerX509 = store.getCertificate(0);
                m_logger.log(Level.INFO, "store contains only one certificate");
            } catch (IndexOutOfBoundsException exc) {
            }
        }
        // The choice is kept, so later calls skip the search until clear or set runs.
        return mSignerX509;
    }
    
    /**
     * @return true pokud je ulozen signer certificate
     */
    public boolean isPresent() {
        return mSignerX509 != null;
    }

    public void logSignerCertificate() {
        x5092Log(mSignerX509, "signer");
    }

    public void logHistory() {
        m_logger.log(Level.FINE, "history certificate store:");
        for (X509Certificate x509 : mCertificatesHistory) {
            x5092Log(x509, "certificate");
        }
    }

    public void x5092Log(X509Certificate x509, String header) {
        if ( x509 != null) {
            // Logs the serial number in decimal and the issuer DN.
            m_logger.log(Level.INFO, "{0} SN {1}, ISSUER {2}", new Object[]{header, x509.getSerialNumber().toString(10), x509.getIssuerDN().getName()});
        }
        else {
            m_logger.log(Level.INFO, "{0} is not set", new Object[]{header});
        }

    }
    
    /**
     * 
     * @param handler
     * @throws java.lang.SecurityException
     */
    public void addLogHandler(Handler handler) throws SecurityException {
        m_logger.addHandler(handler);
    }    

    
}
