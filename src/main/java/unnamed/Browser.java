package unnamed;

import lib.Display;
import lib.MIDlet;

public class Browser extends MIDlet {
    private boolean paused;

    public void pauseApp() {
        paused = true;
    }

    public void startApp() {
        BrowserCore.midlet = this;
        BrowserCore.display = Display.getDisplay(this);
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
            BrowserCore.flags = (short)(BrowserCore.flags & ~(1 << BrowserCore.flagIndex));
            Storage.commit();
        }

        BrowserCore.started = false;
    }
}
