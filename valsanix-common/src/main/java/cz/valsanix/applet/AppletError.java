/*
 * Carries a numeric status and message, plus an optional extra message appended in text output; a
 * nonzero status can be turned into a thrown JNIException.
 */
package cz.valsanix.applet;

public class AppletError
{
    private long m_status;
    private String m_message;
    /**
     * Null or empty means nothing is appended; Set leaves this field untouched.
     */
    private String m_additional_message = null;

    /**
     * Class AppletError - constructor
     * @param status Status
     * @param message Message
     */
    public AppletError(long status, String message)
    {
        this.m_status = status;
        this.m_message = message;
    }

    /**
     * 
     * @param status Status
     * @param message Message
     */
    public void Set(long status, String message)
    {
        this.m_status = status;
        this.m_message = message;
    }

    public long getStatus()
    {
        return m_status;
    }

    public String getMessage()
    {
        return m_message;
    }

    public void setAdditionalMessage(String additional_message) {
        m_additional_message = additional_message;
    }

    public String getAdditionalMessage() {
        return m_additional_message;
    }

    /**
     * e.g. message "x" and additional "y" give "x, y"; with no additional text the result is just
     * "x".
     */
    public String getFullMessage() {
        String msg = m_message;
        if (m_additional_message != null && ! m_additional_message.isEmpty())
            msg += ", " + m_additional_message;
        return msg;
    }

    @Override
    public String toString() {
        // Same as getFullMessage but prefixed by the status, e.g. "5 x, y".
        String msg = m_status + " " + m_message;
        if (m_additional_message != null && ! m_additional_message.isEmpty())
            msg += ", " + m_additional_message;
        return msg;
    }


    public void throwException() throws JNIException {
        // Status 0 is treated as success, so nothing is thrown.
        if (m_status != 0)
            throw new JNIException(m_status, getFullMessage());
    }

}
