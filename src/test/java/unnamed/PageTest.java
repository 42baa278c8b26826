package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * Checks page layout, scrolling, focus, anchors, history entries, forms, pointer dragging and bar
 * toggling on pages opened through the Phone helpers.
 */
public class PageTest extends Phone {
    @Test
    public void wideLayoutScrollsSidewaysAndSwitchViewWraps() throws Exception {
        Page page = open(main(), "long", "long");
        // The "long" page is laid out at twice the panel width, so a horizontal scroll bar takes
        // scrollbarSize pixels from the visible height.
        assertEquals(2 * main().contentWidth, page.contentWidth);
        int wideHeight = page.contentHeight;
        assertTrue(wideHeight > main().height);
        assertEquals(main().height - Browser.scrollbarSize, main().visibleHeight());
        main().handleAction(Canvas.KEY_NUM6, 0);
        // KEY_NUM6 scrolls right by one contentWidth, which reaches the right edge of the 2x-wide
        // page.
        assertEquals(main().contentWidth, page.getScrollX());
        // "op:125" wraps the page to the panel width, resets the horizontal scroll and makes the
        // page taller.
        main().execute("op:125", null, null);
        assertEquals(main().contentWidth, page.contentWidth);
        assertEquals(0, page.getScrollX());
        assertTrue(page.contentHeight > wideHeight);
    }

    @Test
    public void focusMovesLinkToLinkAndFireFollows() throws Exception {
        Page page = open(main(), "index", "index");
        // KEY_NUM5 focuses the first link "long", DOWN moves to "form", and UP returns to "long"
        // so that FIRE loads it.
        main().handleAction(Canvas.KEY_NUM5, 0);
        assertEquals("long", page.getLocation());
        main().handleAction(Canvas.DOWN, 0);
        assertEquals("form", page.getLocation());
        main().handleAction(Canvas.UP, 0);
        main().handleAction(Canvas.FIRE, 0);
        waitFor(() -> main().current.url.equals("long") && main().current.state == 5);
    }

    @Test
    public void anchorScrollsAndBackReturns() throws Exception {
        Page page = open(main(), "long", "long");
        main().handleAction(Canvas.KEY_NUM1, 0);
        main().handleAction(Canvas.KEY_NUM5, 0);
        // Following the anchor changes the url on the same Page object and scrolls down; "op:82"
        // restores both.
        main().handleAction(Canvas.FIRE, 0);
        assertEquals("long#end", page.url);
        assertTrue(page.getScrollY() > 0);
        main().execute("op:82", null, null);
        assertEquals("long", page.url);
        assertEquals(0, page.getScrollY());
    }

    @Test
    public void entryIsFreshCopyAndSetEntryRestoresPosition() throws Exception {
        Page page = open(main(), "long", "long");
        page.scrollBy(0, 60, false, false);
        Object[] entry = page.getEntry();
        // Element 7 is a fresh object on each call, so a saved entry is not changed by later
        // scrolling and can restore y = 60.
        assertNotSame(entry[7], page.getEntry()[7]);
        page.scrollBy(0, -60, false, false);
        page.setEntry(entry);
        assertEquals(60, page.getScrollY());
    }

    @Test
    public void typingChoosingAndPostingForm() throws Exception {
        Page form = open(main(), "form", "form");
        main().handleAction(Canvas.KEY_NUM5, 0);
        for (char c : "Annx".toCharArray()) {
            Browser.screen.keyPressed(c);
        }
        // Key code -8 deletes the trailing "x", leaving "Ann".
        Browser.screen.keyPressed(-8);
        main().handleAction(Canvas.DOWN, 0);
        main().handleAction(Canvas.FIRE, 0);
        top().execute("green", null, null);
        main().handleAction(Canvas.DOWN, 0);
        main().handleAction(Canvas.FIRE, 0);
        top().handleAction(Canvas.DOWN, 0);
        top().execute("op:121", null, null);
        top().execute("op:119", null, null);
        main().handleAction(Canvas.DOWN, 0);
        main().handleAction(Canvas.FIRE, 0);
        waitFor(() -> main().current != form && main().current.state == 5);
        String post = main().current.postData;
        assertTrue(post, post.startsWith("name=Ann&colour=green&toppings="));
        // Both toppings are joined by "%00", and the assertion accepts either order.
        assertTrue(post, post.endsWith("cheese%00olives") || post.endsWith("olives%00cheese"));
    }

    @Test
    public void pointerDragsPageAndThumb() throws Exception {
        Page page = open(main(), "long", "long");
        int x = main().left + 20;
        int y = main().top + 100;
        Browser.screen.pointerPressed(x, y);
        Browser.screen.pointerDragged(x, y - 50);
        Browser.screen.pointerReleased(x, y - 50);
        assertTrue(page.getScrollY() >= 50);
        main().handleAction(Canvas.KEY_NUM1, 0);
        // Three pixels past the content width lands in the scroll bar column, so the drag moves
        // the thumb rather than the page.
        x = main().left + main().contentWidth + 3;
        y = main().top + 2;
        Browser.screen.pointerPressed(x, y);
        Browser.screen.pointerDragged(x, y + 40);
        Browser.screen.pointerReleased(x, y + 40);
        // The assertion expects more than 40 pixels of page scroll for 40 pixels of thumb travel.
        assertTrue(page.getScrollY() > 40);
    }

    @Test
    public void keyZeroHidesAndShowsBars() throws Exception {
        open(main(), "index", "index");
        int top = main().top;
        // Each '0' press toggles the bars: top becomes 0, and the second press restores it.
        Browser.screen.keyPressed('0');
        assertEquals(0, main().top);
        Browser.screen.keyPressed('0');
        assertEquals(top, main().top);
    }
}
