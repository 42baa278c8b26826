/*
 * Stand-in for the porting library's registry of classes with static state: restart() releases
 * every registered class's statics, newest first, then gives them their values again, oldest first.
 */
package lib;

import java.util.Vector;

public abstract class Stack {
    private final Vector ids;

    protected Stack(Vector ids) {
        this.ids = ids;
    }

    public abstract void cinitclones(int id);

    public abstract void clears(int id);

    public final void restart() {
        for (int i = ids.size() - 1; i >= 0; i--) {
            clears(((Integer) ids.elementAt(i)).intValue());
        }
        for (int i = 0; i < ids.size(); i++) {
            cinitclones(((Integer) ids.elementAt(i)).intValue());
        }
    }
}
