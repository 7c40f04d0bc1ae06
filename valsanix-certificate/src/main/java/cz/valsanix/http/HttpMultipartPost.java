/*
 * Wraps HttpPost's single part in multipart/form-data delimiters. openConnection must run before
 * finish, because it creates the boundary that both the Content-Type header and uploadFile use.
 */
package cz.valsanix.http;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;

public class HttpMultipartPost extends HttpPost {

    // boundary mark
    private String m_boundary = null;

    public HttpMultipartPost(String url, String type, String name, String filename, String filenameEncoded, byte[] fileData, boolean fileIsBase64) throws MalformedURLException {
        super(url, type, name, filename, filenameEncoded, fileData, fileIsBase64);
    }

    @Override
    protected void uploadFile() throws IOException {
        m_writer.append("--" + m_boundary).append(LINE_FEED);

        super.uploadFile();

        m_writer.append("--" + m_boundary + "--").append(LINE_FEED);
    }

    @Override
    protected HttpURLConnection openConnection() throws IOException {
        super.openConnection();

        // At time 1000 ms the boundary is "--1000--", so the body's opening line is "----1000--"
        // and its closing line is "----1000----".
        this.m_boundary = "--" + System.currentTimeMillis() + "--";

        // Runs after super, so it replaces HttpPost's application/octet-stream Content-Type.
        m_httpConn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + m_boundary);

        return m_httpConn;
    }

}
