/*
 * Holds the one JSignerNative, made when the class loads, and returns it from getInstance.
 */
package cz.valsanix.applet.jsigner;

class JSignerNativePlatformInstance {

    protected static JSignerNative m_instance = new JSignerNative();

    public JSignerNativePlatformInstance() {
    }

    public static synchronized JSignerNative getInstance(){
        return m_instance;
    }
}
