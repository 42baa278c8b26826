package unnamed;

import java.util.TimerTask;
import java.util.Vector;

/*
 * Timed work of the screen, by kind: 0 ticks the panels while something slides, 12 reloads the
 * page that asked for a refresh if it is still current, 72 runs the failed load again, 80 opens
 * the start page while its notice is shown.
 */
public final class DelayedTask extends TimerTask {
    private static Vector waiting;
    public static Page failed;
    private final int kind;
    private Page page;

    static {
        Static.regClass(5);
        cinitclone();
    }

    public DelayedTask(int kind) {
        this.kind = kind;
        // Kind 12 takes the current page now and is not kept in waiting, so stopAll never cancels
        // it. It reloads only if that same page is still current.
        if (kind == 12) {
            Browser.delayedRefresh = false;
            page = main().current;
        } else if (kind != 0) {
            waiting.addElement(this);
        }
    }

    private static Panel main() {
        return (Panel) Browser.screen.panels.elementAt(0);
    }

    public void run() {
        switch (kind) {
        case 0:
            if (Browser.slideActive) {
                Browser.slideActive = false;
                for (int i = 0; i < Browser.screen.panels.size(); i++) {
                    ((Panel) Browser.screen.panels.elementAt(i)).tick(Browser.screen.pressed == null);
                }
                Browser.screen.repaint();
            }
            break;
        case 12:
            if (main().current == page) {
                main().reload();
            }
            break;
        case 72:
            runNow();
            break;
        case 80:
            // A task that has run no longer needs cancelling.
            waiting.removeElement(this);
            // If the main panel has moved on from the 'P' page, the start page is not loaded.
            if (Browser.commandOf(main().current.url) == 'P') {
                Browser.screen.load(Browser.startPage);
            }
        }
    }

    /* Runs the failed load again at once; each try counts one in Browser.retryCount. */
    public static void runNow() {
        Page page = failed;
        if (page == null) {
            return;
        }
        // Cancels any retry still pending and clears failed before the new load, so one failure is
        // retried only once.
        stopAll();
        Browser.retryCount++;
        main().execute(page.url, page.postData, page.baseUrl);
    }

    /* Drops the failed load and every task that waits. */
    public static void stopAll() {
        for (int i = 0; i < waiting.size(); i++) {
            ((TimerTask) waiting.elementAt(i)).cancel();
        }
        waiting.removeAllElements();
        failed = null;
    }

    public static void cinitclone() {
        waiting = new Vector();
        failed = null;
    }

    public static void clears() {
        waiting = null;
        failed = null;
    }
}
