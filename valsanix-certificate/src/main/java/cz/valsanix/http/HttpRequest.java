/*
 * Base for the HTTP requests: it holds the parsed URL and builds the HttpURLConnection with the
 * subclass's getMethod and default User-Agent and Accept headers. Subclasses call super first in
 * their openConnection, then add settings. finish must come after openConnection because it works
 * on m_httpConn.
 */
package cz.valsanix.http;

import cz.valsanix.http.exception.HttpConnectionException;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Prepare HTTP Request for POST and GET purpose.
 */
public abstract class HttpRequest implements IHttpRequest {

    private static final String W3_DEFAULT_AGENT = "Mozilla/4.0 (compatible; )";
    private static final String ACCEPT_TYPE = "*/*";

    private final URL m_url;

    protected HttpURLConnection m_httpConn;

    public HttpRequest(String url) throws MalformedURLException {
        m_url = new URL(url);
        m_httpConn = null;
    }

    @Override
    public URL getURL() {
        return m_url;
    }

    protected HttpURLConnection openConnection() throws IOException {
        // The cast needs an http or https URL, and other schemes raise ClassCastException; no
        // network traffic happens at this point.
        m_httpConn = (HttpURLConnection) m_url.openConnection();
        m_httpConn.setRequestMethod(getMethod());

        m_httpConn.setRequestProperty("User-Agent", W3_DEFAULT_AGENT);
        m_httpConn.setRequestProperty("Accept", ACCEPT_TYPE);

        return m_httpConn;
    }

    protected abstract void finish() throws IOException, HttpConnectionException;

}
