/*
 * Measures wall-clock time in milliseconds between start and stop; start discards any earlier
 * total.
 */
package cz.valsanix.utils;

public class SimpleStopwatch 
{
	private long m_time_total = 0;
	private long m_time_start = 0;
	private boolean m_running = false;
			
	public SimpleStopwatch()
	{
		
	}
	
	public void start()
	{
		m_time_start = System.currentTimeMillis();
		m_time_total = 0;
		m_running = true;
	}
	
	public long stop()
	{
		// Stopping a stopwatch that is not running returns and stores 0.
		m_time_total = !m_running ? 0 : (System.currentTimeMillis() - m_time_start);
		m_running = false;
		
		return m_time_total;
	}
	
	public long getElapsedMs()
	{
		return !m_running ? m_time_total : (System.currentTimeMillis() - m_time_start);
	}

	public long getElapsedSec()
	{
		// Truncates, so 1999 ms gives 1.
		return getElapsedMs() / 1000;
	}
	
}
