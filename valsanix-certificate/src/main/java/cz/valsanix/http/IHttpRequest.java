package cz.valsanix.http;

import java.net.URL;

/**
 * Basic Interface for HTTP Request
 */
public interface IHttpRequest {

	/**
	 * 
	 * @return URL HTTP request
	 */
	public URL getURL();

	/**
	 * 
	 * @return method HTTP request (GET, POST, PUT, DELETE, etc.)
	 */
	public String getMethod();
}
