/*
 * GET request: the inherited openConnection does all the setup, and finish writes nothing because
 * there is no body.
 */
package cz.valsanix.http;

import java.net.MalformedURLException;

public class HttpGet extends HttpRequest {

    public HttpGet(String url) throws MalformedURLException {
        super(url);
    }

    @Override
    public String getMethod() {
        return "GET";
    }

    @Override
    protected void finish() {
    }

}
