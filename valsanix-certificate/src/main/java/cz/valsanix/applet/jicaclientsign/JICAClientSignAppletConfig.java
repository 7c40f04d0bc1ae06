package cz.valsanix.applet.jicaclientsign;

import cz.valsanix.applet.AppletConfig;

class JICAClientSignAppletConfig extends AppletConfig {
    
    private static final String HOME_DIR    = "icaclientsign";                      // relativni cesta k adresai v ktere se uklada konfigurace
    /**
     * Resolves to "icaclientsign.logger.config", so renaming HOME_DIR also renames the logger
     * config file.
     */
    private static final String LOGGER_CONF = HOME_DIR + ".logger.config";          // relativni cesta k adresai konfigurace

    public JICAClientSignAppletConfig(){
        super(HOME_DIR);
    }
    
    public static String getLoggerConf(){
        return LOGGER_CONF;
    }
    
}
