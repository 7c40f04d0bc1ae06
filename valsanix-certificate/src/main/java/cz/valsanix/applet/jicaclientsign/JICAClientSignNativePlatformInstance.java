/*
 * Creates one JICAClientSignNative when the class loads and returns that same object from every
 * getInstance call.
 */
package cz.valsanix.applet.jicaclientsign;

class JICAClientSignNativePlatformInstance {
    
    protected static JICAClientSignNative m_instance = new JICAClientSignNative();
    
    public JICAClientSignNativePlatformInstance() {
    }
    
    public static synchronized JICAClientSignNative getInstance(){
        return m_instance;
    }
}
