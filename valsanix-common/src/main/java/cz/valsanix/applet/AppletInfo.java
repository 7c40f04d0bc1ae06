/*
 * Reports operating-system version, architecture, service pack, USB presence and secure-store
 * details for diagnostics. On Windows the OS values come from WMI queries against Win32 classes,
 * and elsewhere from SystemUtils. Any exception is logged and turned into a null result rather
 * than propagated. The secure-store getters share one lazily created SecureStoreInfo per instance.
 */
package cz.valsanix.applet;

import cz.valsanix.applet.info.SecureStoreInfo;
import cz.valsanix.applet.info.SecureStoreInfoException;
import cz.valsanix.jwmi.jWMI;
import cz.valsanix.utils.SystemUtils;

import java.util.logging.Level;
import java.util.logging.Logger;

public class AppletInfo
{
    private static final Logger m_logger = Logger.getLogger(AppletInfo.class.getName());

    /**
     * Created on the first secure-store call and reused by both getters afterwards.
     */
    private SecureStoreInfo m_securesoreInfo = null;
    
    /**
     * Get operating system version
     * @return OS version or null when not available
     */
    public static String getOSVersion()
    {
        try {
            // WMI's Version column is used on Windows; other systems fall back to SystemUtils.
            if (SystemUtils.isWindows())
                return jWMI.getWMIValue("Select Version from Win32_OperatingSystem", "Version");
            return SystemUtils.getOSVersion();
        } catch (Exception ex) {
            m_logger.log(Level.SEVERE, "getOSVersion", ex);
        }
        return null;
    }


    /**
     * Get Operation system architecture
     * @return architecture or null when not available
     */
    public static String getOSArchitecture()
    {
        try {
            if (SystemUtils.isWindows())
                return jWMI.getWMIValue("Select OSArchitecture from Win32_OperatingSystem", "OSArchitecture");
            return SystemUtils.getOsArch();
        } catch (Exception ex) {
            m_logger.log(Level.SEVERE, "getOSArchitecture", ex);
        }
        return null;
    }


    /**
     * Get OS Major service pack version
     * @return service pack, empty string outside Windows, or null when not available
     */

    public static String getSPVersion()
     {
        try {
            // Non-Windows systems have no service pack, hence an empty string rather than null,
            // which lets callers tell absence from a failed query.
            if (! SystemUtils.isWindows())
                return "";
            return jWMI.getWMIValue("Select ServicePackMajorVersion from Win32_OperatingSystem", "ServicePackMajorVersion");
        } catch (Exception ex) {
            m_logger.log(Level.SEVERE, "getSPVersion", ex);
        }
        return null;
    }



    public String getSecureStoreVersion()
    {
        if (m_securesoreInfo == null)
            m_securesoreInfo = new SecureStoreInfo();
        if (m_securesoreInfo == null)
            return null;
        try {
            // A SecureStoreInfoException is logged and yields null, matching the static queries.
            return m_securesoreInfo.getVersion();
        } catch (SecureStoreInfoException ex) {
            m_logger.log(Level.SEVERE, "getSecureStoreVersion", ex);
        }
        return null;
    }

    public String getSecureStoreName()
    {
        if (m_securesoreInfo == null)
            m_securesoreInfo = new SecureStoreInfo();
        if (m_securesoreInfo == null)
            return null;
        try {
            return m_securesoreInfo.getName();
        } catch (SecureStoreInfoException ex) {
            m_logger.log(Level.SEVERE, "getSecureStoreName", ex);
        }
        return null;
    }



    /**
    * If computer has USB
    * @return true|false - has USB
    *         null - cannot determine
    */

    public static Boolean hasUSB()
    {
        try {
            // On Windows, any non-null Dependent value from a USB controller association counts as
            // USB present.
            if (SystemUtils.isWindows())
                return (jWMI.getWMIValue("Select Dependent from Win32_USBControllerDevice", "Dependent") != null);
            // Non-Windows systems are not probed and always report true.
            return true; // always
        } catch (Exception ex) {
            m_logger.log(Level.SEVERE, "hasUSB", ex);
        }
        // Null, distinct from false, signals that the query failed.
        return null;
    }

}
