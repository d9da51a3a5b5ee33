/*
 * Holds the app's runtime settings in one shared instance, reached only through getInstance
 * because the constructor is private. It keeps a user id and resource id, a server name, a
 * category, SMS and WAP flags, extra text and a content id. loadConfig reads every record of a
 * record store and takes the first two as UTF-8 text for the ids. parseIdResponse can later
 * overwrite both ids from a getid element in a server's XML reply. The other fields are filled by
 * callers through setters.
 */
package com.talsavel.mnews;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;

import unnamed.Utf8Text;
import unnamed.XmlNode;
import unnamed.XmlParser;

public final class AppConfig {
    private static AppConfig instance = null;

    private boolean smsEnabled = false;

    /* Private Constructor */
    private AppConfig() {
    }

    /* Get Singleton Instance */
    public static AppConfig getInstance() {
        // Created on the first call and the same object is returned on every later call.
        if (instance == null) {
            instance = new AppConfig();
        }
        return instance;
    }

    /* Load the Configuration */

    public final void loadConfig() {
        byte[][] records = readRecords();
        if (records == null) {
            // A null result means the store could not be opened or read, so userId is reset to
            // empty while resourceId keeps its current value.
            this.userId = "";

        } else {
            // Record 1 holds the user id and record 2 the resource id.
            this.userId = Utf8Text.decode(records[0]);
            this.resourceId = Utf8Text.decode(records[1]);
        }
        System.out.println(new StringBuffer().append("Load Configuration: [").append(userId).append(";").
						   append(resourceId).append("]").toString());
    }

    public final String getUserId() {
        // Only this getter trims, so the stored value keeps any surrounding spaces and
        // getResourceId returns its value untrimmed.
        return userId.trim();
    }

    /* State */

    private String userId = "";
    private String resourceId = "";

    /* Read record from RecordStore */

    private static byte[][] readRecords() {
        RecordStore rs = null;
        byte[][] data = null;
        try {
            // Passing false means a missing store is not created, so the open throws and the
            // method returns null.
            rs = RecordStore.openRecordStore("vietnamnetactive", false);
            int numRecs = rs.getNumRecords();
            data = new byte[numRecs][];

            for (int i = 0; i < numRecs; i++) {
                // Record ids start at 1, so array index i reads record i + 1, which relies on the
                // ids running from 1 with no gaps.
                data[i] = rs.getRecord(i + 1);
            }
        } catch (Exception e) {
            try {
                // Any read failure deletes the whole store, so the next load finds no store and
                // the user id becomes empty.
                RecordStore.deleteRecordStore("vietnamnetactive");
            } catch (Exception e1) {}
            return null;
        } finally {
            try {
                // When the open failed, rs is still null and the resulting exception is caught
                // here.
                rs.closeRecordStore();
            } catch (Exception e) {}
        }
        return data;
    }

    public final String getResourceId() {
        return this.resourceId;
    }

    public final void parseIdResponse(byte[] reply) throws IOException {
        String sReply = Utf8Text.decode(reply);

        System.out.println(new StringBuffer().append("getID: ").append(sReply).toString());

        XmlNode xmlDoc =null;
        xmlDoc = XmlParser.parse(new ByteArrayInputStream(reply), "UTF-8");

        // When the root has no getid child, both ids stay unchanged.
        XmlNode idTag = xmlDoc.getChild("getid");

        if (idTag != null) {
            userId = idTag.getAttribute("id");
            resourceId = idTag.getAttribute("rid");
        }
    }

    /* SMS Support?. */

    public final boolean isSmsEnabled() {
        return smsEnabled;
    }

    /* Check WAP Support?. */

    private boolean wapEnabled = false;

    public final boolean isWapEnabled() {
        return wapEnabled;
    }

    private String serverName;

    public final void setServerName(String serverName) {
        this.serverName = serverName;
    }

    private int categoryId;

    public final void setCategoryId(String categoryStr) {
        int categoryIdI;
        try {
            // A non-numeric or null string gives -1, e.g. "12" gives 12 and "abc" gives -1.
            categoryIdI = Integer.parseInt(categoryStr);
        } catch (Exception e) {
            categoryIdI = -1;
        }
        this.categoryId = categoryIdI;
    }

    /* Parse Supported Channel */

    public final void parseFeatures(String featureStr) {
        try {
            // Code 1 sets SMS, 2 sets WAP and 3 sets both. Other numbers and unparseable text
            // change nothing, and neither flag is ever cleared here.
            int features = Integer.parseInt(featureStr);

            if (features == 1) {
                smsEnabled = true;
            } else if (features == 2) {
                wapEnabled = true;
            } else if (features == 3) {
                smsEnabled = true;
                wapEnabled = true;
            }

        } catch (Exception e) {
        }
    }

    public final int getCategoryId() {
        return categoryId;
    }

    public final String getServerName() {
        return this.serverName;
    }

    private String extra;

    public final void setExtra(String extraS) {
        this.extra = extraS;
    }

    public final String getExtra() {
        return this.extra;
    }

    private String contentId;

    public final String getContentId() {
        return this.contentId;
    }

    public final void setContentId(String id) {
        this.contentId = id;
    }

}
