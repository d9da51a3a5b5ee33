package unnamed;

import java.io.IOException;

import javax.microedition.io.Connection;

/**
 * Closes a fetcher's connections on its own thread so the caller never waits on close(). The owner
 * is a NetworkFetcher, or an HttpRequestThread (the second constructor).
 */
final class ConnectionCloser extends Thread {
	private final NetworkFetcher owner;

	/** Set instead of owner when closing an HttpRequestThread. */
	private final HttpRequestThread thread;

	ConnectionCloser(NetworkFetcher info) {
		super();
		owner = info;
		thread = null;
	}

	ConnectionCloser(HttpRequestThread owner) {
		this.owner = null;
		this.thread = owner;
	}

	public final void run() {
		if (thread != null) {
			closeThread();
			return;
		}
		// This is marked first, so errors that the close raises inside the fetch are not reported
		// as failures.
		NetworkFetcher.markClosing(owner, true);
		try {
			if (NetworkFetcher.getSocket(owner) != null) {
				try {
					((Connection)NetworkFetcher.getSocket(owner)).close();
				} catch (IOException e) {
				}
			}
			if (NetworkFetcher.getHttpConnection(owner) != null) {
				try {
					((Connection)NetworkFetcher.getHttpConnection(owner)).close();
				} catch (IOException e) {
				}
			}
			if (NetworkFetcher.getInput(owner) != null) {
				try {
					NetworkFetcher.getInput(owner).close();
				} catch (IOException e) {
				}
			}
			if (NetworkFetcher.getOutput(owner) != null) {
				try {
					NetworkFetcher.getOutput(owner).close();
				} catch (IOException e) {
				}
			}
		} catch (Exception e) {
		}
		// Fields are cleared even when a close failed.
		try {
			NetworkFetcher.clearSocket(owner, null);
			NetworkFetcher.clearHttpConnection(owner, null);
			NetworkFetcher.clearInput(owner, null);
			NetworkFetcher.clearOutput(owner, null);
		} catch (Exception e) {
		}
	}

	/**
	 * The same steps for an HttpRequestThread owner.
	 */
	private void closeThread() {
		// Set first, so a failure that surfaces while closing reports no stage 4.
		HttpRequestThread.markFinished(thread, true);
		try {
			if (HttpRequestThread.getSocket(thread) != null) {
				try {
					// Each close has its own try, so one failure does not stop the rest.
					HttpRequestThread.getSocket(thread).close();
				} catch (IOException ex2) {
				}
			}
			if (HttpRequestThread.getHttpConnection(thread) != null) {
				try {
					HttpRequestThread.getHttpConnection(thread).close();
				} catch (IOException ex3) {
				}
			}
			if (HttpRequestThread.getInput(thread) != null) {
				try {
					HttpRequestThread.getInput(thread).close();
				} catch (IOException ex4) {
				}
			}
			if (HttpRequestThread.getOutput(thread) != null) {
				try {
					HttpRequestThread.getOutput(thread).close();
				} catch (IOException ex5) {
				}
			}
		} catch (Exception ex) {
		}

		try {
			// After clearing, a later closer for the same owner finds only nulls and closes
			// nothing.
			HttpRequestThread.clearSocket(thread, null);
			HttpRequestThread.clearHttpConnection(thread, null);
			HttpRequestThread.clearInput(thread, null);
			HttpRequestThread.clearOutput(thread, null);
		} catch (Exception ex1) {
		}
	}
}
