/*
 * Entry MIDlet that supplies AppController as its loop and reads its settings from the application
 * descriptor. startApp copies the server host and ports into AppConfig's static fields and then
 * calls the parent start. The remaining getters return descriptor properties and fall back to
 * fixed defaults when a property is absent.
 */
package com.talsavel.mnews;

import com.talsavel.framework.GameLoop;
import com.talsavel.framework.xMidlet;

import unnamed.AppConfig;

public class MainMidlet
    extends xMidlet {

    /* Create Main App */

    protected final GameLoop createGameLoop() {
        return new AppController(this);
    }

    /* Server setting from the descriptor, set before the first request. */

    protected void startApp() {
        String host = getAppProperty("Server-Host");
        if (host != null && host.trim().length() > 0) {
            // Only non-blank values override. The trimmed host also becomes the base of httpHost.
            AppConfig.host = host.trim();
            AppConfig.httpHost = AppConfig.host;
        }
        String port = getAppProperty("Server-Port");
        if (port != null && port.trim().length() > 0) {
            AppConfig.serverPort = port.trim();
        }
        String httpPort = getAppProperty("Server-Http-Port");
        if (httpPort != null && httpPort.trim().length() > 0) {
            // This builds on AppConfig.host as it stands after the step above, e.g. host "a.b"
            // with port "8080" gives "a.b:8080". Without Server-Host, the port is appended to
            // whatever host already held.
            AppConfig.httpHost = AppConfig.host + ":" + httpPort.trim();
        }
        // The parent start runs last, so the server settings are in place before its logic runs.
        super.startApp();
    }

    /* Version/Name. */

    public final String getVersion() {
        String version = getAppProperty("MIDlet-Version");
        if (version == null) {
            version = "1.0.0";
        }
        return version;
    }

    public final String getAppName() {
        String name = getAppProperty("MIDlet-Name");
        if (name == null) {
            name = "VietNamNet Mobile";
        }
        return name;
    }

    /* Channel Matrix */

    public final String getSupportChannels() {
        StringBuffer buf = new StringBuffer();

        try {
            // A missing or non-numeric count throws inside the try, and the method returns an
            // empty string.
            int channelCount = Integer.parseInt(getAppProperty(
                "Channel-support-num"));

            for (int i = 0; i < channelCount; i++) {
                String channel = null;
                channel = getAppProperty(
                    new StringBuffer().append("Channel-support-").append(i + 1).toString());
                if (channel != null) {
                    buf.append(channel).append('\n');
                }
            }
        } catch (Exception e) {
        }

        return buf.toString();
    }

    public final boolean isRotateSupported() {
        String rotateSt = getAppProperty("Rotate-Supported");

        // Only the exact text "false" disables rotation; a missing property or any other value
        // counts as supported.
        if ("false".equals(rotateSt)) {
          return false;
        }

        return true;
    }

    public final Object getAgent() {
        String agent = getAppProperty("Agent");
        // A missing or blank property gives the default; any other value is returned untrimmed.
        if(agent == null || "".equals(agent.trim())) agent = "tth";
        return agent;
    }

    /* Support contact shown on the help and about pages; empty when the descriptor has none. */

    public final String getSupportContact() {
        String contact = getAppProperty("Support-Contact");
        if (contact == null) {
            contact = "";
        }
        return contact;
    }
}
