/*
 * Keeps the signer settings in a java.util.Properties file: the certificate history from the owned
 * SignerCertificate and the PKCS#12 file name. setCfgPath must run before save or load. save asks
 * SignerCertificate.saveHistory to fill the properties and then writes the file. load reads the
 * file and hands the properties to loadHistory. Failures are logged as warnings and reported by a
 * false return instead of an exception.
 */
package cz.valsanix.applet.jicaclientsign;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.AccessControlException;
import java.util.Properties;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

class PropertyStorage {
    
    /**
     * Its own Logger: addLogHandler gives the handler to SignerCertificate's as well, once each.
     */
    private final static Logger m_logger = Logger.getLogger(PropertyStorage.class.getName());

    /**
     * Stays null until setCfgPath runs. Passing a null name to the file stream constructors throws
     * NullPointerException, which none of the catch blocks handle.
     */
    private String mCfgFileName = null;
    private final SignerCertificate mSignerCertificate = new SignerCertificate();
    /**
     * Starts as "", so a save before any load writes an empty signer.pkcs12 entry.
     */
    private String mPKCS12FileName = "";
    
    /**
     * 
     * @param cfgFileName - adresar do kterho se ma zapsat konfigurace
     */
    public void setCfgPath(String cfgFileName) {
        // save and load need this called first. An empty or null path gives the bare name
        // "icaclientsign.properties". "cfg" gives "cfg" + separator + "icaclientsign.properties".
        mCfgFileName = (cfgFileName == null) ? "" : cfgFileName;
        if (!mCfgFileName.isEmpty()) {
            mCfgFileName+= File.separator;
        }
        mCfgFileName+="icaclientsign.properties";
    } 
    
    
    public SignerCertificate getSignerCertificate() {
        return mSignerCertificate;
    }
    
    public void setPKCS12FileName(String PKCS12FileName) {
        mPKCS12FileName = PKCS12FileName;  
    }
    
    public String getPKCS12FileName() {
        return mPKCS12FileName;
    }

    /**
     * ulozeni konfigurace
     * @return pokud se vse podarilo, tak true
     */
    public boolean save() {
        boolean ret = true;
        final Properties props = new Properties();
        FileOutputStream out = null;
        try {
            mSignerCertificate.saveHistory(props);
            // load can set the name to null when the key is missing; save then leaves the key out
            // of the file.
            if (mPKCS12FileName != null) props.setProperty("signer.pkcs12", mPKCS12FileName);
            // The stream is opened only after the properties are built, and it replaces the whole
            // file.
            out = new FileOutputStream(mCfgFileName);
            // A null comment still makes store write its date comment line before the entries.
            props.store(out, null);         
        } 
        catch (AccessControlException exc) {
            ret = false;
            m_logger.log(Level.WARNING, "save:AccessControlException:{0}", exc.getMessage());
        } 
        catch (FileNotFoundException exc) {
            ret = false;
            m_logger.log(Level.WARNING, "save:FileNotFoundException:{0}", exc.getMessage());
        } 
        catch (IOException exc) {
            ret = false;
            m_logger.log(Level.WARNING, "save:IOException:{0}", exc.getMessage());
        }
        finally {
            // A failure while closing is ignored and does not change ret.
            if (out != null) try {
                out.close();
            } 
            catch (IOException exc) {
            }
        }

        return ret;
    }
    
    /**nacteni konfigurace
     * @return pokud se vse podarilo pri cteni tak true
     */
    public boolean load() {
        boolean ret = true;      
        final Properties props = new Properties();
        FileInputStream in = null;       
        try {
            in = new FileInputStream(mCfgFileName);
            props.load(in);           
            // Runs only after the file opens and parses. If the file is missing, the history
            // already in memory stays as it was.
            mSignerCertificate.loadHistory(props);
            // A missing key gives null, not "".
            mPKCS12FileName = props.getProperty("signer.pkcs12");
            
        } 
        catch (AccessControlException exc) {
            ret = false;
            m_logger.log(Level.WARNING,"load:AccessControlException:{0}",exc.getMessage());
        } 
        catch (FileNotFoundException exc) {
            ret = false;
            m_logger.log(Level.WARNING,"load:FileNotFoundException{0}",exc.getMessage());
        } 
        catch (IOException exc) {
            ret = false;
            m_logger.log(Level.WARNING,"load:IOException{0}",exc.getMessage());
        } 
        finally {
            if (in != null) try {
                in.close();
            } catch (IOException exc) {
            }
        }
        return ret;
    }    
    
    /**
     * log handler
     * @param handler
     * @throws java.lang.SecurityException
     */
    public void addLogHandler(Handler handler) throws SecurityException {
        // The same handler goes to both loggers, so messages from this class and from
        // SignerCertificate reach it.
        m_logger.addHandler(handler);
        mSignerCertificate.addLogHandler(handler);
    }
}
