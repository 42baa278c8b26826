package unnamed;

import java.io.IOException;
import java.io.InputStream;

/* Fills the tables that Browser's members read: SHA-256 round constants, colours, the string table. */
public final class TableHolder {
    static {
        Static.regClass(4);
        cinitclone();
    }

    public static void cinitclone() {
        // The 64 round constants in round order; entry i belongs to round i, so the order must not
        // change.
        Browser.roundConstants = new int[] {
            0x428a2f98, 0x71374491, 0xb5c0fbcf, 0xe9b5dba5, 0x3956c25b, 0x59f111f1, 0x923f82a4, 0xab1c5ed5,
            0xd807aa98, 0x12835b01, 0x243185be, 0x550c7dc3, 0x72be5d74, 0x80deb1fe, 0x9bdc06a7, 0xc19bf174,
            0xe49b69c1, 0xefbe4786, 0x0fc19dc6, 0x240ca1cc, 0x2de92c6f, 0x4a7484aa, 0x5cb0a9dc, 0x76f988da,
            0x983e5152, 0xa831c66d, 0xb00327c8, 0xbf597fc7, 0xc6e00bf3, 0xd5a79147, 0x06ca6351, 0x14292967,
            0x27b70a85, 0x2e1b2138, 0x4d2c6dfc, 0x53380d13, 0x650a7354, 0x766a0abb, 0x81c2c92e, 0x92722c85,
            0xa2bfe8a1, 0xa81a664b, 0xc24b8b70, 0xc76c51a3, 0xd192e819, 0xd6990624, 0xf40e3585, 0x106aa070,
            0x19a4c116, 0x1e376c08, 0x2748774c, 0x34b0bcb5, 0x391c0cb3, 0x4ed8aa4a, 0x5b9cca4f, 0x682e6ff3,
            0x748f82ee, 0x78a5636f, 0x84c87814, 0x8cc70208, 0x90befffa, 0xa4506ceb, 0xbef9a3f7, 0xc67178f2
        };
        // 0 text, 1 link, 2 focus, 3 field border, 4-6 popup frame and gradient, 7 field, 8 image box,
        // 16 scroll bar line, 17 thumb, 21-23 scroll bar shade, 24 scroll bar track
        Browser.colors = new int[] {
            0x000000, 0x0033cc, 0xff8800, 0x808080, 0xc8d4e8, 0xe8eef8, 0xffffff, 0xf4f4f4, 0xdddddd, 0, 0, 0, 0, 0, 0, 0,
            0x808080, 0xb0b8c8, 0, 0, 0, 0xa0a0a0, 0xc0c0c0, 0xe0e0e0, 0xf0f0f0
        };
        // 0, 1 bar gradient, 2 bar text, 3 popup frame
        Browser.frameColors = new int[] {0x3a5f9f, 0x1d3560, 0xffffff, 0x404040};
        // Keys in the resource must be 0 to 127; a larger or non-numeric key throws out of this
        // initialiser.
        Browser.strings = new String[128];
        String text = readText("/strings");
        // One entry per line as "key text"; "12 Back" puts "Back" into strings[12].
        for (int start = 0, end; start < text.length(); start = end + 1) {
            end = text.indexOf('\n', start);
            // The last line may lack a newline and then runs to the end of the text.
            if (end < 0) {
                end = text.length();
            }
            int space = text.indexOf(' ', start);
            // The space must lie inside this line and after at least one key character; other
            // lines are skipped.
            if (space > start && space < end) {
                Browser.strings[Integer.parseInt(text.substring(start, space))] = text.substring(space + 1, end);
            }
        }
    }

    /* A UTF-8 resource of the jar as text, empty when it cannot be read. */
    public static String readText(String name) {
        Bootstrap out = new Bootstrap();
        try {
            InputStream in = Browser.class.getResourceAsStream(name);
            byte[] chunk = new byte[512];
            for (int count; (count = in.read(chunk)) > 0;) {
                out.write(chunk, 0, count);
            }
            in.close();
            // Decoding after all chunks are joined keeps a multi-byte character intact when it
            // spans two 512-byte reads.
            return new String(out.toByteArray(), "UTF-8");
        } catch (IOException e) {
            return "";
        }
    }

    public static void clears() {
        // After this, cinitclone must run again before Browser's tables are read.
        Browser.roundConstants = null;
        Browser.colors = null;
        Browser.frameColors = null;
        Browser.strings = null;
    }
}
