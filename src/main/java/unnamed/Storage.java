package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;

/* Writes the record stores: one record a store. */
public final class Storage {
    public static void write(String name, byte[] data) {
        Panel.writeRecords(name, data, null);
    }

    /* Stores the settings: start page, small screen and the flags. */
    public static void commit() {
        Bootstrap out = new Bootstrap();
        DataOutputStream data = new DataOutputStream(out);
        try {
            // writeUTF throws on null, so a missing start page is stored as an empty string.
            data.writeUTF(Browser.startPage != null ? Browser.startPage : "");
            data.writeBoolean(Browser.smallScreen);
            data.writeShort(BrowserCore.flags);
        } catch (IOException e) {
            // a byte array does not fail
        }
        // Readers take the fields back in the order written here: UTF string, boolean, short.
        write("settings", out.toByteArray());
    }

    public static void cinitclone() {
    }

    public static void clears() {
    }
}
