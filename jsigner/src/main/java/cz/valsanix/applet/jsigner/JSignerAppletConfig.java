package cz.valsanix.applet.jsigner;

import cz.valsanix.applet.AppletConfig;

class JSignerAppletConfig extends AppletConfig {

    private static final String HOME_DIR    = "icasigner";                          // relativni cesta k adresai v ktere se uklada konfigurace
    private static final String LOGGER_CONF = HOME_DIR + ".logger.config";          // relativni cesta k adresai konfigurace

    public static final String RUNMODE_SIGN = "sign";
    public static final String RUNMODE_INFO = "info";

    private String m_runmode = RUNMODE_SIGN;

    public JSignerAppletConfig(){
        super(HOME_DIR);
    }

    public static String getLoggerConf(){
        return LOGGER_CONF;
    }

    public void SetRunMode(String runmode){
        m_runmode = runmode;
    }

    public String GetRunMode(){
        return m_runmode;
    }

    /**
     * "info" in any case: the applet only gives system information, it does not sign.
     */
    public boolean IsInfoRunMode(){
        return RUNMODE_INFO.equalsIgnoreCase(m_runmode);
    }
}
