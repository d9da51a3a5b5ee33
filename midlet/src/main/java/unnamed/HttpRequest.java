/*
 * Holds the parts of one request and renders them as the line-based text NetworkFetcher writes
 * over its socket: protocol, URL, method and body, then one key:value line per header, then end.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

public final class HttpRequest {
	private String protocol = "";
	private String url;
	private String method;
	private String body;
	private Hashtable headers;
	
	public HttpRequest(String protocol, String url, String method, String body, Hashtable headers) {
		super();
		this.protocol = protocol;
		this.url = url;
		this.method = method;
		this.body = body;
		this.headers = headers;
	}	
	
	public final String toString() {
		StringBuffer result = new StringBuffer();
		
		result.append(protocol).append("\n");
		result.append(url).append("\n");
		result.append(method).append("\n");
		result.append(body).append('\n');
		
		// Header order follows Hashtable enumeration; a null or empty table adds no header lines.
		if (headers != null && headers.size() > 0) {
			StringBuffer headersBuff = new StringBuffer();
			Enumeration e = headers.keys();
			while (e.hasMoreElements()) {
				String key = (String)e.nextElement();
				headersBuff.append(key).append(':').append(headers.get(key)).append('\n');
			}			
			result.append(headersBuff.toString());
		}
		// No newline follows end. Example: protocol FLXN, URL /a, method GET, an empty body and no
		// headers give "FLXN\n/a\nGET\n\nend".
		result.append("end");
		return result.toString();
	}
}
