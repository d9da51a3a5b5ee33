package unnamed;

import java.io.IOException;

import javax.microedition.io.Connection;

/**
 * Closes a fetcher's connections on its own thread so the caller never waits on close().
 */
final class ConnectionCloser extends Thread {
	private final NetworkFetcher owner;

	ConnectionCloser(NetworkFetcher info) {
		super();
		owner = info;
	}

	public final void run() {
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
}
