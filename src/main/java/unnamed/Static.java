/*
 * Maps numeric class ids to static setup and teardown. A class registers its id with regClass from
 * its static initializer, as DeflateInflater does with 1, and the shared registeredIds Vector is
 * handed to the lib.Stack superclass on construction. cinitclones(id) calls that class's
 * cinitclone, and clears(id) calls its clears. Ids 0 to 6 each map to one class, and any other id
 * does nothing.
 */
package unnamed;

import java.util.Vector;

import lib.Stack;

public final class Static extends Stack {
    private static Vector registeredIds = new Vector();

    public Static()
    {
        super(registeredIds);
    }

    public static void regClass(int id)
    {
        registeredIds.addElement(new Integer(id));
    }

    public final void cinitclones(int id) {
        switch (id) {
            case 0:
                InputFeeder.cinitclone();
                return;
            case 1:
                DeflateInflater.cinitclone();
                return;
            case 2:
                Storage.cinitclone();
                return;
            case 3:
                BrowserCore.cinitclone();
                return;
            case 4:
                TableHolder.cinitclone();
                return;
            case 5:
                DelayedTask.cinitclone();
                return;
            case 6:
                Panel.cinitclone();
        }
    }

    public final void clears(int id) {
        switch (id) {
            case 0:
                InputFeeder.clears();
                return;
            case 1:
                DeflateInflater.clears();
                return;
            case 2:
                Storage.clears();
                return;
            case 3:
                BrowserCore.clears();
                return;
            case 4:
                TableHolder.clears();
                return;
            case 5:
                DelayedTask.clears();
                return;
            case 6:
                Panel.clears();
        }
    }
}
