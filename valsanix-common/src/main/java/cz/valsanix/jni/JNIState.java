/*
 * Fixed constants for a sequence of states, each carrying a value from 0 to 5 and a display name.
 * The protected constructor lets subclasses define further states.
 */
package cz.valsanix.jni;

public class JNIState
{
	public static final JNIState IDDLE = new JNIState(0, "iddle");
	public static final JNIState INITIALIZING = new JNIState(1, "initialization");
	public static final JNIState TRUSTED = new JNIState(2, "trusted");
	public static final JNIState INSTALLED = new JNIState(3, "installed");	
	public static final JNIState JNILOADED = new JNIState(4, "jniloaded");	
	public static final JNIState READY = new JNIState(5, "ready");

	private final int m_value;
	private final String m_name;
	
	protected JNIState(int value, String name)
	{
		m_value = value;
		m_name = name;
	}
	
	public String getName()
	{
		return m_name;
	}
	
	public int getValue()
	{
		return m_value;
	}

	public boolean isReady()
	{
		// Compares values, so any state object holding 5 counts as ready, not only READY itself.
		return m_value == JNIState.READY.getValue();
	}

	@Override
	public String toString()
	{
		return getName();
	}	
}
