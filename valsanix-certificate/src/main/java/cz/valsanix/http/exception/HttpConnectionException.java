/*
 * Exception for HTTP connection failures; its constructor only passes the message to ICAException.
 */
package cz.valsanix.http.exception;

import cz.valsanix.exception.ICAException;

public class HttpConnectionException extends ICAException {
    private static final long serialVersionUID = 1L;

    public HttpConnectionException(String msg) {
        super(msg);
    }

}
