/*
 * Opens a file with the desktop's default application by launching a platform command. On Linux it
 * tries kde-open, then gnome-open, then xdg-open, moving on whenever runCommand throws. OSX uses
 * open, and Windows uses java.awt.Desktop when it supports OPEN and explorer otherwise. runCommand
 * builds the argument array, starts the process and at once checks whether it has already exited.
 */
package cz.valsanix.applet.jicaclientsign;

import cz.valsanix.utils.SystemUtils;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

class DesktopApi {
    
    private static final Logger m_logger = Logger.getLogger(DesktopApi.class.getName());

    public DesktopApi() {
    }

    public static void openSystemSpecific(String filename) throws IOException, Exception {

        if (SystemUtils.isLinux()) {
            boolean bLaunch = false;
            if (bLaunch == false) {
                try {
                    runCommand("kde-open", null, filename);
                    bLaunch = true;
                }
                catch (IOException ex) {
                    m_logger.log(Level.SEVERE, "IOException", ex);
                }
                catch (Exception ex){
                    m_logger.log(Level.SEVERE, ex.getMessage());
                 }
            }
            if (bLaunch == false) {
                try {
                    runCommand("gnome-open", null, filename);
                    bLaunch = true;
                }
                catch (IOException ex) {
                    m_logger.log(Level.SEVERE, "IOException", ex);
                }
                catch (Exception ex){
                    m_logger.log(Level.SEVERE, ex.getMessage());
                 }
            }
            // This last fallback is not wrapped in a try, so its failure propagates to the caller.
            if (bLaunch == false) {
                runCommand("xdg-open", null, filename);
            }
        } 
        else if (SystemUtils.isOSX()){
            runCommand("open", null, filename);
        }
        else if (SystemUtils.isWindows() ){
            if (Desktop.getDesktop().isSupported(Desktop.Action.OPEN)) {
                File f = new File(filename);
                Desktop.getDesktop().open(f);
            }
            else {
                runCommand("explorer",null,filename);
            }
        }
        else {
            // Any OS that is not Linux, OSX or Windows raises the launch-file error.
            JICAClientSignNative.APPLET_ERR_JNI_LAUNCH_FILE.throwException();
        }
    }

    /**
     * arg1 may be null to leave it out. The command is started from an array, so a filename
     * containing spaces stays one argument.
     */
    public static void runCommand(String cmd, String arg1, String filename) throws IOException, Exception {

        m_logger.log(Level.INFO, "Trying to exec: cmd= {0} args= {1} file= {2}", new Object[]{cmd, arg1, filename});

        String[] parms = prepareCommand(cmd, arg1, filename);

        Process pp = Runtime.getRuntime().exec(parms);

        if (pp == null) {
            throw new Exception("Runtime.getRuntime() failed");
        }

        try {

            // exitValue throws IllegalThreadStateException while the process is still running,
            // which is the path that returns normally. A process that has already exited, with any
            // exit code, is reported by throwing.
            int iErr = pp.exitValue();
            if (iErr == 0) {
                throw new Exception("Process ended immediately.");
            } else {
                throw new Exception("Process crashed.");
            }

        } catch (IllegalThreadStateException itse) {
            m_logger.log(Level.SEVERE, "Process is running.");
        }
    }

    /**
     * For example, ("open", null, "a b.pdf") gives ["open", "a b.pdf"], and a non-null arg1 goes
     * between the command and the file.
     */
    private static String[] prepareCommand(String cmd, String arg1, String filename) {
        List<String> parms = new ArrayList<String>();
        parms.add(cmd);
        if (arg1 != null) {
            parms.add(arg1);
        }
        parms.add(filename);
        return parms.toArray(new String[parms.size()]);
    }

    public static void addLogHandler(Handler handler) throws SecurityException {
        m_logger.addHandler(handler);
    }

}
