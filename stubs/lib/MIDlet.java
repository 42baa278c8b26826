/* Stand-in for the porting library's MIDlet base: the MIDP MIDlet as it is. */
package lib;

public abstract class MIDlet extends javax.microedition.midlet.MIDlet {
}
