/*
 * Holds one page of a panel: its markup is either fetched from the page server by an HTTP POST on
 * its own thread or generated for an internal command, then parsed into elements, laid out, moved
 * to a saved position and marked ready through states 4 and 5. layout fills each element's box,
 * paintContent draws the boxes inside the clip, and paintForeground and paintOverlay add the focus
 * frame and the caret. Keys and pointer events arrive through moveFocus, activate, keyPressed and
 * the pointer methods; they scroll within contentWidth by contentHeight, move the focus index, or
 * call panel.execute for links, fields and forms. Changed regions pile up in the changed fields
 * until updateDirty hands them to the panel.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/*
 * A page of a panel: the markup from the page server or built here for an internal page (op:N),
 * its layout, painting, scrolling, focus and fields. Elements are Object[] {int[] {kind, x, y,
 * width, height}, String[] fields, Vector wrapped lines}.
 */
public final class Page implements Runnable {
    public String url;
    public String title;
    public String baseUrl;
    public String postData;
    /**
     * Values used: 1 remote load started, 2 and 3 response under way, 4 and 5 set one after the
     * other by build, 6 failed, 7 cancelled, after which setState no longer changes anything.
     */
    public int state;
    /**
     * Sent to the server as bit 2 of the request's flags byte.
     */
    public boolean toggleImages;
    public boolean autoFocus;
    /**
     * Set only by the letter h on an F line.
     */
    public boolean excludeFromHistory;
    /**
     * Set by the letter v on an F line, and always set for internal pages.
     */
    public boolean excludeFromVisited;
    /**
     * True when the new page has the current page's url, or when the current page is the 'H'
     * internal page.
     */
    public boolean replacesEntry;
    /**
     * Both soft keys stay at -1 unless a K line sets them.
     */
    public int leftSoftKey = -1;
    public int rightSoftKey = -1;
    /**
     * The options chosen on a many-choice list, each stored under its own value.
     */
    public Hashtable selections = new Hashtable();
    public int contentWidth;
    public int contentHeight;
    /**
     * The dirty fields are filled only by updateDirty, in panel coordinates.
     */
    public int dirtyX;
    public int dirtyY;
    public int dirtyWidth;
    public int dirtyHeight;

    private final Panel panel;
    private Vector elements = new Vector();
    private boolean subPage;
    /**
     * Starts as the opposite of Browser.smallScreen; switchView flips it. A wide page is laid out
     * at twice the panel's content width.
     */
    private boolean wide;
    /**
     * The width used by the last layout; attach compares it with targetWidth.
     */
    private int layoutWidth;
    /**
     * {scrollX, scrollY, focusX, focusY} taken from an entry; restore applies it once and then
     * sets it to null.
     */
    private int[] position;
    private int scrollX;
    private int scrollY;
    /**
     * Index into elements, or -1 when nothing is focused.
     */
    private int focus = -1;
    /**
     * When set, up and down move the focus rather than scroll, and the focus frame is drawn.
     */
    private boolean focusMode;
    /**
     * The page whose focused field opened this editor; commit writes the result back to it.
     */
    private Page source;
    private HttpConnection connection;
    private int pressX;
    private int pressY;
    private int lastX;
    private int lastY;
    private int velocityX;
    private int velocityY;
    /**
     * Set once a press moves more than 6 pixels, which turns the gesture from a tap into a scroll.
     */
    private boolean dragged;
    // content changed since the last updateDirty, in page coordinates
    private int changedX;
    private int changedY;
    private int changedRight;
    private int changedBottom;

    public Page(Panel panel) {
        this.panel = panel;
        wide = !Browser.smallScreen;
    }

    public boolean isInternal() {
        // commandOf yields 0 or more for internal urls.
        return Browser.commandOf(url) >= 0;
    }

    public boolean isSubPage() {
        return subPage;
    }

    private void setState(int newState) {
        // Once state is 7, later calls, including those from the loader thread, change nothing and
        // notify no one.
        if (state != 7) {
            state = newState;
            panel.onStateChanged(this);
        }
    }

    /* Starts loading; keepPosition shows the page at its entry's position once laid out. */
    public void load(String postData, boolean keepPosition) {
        this.postData = postData;
        if (!keepPosition) {
            // The position from an entry is kept only when keepPosition is true.
            position = null;
        }
        Page current = panel.current;
        replacesEntry = current != null && (url.equals(current.url) || Browser.commandOf(current.url) == 'H');
        // Internal pages are built at once on the calling thread; remote pages start at state 1
        // and load on a new thread.
        if (isInternal()) {
            excludeFromVisited = true;
            build(internalMarkup(Browser.commandOf(url)));
        } else {
            setState(1);
            new Thread(this).start();
        }
    }

    /* Loads a remote page: request to the page server, then the session state and the markup. */
    public void run() {
        try {
            // This one url runs Panel.resetState before the request is made.
            if ("server:reset".equals(url)) {
                Panel.resetState();
            }
            // Every remote page is requested from the url in property "server", as a POST.
            connection = (HttpConnection) Connector.open(Browser.getProperty("server"));
            connection.setRequestMethod(HttpConnection.POST);
            // The request body is the 16 state bytes, then url, base url and post data as UTF
            // (empty when null), a flags byte and the panel width. Small screen without images
            // gives flags 1.
            DataOutputStream out = connection.openDataOutputStream();
            out.write(Browser.state);
            out.writeUTF(url);
            out.writeUTF(baseUrl != null ? baseUrl : "");
            out.writeUTF(postData != null ? postData : "");
            out.writeByte((Browser.smallScreen ? 1 : 0) | (toggleImages ? 2 : 0));
            out.writeShort(panel.contentWidth);
            out.close();
            DataInputStream in = connection.openDataInputStream();
            byte[] session = new byte[16];
            // readFully throws when fewer than 16 bytes arrive, which ends in the failure branch
            // below.
            in.readFully(session);
            setState(2);
            Panel keyStream = new Panel();
            // The keyed stream for InputFeeder starts from Browser.key; the session bytes also
            // replace Browser.state, so the next request sends them back.
            keyStream.startHmac(Browser.key);
            System.arraycopy(session, 0, keyStream.innerPad, 0, 16);
            System.arraycopy(session, 0, Browser.state, 0, 16);
            setState(3);
            DeflateInflater inflater = new DeflateInflater(32768);
            inflater.feeder = new InputFeeder(in, inflater, keyStream);
            Bootstrap markup = new Bootstrap(4096);
            try {
                for (;;) {
                    // When the buffer is full, writing one byte makes room for more and setCount
                    // then drops that byte, so only the capacity changes.
                    if (markup.size() == markup.getBuffer().length) {
                        markup.write(0);
                        markup.setCount(markup.size() - 1);
                    }
                    int count = inflater.inflate(markup.getBuffer(), markup.size(), markup.getBuffer().length - markup.size());
                    // A count of 0 means the inflater needs input, so the feeder reads and unmasks
                    // the next chunk.
                    if (count > 0) {
                        markup.setCount(markup.size() + count);
                    } else {
                        inflater.feeder.run();
                    }
                }
            } catch (RuntimeException end) {
                // the feeder has reached the end of the data
            }
            in.close();
            String text = new String(markup.getBuffer(), 0, markup.size(), "UTF-8");
            // All page markup begins with a '#' title line.
            if (!text.startsWith("#")) {
                throw new IOException("not a page");
            }
            build(text);
            // A success resets the count, so a later failure is retried automatically again.
            Browser.retryCount = 0;
        } catch (Throwable t) {
            // A cancelled load ends quietly, without the failure page or a retry.
            if (state != 7) {
                setState(6);
                // The failed page is kept for DelayedTask.runNow and the 'H' page. A retry is
                // scheduled 3 seconds later only while retryCount is below 3, and runNow
                // increments it, so at most 3 automatic retries follow each other. The main panel
                // goes to op:72 in every case.
                DelayedTask.failed = this;
                if (Browser.retryCount < 3) {
                    Browser.screen.timer.schedule(new DelayedTask(72), 3000);
                }
                Browser.screen.load("op:72");
            }
        }
        // Runs on both paths; cancelConnection ignores any error, for example when no connection
        // was opened.
        cancelConnection();
    }

    private void cancelConnection() {
        try {
            connection.close();
        } catch (Throwable t) {
            // not open
        }
    }

    public void cancel() {
        // After this setState ignores every call, so the loader thread can no longer move the page
        // forward.
        state = 7;
        panel.onStateChanged(this);
        cancelConnection();
    }

    private void build(String markup) {
        // restore needs the boxes that layout fills, and the states follow only once the page can
        // be painted.
        parse(markup);
        layout();
        restore();
        setState(4);
        setState(5);
    }

    /* The markup of an internal page: built here, or a section of the pages resource. */
    private String internalMarkup(int command) {
        // Markup lines are a kind character followed by fields split by '|'; see parse.
        StringBuffer sb = new StringBuffer();
        Page page = panel.current;
        Page form = panel.parent != null ? panel.parent.current : null;
        switch (command) {
        case 'h':
            // Bookmarks whose status is 'R' are left off, and each of the others links to
            // bookmark: followed by its index.
            sb.append("#Home\nFa\nK2\nIaddress||ext:\n");
            for (int i = 0; i < Browser.bookmarks.size(); i++) {
                Object[] data = Browser.bookmarkAt(i);
                if (byteAt(data, 5) != 'R') {
                    sb.append("Lbookmark:" + i + "|" + data[1] + "\n");
                }
            }
            return sb + "Loverlay:op:86|History\nLoverlay:op:85|Recent addresses\nLop:79|Settings";
        case '$': {
            // The parent panel's chosen bookmark; with none, only a text line is shown.
            int index = panel.parent.bookmarkIndex();
            if (index < 0) {
                return "#Bookmark\nK6|12\nTNo bookmark chosen";
            }
            // Moves are offered only where possible: with 3 bookmarks, index 2 gets Move up only.
            if (index > 0) {
                sb.append("Lop:98|Move up\n");
            }
            if (index < Browser.bookmarks.size() - 1) {
                sb.append("Lop:99|Move down\n");
            }
            return "#Bookmark\nK6|12\n" + sb + "Ldialog:op:101|Edit\nLalert:op:100|Delete";
        }
        case 'V':
            // Walks from the end, so the newest visited entry comes first; entries with an empty
            // title show their url.
            for (int i = Browser.visited.size() - 1; i >= 0; i--) {
                Object[] data = (Object[]) Browser.visited.elementAt(i);
                String text = data[1] != null && ((String) data[1]).length() > 0 ? (String) data[1] : (String) data[0];
                sb.append("Lhistory:" + i + "|" + text + "\n");
            }
            return "#History\nK6|12\n" + sb + "Lalert:op:40|Clear history";
        case 'U':
            for (int i = 0; i < Browser.externalUrls.size(); i++) {
                sb.append("\nLext:" + Browser.externalUrls.elementAt(i) + "|" + Browser.externalUrls.elementAt(i));
            }
            return "#Recent addresses\nK6|12" + sb;
        case 'v': {
            // Field layout of a list: name, current value, then value and label pairs. With {"c",
            // "b", "a", "A", "b", "B"} a one-choice list gives lines "La|A" and "Lb|B".
            String[] field = form.fields(form.focus);
            boolean many = form.kind(form.focus) == 'M';
            for (int i = 2; i + 1 < field.length; i += 2) {
                if (many) {
                    if (isChosen(field[1], field[i])) {
                        selections.put(field[i], field[i]);
                    }
                    // Each option links to op:121 and carries its value as a third field, so
                    // layout reserves a check box for it.
                    sb.append("Lop:121|" + field[i + 1] + "|" + field[i] + "\n");
                } else {
                    sb.append("L" + field[i] + "|" + field[i + 1] + "\n");
                }
            }
            return "#" + field[0] + "\nFa\nK6|12\n" + sb + (many ? "Lop:119|OK\n" : "") + "Lop:120|Cancel";
        }
        case 'I':
            // Remembered so that commit can write the edited text into this page's focused field.
            source = page;
            return "#Edit\nFas\nItext|" + page.fields(page.focus)[1] + "\nLop:122|OK\nLop:82|Back";
        case 'e': {
            Object[] data = Browser.bookmarkAt(panel.parent.bookmarkIndex());
            return "#Edit bookmark\nK6|12\nTTitle\nItitle|" + data[1] + "\nTAddress\nIaddress|" + data[0] + "\nLop:122|OK\nLop:120|Cancel";
        }
        case 'f':
            return "#Settings\nK6|12\nTStart page\nIstart|" + (Browser.startPage != null ? Browser.startPage : "")
                + "\nSsmall|" + (Browser.smallScreen ? "1" : "0") + "|1|Small screen|0|Wide pages\nLop:122|Apply\nLop:120|Cancel";
        case 'Z':
            return "#Add bookmark\nK6|12\nTTitle\nItitle|" + (form.title != null ? form.title : form.url)
                + "\nTAddress\nIaddress|" + form.url + "\nLop:122|Add\nLop:120|Cancel";
        case 'H':
            return "#Cannot load\nFs\nTThe page " + (DelayedTask.failed != null ? DelayedTask.failed.url : "")
                + " could not be loaded.\nLop:119|Retry now\nLop:82|Back";
        }
        // Other commands are read from the /pages resource: a section starts at a line "=" plus
        // the command character and runs up to the next line starting with '='. start + 3 skips
        // '=', the character and the newline; with no section the page is only a title line
        // showing the url.
        String pages = TableHolder.readText("/pages");
        int start = pages.indexOf("=" + (char) command + "\n");
        if (start < 0) {
            return "#" + url;
        }
        int end = pages.indexOf("\n=", start + 3);
        return pages.substring(start + 3, end < 0 ? pages.length() : end);
    }

    private static boolean isChosen(String value, String option) {
        // Chosen values are separated by NUL characters; wrapping both strings in NUL matches
        // whole values only, so option "b" is not found in "ab\0c".
        return ("\0" + value + "\0").indexOf("\0" + option + "\0") >= 0;
    }

    private void parse(String markup) {
        elements = new Vector();
        int end;
        // Lines split at '\n'; empty lines are skipped.
        for (int start = 0; start < markup.length(); start = end + 1) {
            end = markup.indexOf('\n', start);
            if (end < 0) {
                end = markup.length();
            }
            String line = markup.substring(start, end);
            if (line.length() == 0) {
                continue;
            }
            char kind = line.charAt(0);
            Vector parts = new Vector();
            int bar;
            // A line "Lx|y" gives the fields {"x", "y"}; a line that is just a kind character
            // gives {""}.
            for (int from = 1; ; from = bar + 1) {
                bar = line.indexOf('|', from);
                parts.addElement(line.substring(from, bar < 0 ? line.length() : bar));
                if (bar < 0) {
                    break;
                }
            }
            String[] fields = new String[parts.size()];
            parts.copyInto(fields);
            if (kind == '#') {
                // The title is the whole rest of the line, bars included.
                title = line.substring(1);
            } else if (kind == 'F') {
                // The letters are searched from index 1, after the 'F'. The |= keeps the true
                // already set for internal pages.
                autoFocus = line.indexOf('a') > 0;
                subPage = line.indexOf('s') > 0;
                excludeFromHistory = line.indexOf('h') > 0;
                excludeFromVisited |= line.indexOf('v') > 0;
                if (line.indexOf('r') > 0) {
                    // Sets the shared Browser flag; creating a kind 12 DelayedTask clears it
                    // again.
                    Browser.delayedRefresh = true;
                }
            } else if (kind == 'K') {
                // parseInt throws on a field that is not a number.
                leftSoftKey = Integer.parseInt(fields[0]);
                if (fields.length > 1) {
                    rightSoftKey = Integer.parseInt(fields[1]);
                }
            } else {
                // Every other kind becomes an element with a zeroed box and no wrapped lines yet.
                elements.addElement(new Object[] {new int[] {kind, 0, 0, 0, 0}, fields, null});
            }
        }
    }

    private int targetWidth() {
        // With panel flag 26 the width is panel.maxWidth less the scrollbar; otherwise a wide page
        // doubles the panel width, 120 giving 240.
        return panel.hasFlag(26) ? panel.maxWidth - Browser.scrollbarSize : wide ? panel.contentWidth * 2 : panel.contentWidth;
    }

    /* Wraps text to the content width and places every element below the one before. */
    private void layout() {
        Font font = Font.getDefaultFont();
        int lineHeight = font.getHeight();
        layoutWidth = targetWidth();
        // 4 pixels of margin on each side.
        int inner = layoutWidth - 8;
        int y = 4;
        int right = 0;
        for (int i = 0; i < elements.size(); i++) {
            int[] box = box(i);
            String[] field = fields(i);
            box[1] = 4;
            box[2] = y;
            switch (box[0]) {
            case 'T':
            case 'L': {
                if (field.length > 2) {
                    // an option of a many-choice list: its check box goes before it
                    box[1] += lineHeight;
                }
                // A text element wraps field 0; a link wraps its label in field 1, or field 0 when
                // it has only one. A check-box option gets a wrap width one line height narrower.
                Vector lines = wrap(font, field[box[0] == 'T' ? 0 : Math.min(1, field.length - 1)], inner - box[1] + 4);
                ((Object[]) elements.elementAt(i))[2] = lines;
                box[3] = 0;
                for (int j = 0; j < lines.size(); j++) {
                    box[3] = Math.max(box[3], font.stringWidth((String) lines.elementAt(j)));
                }
                box[4] = lines.size() * lineHeight;
                break;
            }
            case 'I':
            case 'S':
            case 'M':
                box[3] = inner;
                box[4] = lineHeight + 4;
                break;
            case 'B':
                box[3] = font.stringWidth(field[field.length - 1]) + 8;
                box[4] = lineHeight + 4;
                break;
            case 'G':
                // An image box takes its width from field 0, at most the inner width, and its
                // height from field 1.
                box[3] = Math.min(Integer.parseInt(field[0]), inner);
                box[4] = Integer.parseInt(field[1]);
                break;
            default:
                // Other kinds, such as the 'A' anchors, take no height but keep their y, which
                // anchor jumps read.
                box[4] = 0;
            }
            // A 3-pixel gap follows each visible element: two one-line texts at line height 16 sit
            // at y 4 and y 23.
            y += box[4] + (box[4] > 0 ? 3 : 0);
            right = Math.max(right, box[1] + box[3]);
        }
        // Under panel flag 26 the width shrinks to the widest box plus 4; the height takes one
        // spare pixel.
        contentWidth = panel.hasFlag(26) ? right + 4 : layoutWidth;
        contentHeight = y + 1;
        changed(0, 0, contentWidth, contentHeight);
    }

    private static Vector wrap(Font font, String text, int width) {
        Vector lines = new Vector();
        int start = 0;
        do {
            int end = start;
            while (end < text.length()) {
                int next = text.indexOf(' ', end + 1);
                if (next < 0) {
                    next = text.length();
                }
                // Words are added while the line still fits; the end > start test lets the first
                // word through even when it is too wide.
                if (end > start && font.substringWidth(text, start, next - start) > width) {
                    break;
                }
                end = next;
            }
            // A first word wider than the line is then cut back character by character, never
            // below one character.
            while (end > start + 1 && font.substringWidth(text, start, end - start) > width) {
                end--;
            }
            lines.addElement(text.substring(start, end));
            // Spaces between lines are skipped. The do-while yields one empty line for empty text,
            // so the element still takes one line of height.
            for (start = end; start < text.length() && text.charAt(start) == ' '; start++) {
            }
        } while (start < text.length());
        return lines;
    }

    private int[] box(int i) {
        return (int[]) ((Object[]) elements.elementAt(i))[0];
    }

    private String[] fields(int i) {
        return (String[]) ((Object[]) elements.elementAt(i))[1];
    }

    private int kind(int i) {
        return box(i)[0];
    }

    private boolean focusable(int i) {
        return "LISMB".indexOf(kind(i)) >= 0;
    }

    private void changed(int x, int y, int width, int height) {
        // An empty region (right edge not past left edge) is first reset to the new point, so
        // stale corners are not merged.
        if (changedRight <= changedX) {
            changedX = x;
            changedY = y;
            changedRight = x;
            changedBottom = y;
        }
        changedX = Math.min(changedX, x);
        changedY = Math.min(changedY, y);
        changedRight = Math.max(changedRight, x + width);
        changedBottom = Math.max(changedBottom, y + height);
    }

    private void changed(int i) {
        // An element change marks its whole row across the content width.
        changed(0, box(i)[2], contentWidth, box(i)[4]);
        Browser.screen.repaint();
    }

    /* Hands the content changed since the last call to the panel, moved by x and y. */
    public void updateDirty(int x, int y) {
        // Shifted by x and y: a change spanning x 0..100 and y 20..50 with x=10 and y=30 gives a
        // dirty area at 10,50 of size 100 by 30. The region is then emptied.
        dirtyX = changedX + x;
        dirtyY = changedY + y;
        dirtyWidth = changedRight - changedX;
        dirtyHeight = changedBottom - changedY;
        changedRight = changedX;
    }

    /* What a field shows: the text, the button's label, or the labels of the chosen options. */
    private String text(int i) {
        String[] field = fields(i);
        if (kind(i) == 'I' || kind(i) == 'B') {
            // An input shows its value, or its name when it has no value; a button shows its last
            // field.
            return field[kind(i) == 'I' ? Math.min(1, field.length - 1) : field.length - 1];
        }
        StringBuffer sb = new StringBuffer();
        for (int j = 2; j + 1 < field.length; j += 2) {
            if (isChosen(field[1], field[j])) {
                sb.append(sb.length() > 0 ? ", " : "").append(field[j + 1]);
            }
        }
        return sb.toString();
    }

    public void paintContent(Graphics g, int x, int y) {
        Font font = Font.getDefaultFont();
        int lineHeight = font.getHeight();
        g.setFont(font);
        // The clip is turned into page coordinates, and elements wholly outside it are not drawn.
        int top = g.getClipY() - y;
        int bottom = top + g.getClipHeight();
        for (int i = 0; i < elements.size(); i++) {
            int[] box = box(i);
            if (box[2] + box[4] < top || box[2] > bottom) {
                continue;
            }
            int left = x + box[1];
            int ey = y + box[2];
            String[] field = fields(i);
            switch (box[0]) {
            case 'T':
            case 'L': {
                Vector lines = (Vector) ((Object[]) elements.elementAt(i))[2];
                g.setColor(Browser.colors[box[0] == 'L' ? 1 : 0]);
                for (int j = 0; j < lines.size(); j++) {
                    String line = (String) lines.elementAt(j);
                    g.drawString(line, left, ey + j * lineHeight, Graphics.TOP | Graphics.LEFT);
                    if (box[0] == 'L') {
                        // Each line of a link is underlined along its own width.
                        g.drawLine(left, ey + (j + 1) * lineHeight - 1, left + font.stringWidth(line), ey + (j + 1) * lineHeight - 1);
                    }
                }
                if (field.length > 2) {
                    // The check box sits in the space layout reserved to the left, and is filled
                    // when the option is in selections.
                    g.drawRect(left - lineHeight + 2, ey + 2, lineHeight - 6, lineHeight - 6);
                    if (selections.containsKey(field[2])) {
                        g.fillRect(left - lineHeight + 4, ey + 4, lineHeight - 9, lineHeight - 9);
                    }
                }
                break;
            }
            case 'G':
                Browser.fillRect(g, left, ey, box[3], box[4], Browser.colors[8]);
                g.setColor(Browser.colors[0]);
                g.drawString(field.length > 2 ? field[2] : "", left + 2, ey + 2, Graphics.TOP | Graphics.LEFT);
                break;
            case 'I':
            case 'S':
            case 'M':
            case 'B':
                Browser.fillRect(g, left, ey, box[3], box[4], Browser.colors[7]);
                g.setColor(Browser.colors[3]);
                g.drawRect(left, ey, box[3] - 1, box[4] - 1);
                if (box[0] == 'S' || box[0] == 'M') {
                    // Lists and many-choice fields get a down arrow at the right edge.
                    g.fillTriangle(left + box[3] - 12, ey + 6, left + box[3] - 4, ey + 6, left + box[3] - 8, ey + box[4] - 6);
                }
                g.setColor(Browser.colors[0]);
                g.drawString(text(i), left + 3, ey + 2, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /* The focus mark. */
    public void paintForeground(Graphics g, int x, int y) {
        if (focusMode && focus >= 0) {
            int[] box = box(focus);
            g.setColor(Browser.colors[2]);
            g.drawRect(x + box[1] - 2, y + box[2] - 1, box[3] + 3, box[4] + 1);
        }
    }

    /* The caret of the focused input field. */
    public void paintOverlay(Graphics g, int left, int top) {
        if (inputFocused()) {
            int[] box = box(focus);
            // The caret goes at the end of the shown text, after a 4-pixel inner padding.
            int x = left + box[1] - scrollX + 4 + Font.getDefaultFont().stringWidth(text(focus));
            int y = top + box[2] - scrollY + 2;
            g.setColor(Browser.colors[0]);
            g.drawLine(x, y, x, y + box[4] - 5);
        }
    }

    public int getScrollX() {
        return scrollX;
    }

    public int getScrollY() {
        return scrollY;
    }

    public int getScrollWidth() {
        return contentWidth;
    }

    public int getScrollHeight() {
        return contentHeight;
    }

    public int viewWidth() {
        return panel.contentWidth;
    }

    public int viewHeight() {
        return panel.visibleHeight();
    }

    public int stepX() {
        return viewWidth() / 4;
    }

    public int stepY() {
        return Font.getDefaultFont().getHeight() * 2;
    }

    public int getCursorX() {
        // The cursor points at the bottom-left corner of the focused element, in view coordinates.
        return focus >= 0 ? box(focus)[1] - scrollX : 0;
    }

    public int getCursorY() {
        return focus >= 0 ? box(focus)[2] + box(focus)[4] - scrollY : 0;
    }

    /* Scrolls within the page; keepFocus moves the focus to what is in view when it scrolls out. */
    public void scrollBy(int dx, int dy, boolean keepFocus, boolean repaint) {
        // Clamped to 0 through content size minus view size: with content 300, view 200 and
        // scrollY 90, a step of 40 stops at 100. Content smaller than the view keeps 0.
        scrollX = Math.max(0, Math.min(scrollX + dx, contentWidth - viewWidth()));
        scrollY = Math.max(0, Math.min(scrollY + dy, contentHeight - viewHeight()));
        if (keepFocus && focus >= 0 && !inView(focus)) {
            focus = firstInView();
        }
        if (repaint) {
            Browser.screen.repaint();
        }
    }

    private boolean inView(int i) {
        int[] box = box(i);
        // a popup is not sized to its page before the page is shown
        return box[2] + box[4] > scrollY && box[2] < scrollY + (panel.hasFlag(26) ? contentHeight : viewHeight());
    }

    private int firstInView() {
        for (int i = 0; i < elements.size(); i++) {
            if (focusable(i) && inView(i)) {
                return i;
            }
        }
        return -1;
    }

    /* Scrolls so that element i shows. */
    private void show(int i) {
        int[] box = box(i);
        // An element above the view scrolls to its top. One below scrolls just enough to show its
        // bottom, but not past its top: y 500, height 30, scrollY 200, view 250 gives dy 80.
        int dy = box[2] < scrollY ? box[2] - scrollY : Math.max(0, Math.min(box[2] + box[4] - scrollY - viewHeight(), box[2] - scrollY));
        // Sideways it moves only when the left edge is out of view, and then sets it 4 pixels from
        // the left.
        int dx = box[1] < scrollX || box[1] >= scrollX + viewWidth() ? box[1] - 4 - scrollX : 0;
        scrollBy(dx, dy, false, true);
    }

    /* In focus mode up and down go to the next link or field that way; else, and sideways, it scrolls. */
    public void moveFocus(int dx, int dy, int repeating) {
        if (focusMode && dy != 0) {
            // A repeated key doubles the step.
            int step = stepY() << repeating;
            for (int i = focus + dy; i >= 0 && i < elements.size(); i += dy) {
                int[] box = box(i);
                // dy is used as the index step. Elements wholly behind the view are skipped; the
                // first focusable element ahead gets the focus if it begins within one step beyond
                // the view edge, and otherwise the page scrolls.
                if (!focusable(i) || (dy > 0 ? box[2] + box[4] <= scrollY : box[2] >= scrollY + viewHeight())) {
                    continue;
                }
                if (dy > 0 ? box[2] <= scrollY + viewHeight() + step : box[2] + box[4] >= scrollY - step) {
                    focus = i;
                    show(i);
                    return;
                }
                break;
            }
        }
        scrollBy(dx * stepX() << repeating, dy * stepY() << repeating, true, true);
    }

    public void setFocused(boolean on) {
        focusMode = on;
        // Turning focus mode on picks the first element in view when there is no focus or it is
        // out of view.
        if (on && (focus < 0 || !inView(focus))) {
            focus = firstInView();
        }
        Browser.screen.repaint();
    }

    public boolean isFocused() {
        return focusMode;
    }

    public boolean inputFocused() {
        return focusMode && focus >= 0 && kind(focus) == 'I';
    }

    public void jumpToStart() {
        scrollX = 0;
        scrollY = 0;
        focus = firstInView();
        Browser.screen.repaint();
    }

    /* Opens the submenu of the focused entry. */
    public void expandFocused() {
        if (focus >= 0 && Browser.hasPrefix(fields(focus)[0], "menu:")) {
            activate();
        }
    }

    public String getLocation() {
        return focus >= 0 && kind(focus) == 'L' ? fields(focus)[0] : null;
    }

    /* Follows the focused link, opens the focused field's editor or list, or posts the form. */
    public void activate() {
        if (!focusMode || focus < 0) {
            // The first press only turns focus mode on.
            setFocused(true);
            return;
        }
        String[] field = fields(focus);
        // Internal pages pass no base url.
        String url = isInternal() ? null : this.url;
        switch (kind(focus)) {
        case 'L':
            if (field[0].startsWith("#")) {
                for (int i = 0; i < elements.size(); i++) {
                    if (kind(i) == 'A' && field[0].substring(1).equals(fields(i)[0])) {
                        // The target y is clamped so that the jump cannot scroll past the end of
                        // the page.
                        panel.scrollToAnchor(scrollX, Math.min(box(i)[2], Math.max(0, contentHeight - viewHeight())), fields(i)[0]);
                    }
                }
            } else {
                panel.execute(field[0], null, url);
            }
            break;
        case 'I':
            if (field.length > 2 && field[2].length() > 0) {
                // A third field is an action prefix that the value is appended to: value "abcd"
                // with "ext:" runs "ext:abcd". Only values of 4 or more characters join the recent
                // list.
                if ("ext:".equals(field[2]) && field[1].length() >= 4) {
                    // a typed address joins the recent addresses, newest first
                    Browser.externalUrls.removeElement(field[1]);
                    // Removing before inserting keeps each address once in the list.
                    Browser.externalUrls.insertElementAt(field[1], 0);
                    Bootstrap out = new Bootstrap();
                    DataOutputStream data = new DataOutputStream(out);
                    try {
                        for (int i = 0; i < Browser.externalUrls.size(); i++) {
                            data.writeUTF((String) Browser.externalUrls.elementAt(i));
                        }
                    } catch (IOException e) {
                        // a byte array does not fail
                    }
                    // Written as one record of back-to-back strings, the one-field form that
                    // readEntries reads for eurls.
                    Storage.write("eurls", out.toByteArray());
                }
                panel.execute(field[2] + field[1], null, url);
            } else {
                panel.execute("op:73", null, url);
            }
            break;
        case 'S':
        case 'M':
            panel.execute("dialog:op:118", null, url);
            break;
        case 'B':
            // A button posts every field of the page to its target in field 0.
            panel.execute(field[0], formData(), url);
        }
    }

    /* The fields as name=value&..., URL-encoded. */
    private String formData() {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < elements.size(); i++) {
            // Input, list and many-choice fields in element order: fields q=a b and n=1 give
            // "q=a+b&n=1".
            if ("ISM".indexOf(kind(i)) >= 0) {
                String[] field = fields(i);
                sb.append(sb.length() > 0 ? "&" : "").append(encode(field[0])).append('=').append(encode(field.length > 1 ? field[1] : ""));
            }
        }
        return sb.toString();
    }

    private static String encode(String s) {
        StringBuffer sb = new StringBuffer();
        byte[] bytes;
        try {
            bytes = s.getBytes("UTF-8");
        } catch (IOException e) {
            bytes = s.getBytes();
        }
        for (int i = 0; i < bytes.length; i++) {
            int b = bytes[i] & 0xFF;
            // Letters, digits and -_.* stay as they are, a space becomes '+', and every other
            // UTF-8 byte becomes %XX, so "é" gives %C3%A9.
            if (b >= 'a' && b <= 'z' || b >= 'A' && b <= 'Z' || b >= '0' && b <= '9' || "-_.*".indexOf(b) >= 0) {
                sb.append((char) b);
            } else if (b == ' ') {
                sb.append('+');
            } else {
                sb.append('%').append("0123456789ABCDEF".charAt(b >> 4)).append("0123456789ABCDEF".charAt(b & 15));
            }
        }
        return sb.toString();
    }

    /* Typing into the focused input field; clear (-8) removes the last character. */
    public void keyPressed(int keyCode) {
        // Only a focused input takes keys; control codes other than -8 are ignored.
        if (!inputFocused() || keyCode != -8 && keyCode < 32) {
            return;
        }
        String[] field = fields(focus);
        String value = field.length > 1 ? field[1] : "";
        if (keyCode == -8) {
            setInputValue(value.substring(0, Math.max(0, value.length() - 1)));
        } else {
            setInputValue(value + (char) keyCode);
        }
    }

    /* Sets the value of the focused field. */
    public void setInputValue(String value) {
        if (focus >= 0) {
            String[] field = fields(focus);
            // A field with only a name gets a second slot for its value; the new array replaces
            // the old one in the element, so formData and text see it.
            if (field.length < 2) {
                String[] longer = new String[2];
                longer[0] = field[0];
                field = longer;
                ((Object[]) elements.elementAt(focus))[1] = field;
            }
            field[1] = value;
            changed(focus);
        }
    }

    private String value(String name) {
        for (int i = 0; i < elements.size(); i++) {
            // The first input, list or many-choice field with this name wins; null when there is
            // none.
            if ("ISM".indexOf(kind(i)) >= 0 && fields(i)[0].equals(name)) {
                return fields(i).length > 1 ? fields(i)[1] : "";
            }
        }
        return null;
    }

    /* On the option list: marks or unmarks the focused option. */
    public void close(boolean keep) {
        // Toggles the option value kept in field 2 of the focused link.
        if (focus >= 0 && fields(focus).length > 2) {
            String option = fields(focus)[2];
            if (selections.containsKey(option)) {
                selections.remove(option);
            } else {
                selections.put(option, option);
            }
            changed(focus);
        }
    }

    /* The editor's text goes back into the field it was opened on. */
    public void commit() {
        // Takes the editor's field named "text" back into the page that opened the editor.
        source.setInputValue(value("text"));
    }

    /* Stores what a dialog holds; true when the page below must be laid out again. */
    public boolean apply() {
        switch (Browser.commandOf(url)) {
        case 'f': {
            // Settings ask for a new layout only when the small-screen choice changed.
            boolean small = "1".equals(value("small"));
            boolean changed = small != Browser.smallScreen;
            Browser.startPage = value("start");
            Browser.smallScreen = small;
            Storage.commit();
            return changed;
        }
        case 'e': {
            // Editing changes the chosen bookmark in place; adding appends a new one with status
            // 'A'; both rewrite the whole bookmark store.
            Object[] data = Browser.bookmarkAt(panel.parent.bookmarkIndex());
            data[0] = value("address");
            data[1] = value("title");
            saveBookmarks();
            return true;
        }
        case 'Z': {
            Object[] data = new Object[9];
            data[0] = value("address");
            data[1] = value("title");
            data[5] = new Byte((byte) 'A');
            Browser.bookmarks.addElement(data);
            saveBookmarks();
            return true;
        }
        }
        return false;
    }

    public void switchView() {
        wide = !wide;
        reflow();
    }

    public synchronized void reflow() {
        layout();
        // A zero scroll clamps the old position to the new size and moves the focus into view,
        // without a repaint.
        scrollBy(0, 0, true, false);
        Browser.pageChanged();
    }

    /* A cached page shown again is laid out anew when its panel's width has changed. */
    public void attach() {
        if (state >= 4 && layoutWidth != targetWidth()) {
            layout();
        }
    }

    /* A copy of the entry, with the present position {scrollX, scrollY, focusX, focusY}. */
    public Object[] getEntry() {
        // Same slot layout as the bookmarks. The focus is saved as coordinates rather than an
        // index, so it can be found again after a new layout; slot 8 holds the page itself.
        Object[] data = new Object[9];
        data[0] = url;
        data[1] = title;
        data[3] = baseUrl;
        data[7] = new int[] {scrollX, scrollY, focus >= 0 ? box(focus)[1] : -1, focus >= 0 ? box(focus)[2] : -1};
        data[8] = this;
        return data;
    }

    public void setEntry(Object[] data) {
        url = (String) data[0];
        title = (String) data[1];
        baseUrl = (String) data[3];
        replacesEntry = false;
        // Arrays shorter than 8 slots carry no position.
        position = data.length > 7 && data[7] != null ? (int[]) data[7] : null;
        // A page that is already laid out moves at once; otherwise build calls restore.
        if (state >= 4) {
            restore();
        }
    }

    /* Moves to the position taken from the entry. */
    private void restore() {
        if (position != null) {
            // Starting from 0 makes scrollBy clamp the saved position to the present content size.
            scrollX = 0;
            scrollY = 0;
            scrollBy(position[0], position[1], false, false);
            focus = -1;
            // The focus goes to the first focusable element at or below the saved focus y; a saved
            // -1 leaves no focus.
            for (int i = 0; i < elements.size() && focus < 0 && position[3] >= 0; i++) {
                if (focusable(i) && box(i)[2] >= position[3]) {
                    focus = i;
                }
            }
            position = null;
        }
    }

    public void pointerPressed(int x, int y) {
        pressX = lastX = x;
        pressY = lastY = y;
        dragged = false;
        velocityX = 0;
        velocityY = 0;
    }

    public void pointerDragged(int x, int y) {
        // More than 6 pixels of summed x and y movement since the press makes the gesture a drag;
        // smaller jitter stays a tap.
        if (Math.abs(x - pressX) + Math.abs(y - pressY) > 6) {
            dragged = true;
        }
        if (dragged) {
            // The last movement is the velocity; the content moves against the finger.
            velocityX = lastX - x;
            velocityY = lastY - y;
            scrollBy(velocityX, velocityY, true, true);
        }
        lastX = x;
        lastY = y;
    }

    /* A tap focuses what it hits and follows it; a field takes a second tap. A drag goes on moving. */
    public void pointerReleased() {
        if (dragged) {
            // A drag that was still moving keeps sliding through tick.
            Browser.slideActive = velocityX != 0 || velocityY != 0;
            return;
        }
        for (int i = 0; i < elements.size(); i++) {
            int[] box = box(i);
            // The press point, shifted by the scroll, is hit-tested against every focusable box.
            if (focusable(i) && pressX + scrollX >= box[1] && pressX + scrollX < box[1] + box[3]
                    && pressY + scrollY >= box[2] && pressY + scrollY < box[2] + box[4]) {
                boolean again = focusMode && focus == i;
                focusMode = true;
                focus = i;
                // Links, lists and buttons act on the first tap; an input field is first only
                // focused, and acts on a second tap.
                if (again || kind(i) != 'I') {
                    activate();
                }
                return;
            }
        }
    }

    /* Kinetic scrolling after a drag, slowing down. */
    public void tick(boolean decayDrag) {
        // decayDrag is false while a finger is down, so the slide waits.
        if (decayDrag && (velocityX != 0 || velocityY != 0)) {
            scrollBy(velocityX, velocityY, true, false);
            // Integer decay toward 0: 16 goes 14, 12, 10, 8, 7, 6, 5, 4, 3, 2, 1, 0, and the slide
            // stops because nothing sets slideActive any more.
            velocityX = velocityX * 7 / 8;
            velocityY = velocityY * 7 / 8;
            Browser.slideActive = true;
        }
    }

    public void dragVerticalThumb(int position, int range) {
        // Maps a thumb position in 0..range onto the scroll range: 50 of 100 with content 1000 and
        // view 200 gives 400. A range of at least 1 avoids dividing by zero.
        scrollBy(0, position * Math.max(0, contentHeight - viewHeight()) / Math.max(range, 1) - scrollY, true, true);
    }

    public void dragHorizontalThumb(int position, int range) {
        scrollBy(position * Math.max(0, contentWidth - viewWidth()) / Math.max(range, 1) - scrollX, 0, true, true);
    }

    public static byte byteAt(Object[] data, int index) {
        // An empty slot reads as 0.
        return data[index] != null ? ((Byte) data[index]).byteValue() : 0;
    }

    /* Writes the bookmarks to store bm, one record each: url, title, status. */
    public static void saveBookmarks() {
        Vector records = new Vector();
        for (int i = 0; i < Browser.bookmarks.size(); i++) {
            Object[] data = Browser.bookmarkAt(i);
            Bootstrap out = new Bootstrap();
            DataOutputStream record = new DataOutputStream(out);
            try {
                record.writeUTF((String) data[0]);
                // A null title is stored as an empty string, since writeUTF needs a string.
                record.writeUTF(data[1] != null ? (String) data[1] : "");
                record.writeByte(byteAt(data, 5));
            } catch (IOException e) {
                // a byte array does not fail
            }
            records.addElement(out.toByteArray());
        }
        // One record per bookmark, in the url, title and status form that readEntries expects for
        // bm.
        Panel.writeRecords("bm", null, records);
    }

    public static void closeStore(RecordStore store) {
        try {
            store.closeRecordStore();
        } catch (Throwable t) {
            // not open
        }
    }
}
