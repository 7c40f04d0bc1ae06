/*
 * Base checked exception that can carry a numeric status. Only the (status, message) constructor
 * sets one; otherwise the field keeps Long.MAX_VALUE, which toString treats as no status. For
 * example, status 255 appends ", status: 255(ff)".
 */
package cz.valsanix.exception;

public class ICAException extends Exception
{
    private static final long serialVersionUID = 1L;

    private long m_ica_status = Long.MAX_VALUE;

    public ICAException(long ica_status, String message)
    {
        super(message);
        m_ica_status = ica_status;
    }
    
    public ICAException(String message, Throwable cause)
    {
        super(message, cause);
    }
    
    public ICAException(String message)
    {
        super(message);
    }
    
    public final long getICAStatus()
    {
        return m_ica_status;
    }

    @Override
    public String toString() 
    {
        String dst = super.toString();
        if (m_ica_status != Long.MAX_VALUE)
        {
            dst += ", status: " + m_ica_status + "(" + Long.toHexString(m_ica_status) + ")";
        }
        
        return dst;
    }
}
