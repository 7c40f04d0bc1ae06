package cz.valsanix.http;

import cz.valsanix.http.exception.HttpConnectionException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;

/**
 * Prepare HTTP Request for POST body parameters formated to upload binary data.
 */
public class HttpPost extends HttpRequest {

    protected static final String LINE_FEED = "\r\n";
    protected static final int DEFAULT_BUFFER_SIZE = 4096;

    protected OutputStream m_outputStream;
    protected PrintWriter m_writer;

    private final String m_type, m_name, m_filename, m_filenameEncoded;
    private final byte[] m_fileData;
    private final boolean m_fileIsBase64;

    /**
     * Constructor with send attributs POST parameters.
     * 
     * @param url
     *            Post URL
     * @param type
     *            Content-Type attribute in POST multipart header
     * @param name
     *            Name attribute in POST multipart header
     * @param filename
     *            Filename attribute in POST multipart header
     * @param filenameEncoded
     *            Filename*=UTF-8 attribute in POST multipart header (as is url encoded)
     * @param fileData
     *            POST multipart data in binary format
     * @param fileIsBase64
     *            Base64 mark for POST multipart header Content-Transfer-Encoding
     *            attribute
     * @throws MalformedURLException
     */
    public HttpPost(String url, String type, String name, String filename, String filenameEncoded, byte[] fileData, boolean fileIsBase64) throws MalformedURLException {
        super(url);

        this.m_type = type;
        this.m_name = name;
        this.m_filename = filename;
        this.m_filenameEncoded = filenameEncoded;
        this.m_fileData = fileData;
        this.m_fileIsBase64 = fileIsBase64;
    }

    @Override
    public String getMethod() {
        return "POST";
    }

    /**
     * Writes the part headers, a blank line, the raw bytes and a final CRLF. Headers go through
     * m_writer and the body goes straight to m_outputStream.
     */
    protected void uploadFile() throws IOException {
        // add only neccessary attributs with correct values
        
        // Content-Type
        if (m_type != null && !m_type.isEmpty()) {
            m_writer.append("Content-Type: " + m_type).append(LINE_FEED);
        }
        // Content-Disposition
        if ((m_name != null && !m_name.isEmpty())
                || (m_filename != null && !m_filename.isEmpty())
                || (m_filenameEncoded != null && !m_filenameEncoded.isEmpty())) {
            // filename* is appended without quotes, so the caller must pass it already encoded.
            m_writer.append("Content-Disposition: attachment"
                    + ((m_name != null && !m_name.isEmpty()) ? "; name=\"" + m_name + "\"" : "")
                    + ((m_filename != null && !m_filename.isEmpty()) ? "; filename=\"" + m_filename + "\"" : "")
                    + ((m_filenameEncoded != null && !m_filenameEncoded.isEmpty()) ? "; filename*=" + m_filenameEncoded : ""))
                    .append(LINE_FEED);
        }
        // Content-Transfer-Encoding Nonstandard + 2x to make sure!
        m_writer.append("Content-Transfer-Encoding: " + (m_fileIsBase64 ? "base64" : "binary")).append(LINE_FEED);
        m_writer.append("X-Content-Transfer-Encoding: " + (m_fileIsBase64 ? "base64" : "binary")).append(LINE_FEED);
        // BODY
        m_writer.append(LINE_FEED);
        // Flushing here makes the header text reach m_outputStream before the raw bytes that are
        // written to it directly below.
        m_writer.flush();

        // m_fileData must not be null, because ByteArrayInputStream throws NullPointerException on
        // a null array.
        InputStream inputStream = new ByteArrayInputStream(m_fileData);
        byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
        int bytesRead = -1;
        try {
            // Copies in 4096-byte chunks until read returns -1. An empty array writes no body
            // bytes.
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                m_outputStream.write(buffer, 0, bytesRead);
            }
            m_outputStream.flush();
        } finally {
            inputStream.close();
        }
        // CRLF ends the part. In the multipart subclass the closing boundary follows it.
        m_writer.append(LINE_FEED);
        m_writer.flush();
    }

    @Override
    protected HttpURLConnection openConnection() throws IOException {
        super.openConnection();

        // doOutput must be true, or getOutputStream in finish throws.
        m_httpConn.setUseCaches(false);
        m_httpConn.setDoOutput(true);
        m_httpConn.setDoInput(true);
        // Subclasses may replace this Content-Type after calling super.
        m_httpConn.setRequestProperty("Content-Type", "application/octet-stream");

        return m_httpConn;
    }

    @Override
    protected void finish() throws IOException, HttpConnectionException {
        // openConnection must have run before finish.
        if (m_httpConn == null) {
            throw new HttpConnectionException("Not open.");
        }

        m_outputStream = m_httpConn.getOutputStream();

        // With no charset given, header text such as filenames is encoded in the platform default.
        // Autoflush acts only on println, so uploadFile flushes explicitly.
        m_writer = new PrintWriter(new OutputStreamWriter(m_outputStream), true);

        uploadFile();

        // Closing the writer also closes m_outputStream, which completes the request body.
        m_writer.close();
    }
}
