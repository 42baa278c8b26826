/*
 * Drives the MIDlet lifecycle through the Phone base class. It checks that a start lands on
 * "op:104", that pause and resume keep the same core, and that exit stops the core and clears bit
 * 0 of the stored flags. It also checks that a saved start page is loaded only when the previous
 * run ended through exit. Browser statics and the "settings" record carry over between tests, so
 * the last test clears the start page and commits again.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.BeforeClass;
import org.junit.Test;

public class LifeCycleTest extends Phone {
    @BeforeClass
    public static void startsOnHome() {
        assertEquals("op:104", main().current.url);
        assertTrue(main().hasFlag(1));
    }

    /**
     * Reads the fields in the order Storage.commit writes them (UTF start page, small-screen
     * boolean, flags short); any other order would return the wrong bytes as the flags.
     */
    private static short storedFlags() throws Exception {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream((byte[]) Panel.readRecords("settings").elementAt(0)));
        in.readUTF();
        in.readBoolean();
        return in.readShort();
    }

    private static void exit() throws Exception {
        // Assigns 18 to the right soft key before pressing key code -7; the test relies on that
        // pairing to end the run.
        Browser.rightSoftKey = 18;
        Browser.screen.keyPressed(-7);
        assertFalse(BrowserCore.started);
    }

    @Test
    public void resumesWithoutSecondCore() {
        BrowserCore core = Browser.screen;
        BrowserCore.midlet.pauseApp();
        BrowserCore.midlet.startApp();
        assertSame(core, Browser.screen);
    }

    @Test
    public void exitKeepsVisitedClearsRunningBitAndStartsFresh() throws Exception {
        open(main(), "long", "long");
        Browser.retryCount = 2;
        // Bit 0 of the stored flags is set while running; exit must reset it and retryCount, yet
        // keep the visited list for the next start.
        assertTrue((storedFlags() & 1) != 0);
        exit();
        assertNull(Browser.screen);
        assertEquals(0, Browser.retryCount);
        assertEquals(0, storedFlags() & 1);
        startMidlet();
        assertEquals("op:104", main().current.url);
        assertEquals("long", ((Object[]) Browser.visited.lastElement())[0]);
    }

    @Test
    public void startPageNoticeLoadsStartPageUnlessLastRunBroke() throws Exception {
        Browser.startPage = "form";
        Storage.commit();
        exit();
        startMidlet();
        assertEquals("op:80", main().current.url);
        assertFalse(Browser.ignoreStartPage);
        // The start page shows "op:80" first and only then loads "form" to state 5.
        waitFor(() -> main().current.url.equals("form") && main().current.state == 5);

        // the run ends without exit: the next start ignores the start page
        new Static().restart();
        startMidlet();
        assertTrue(Browser.ignoreStartPage);
        assertEquals("op:80", main().current.url);
        Thread.sleep(2500);
        assertEquals("op:80", main().current.url);
        open(main(), "op:119", "op:104");

        Browser.startPage = "";
        Storage.commit();
    }
}
