package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * Walks through address entry, bookmarks, history, the field editor, settings and the back and
 * forward menu. Each step sends keys or executes action strings and then checks Browser state and
 * the stored record stores. Tests that change shared settings restore and commit them before
 * returning.
 */
public class NavigationTest extends Phone {
    private static void type(String text) {
        for (char c : text.toCharArray()) {
            // Each char is sent as its own key code, so only characters the key handler accepts as
            // text get through.
            Browser.screen.keyPressed(c);
        }
    }

    @Test
    public void typedAddressOpensAndJoinsRecentAddresses() throws Exception {
        Page home = open(main(), "op:104", "op:104");
        main().execute("op:123", null, null);
        type("ind");
        main().handleAction(Canvas.FIRE, 0);
        // FIRE with only "ind" leaves the home page current; the field keeps its text, so the "ex"
        // typed next makes "index".
        assertSame(home, main().current);
        type("ex");
        main().handleAction(Canvas.FIRE, 0);
        waitFor(() -> main().current.url.equals("index") && main().current.state == 5);
        // The opened address becomes the first recent address and is stored as a single "eurls"
        // record.
        assertEquals("index", Browser.externalUrls.firstElement());
        assertEquals(1, Panel.readRecords("eurls").size());
        main().execute("overlay:op:85", null, null);
        assertEquals("ext:index", top().current.getLocation());
        top().execute("op:120", null, null);
    }

    @Test
    public void bookmarksAddMoveEditDelete() throws Exception {
        // Clearing first makes the two added bookmarks indices 0 and 1.
        Browser.bookmarks.removeAllElements();
        for (String url : new String[] {"form", "index"}) {
            open(main(), url, url);
            main().execute("dialog:op:90", null, null);
            top().execute("op:122", null, null);
        }
        assertEquals("A form", Browser.bookmarkAt(0)[1]);
        assertEquals('A', Page.byteAt(Browser.bookmarkAt(1), 5));
        open(main(), "op:104", "op:104");
        main().execute("op:123", null, null);
        main().handleAction(Canvas.DOWN, 0);
        assertEquals("bookmark:0", main().current.getLocation());
        main().execute("menu:op:36", null, null);
        // "op:99" moves the focused bookmark down: "form" ends at index 1 and the focus follows it
        // to "bookmark:1".
        top().execute("op:99", null, null);
        assertEquals("form", Browser.bookmarkAt(1)[0]);
        assertEquals("bookmark:1", main().current.getLocation());
        main().execute("menu:op:36", null, null);
        top().execute("dialog:op:101", null, null);
        type("!");
        // The edit dialog appends the typed "!" to the existing title "A form".
        top().execute("op:122", null, null);
        assertEquals("A form!", Browser.bookmarkAt(1)[1]);
        main().execute("menu:op:36", null, null);
        top().execute("alert:op:100", null, null);
        // Confirming the delete alert leaves one bookmark and one "bm" record, and closes every
        // overlay, so top() is main() again.
        top().execute("op:32", null, null);
        assertEquals(1, Browser.bookmarks.size());
        assertEquals(1, Panel.readRecords("bm").size());
        assertSame(main(), top());
    }

    @Test
    public void historyOpensVisitedPageAndClears() throws Exception {
        Page form = open(main(), "form", "form");
        open(main(), "long", "long");
        main().execute("overlay:op:86", null, null);
        // One DOWN from the first focused history row reaches the "form" entry, which FIRE reopens
        // as the same Page object.
        top().handleAction(Canvas.DOWN, 0);
        top().handleAction(Canvas.FIRE, 0);
        assertSame(form, main().current);
        main().execute("overlay:op:86", null, null);
        top().execute("alert:op:40", null, null);
        // Confirming the clear alert empties both the visited list and the "h1" record store.
        open(top(), "op:32", "op:104");
        assertEquals(0, Browser.visited.size());
        assertEquals(0, Panel.readRecords("h1").size());
    }

    @Test
    public void editorCommitsIntoTheField() throws Exception {
        Page form = open(main(), "form", "form");
        main().execute("op:123", null, null);
        main().handleAction(Canvas.FIRE, 0);
        // FIRE on the name field opens the "op:73" editor, and "op:122" returns to the original
        // form page.
        assertEquals("op:73", main().current.url);
        main().handleAction(Canvas.KEY_NUM5, 0);
        type("Bo");
        main().execute("op:122", null, null);
        assertSame(form, main().current);
        main().handleAction(Canvas.DOWN, 0);
        main().handleAction(Canvas.DOWN, 0);
        main().handleAction(Canvas.DOWN, 0);
        // Three DOWN presses move the focus from the name field to the submit control.
        main().handleAction(Canvas.FIRE, 0);
        waitFor(() -> main().current != form && main().current.state == 5);
        assertTrue(main().current.postData, main().current.postData.startsWith("name=Bo&"));
    }

    @Test
    public void settingsApplyStoresAndLaysPageOutAgain() throws Exception {
        open(main(), "long", "long");
        main().execute("op:79", null, null);
        Panel dialog = top();
        type("index");
        dialog.handleAction(Canvas.DOWN, 0);
        // DOWN then FIRE opens the second setting's choice, and "1" selects the small screen.
        dialog.handleAction(Canvas.FIRE, 0);
        top().execute("1", null, null);
        dialog.execute("op:122", null, null);
        assertEquals("index", Browser.startPage);
        assertTrue(Browser.smallScreen);
        // The page is laid out again at the panel's contentWidth after smallScreen changes.
        waitFor(() -> main().current.state == 5 && main().current.contentWidth == main().contentWidth);
        // Resets and commits the settings so later tests start from the defaults.
        Browser.startPage = "";
        Browser.smallScreen = false;
        Storage.commit();
    }

    @Test
    public void menuGoesBackAndForward() throws Exception {
        Page form = open(main(), "form", "form");
        Page index = open(main(), "index", "index");
        Browser.leftSoftKey = 0;
        // With leftSoftKey set to 0, key code -6 opens the menu, which has flag 2.
        Browser.screen.keyPressed(-6);
        assertTrue(top().hasFlag(2));
        top().execute("op:82", null, null);
        assertSame(form, main().current);
        Browser.screen.openMenu();
        top().execute("op:83", null, null);
        assertSame(index, main().current);
    }
}
