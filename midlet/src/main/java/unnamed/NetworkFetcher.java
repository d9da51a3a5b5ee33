package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.io.SocketConnection;

import com.talsavel.mnews.ArticleLoader;

/**
 * Runs one request on its own thread. It first tries a raw socket and, if anything there throws,
 * retries over HttpConnection. Outcomes are reported as listener codes: 3 means done, 4 means
 * failed, 5 means cancelled.
 */
public final class NetworkFetcher extends Thread {
	
	/**
	 * Summed over every fetcher for the life of the app, and updated from each fetcher's own
	 * thread.
	 */
	public static int totalBytes = 0;
	public static int totalTimeMs = 0;
	
	//socket
	private SocketConnection socket;
	private DataInputStream input;
	private DataOutputStream output;
	private HttpRequest request;
	private byte[] data;
	/**
	 * Each fetcher has its own buffer. Its length is the chunk size for socket reads.
	 */
	private byte[] buffer = new byte[102];
	private int bytesRead = 0;
	private boolean usingSocket = true;
	//url
	private String url;
	private String method;
	private Hashtable params;
	private ArticleLoader listener;
	private HttpConnection httpConnection;
	private boolean cancelled;
	
	public boolean acceptGzip = true;
	
	private boolean closing;
	
	public NetworkFetcher(String url, String method, Hashtable params, ArticleLoader listener) {
		super();
		this.url = url;
		this.method = method;
		this.params = params;
		this.listener = listener;
		cancelled = false;
	}

	public final void run() {
		try {
			closing = false;
			
			try {
				StringBuffer bodyBuff = new StringBuffer("");
				if (params != null && params.size() > 0) {
					Enumeration e = params.keys();
					while (e.hasMoreElements()) {
						String key = (String)e.nextElement();
						// Keys and values are form-encoded and joined as key=value with '&'. Their
						// order follows Hashtable enumeration.
						bodyBuff.append(Utf8Text.encode(key)).append('=').append(Utf8Text.encode(String.valueOf(params.get(key))));
						if (e.hasMoreElements()) bodyBuff.append('&');
					}			
				}
				// Only spaces are encoded here, so "a b" becomes "a%20b".
				url = encodeUrl(url);
				//to socket
				try {
					socket = (SocketConnection)Connector.open("socket://" + AppConfig.host + ":" + AppConfig.serverPort);
					if (listener != null) listener.onProgress(0, -1, -1);
					
					output = socket.openDataOutputStream();
					Hashtable headers = new Hashtable();
					if (acceptGzip) headers.put("Accept-Encoding", "gzip");
					headers.put("Content-Type", "application/x-www-form-urlencoded");
					
					// The socket request is the line frame built by HttpRequest, not HTTP. It is
					// written in the platform default charset.
					request = new HttpRequest("FLXN", url, method, bodyBuff.toString(), headers);
					output.write(request.toString().getBytes());
					output.flush();
					input = socket.openDataInputStream();
					usingSocket = true;
					if (listener != null) listener.onProgress(1, -1, -1);
					
				} catch (Exception e) {
					// Any failure while opening or writing the socket lands here. The partial
					// socket is released here, before the HTTP retry: a closer thread would mark
					// the fetch as closing (so an HTTP failure went unreported) and could close
					// the HTTP streams if it ran late.
					try {
						if (output != null) output.close();
					} catch (Exception e1) {
					}
					try {
						if (socket != null) socket.close();
					} catch (Exception e1) {
					}
					output = null;
					socket = null;
					//now turn to http
					String body = bodyBuff.toString();
					if (listener != null) listener.onProgress(0, -1, -1);
					
					if ("POST".equals(method)) {
						httpConnection = (HttpConnection)Connector.open(url);
						if (acceptGzip) httpConnection.setRequestProperty("Accept-Encoding", "gzip");
						httpConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
						httpConnection.setRequestMethod("POST");				
						// The body is written only when it is non-empty.
						if (!"".equals(body.toString())) {
							DataOutputStream bodyOutput = httpConnection.openDataOutputStream();
							bodyOutput.write(body.toString().getBytes("UTF-8"));
							bodyOutput.flush();
							try {
								bodyOutput.close();
							} catch (Exception e1) {
							}
						}
					} else {
						// The query is appended even when empty, so the URL then ends in "?".
						url = encodeUrl(url + "?" + bodyBuff.toString());
						httpConnection = (HttpConnection)Connector.open(url);
						if (acceptGzip) httpConnection.setRequestProperty("Accept-Encoding", "gzip");
						httpConnection.setRequestMethod("GET");
					}
					
					input = httpConnection.openDataInputStream();
					usingSocket = false;
					if (listener != null) listener.onProgress(1, -1, -1);

				}
				
				//read output
				final ByteArrayOutputStream baos = new ByteArrayOutputStream();
				Thread.yield();
				int b;
				
				StringBuffer firstLine = new StringBuffer();
				
				long time = System.currentTimeMillis();
				
				if (usingSocket) {
					// A socket reply is one header line up to '\n', which is dropped. Then comes a
					// 4-byte big-endian length, then that many body bytes.
					while ((b = input.read()) != '\n') {
						if (b < 0) throw new EOFException();
						firstLine.append((char)b);
						bytesRead++;
					}
					firstLine.toString();
					Object secondLine = null;
					
					//compute remaining len
					int len = input.readInt();
					int received = 0;
					int chunkSize = buffer.length;					
					
					if (len > 0) {
						//read
						while (received < len) {
							Thread.yield(); //let other task run
							
							// This trims the last chunk. For example, len 250 with a 102-byte
							// buffer reads 102, 102, then 46.
							if (chunkSize + received > len) chunkSize = len - received; //last chunk
							
							int currRead = input.read(buffer, 0, chunkSize);
							// A stream that ends before the body is complete raises EOFException.
							if (currRead < 0) throw new EOFException();
							received += currRead;
							bytesRead += currRead;
							baos.write(buffer, 0, currRead);								
							if (listener != null) listener.onProgress(2, len, received);					
						}
					}
				} else {
					// This may be -1 when the server sends no length, and it goes to the listener
					// as is.
					int contentLength = (int) httpConnection.getLength();
					
					int received = 0;
					
					while ((b = input.read()) != -1) {
						received++;
						
						// Every 512 bytes it reports progress and sleeps 1 ms so other threads get
						// time.
						if (received%512 == 0) {
							
							if (listener != null) listener.onProgress(2, contentLength, received);					
							
							try {
								Thread.sleep(1);
							} catch (Exception e) {
							}
							
							
						}
						baos.write(b);
					}
				}
				
				//extract content
				
				try {
					baos.close();
				} catch (Exception e) {
				}
				
				data = baos.toByteArray();
				// These count bytes before gzip decoding. The time covers only the read after the
				// request was sent. Fetchers finishing together add up one at a time.
				time = System.currentTimeMillis() - time;
				synchronized (NetworkFetcher.class) {
					totalBytes += data.length;
					totalTimeMs += time;
				}
				
			
				
				// If decoding fails, the data stays as received, so plain replies pass through.
				if (acceptGzip) {
					try {
						data = GzipDecoder.decode(data);		
					} catch (Exception e) {
					}
				}
				
				/*close all streams, connections*/
			} catch (Exception e) {
				throw e;
			}
			
			if (listener != null) listener.onProgress(3, -1, -1);			
			
		} catch (Exception e) {
			e.printStackTrace();	
			
			// When a closer is already running and no cancel was requested, the error is reported
			// to no one.
			if (!cancelled) {
				if (!closing) {
					if (listener != null) listener.onProgress(4, -1, -1);			
				}
			} else {
				if (listener != null) listener.onProgress(5, -1, -1);			
			}
			
		}
		
		// Closing starts only after the outcome is reported: a closer started before would mark
		// the fetch as closing, and the failure would then be reported to no one.
		closeAsync();
	}
	
	/**
	 * The flag is set before closing, so the error that the closed streams cause in run() reports
	 * 5, not 4.
	 */
	public final void cancel() {
		this.cancelled = true;
		closeAsync();
	}
	
	public final void closeAsync() {
		new ConnectionCloser(this).start();
	}

	/**
	 * Null until a fetch completes.
	 */
	public final byte[] getData() {
		return data;
	}
	
	private static String encodeUrl(String url) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < url.length(); i++) {
			if (url.charAt(i) == ' ')
				sb.append("%20");
			else
				sb.append(url.charAt(i));
		}
		return sb.toString();
	}
	
	/**
	 * The value argument is ignored, and closing always becomes true.
	 */
	static boolean markClosing(NetworkFetcher fetcher, boolean value) {
		fetcher.closing = true;
		return true;
	}
	
	static SocketConnection getSocket(NetworkFetcher fetcher) {
		return fetcher.socket;
	}
	
	static HttpConnection getHttpConnection(NetworkFetcher fetcher) {
		return fetcher.httpConnection;
	}
	
	static DataInputStream getInput(NetworkFetcher fetcher) {
		return fetcher.input;
	}
	
	static DataOutputStream getOutput(NetworkFetcher fetcher) {
		return fetcher.output;
	}
	
	/**
	 * These clearers ignore their second argument and always return null.
	 */
	static SocketConnection clearSocket(NetworkFetcher fetcher, SocketConnection connection) {
		fetcher.socket = null;
		return null;
	}
	
	static HttpConnection clearHttpConnection(NetworkFetcher fetcher, HttpConnection connection) {
		fetcher.httpConnection = null;
		return null;
	}
	
	static DataInputStream clearInput(NetworkFetcher fetcher, DataInputStream stream) {
		fetcher.input = null;
		return null;
	}
	
	static DataOutputStream clearOutput(NetworkFetcher fetcher, DataOutputStream stream) {
		fetcher.output = null;
		return null;
	}
}
