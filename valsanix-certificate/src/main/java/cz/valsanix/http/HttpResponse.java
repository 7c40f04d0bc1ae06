/*
 * Builds a snapshot of a finished HTTP exchange. getFromConnection, the only way to create one,
 * stores the status, message, headers, transfer encoding, content type and Content-Disposition
 * parameters, then reads the whole body into memory. The getters return the stored values as they
 * are, and the disposition-based ones return null when that header was missing.
 */
package cz.valsanix.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Immutable Response Class
 * 
 * It load Body Response directly from connection InputStream as byte array
 */
public class HttpResponse {

    private static final String LINE_FEED = "\r\n";
    private static final int BYTE_BUFFER_SIZE = 2048;
    private static final int STRING_BUFFER_SIZE = 4096;

    private String m_status = null;
    private String m_message = null;
    private Map<String, List<String>> m_headers = null;

    private String m_encoding = null;
    private String m_type = null;

    // Content-Disposition parameters
    private Map<String, String> m_params = null;

    private byte[] m_body = null;

    private HttpResponse() {
    }

    /**
     * Create response from opened connection with HTTP request.
     * 
     * @param conn
     *            opened connection
     * @return populated response
     * @throws IOException
     */
    protected static HttpResponse getFromConnection(HttpURLConnection conn) throws IOException {
        HttpResponse response = null;
        InputStream is = null;

        try {
            response = new HttpResponse();
            // getResponseCode sends the request if needed and waits for the reply, so a network
            // failure surfaces here as IOException.
            response.m_status = Integer.toString(conn.getResponseCode());
            response.m_message = conn.getResponseMessage();
            response.m_headers = conn.getHeaderFields();

            // Content-Transfer-Encoding Nonstandard + 2x to make sure!
            response.m_encoding = conn.getHeaderField("content-transfer-encoding");
            // Falls back to the nonstandard X- header, which HttpPost also writes next to the
            // standard one.
            if (response.m_encoding == null || response.m_encoding.isEmpty()) {
                response.m_encoding = conn.getHeaderField("x-content-transfer-encoding");
            }

            response.m_type = conn.getHeaderField("content-type");

            response.m_params = getDispositionParameters(conn.getHeaderField("content-disposition"));

            is = conn.getErrorStream();
            // getErrorStream is null unless the status is an error with a body. Reading it first
            // captures 4xx/5xx bodies, for which getInputStream would throw IOException.
            if (is == null) {
                is = conn.getInputStream();
            }

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buffer = new byte[BYTE_BUFFER_SIZE];
            int bytesRead = -1;

            while ((bytesRead = is.read(buffer)) != -1) {
                bos.write(buffer, 0, bytesRead);
            }

            bos.flush();
            response.m_body = bos.toByteArray();
        } finally {
            // Closes the stream even when reading fails; the exception then propagates and no
            // response is returned.
            if (is != null) {
                is.close();
            }
        }

        return response;
    }

    /**
     * Splits the header on ";" and maps each token containing "=" to a lowercased name and a
     * trimmed value, split at the first "=". For example, attachment; name="doc";
     * filename*=UTF-8''a%20b gives {name=doc, filename*=UTF-8''a%20b}. "attachment" is skipped
     * because it has no "=", and a repeated name keeps its last value.
     */
    protected static Map<String, String> getDispositionParameters(String header) {
        if (header == null || header.isEmpty()) {
            // Returns null rather than an empty map; the name getters check for it.
            return null;
        }

        Map<String, String> params = new HashMap<String, String>();

        StringTokenizer tokens = new StringTokenizer(header, ";");
        int index;
        String token, param, value;
        while (tokens.hasMoreTokens()) {
            token = tokens.nextToken();
            // name"=" and "filename="
            index = token.indexOf("=", 0);
            if (index != -1) {
                param = token.substring(0, index).trim().toLowerCase();
                value = token.substring(index + 1, token.length()).trim();
                // strip a quote at the start and at the end of the value
                value = value.replaceAll("^\"|\"$", "");

                if (!param.isEmpty()) {
                    params.put(param, value);
                }
            }
        }

        return params;
    }

    public String getStatus() {
        return m_status;
    }

    public String getMessage() {
        return m_message;
    }

    public Map<String, List<String>> getHeaders() {
        return m_headers;
    }

    public byte[] getBody() {
        return m_body;
    }

    public String getType() {
        return m_type;
    }

    public String getName() {
        return (m_params == null ? null : m_params.get("name"));
    }

    public String getFileName() {
        return (m_params == null ? null : m_params.get("filename"));
    }

    public String getFileNameEncoded() {
        return (m_params == null ? null : m_params.get("filename*"));
    }

    /**
     * Case-insensitive substring test: "Base64" gives true, while "binary" or a missing header
     * gives false.
     */
    public boolean isBase64() {
        if (m_encoding == null || m_encoding.isEmpty()) {
            return false;
        }
        return m_encoding.toLowerCase().contains("base64");
    }
    
    @Override
    public String toString() {
        StringBuilder response = new StringBuilder();

        response.append(toShortString());
        // Appends at most the first 4096 body bytes, decoded with the platform default charset, so
        // a 10000-byte body shows only 4096 bytes.
        if (m_body.length > 0) {
            response.append(new String(m_body, 0, (m_body.length < STRING_BUFFER_SIZE ? m_body.length : STRING_BUFFER_SIZE)));
        }

        return response.toString();
    }

    public String toShortString() {
        StringBuilder response = new StringBuilder();

        // status and message
        response.append(m_status);
        response.append(" ");
        response.append(m_message);
        response.append(LINE_FEED);
        // headers as continues string
        for (String key : m_headers.keySet()) {
            // Skips the null key that HttpURLConnection uses for the status line, since the status
            // and message are already printed.
            if (key != null) {
                response.append(key);
                response.append(": ");

                // Multiple values are joined with no separator; for example, two Set-Cookie values
                // a=1 and b=2 print as a=1b=2.
                for (String header : m_headers.get(key)) {
                    if (header != null) {
                        response.append(header);
                    }
                }
                response.append(LINE_FEED);
            }
        }

        return response.toString();
    }
}
