/*
 * Closes one owner's socket, HTTP connection and streams on a separate thread, so the caller never
 * blocks on a close. run() takes the owner the constructor set. For a NetworkFetcher it first sets
 * the fetcher's closing flag, then closes each non-null resource, then nulls all four fields.
 * NetworkFetcher starts one from closeAsync(), either after run() reports its outcome or from
 * cancel().
 */
package unnamed;

import java.io.IOException;

/**
 * Closes a fetcher's connections on its own thread so the caller never waits on close(). The owner
 * is a NetworkFetcher, or an HttpRequestThread (the second constructor).
 */
final class ConnectionCloser extends Thread {
	/**
	 * Null when the closer was built for an HttpRequestThread; run() chooses its path by testing
	 * thread, not this field.
	 */
	private final NetworkFetcher fetcher;

	/** Set instead of fetcher when closing an HttpRequestThread. */
	private final HttpRequestThread thread;

	ConnectionCloser(NetworkFetcher fetcher) {
		super();
		this.fetcher = fetcher;
		thread = null;
	}

	ConnectionCloser(HttpRequestThread thread) {
		this.fetcher = null;
		this.thread = thread;
	}

	public final void run() {
		if (thread != null) {
			closeThread();
			return;
		}
		// Set before any close, so if the fetcher's pending read then fails on a closed stream,
		// its run() sees closing and skips the failure report (progress 4).
		NetworkFetcher.markClosing(fetcher, true);
		// Each close has its own try so one IOException does not skip the rest; the outer catch
		// also absorbs runtime exceptions.
		try {
			if (NetworkFetcher.getSocket(fetcher) != null) {
				try {
					NetworkFetcher.getSocket(fetcher).close();
				} catch (IOException e) {
				}
			}
			if (NetworkFetcher.getHttpConnection(fetcher) != null) {
				try {
					NetworkFetcher.getHttpConnection(fetcher).close();
				} catch (IOException e) {
				}
			}
			if (NetworkFetcher.getInput(fetcher) != null) {
				try {
					NetworkFetcher.getInput(fetcher).close();
				} catch (IOException e) {
				}
			}
			if (NetworkFetcher.getOutput(fetcher) != null) {
				try {
					NetworkFetcher.getOutput(fetcher).close();
				} catch (IOException e) {
				}
			}
		} catch (Exception e) {
		}
		// The fields are cleared even if a close failed; each clear call ignores its second
		// argument.
		try {
			NetworkFetcher.clearSocket(fetcher, null);
			NetworkFetcher.clearHttpConnection(fetcher, null);
			NetworkFetcher.clearInput(fetcher, null);
			NetworkFetcher.clearOutput(fetcher, null);
		} catch (Exception e) {
		}
	}

	/**
	 * The same steps for an HttpRequestThread owner.
	 */
	private void closeThread() {
		HttpRequestThread.markClosing(thread, true);
		try {
			if (HttpRequestThread.getSocket(thread) != null) {
				try {
					HttpRequestThread.getSocket(thread).close();
				} catch (IOException e) {
				}
			}
			if (HttpRequestThread.getHttpConnection(thread) != null) {
				try {
					HttpRequestThread.getHttpConnection(thread).close();
				} catch (IOException e) {
				}
			}
			if (HttpRequestThread.getInput(thread) != null) {
				try {
					HttpRequestThread.getInput(thread).close();
				} catch (IOException e) {
				}
			}
			if (HttpRequestThread.getOutput(thread) != null) {
				try {
					HttpRequestThread.getOutput(thread).close();
				} catch (IOException e) {
				}
			}
		} catch (Exception ex) {
		}

		try {
			HttpRequestThread.clearSocket(thread, null);
			HttpRequestThread.clearHttpConnection(thread, null);
			HttpRequestThread.clearInput(thread, null);
			HttpRequestThread.clearOutput(thread, null);
		} catch (Exception e) {
		}
	}
}
