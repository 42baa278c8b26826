package unnamed;

import java.io.InputStream;

/*
 * Feeds a DeflateInflater from the response: reads the next chunk, removes the key stream (32 bytes
 * of HMAC per computeHmac) and hands it on with setInput. At the end of data it throws.
 */
public final class InputFeeder implements Runnable {
    private final InputStream in;
    private final DeflateInflater inflater;
    private final Panel keyStream;
    private final byte[] chunk = new byte[1024];
    private final byte[] block = new byte[32];
    /**
     * Starts at 32, so the first byte fetches a fresh block. The position carries over between
     * calls, so a 1024-byte chunk uses exactly 32 blocks.
     */
    private int used = 32;

    public InputFeeder(InputStream in, DeflateInflater inflater, Panel keyStream) {
        this.in = in;
        this.inflater = inflater;
        this.keyStream = keyStream;
    }

    public void run() {
        int count;
        try {
            count = in.read(chunk, 0, chunk.length);
        } catch (java.io.IOException e) {
            // Any read failure also ends the inflate loop in Page.run, which catches
            // RuntimeException.
            throw new RuntimeException(e.toString());
        }
        if (count <= 0) {
            throw new RuntimeException("end of data");
        }
        for (int i = 0; i < count; i++) {
            if (used == 32) {
                keyStream.computeHmac(block);
                used = 0;
            }
            // Each byte is XORed with the next byte of the current 32-byte block.
            chunk[i] ^= block[used++];
        }
        inflater.setInput(chunk, 0, count);
    }

    public static void cinitclone() {
    }

    public static void clears() {
    }
}
