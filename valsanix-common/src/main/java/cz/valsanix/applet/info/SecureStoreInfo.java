/*
 * Reports the name and version of an installed SecureStore through one facade that picks an
 * OS-specific source on first use. getVersion and getName each call getInstance lazily, keep the
 * result in m_securestore, and return null when no source could be created. On Linux the values
 * are fixed, on macOS they are parsed from an application Info.plist, and on Windows they are read
 * from an uninstall registry entry, searching the default view first and then the other bit-width
 * view on 64-bit Windows. Registry errors during detection surface as SecureStoreInfoException.
 */
package cz.valsanix.applet.info;

import cz.valsanix.applet.AppletInfo;
import cz.valsanix.utils.SystemUtils;
import cz.valsanix.win.RegistryException;
import cz.valsanix.win.WinRegistry;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Obtains SecureStore information. Provides operating system-independent interface towards
 * whoever uses it.
 * 
 */
public class SecureStoreInfo {

    private static final Logger m_logger = Logger.getLogger(AppletInfo.class.getName());

    /**
     * OS-dependent implementation of the SecureStore information part
     */
    private SecureStoreInfoInterface m_securestore = null;

    /**
     * Returns the SecureStore version, or null if the information is not available
     */
    public String getVersion() throws SecureStoreInfoException {

        // The source is created on the first call and reused; if creation yields null the field
        // stays null, so every later call repeats the detection.
        if (m_securestore == null) {
            m_securestore = getInstance();
        }

        // No source exists for this system, so the caller gets null rather than an exception.
        if (m_securestore == null) {
            return null;
        }

        return m_securestore.getVersion();
    }

    /**
     * Same lazy lookup as getVersion but returns the display name; whichever of the two is called
     * first triggers the detection.
     */
    public String getName() throws SecureStoreInfoException {

        if (m_securestore == null) {
            m_securestore = getInstance();
        }

        if (m_securestore == null) {
            return null;
        }

        return m_securestore.getName();
    }

    /**
     * Obtains an instance of OS-dependant implementation of the SecureStore information
     * 
     * @return instance
     * @throws cz.valsanix.applet.info.SecureStoreInfoException
     */
    private SecureStoreInfoInterface getInstance() throws SecureStoreInfoException {

        SecureStoreInfoInterface ssInterface = null;

        // The Linux and macOS sources are built directly and are never null; only the Windows
        // branch can yield null, when no matching uninstall entry exists, or throw on registry
        // errors.
        if (SystemUtils.isLinux()) {
            ssInterface = new SecureStoreInfoLinux();
        }
        else if (SystemUtils.isOSX()) {
            ssInterface = new SecureStoreInfoOSX();
        }
        else {
            // The no-argument instance has no key or view and serves only as a factory; its
            // getInstance returns a configured object or null.
            ssInterface = (new SecureStoreInfoWin()).getInstance();
        }

        if (ssInterface == null) {
            m_logger.log(Level.WARNING, "createSecureStoreInfo(): not created");
        }

        return ssInterface;
    }

    /**
     * Interface to obtain the SecureStore information. OS-dependant
     */
    private interface SecureStoreInfoInterface {

        /**
         * Acts as a factory; the Linux and macOS versions return a fresh object, while the Windows
         * version performs the registry search.
         */
        public SecureStoreInfoInterface getInstance() throws SecureStoreInfoException;

        public String getVersion();

        public String getName();
    }

    private class SecureStoreInfoLinux implements SecureStoreInfoInterface {

        @Override
        public SecureStoreInfoInterface getInstance() {
            return new SecureStoreInfoLinux();
        }

        @Override
        public String getVersion() {
            return "1.00";
        }

        @Override
        public String getName() {
            return "SecureStore for Linux";
        }
    }

    private class SecureStoreInfoOSX implements SecureStoreInfoInterface {

        /**
         * The values are filled on demand; a value stays null if the plist could not be read or
         * lacked the key, so the next getter call reads the file again.
         */
        public String mSecureStoreInfoFile = "/Applications/SecureStore.app/Contents/Info.plist";
        public String mSecureStoreName = null;
        public String mSecureStoreVersion = null;

        @Override
        public SecureStoreInfoInterface getInstance() {
            return new SecureStoreInfoOSX();
        }

        @Override
        public String getVersion() {

            if (mSecureStoreVersion == null) {
                readInfoFromPlist();
            }

            return mSecureStoreVersion;
        }

        @Override
        public String getName() {

            if (mSecureStoreName == null) {
                readInfoFromPlist();
            }

            return mSecureStoreName;
        }

        /**
         * Finds the first occurrence of the key element and returns the text of the next string
         * element after it, using plain text search instead of XML parsing. Example: for
         * "<key>CFBundleName</key><string>Abc</string>", posBegin lands just after "<string>" and
         * posEnd at "</string>", giving "Abc". Returns null for null or empty data, a missing key,
         * or a missing string tag.
         */
        public String GetValueFromPlist(String strData, String key) {
            if (strData == null || strData.isEmpty()) {
                return null;
            }

            String dstString = null;
            String keyPlist = "<key>" + key + "</key>";

            int pos = strData.indexOf(keyPlist);

            if (pos > -1) {
                String beginDataString = "<string>";
                String endDataString = "</string>";

                int posBegin = strData.indexOf(beginDataString, pos);
                int posEnd = strData.indexOf(endDataString, pos);

                if (posBegin > -1) {
                    posBegin += beginDataString.length();
                }

                if (posBegin > -1 && posEnd > -1) {
                    dstString = strData.substring(posBegin, posEnd);
                }
            }

            return dstString;
        }

        /**
         * Both values are read in one pass, so calling getName also fills the version and vice
         * versa; a missing or empty file leaves both fields unchanged.
         */
        public void readInfoFromPlist() {
            byte[] fdata = loadFile(mSecureStoreInfoFile);

            if (fdata != null && fdata.length > 0) {
                try {
                    // UTF-8 is a charset every Java runtime must support, so the catch below only
                    // satisfies the checked exception.
                    String strData = new String(fdata, "UTF-8");

                    mSecureStoreName = GetValueFromPlist(strData, "CFBundleName");
                    mSecureStoreVersion = GetValueFromPlist(strData, "CFBundleShortVersionString");

                    m_logger.log(Level.INFO, "SecureStore info: {0} {1}", new Object[] { mSecureStoreName,
                            mSecureStoreVersion });
                }
                catch (UnsupportedEncodingException ex) {
                    m_logger.log(Level.SEVERE, "SecureStoreInfoOSX.readInfoFromPlist", ex);
                }
            }
        }

        /**
         * Returns null when opening or reading throws; the array is sized from available() at open
         * time, and the stream is closed in every case with close errors ignored.
         */
        public byte[] loadFile(String fname) {
            byte[] dta = null;
            FileInputStream fis = null;

            try {
                fis = new FileInputStream(fname);
                int len = fis.available();
                dta = new byte[len];
                fis.read(dta);
            }
            catch (IOException ex) {
                m_logger.log(Level.SEVERE, "SecureStoreInfoOSX.loadFile", ex);
            }
            finally {
                try {
                    if (fis != null) {
                        fis.close();
                    }
                }
                catch (IOException ex) {
                }
            }

            return dta;
        }
    }

    private class SecureStoreInfoWin implements SecureStoreInfoInterface {

        /**
         * Each installed program has its own subkey under this key, holding values such as
         * DisplayName and DisplayVersion.
         */
        private static final String UNINSTALL_REG_KEY = "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall";

        private final String m_key;
        private final WinRegistry.RegistryView m_view;

        private SecureStoreInfoWin() {
            m_key = null;
            m_view = null;
        }

        private SecureStoreInfoWin(String key, WinRegistry.RegistryView view) {
            m_key = key;
            m_view = view;
        }

        @Override
        public SecureStoreInfoWin getInstance() throws SecureStoreInfoException {
            try {
                // The first search uses the registry view this JVM sees by default.
                WinRegistry.RegistryView view = WinRegistry.RegistryView.Default;
                String key = findSecureStoreKey(view);

                if ((key != null) && (!key.isEmpty())) {
                    return new SecureStoreInfoWin(key, view);
                }

                // Without a match, only a 64-bit Windows gets a second search; a null architecture
                // string or one without "64" ends detection with null.
                String osArchWin = AppletInfo.getOSArchitecture();

                if ((osArchWin == null) || (osArchWin.indexOf("64") < 0)) {
                    return null;
                }

                SystemUtils.tArchType osArchJava = SystemUtils.getOsArchitecture();

                // The second search uses the view opposite to the JVM's own bitness: a 64-bit JVM
                // looks in the 32-bit view and any other JVM in the 64-bit view, so an entry
                // registered under the other architecture is still found.
                view = (osArchJava == SystemUtils.tArchType.x64) ? WinRegistry.RegistryView.Bit32
                        : WinRegistry.RegistryView.Bit64;

                key = findSecureStoreKey(view);

                if ((key == null) || (key.isEmpty())) {
                    return null;
                }

                return new SecureStoreInfoWin(key, view);
            }
            catch (RegistryException ex) {
                m_logger.log(Level.SEVERE, "SecureStoreInfo", ex);

                // Detection errors are logged and rethrown wrapped, unlike getVersion and getName
                // below, which log and return null.
                throw new SecureStoreInfoException("SecureStoreInfo", ex);
            }
        }

        @Override
        public String getVersion() {
            try {
                // Reads from the subkey that was found, in the same view it was found in.
                return WinRegistry.getStringValue(WinRegistry.RegistryRoot.System, m_view, UNINSTALL_REG_KEY + "\\"
                        + m_key, "DisplayVersion");
            }
            catch (RegistryException ex) {
                m_logger.log(Level.SEVERE, "SecureStoreInfo.getVersion", ex);
            }

            return null;
        }

        @Override
        public String getName() {
            try {
                return WinRegistry.getStringValue(WinRegistry.RegistryRoot.System, m_view, UNINSTALL_REG_KEY + "\\"
                        + m_key, "DisplayName");
            }
            catch (RegistryException ex) {
                m_logger.log(Level.SEVERE, "SecureStoreInfo.getName", ex);
            }

            return null;
        }

        /**
         * Returns the first uninstall subkey whose name contains one marker text or whose
         * DisplayName contains another; each non-matching subkey costs one value read, and a
         * RegistryException from any read propagates to getInstance.
         */
        private String findSecureStoreKey(WinRegistry.RegistryView view) throws RegistryException {
            List<String> keyNames = WinRegistry
                    .getSubKeyNames(WinRegistry.RegistryRoot.System, view, UNINSTALL_REG_KEY);

            for (String key : keyNames) {
                if (key.indexOf("SecureStore I.CA") >= 0) {
                    return key;
                }
                else {
                    String dispName = WinRegistry.getStringValue(WinRegistry.RegistryRoot.System, view,
                            UNINSTALL_REG_KEY + "\\" + key, "DisplayName");

                    if (dispName != null && dispName.indexOf("I.CA SecureStore") >= 0) {
                        return key;
                    }
                }
            }

            return null;
        }
    }
}
