/* Stand-in for the porting library's Canvas: the MIDP Canvas as it is. */
package lib;

public abstract class Canvas extends javax.microedition.lcdui.Canvas {
}
