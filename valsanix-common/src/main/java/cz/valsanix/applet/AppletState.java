/*
 * Defines a fixed set of applet states as shared constants, each pairing a number with a display
 * name that toString returns.
 */
package cz.valsanix.applet;

public class AppletState
{
    // ICA Applet states 
    
    private final int m_value;
    private final String m_name;
    
    public static final AppletState IDDLE = new AppletState(0, "iddle");
    public static final AppletState INITIALIZING  = new AppletState(1, "initialization");
    public static final AppletState TRUSTED = new AppletState(2, "trusted");
    public static final AppletState INSTALLED = new AppletState(3, "installed");
    public static final AppletState JNILOADED = new AppletState(4, "jniloaded");
    public static final AppletState READY = new AppletState(5, "ready");
    
    protected AppletState(int value, String name)
    {
        m_value = value; m_name = name;
    }
    
    public String   getName()
    {
        return m_name;
    }

    public int   getValue()
    {
        return m_value;
    }
    
    /**
     * Compares numbers, not identity, so any instance built with value 5, including one from a
     * subclass through the protected constructor, counts as ready.
     */
    public boolean isReady()
    {
        return m_value == READY.getValue();
    }

    @Override
    public String toString()
    {
        return getName();
    }
}
