package unnamed;

import java.util.Hashtable;

/**
 * Receives the body text with its headers, or error text on failure.
 */
public interface LoadCallback {
	void onStart();
	void onData(String bodyTxt, Hashtable headers);
	void onComplete();
	void onError(String errorTxt);
}
