/*
 * A ByteArrayOutputStream that returns its live internal buffer, not a copy, and lets callers set
 * the valid byte count.
 */
package unnamed;

import java.io.ByteArrayOutputStream;

public final class Bootstrap extends ByteArrayOutputStream {
    public final void setCount(int count) {
        this.count = count;
    }

    public final byte[] getBuffer() {
        return buf;
    }

    public Bootstrap(int size) {
        super(size);
    }

    public Bootstrap() {
    }
}
