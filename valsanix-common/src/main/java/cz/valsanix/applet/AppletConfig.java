/*
 * Resolves a per-application directory layout under a hidden folder in either the user's home or
 * the Java temp directory, and creates, probes or removes it. Init computes both sets of absolute
 * paths from the home directory name. The m_use_usertmp flag then picks which set every path
 * getter returns, and LocateAndSetDirectory sets that flag by probing for a file. Init must
 * therefore run before the getters, PrepareDirectory or RemoveDirectory, or they see null or paths
 * containing "null".
 */
package cz.valsanix.applet;

import cz.valsanix.utils.SystemUtils;
import cz.valsanix.utils.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.security.AccessControlException;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AppletConfig
{
    /**
     * Static, so this one logger, and any handler added through addLogHandler, is shared by every
     * instance.
     */
    private static final Logger m_logger = Logger.getLogger(AppletConfig.class.getName());

    private static final String HOME_APP_DIRNAME = ".ica";

    /**
     * Home-directory paths filled in by Init; the usertmp trio below mirrors them under
     * java.io.tmpdir and stays null if that property cannot be read.
     */
    private String m_home_dir = null;
    private String m_app_homepath = null;
    private String m_app_path = null;
    private String m_app_pathtmp = null;

    private String m_app_homepath_usertmp = null;
    private String m_app_path_usertmp = null;
    private String m_app_pathtmp_usertmp = null;
    /**
     * Selects which path set the getters return; LocateAndSetDirectory may overwrite it.
     */
    private boolean m_use_usertmp = false;

    
    public AppletConfig(String home_dir) {
        m_home_dir = home_dir;
    }

    /**
     * Stored paths are built in Init, so a new home directory only takes effect after Init is
     * called again.
     */
    public void setHomeDir(String home_dir) {
        m_home_dir = home_dir;
    }

    public String getHomeDir() {
        return m_home_dir;
    }

    public void SetUseUserTmp(boolean stat) {
        m_use_usertmp = stat;
    }

    public boolean IsUseUserTmp() {
        return m_use_usertmp;
    }


    /**
     * Determine if the file is present in the home folder
     * If not, try usertmp
     * 
     * @param fname  lib name to test
     */

    public boolean LocateAndSetDirectory(String fname) {
        // Remembers the caller's choice so it can be restored when neither location holds the
        // file.
        boolean usertmp = m_use_usertmp;
        m_use_usertmp = false;

        // The home location is tried first; e.g. user.home "/home/u" and home dir "app" give
        // /home/u/.ica/app/<architecture>/fname.
        File ff = new File(getAppArchitecturePath()+File.separatorChar+fname);
        if (ff.exists()) {
            m_logger.log(Level.INFO, "LocateAndSetDirectory():{0}", ff.getAbsolutePath());
            // Returns with the flag left false, so the home set is selected even if usertmp was on
            // before the call.
            return true;
        }

        m_logger.log(Level.INFO, "LocateAndSetDirectory(): failed {0}", ff.getAbsolutePath());

        // Switching the flag redirects getAppArchitecturePath to the temp-directory set for the
        // second probe; if the file is found there, the flag stays true.
        m_use_usertmp = true;

        ff = new File(getAppArchitecturePath()+File.separatorChar+fname);
        if (ff.exists()) {
            m_logger.log(Level.INFO, "LocateAndSetDirectory(): {0}", ff.getAbsolutePath());
            return true;
        }

        m_logger.log(Level.INFO, "LocateAndSetDirectory(): failed {0}", ff.getAbsolutePath());
        m_logger.log(Level.INFO, "LocateAndSetDirectory(): not found");

        m_use_usertmp = usertmp;

        return false;
    }


    /**
     * Builds both path sets. A security failure reading user.home is logged and rethrown, while
     * one reading java.io.tmpdir is only logged and leaves the temp set null.
     */
    public void Init() throws AccessControlException {

        // prepare home

        try {
            String userhome = System.getProperty("user.home");

            m_app_homepath = userhome + File.separatorChar + HOME_APP_DIRNAME;
            m_app_path = m_app_homepath + File.separatorChar + m_home_dir;
            m_app_pathtmp = m_app_path + File.separatorChar + "tmp";

        } catch (AccessControlException ex) {
            m_logger.log(Level.SEVERE, "user.home", ex);
            throw ex;
        }

        // prepare alternative home in the temp directory

        try {
            String tempdir = System.getProperty("java.io.tmpdir");
            // The tmpdir value is right-trimmed of the separator character before a separator is
            // appended below.
            tempdir = Utils.rtrim(tempdir, File.separatorChar);

            m_app_homepath_usertmp = tempdir + File.separatorChar + HOME_APP_DIRNAME;
            m_app_path_usertmp = m_app_homepath_usertmp + File.separatorChar + m_home_dir;
            m_app_pathtmp_usertmp = m_app_path_usertmp + File.separatorChar + "tmp";

        } catch (AccessControlException ex) {
            m_logger.log(Level.SEVERE, "java.io.tmpdir", ex);
        }
    }


    /**
     * Creates base directory and subdirectory
     * Creates:
     *  .ica       - homepath
     *  .ica/{home dir}  - app path
     *  .ica/{home dir}/{architecture}  - architecture specific module path
     *  .ica/{home dir}/tmp  - temporary path
     * 
     * @throws FileNotFoundException 
     */

    public void PrepareDirectory() throws FileNotFoundException {
        // Parents are created before children, and all four paths follow the current m_use_usertmp
        // choice.
        Utils.CreateDirectory(getAppHomePath());
        Utils.CreateDirectory(getAppPath());
        Utils.CreateDirectory(getAppArchitecturePath());
        Utils.CreateDirectory(getAppPathTmp());
    }


    /**
     * Deletes children before parents and stops at the first failure, returning false and leaving
     * the remaining directories in place.
     */
    public boolean RemoveDirectory() throws FileNotFoundException {
        boolean stat = Utils.RemoveFile(getAppPathTmp());
        if (stat) {
            stat = Utils.RemoveFile(getAppPath());
            if (stat)
                stat = Utils.RemoveFile(getAppHomePath());
        }
        return stat;
    }

    /**
     * GET Directory
     */

    public String getAppHomePath() {
        // Each getter reads the flag at call time, so the returned paths change as soon as the
        // flag does.
        return (m_use_usertmp ? m_app_homepath_usertmp : m_app_homepath);
    }

    public String getAppPath() {
        return (m_use_usertmp ? m_app_path_usertmp : m_app_path);
    }

    public String getAppArchitecturePath() {
        // Derived on every call rather than stored, by appending the OS architecture name to the
        // current app path.
        return getAppPath() + File.separator + SystemUtils.getOsArchitecture();
    }

    public String getAppPathTmp() {
        return (m_use_usertmp ? m_app_pathtmp_usertmp : m_app_pathtmp);
    }


    /**
     * Add log handler to logger
     * 
     * @param handler Handler
     * @throws SecurityException 
     */

    public void addLogHandler(Handler handler) throws SecurityException {
        m_logger.addHandler(handler);
    }
}
