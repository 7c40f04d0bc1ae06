/*
 * Holds a status code and a message from native calls, with an optional extra message appended to
 * the text. A status of zero means success, and throwException turns any other status into a
 * JNIException carrying the full message.
 */
package cz.valsanix.jni;

import cz.valsanix.exception.JNIException;

public class JNIError
{
	private long m_status;
	private String m_message;
	private String m_additional_message = null;
	
	public JNIError(long status, String message)
	{
		m_status = status;
		m_message = message; 
	}
	
	public void set(long status, String message)
	{
		// set leaves any earlier additional message in place.
		m_status = status;
		m_message = message;
	}
	
	public long getStatus()
	{
		return m_status;
	}

	public String getMessage()
	{
		return m_message;
	}
	
	public void setAdditionalMessage(String additional_message)
	{
		m_additional_message = additional_message;
	}
	
	public String getAdditionalMessage()
	{
		return m_additional_message;
	}
	
	public String getFullMessage()
	{
		String msg = m_message;
		// A null or empty extra part is skipped, so "open failed" plus "file.txt" gives "open
		// failed, file.txt".
		if(m_additional_message != null && !m_additional_message.isEmpty()){
			msg += ", " + m_additional_message;
		}
		
		return msg;
	}
	
	@Override
	public String toString()
	{
		// Same text as getFullMessage, prefixed by the status and a space.
		String msg = m_status + " " + m_message;

		if(m_additional_message != null && !m_additional_message.isEmpty()){
			msg += ", " + m_additional_message;
		}
		
		return msg;
	}
	

	public void throwException() throws JNIException
	{
		if(m_status != 0){
			throw new JNIException(m_status, getFullMessage()); 
		}
	}

	
}
