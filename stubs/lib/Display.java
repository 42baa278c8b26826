/* Stand-in for the porting library's Display access: hands on to the MIDP Display. */
package lib;

public final class Display {
    public static javax.microedition.lcdui.Display getDisplay(MIDlet midlet) {
        return javax.microedition.lcdui.Display.getDisplay(midlet);
    }
}
