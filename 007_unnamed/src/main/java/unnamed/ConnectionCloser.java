package unnamed;

import java.io.IOException;

/**
 * Closes the owner's socket, HTTP connection and streams on a separate thread, then clears those
 * fields.
 */
final class ConnectionCloser extends Thread {

    private final HttpRequestThread owner;

    ConnectionCloser(HttpRequestThread owner) {
        this.owner = owner;
    }

    public final void run() {
        // Set first, so a failure that surfaces while closing reports no stage 4.
        HttpRequestThread.markFinished(owner, true);
        try {
            if (HttpRequestThread.getSocket(owner) != null) {
                try {
                    // Each close has its own try, so one failure does not stop the rest.
                    HttpRequestThread.getSocket(owner).close();
                } catch (IOException ex2) {
                }
            }
            if (HttpRequestThread.getHttpConnection(owner) != null) {
                try {
                    HttpRequestThread.getHttpConnection(owner).close();
                } catch (IOException ex3) {
                }
            }
            if (HttpRequestThread.getInput(owner) != null) {
                try {
                    HttpRequestThread.getInput(owner).close();
                } catch (IOException ex4) {
                }
            }
            if (HttpRequestThread.getOutput(owner) != null) {
                try {
                    HttpRequestThread.getOutput(owner).close();
                } catch (IOException ex5) {
                }
            }
        } catch (Exception ex) {
        }

        try {
            // After clearing, a later closer for the same owner finds only nulls and closes
            // nothing.
            HttpRequestThread.clearSocket(owner, null);
            HttpRequestThread.clearHttpConnection(owner, null);
            HttpRequestThread.clearInput(owner, null);
            HttpRequestThread.clearOutput(owner, null);
        } catch (Exception ex1) {
        }
    }
}
