package com.talsavel.mnews;

import com.talsavel.framework.Application;
import com.talsavel.framework.xMidlet;

public class MainMidlet
    extends xMidlet {

    /* Create Main App */

    protected final Application createApp() {
        return new NewsApplication(this);
    }

    /* Version/Name. */

    public final String getVersion() {
        // Fallbacks are used when the descriptor lacks the attribute.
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
        // Reads Channel-support-num as N, then Channel-support-1 to Channel-support-N, one per
        // line, skipping missing entries. A missing or non-numeric count gives an empty string.
        StringBuffer buf = new StringBuffer();

        try {
            int num = Integer.parseInt(getAppProperty(
                "Channel-support-num"));

            for (int i = 0; i < num; i++) {
                String cidStr = null;
                cidStr = getAppProperty(
                    new StringBuffer().append("Channel-support-").append(i + 1).toString());
                if (cidStr != null) {
                    buf.append(cidStr).append('\n');
                }
            }
        } catch (Exception e) {
        }

        return buf.toString();
    }

    public final boolean isRotateSupported() {
        String rotateSt = getAppProperty("Rotate-Supported");

        // Only the exact value "false" disables rotation; an absent attribute means supported.
        if ("false".equals(rotateSt)) {
          return false;
        }

        return true;
    }
}
