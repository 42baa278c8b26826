/*
 * Sets up and drives the browser's one full-screen canvas. The constructor reads saved settings,
 * bookmarks, recent addresses and the visited list from record stores, and builds shadow images
 * when the display has partial alpha. It then pushes the main panel, sets this run's bit in flags,
 * calls Storage.commit, starts a 40 ms timer and loads a first page. Panels form a stack in
 * panels: paint draws them from bottom to top, while keys and most pointer events go to the
 * topmost, and drag and release events follow the panel kept in pressed. cinitclone resets the
 * shared static state and clears drops it.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * The screen: a full-screen Canvas with a title bar, the panels (main panel first, popups,
 * dialogs and overlays above it) and a soft-key bar. It sends keys and pointer events to the top
 * panel and keeps the life-cycle state of the MIDlet.
 */
public final class BrowserCore extends Canvas {
    /**
     * The running MIDlet; softKey calls its destroyApp and notifyDestroyed when Exit is chosen.
     */
    public static Browser midlet;
    /**
     * Must be set before the constructor runs, which reads its alpha levels and makes this canvas
     * current.
     */
    public static Display display;
    public static boolean started;
    public static boolean destroyed;
    /**
     * Assigned as the constructor's last step, so it is still null while the first loads are being
     * started.
     */
    public static BrowserCore worker;
    public static byte[] savedState;
    /**
     * A bit set read back from the settings record; the constructor tests bit flagIndex and then
     * sets it.
     */
    public static short flags;
    public static int flagIndex;

    /**
     * Shared with DelayedTask and Page for scheduled work; one repeating kind 0 task runs on it
     * every 40 ms.
     */
    public Timer timer;
    /**
     * Stack of Panel objects. Index 0 is the main panel, which closePanel never removes, and the
     * last element is the top panel that gets keys.
     */
    public Vector panels = new Vector();
    /**
     * Panel that accepted the current pointer press, or null between gestures; drags and the
     * release go to it even if the stack changes meanwhile.
     */
    public Panel pressed;
    public int titleBarHeight;
    public int softKeyBarHeight;
    /**
     * Lowest y the panels may use: the screen height minus the soft-key bar, or the full height
     * while the bars are hidden.
     */
    public int bottomLimit;
    /**
     * Read after each handled key; when set, the two bars are shown or hidden together.
     */
    public boolean fullScreenRequested;
    private boolean barsHidden;
    /**
     * Between onLoadStart and onLoadEnd the title is drawn with a leading "* ".
     */
    private boolean loading;
    private final Font barFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);

    static {
        Static.regClass(3);
        // cinitclone puts every static field here and the shared Browser lists back to their start
        // values.
        cinitclone();
    }

    public BrowserCore() {
        // Set first, so the panels and loads created below can already reach this screen through
        // Browser.screen.
        Browser.screen = this;
        // Done before any getHeight call, so that bottomLimit below is measured in full-screen
        // mode.
        setFullScreenMode(true);
        // Each bar is one line of the bold small font plus 2 pixels above and below; a 14-pixel
        // font gives bars 18 pixels high.
        titleBarHeight = softKeyBarHeight = barFont.getHeight() + 4;
        bottomLimit = getHeight() - softKeyBarHeight;
        // The settings record holds, in this order, the start page as UTF, the small-screen
        // boolean and the flags short; with no record the cinitclone defaults stay.
        Vector settings = Panel.readRecords("settings");
        if (settings.size() > 0 && settings.elementAt(0) != null) {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream((byte[]) settings.elementAt(0)));
            try {
                Browser.startPage = in.readUTF();
                Browser.smallScreen = in.readBoolean();
                flags = in.readShort();
            } catch (IOException e) {
                // a damaged record leaves the defaults
            }
        }
        // Field counts per store: bm keeps url, title and status, eurls only url strings, h1 url
        // and title.
        Browser.bookmarks = readEntries("bm", 3);
        Browser.externalUrls = readEntries("eurls", 1);
        Browser.visited = readEntries("h1", 2);
        Browser.touchMode = hasPointerEvents();
        // More than two alpha levels means partial translucency is available, which the shadow
        // images need.
        Browser.translucencySupported = display.numAlphaLevels() > 2;
        if (Browser.translucencySupported) {
            Browser.shadowTopRight = shadow(4, 4, 2);
            Browser.shadowRight = shadow(4, 1, 0);
            Browser.shadowBottomRight = shadow(4, 4, 0);
            Browser.shadowBottom = shadow(1, 4, 0);
            Browser.shadowBottomLeft = shadow(4, 4, 1);
        }
        // The main panel, mode 1 with no parent, becomes index 0 before anything can load.
        panels.addElement(new Panel(1, null));
        // Tested before the bit is set below, so the result reflects only the flags read from
        // storage.
        if (isFlagged()) {
            // the last run did not end normally
            Browser.ignoreStartPage = true;
        }
        flags = (short) (flags | 1 << flagIndex);
        Storage.commit();
        display.setCurrent(this);
        timer = new Timer();
        // A 40 ms delay and period; the task does work only while Browser.slideActive is set.
        timer.schedule(new DelayedTask(0), 40, 40);
        // With a start page, op:80 is shown first, and a kind 80 task loads the start page 2
        // seconds later if the main panel's page then still has command 'P'.
        if (Browser.startPage != null && Browser.startPage.length() > 0) {
            load("op:80");
            if (!Browser.ignoreStartPage) {
                timer.schedule(new DelayedTask(80), 2000);
            }
        } else {
            load(Browser.getString(65));
        }
        worker = this;
    }

    /* Entries of a store: url, then title, then a status byte, as many fields as given. */
    private static Vector readEntries(String name, int fields) {
        Vector entries = new Vector();
        Vector records = Panel.readRecords(name);
        // Reading stops at the first null record, so any records after it are skipped.
        for (int i = 0; i < records.size() && records.elementAt(i) != null; i++) {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream((byte[]) records.elementAt(i)));
            try {
                while (in.available() > 0) {
                    Object[] entry = new Object[9];
                    entry[0] = in.readUTF();
                    // A one-field store yields the url strings themselves rather than Object
                    // arrays.
                    if (fields == 1) {
                        entries.addElement(entry[0]);
                        continue;
                    }
                    entry[1] = in.readUTF();
                    if (fields == 3) {
                        // The status goes to slot 5, the slot that Page.byteAt and saveBookmarks
                        // use.
                        entry[5] = new Byte(in.readByte());
                    }
                    entries.addElement(entry);
                }
            } catch (IOException e) {
                // the rest of a damaged record is dropped
            }
        }
        return entries;
    }

    /* A 4-pixel shadow piece; kind 1 fades in from the left, 2 from the top. */
    private static Image shadow(int width, int height, int kind) {
        int[] argb = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // The fade distance is 0 to 3; a 1-pixel-wide or 1-pixel-high piece keeps distance
                // 0 across that side. Alpha is (4-fx)*(4-fy)*3 over black: a kind 0 4x4 piece
                // gives 48 at its top-left pixel and 3 at its bottom-right.
                int fx = kind == 1 ? 3 - x : width > 1 ? x : 0;
                int fy = kind == 2 ? 3 - y : height > 1 ? y : 0;
                argb[y * width + x] = (4 - fx) * (4 - fy) * 3 << 24;
            }
        }
        return Image.createRGBImage(argb, width, height, true);
    }

    public static boolean isFlagged() {
        // With flagIndex 0 this tests the lowest bit, value 1.
        return (flags & 1 << flagIndex) != 0;
    }

    public boolean hasTitleBar() {
        return !barsHidden;
    }

    public boolean hasSoftKeyBar() {
        return !barsHidden;
    }

    private Panel top() {
        // Never empty, since the main panel is added in the constructor and closePanel never
        // removes it.
        return (Panel) panels.lastElement();
    }

    public void load(String url) {
        ((Panel) panels.elementAt(0)).execute(url, null, null);
    }

    public void openMenu() {
        // Opens op:109 in a new mode 2 panel whose parent is the present top panel.
        openPanel("op:109", null, 2, top());
    }

    public void openPanel(String url, String baseUrl, int mode, Panel parent) {
        Panel panel = new Panel(mode, parent);
        // Pushed before execute, so the new panel is already the top one while its page loads.
        panels.addElement(panel);
        panel.execute(url, null, baseUrl);
        Browser.pageChanged();
    }

    /* Removes the panel and every panel above it; the main panel stays. */
    public void closePanel(Panel panel) {
        int index = panels.indexOf(panel);
        // Index 0 (the main panel) and -1 (not on the stack) change nothing. setSize truncates:
        // closing A in [main, A, B] leaves [main].
        if (index > 0) {
            panels.setSize(index);
            Browser.pageChanged();
        }
    }

    public void onLoadStart() {
        loading = true;
        repaint();
    }

    public void onLoadEnd() {
        loading = false;
        // the visited list has changed after the last pageChanged
        Browser.pageChanged();
    }

    protected void paint(Graphics g) {
        int width = getWidth();
        int height = getHeight();
        Browser.resetClip(g);
        for (int i = 0; i < panels.size(); i++) {
            Panel panel = (Panel) panels.elementAt(i);
            // A panel's page is painted only from state 4 on, once it is laid out; the clip is
            // reset after each panel so that one panel's clip cannot cut off the next.
            panel.drawContent(g);
            if (panel.current != null && panel.current.state >= 4) {
                panel.paint(g);
            }
            Browser.resetClip(g);
        }
        g.setFont(barFont);
        // The top panel's updateSoftKeys runs before Browser.leftSoftKey and Browser.rightSoftKey
        // are read for the labels below.
        top().updateSoftKeys();
        if (hasTitleBar()) {
            Page page = ((Panel) panels.elementAt(0)).current;
            // The title bar shows the main page's title, its url when the title is empty, or
            // nothing when there is no page.
            String title = page == null ? "" : page.title != null && page.title.length() > 0 ? page.title : page.url;
            Browser.fillGradient(g, 0, 0, width, titleBarHeight, Browser.frameColors[0], Browser.frameColors[1]);
            g.setColor(Browser.frameColors[2]);
            g.drawString(loading ? "* " + title : title, 2, 2, Graphics.TOP | Graphics.LEFT);
        }
        if (hasSoftKeyBar()) {
            int y = height - softKeyBarHeight;
            Browser.fillGradient(g, 0, y, width, softKeyBarHeight, Browser.frameColors[0], Browser.frameColors[1]);
            g.setColor(Browser.frameColors[2]);
            g.drawString(Browser.getString(Browser.leftSoftKey), 2, y + 2, Graphics.TOP | Graphics.LEFT);
            g.drawString(Browser.getString(Browser.rightSoftKey), width - 2, y + 2, Graphics.TOP | Graphics.RIGHT);
        }
    }

    protected void keyPressed(int keyCode) {
        key(keyCode, 0);
    }

    protected void keyRepeated(int keyCode) {
        key(keyCode, 1);
    }

    private void key(int keyCode, int repeating) {
        Panel panel = top();
        // Key codes -6 and -7 are treated as the left and right soft keys, and they work even
        // while the top page is still loading.
        if (keyCode == -6 || keyCode == -7) {
            softKey(keyCode == -6 ? Browser.leftSoftKey : Browser.rightSoftKey);
            return;
        }
        // Every other key is ignored until the top page has reached state 4.
        if (panel.current == null || panel.current.state < 4) {
            return;
        }
        // Printable codes from 32 up, and -8, go to a focused input field as text.
        if ((keyCode >= 32 || keyCode == -8) && panel.current.inputFocused()) {
            panel.sendKey(keyCode);
        } else {
            int action = 0;
            try {
                // Number keys pass on their own code as the action; other codes map through
                // getGameAction, which throws IllegalArgumentException for a code that is not a
                // key.
                action = keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9 ? keyCode : getGameAction(keyCode);
            } catch (IllegalArgumentException e) {
                // not a key of this phone
            }
            if (action != 0) {
                panel.handleAction(action, repeating);
            }
        }
        // Checked after the action has run, so an action that sets the request toggles both bars,
        // moves bottomLimit and relays out the pages through pageChanged.
        if (fullScreenRequested) {
            fullScreenRequested = false;
            barsHidden = !barsHidden;
            bottomLimit = getHeight() - (barsHidden ? 0 : softKeyBarHeight);
            Browser.pageChanged();
        }
        repaint();
    }

    /* Runs a soft key: its link is the string after its label; 18 is Exit. */
    private void softKey(int id) {
        // Exit runs destroyApp, then Static.restart, then notifyDestroyed, and handles no further
        // input.
        if (id == 18) {
            midlet.destroyApp(true);
            new Static().restart();
            midlet.notifyDestroyed();
            return;
        }
        Panel panel = top();
        // The target string sits at the label id plus one, and the top page's url is passed as its
        // base URL.
        panel.execute(Browser.getString(id + 1), null, panel.current != null ? panel.current.url : null);
        repaint();
    }

    protected void pointerPressed(int x, int y) {
        Panel panel = top();
        // A tap in the soft-key bar counts as the left soft key on the left half of the screen and
        // as the right one on the right half.
        if (hasSoftKeyBar() && y >= getHeight() - softKeyBarHeight) {
            softKey(x < getWidth() / 2 ? Browser.leftSoftKey : Browser.rightSoftKey);
        } else if (!panel.contains(x, y) && panels.size() > 1) {
            closePanel(panel);
        } else if (panel.current != null && panel.current.state >= 4) {
            // A press is only taken by a page that is laid out; pressed then routes the gesture's
            // drags and release to that panel.
            pressed = panel;
            panel.onPress(x, y);
        }
        repaint();
    }

    protected void pointerDragged(int x, int y) {
        if (pressed != null) {
            pressed.onDrag(x, y);
            repaint();
        }
    }

    protected void pointerReleased(int x, int y) {
        Panel panel = pressed;
        // Cleared before onRelease runs; a release with no recorded press is ignored.
        pressed = null;
        if (panel != null) {
            panel.onRelease(x, y);
            repaint();
        }
    }

    public static void cinitclone() {
        started = false;
        destroyed = false;
        worker = null;
        savedState = null;
        flags = 0;
        flagIndex = 0;
        Browser.screen = null;
        Browser.visited = new Vector();
        Browser.bookmarks = new Vector();
        Browser.externalUrls = new Vector();
        Browser.startPage = null;
        Browser.smallScreen = false;
        Browser.ignoreStartPage = false;
        Browser.delayedRefresh = false;
        Browser.retryCount = 0;
        // Both state arrays hold 16 bytes, the size Page.run writes to the server and copies back
        // from each response.
        Browser.state = new byte[16];
        Browser.initialState = new byte[16];
    }

    public static void clears() {
        // After this the shared lists are null, so cinitclone must run again before the screen is
        // built.
        worker = null;
        savedState = null;
        Browser.screen = null;
        Browser.visited = null;
        Browser.bookmarks = null;
        Browser.externalUrls = null;
    }
}
