/*
 * Serves as the MIDlet entry point and holds static state and helpers shared across the browser.
 * startApp stores the MIDlet and Display in BrowserCore and builds one BrowserCore on first start,
 * while pauseApp and a later startApp only toggle paused. destroyApp saves BrowserCore.savedState,
 * cancels the worker timer and clears bit flagIndex of BrowserCore.flags. The helpers cover
 * address parsing, lookups, record stores, drawing, easing, byte packing and two SHA-256 round
 * functions.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class Browser extends MIDlet {
    private boolean paused;

    /**
     * Read by showOptions, resetClip and pageChanged, so it must be set before they run.
     */
    public static BrowserCore screen;
    public static boolean delayedRefresh;
    public static boolean smallScreen;
    public static boolean ignoreStartPage;
    public static boolean touchMode;
    public static boolean slideActive;
    public static boolean translucencySupported;
    public static boolean noShadows;
    public static String startPage;
    public static Vector bookmarks;
    public static Vector externalUrls;
    /**
     * Each element is an Object[] with a String at [0] and a String or null at [1], the pair that
     * pageChanged serializes.
     */
    public static Vector visited;
    public static int retryCount;
    public static int scrollbarSize = 9;
    public static int leftSoftKey;
    public static int rightSoftKey;
    public static Image shadowTopRight;
    public static Image shadowRight;
    public static Image shadowBottomRight;
    public static Image shadowBottom;
    public static Image shadowBottomLeft;
    public static byte[] state;
    public static byte[] initialState;
    public static byte[] key;
    public static int[] pendingIds;
    public static int[] pendingSizes;
    public static byte[] pendingData;
    // filled by TableHolder.cinitclone()
    public static int[] roundConstants;
    public static int[] colors;
    public static int[] frameColors;
    public static String[] strings;

    static {
        new TableHolder();
    }

    /**
     * Returns data[8] only when the array has more than eight slots, that slot is non-null and its
     * state is 5; a non-Page object there throws ClassCastException.
     */
    public static Page findPage(Object[] data) {
        if (data.length > 8 && data[8] != null && ((Page) data[8]).state == 5) {
            return (Page) data[8];
        }
        return null;
    }

    /* op:N gives N, any other address -1. */
    public static int commandOf(String url) {
        // "op:abc" throws NumberFormatException, which is swallowed, and null fails hasPrefix;
        // both give -1.
        if (hasPrefix(url, "op:")) {
            try {
                return Integer.parseInt(url.substring(3));
            } catch (NumberFormatException e) {
            }
        }
        return -1;
    }

    public static boolean hasPrefix(String s, String prefix) {
        return s != null && s.startsWith(prefix);
    }

    /**
     * "dialog:op:102" becomes "op:102"; with no colon indexOf is -1 and the whole string comes
     * back.
     */
    public static String stripPrefix(String s) {
        return s.substring(s.indexOf(':') + 1);
    }

    public static Object[] bookmarkAt(int index) {
        return (Object[]) bookmarks.elementAt(index);
    }

    public static void deleteStore(String name) {
        try {
            RecordStore.deleteRecordStore(name);
        } catch (Throwable t) {
            // no such store
        }
    }

    public static void addRecord(RecordStore store, byte[] data) throws RecordStoreException {
        store.addRecord(data, 0, data.length);
    }

    public static String getString(int id) {
        return id < strings.length && strings[id] != null ? strings[id] : "";
    }

    public static String getProperty(String name) {
        return BrowserCore.midlet != null ? BrowserCore.midlet.getAppProperty(name) : null;
    }

    public static boolean debug() {
        return getProperty("debug") != null;
    }

    public static void showOptions() {
        screen.load("dialog:op:102");
    }

    /* Lays the panels out, keeps the visited list as bytes and repaints. */
    public static void pageChanged() {
        // A null second field is written as "", and entry[0] must be a non-null String because
        // writeUTF cannot encode null.
        Vector panels = screen.panels;
        for (int i = 0; i < panels.size(); i++) {
            ((Panel) panels.elementAt(i)).layout();
        }
        Bootstrap out = new Bootstrap();
        java.io.DataOutputStream data = new java.io.DataOutputStream(out);
        try {
            for (int i = 0; i < visited.size(); i++) {
                Object[] entry = (Object[]) visited.elementAt(i);
                data.writeUTF((String) entry[0]);
                data.writeUTF(entry[1] != null ? (String) entry[1] : "");
            }
        } catch (java.io.IOException e) {
            // a byte array does not fail
        }
        // The fresh bytes replace BrowserCore.savedState, which destroyApp writes under "h1".
        BrowserCore.savedState = out.toByteArray();
        screen.repaint();
    }

    /* Eases value from start (at startTime) to end over 300 ms; slideActive stays set while it moves. */
    public static int ease(int value, int end, int start, int startTime) {
        // The time is truncated to int, so startTime must come from the same (int)
        // System.currentTimeMillis() cast.
        int elapsed = (int) System.currentTimeMillis() - startTime;
        if (value == end || elapsed >= 300) {
            return end;
        }
        slideActive = true;
        int left = 300 - elapsed;
        // Quadratic ease-out with 90000 = 300 squared: start 0, end 100 and elapsed 150 give 100 -
        // 100*150*150/90000 = 75, three quarters of the way at half time; the long product keeps
        // large spans from overflowing.
        return end + (int) ((long) (start - end) * left * left / 90000);
    }

    public static void fillRect(Graphics g, int x, int y, int width, int height, int color) {
        g.setColor(color);
        g.fillRect(x, y, width, height);
    }

    public static void clip(Graphics g, int x, int y, int width, int height) {
        g.setClip(x, y, width, height);
    }

    public static void resetClip(Graphics g) {
        g.setClip(0, 0, screen.getWidth(), screen.getHeight());
    }

    public static void fillGradient(Graphics g, int x, int y, int width, int height, int top, int bottom) {
        for (int i = 0; i < height; i++) {
            int color = 0;
            for (int shift = 0; shift < 24; shift += 8) {
                int a = top >> shift & 0xFF;
                // Only bits 0 to 23 are blended, so alpha is dropped, and << binds looser than +
                // so the whole blended channel is shifted into place; for height 3 and a channel
                // going 0 to 255, row 1 gets 255*1/2 = 127, and Math.max keeps height 1 from
                // dividing by zero.
                color |= a + ((bottom >> shift & 0xFF) - a) * i / Math.max(height - 1, 1) << shift;
            }
            fillRect(g, x, y + i, width, 1, color);
        }
    }

    public static void fillTranslucent(Graphics g, int x, int y, int width, int height, int argb) {
        int[] row = new int[width];
        for (int i = 0; i < width; i++) {
            row[i] = argb;
        }
        for (int i = 0; i < height; i++) {
            g.drawRGB(row, 0, width, x, y + i, width, 1, true);
        }
    }

    public static void drawThumb(Graphics g, int x, int y, int width, int height) {
        fillRect(g, x + 1, y, width - 1, height, colors[17]);
        g.setColor(colors[16]);
        g.drawRect(x, y, width - 1, height - 1);
    }

    public static boolean intersects(int x, int y, int width, int height, int x2, int y2, int width2, int height2) {
        // Comparisons are strict, so touching rectangles such as (0,0,10,10) and (10,0,5,5) fail
        // at 10 < 10 and do not intersect.
        return x < x2 + width2 && x2 < x + width && y < y2 + height2 && y2 < y + height;
    }

    public static void setKey(byte[] bytes, int length) {
        key = new byte[length];
        System.arraycopy(bytes, 0, key, 0, length);
    }

    public static byte[] decodeKey(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            // An odd trailing digit is dropped and "ff" becomes (byte) -1; a non-hex pair throws
            // NumberFormatException.
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    public static void putInt(int value, byte[] out, int offset) {
        // Big-endian: 0x01020304 becomes 01 02 03 04 in out[offset] to out[offset + 3].
        out[offset] = (byte) (value >>> 24);
        out[offset + 1] = (byte) (value >>> 16);
        out[offset + 2] = (byte) (value >>> 8);
        out[offset + 3] = (byte) value;
    }

    /* SHA-256: Sigma1(e) + Ch(e, f, g). */
    public static int sigma1Ch(int e, int f, int g) {
        // Pairs like e >>> 6 | e << 26 rotate right by 6, and int addition wraps modulo 2^32 as
        // the hash needs.
        return ((e >>> 6 | e << 26) ^ (e >>> 11 | e << 21) ^ (e >>> 25 | e << 7)) + (e & f ^ ~e & g);
    }

    /* SHA-256: Sigma0(a) + Maj(a, b, c). */
    public static int sigma0Maj(int a, int b, int c) {
        return ((a >>> 2 | a << 30) ^ (a >>> 13 | a << 19) ^ (a >>> 22 | a << 10)) + (a & b ^ a & c ^ b & c);
    }

    public void pauseApp() {
        paused = true;
    }

    public void startApp() {
        BrowserCore.midlet = this;
        BrowserCore.display = Display.getDisplay(this);
        // paused tells a resume from a first start, and started stops a second BrowserCore from
        // being built.
        if (paused) {
            paused = false;
        } else if (!BrowserCore.started) {
            BrowserCore.started = true;
            new BrowserCore();
        }
    }

    public void destroyApp(boolean unconditional) {
        BrowserCore.destroyed = true;
        if (BrowserCore.worker != null) {
            Storage.write("h1", BrowserCore.savedState);
            BrowserCore.worker.timer.cancel();
        }

        if (BrowserCore.isFlagged()) {
            // For example, flagIndex 3 masks with ~8, clearing only that bit before
            // Storage.commit() runs.
            BrowserCore.flags = (short)(BrowserCore.flags & ~(1 << BrowserCore.flagIndex));
            Storage.commit();
        }

        BrowserCore.started = false;
    }
}
