/*
 * Decodes a raw DEFLATE stream incrementally into a fixed-size circular window. setInput supplies
 * compressed bytes, and each inflate call emits at most count bytes, never past the window's end,
 * copying them to dst when dst is non-null. state keeps the block kind between calls, and copyLen
 * with copySrc keep an unfinished copy, so a call that hits its limit resumes mid-block. The
 * static length and distance tables are allocated by cinitclone, filled by the first constructor
 * and released by clears.
 */
package unnamed;

public final class DeflateInflater {
    /**
     * Base distance per symbol: 1, 2, 3, 4, 5, 7, 9, 13 for symbols 0 to 7.
     */
    private static int[] distBase;
    private static int[] lengthBase;
    /**
     * Huffman trees kept as pairs of child slots, with the root pair at 0 and 1 and leaves flagged
     * with 0x8000; 62 and 574 are 2 * (n - 1) for full trees of 32 and 288 symbols.
     */
    private short[] distCodes;
    private short[] litCodes;
    private byte[] codeLengths;
    private byte[] window;
    private byte[] inBuf;

    private int windowSize;
    private int copyLen;
    private int copySrc;
    private int windowPos;
    private int windowLimit;

    private int lastBlock;
    /**
     * BTYPE values 0 (stored), 1 (fixed) and 2 (dynamic) set up a block, and 3, 4 and 5 continue
     * those blocks; 6, from the constructor, matches no case and so reads the first header; 7
     * means the stream has ended.
     */
    private int state;
    private int inPos;
    private int inEnd;
    private int bitBuf;
    private int bitCount;

    public InputFeeder feeder;
    public int readCount;

    static {
        Static.regClass(1);
        cinitclone();
    }

    public final int inflate(byte[] dst, int off, int count) {
        readCount = 0;
        // windowPos wraps to 0 only here, so each call returns one contiguous run of window bytes;
        // size 32768, windowPos 32000 and count 1000 give a limit of 768 bytes.
        if (windowPos == windowSize) {
            windowPos = 0;
        }
        int windowRemain = windowSize - windowPos;
        if (count < windowRemain) {
            windowRemain = count;
        }
        windowLimit = windowPos + windowRemain;
        int start = windowPos;
        out:
        while (windowLimit != windowPos && inPos < inEnd) {
            switch (state) {
                case 0: {
                    // stored block: length and its complement
                    bitCount = 0;
                    copyLen = getBits(16);
                    getBits(16);
                    state = 3;
                }
                case 3:
                    while (copyLen > 0) {
                        --copyLen;
                        window[windowPos++] = (byte) readByte();
                        if (windowLimit == windowPos) {
                            break out;
                        }
                    }
                    break;
                case 1: {
                    // fixed Huffman codes
                    int i;
                    for (i = 0; i < 144; i++) {
                        codeLengths[i] = 8;
                    }
                    while (i < 256) {
                        codeLengths[i++] = 9;
                    }
                    while (i < 280) {
                        codeLengths[i++] = 7;
                    }
                    while (i < 288) {
                        codeLengths[i++] = 8;
                    }
                    buildTree(codeLengths, 288, litCodes);
                    for (int j = 0; j < 32; j++) {
                        codeLengths[j] = 5;
                    }
                    buildTree(codeLengths, 32, distCodes);
                    state = 4;
                }
                case 4:
                    if (inflateBlock()) {
                        break out;
                    }
                    break;
                case 2: {
                    // dynamic Huffman codes
                    int hlit = getBits(5) + 257;
                    int hdist = getBits(5) + 1;
                    int hclen = getBits(4) + 4;
                    for (int i = 0; i < 19; i++) {
                        // code length alphabet order: 16, 17, 18, 0, 8, 7, 9, 6, ...
                        int idx;
                        if (i < 3) {
                            idx = i + 16;
                        } else if (i == 3) {
                            idx = 0;
                        } else if ((i & 1) == 1) {
                            // Odd i counts down from 7 and even i counts up from 8: i = 9 gives 7
                            // - 2 = 5, and i = 10 gives 8 + 3 = 11.
                            idx = 7 - (i - 5 >>> 1);
                        } else {
                            idx = 8 + (i - 4 >>> 1);
                        }
                        codeLengths[idx] = i < hclen ? (byte) getBits(3) : 0;
                    }
                    short[] codeLengthCodes = new short[36];
                    buildTree(codeLengths, 19, codeLengthCodes);
                    buildTree(decodeLengths(codeLengthCodes, hlit), hlit, litCodes);
                    buildTree(decodeLengths(codeLengthCodes, hdist), hdist, distCodes);
                    state = 5;
                }
                case 5:
                    if (!inflateBlock()) {
                        break;
                    }
                    break out;
                case 7:
                    return 0;
            }
            // Once a block finishes, BFINAL (1 bit) and BTYPE (2 bits) of the next header are
            // read, unless the finished block was the last.
            if (lastBlock != 1) {
                lastBlock = getBits(1);
                state = getBits(2);
                continue;
            }
            state = 7;
            break;
        }
        if (dst != null) {
            System.arraycopy(window, start, dst, off, windowPos - start);
        }
        return windowPos - start;
    }

    private int decodeSymbol(short[] codes) {
        // Walks from the root pair, taking slot cur or cur + 1 by the next bit, until it reads a
        // negative entry, which is a leaf; the low 12 bits hold the symbol.
        short cur = 0;
        while (cur >= 0) {
            if (bitCount == 0) {
                bitBuf = readByte();
                bitCount = 8;
            }
            cur = codes[cur + (bitBuf & 1)];
            bitBuf >>>= 1;
            --bitCount;
        }
        return cur & 0xFFF;
    }

    public final void setInput(byte[] buf, int off, int count) {
        inBuf = buf;
        inPos = off;
        inEnd = off + count;
    }

    public DeflateInflater(int size) {
        litCodes = new short[574];
        distCodes = new short[62];
        state = 6;
        codeLengths = new byte[288];
        window = new byte[size];
        windowSize = size;
        if (distBase[0] == 0) {
            distBase[0] = 1;
            distBase[1] = 2;
            for (int i = 1; i < 29; i++) {
                distBase[i + 1] = (1 << (i >> 1)) + (1 << (i - 1 >> 1)) + 1;
            }
            int cnt = 3;
            for (int i = 0; i < 28; i++) {
                lengthBase[i] = cnt;
                // Lengths rise by 1 for the first eight codes (3 to 10), then by 2, 4, 8, 16 and
                // 32 in groups of four; code 28 is pinned at 258.
                cnt += i < 8 ? 1 : 1 << (i - 4 >> 2);
            }
            lengthBase[28] = 258;
        }
    }

    public static void cinitclone() {
        lengthBase = new int[29];
        distBase = new int[30];
    }

    private boolean flushCopy() {
        // Copies byte by byte, so an overlapping match repeats recent output: distance 1 with
        // length 5 writes the last byte five times.
        while (copyLen-- > 0) {
            window[windowPos++] = window[copySrc++];
            if (copySrc == windowSize) {
                copySrc = 0;
            }
            if (windowLimit == windowPos) {
                return true;
            }
        }
        return false;
    }

    private int readByte() {
        // Keeps calling feeder.run() until inPos is below inEnd again; only setInput here changes
        // them, so the feeder has to supply input for this to return.
        while (inPos >= inEnd) {
            feeder.run();
        }
        ++readCount;
        return inBuf[inPos++] & 0xFF;
    }

    private final int getBits(int numBits) {
        int b = 0;
        for (int i = 0; i < numBits; i++) {
            if (bitCount == 0) {
                bitBuf = readByte();
                bitCount = 8;
            }
            b |= (bitBuf & 1) << i;
            bitBuf >>>= 1;
            --bitCount;
        }
        return b;
    }

    private static final void buildTree(byte[] src, int srcLen, short[] dst) {
        // Canonical codes: curMask is the next code, rising per symbol and shifting left when the
        // length grows, and its bits are walked from the top, allocating a child pair at addOffset
        // for each empty slot. For lengths A=1, B=2 and C=2, A (code 0) lands in slot 0, pair 2-3
        // hangs from slot 1, B (10) lands in slot 2 and C (11) in slot 3.
        for (int i = 0; i < dst.length; i++) {
            dst[i] = 0;
        }
        short addOffset = 2;
        int curMask = 0;
        for (int len = 1; len <= 16; len++) {
            for (short symbol = 0; symbol < srcLen; symbol++) {
                if (src[symbol] != len) {
                    continue;
                }
                int offset = 0;
                for (int i = len - 1; i >= 0; i--) {
                    if ((curMask & 1 << i) != 0) {
                        offset++;
                    }
                    if (i == 0) {
                        break;
                    }
                    if (dst[offset] == 0) {
                        dst[offset] = addOffset;
                        offset = addOffset;
                        addOffset += 2;
                        continue;
                    }
                    offset = dst[offset];
                }
                dst[offset] = (short) (symbol | 0x8000);
                curMask++;
            }
            curMask <<= 1;
        }
    }

    private byte[] decodeLengths(short[] codes, int cnt) {
        byte[] lens = new byte[cnt];
        int i = 0;
        while (i < cnt) {
            int sym;
            // Symbols below 16 are lengths; 16 repeats the previous length 3 to 6 times (2 bits),
            // 17 writes 3 to 10 zeros (3 bits), and 18 writes 11 to 138 zeros (7 bits plus 8).
            if ((sym = decodeSymbol(codes)) < 16) {
                lens[i++] = (byte) sym;
                continue;
            }
            int repeatBits = sym != 18 ? sym - 14 : 7;
            int repeat = getBits(repeatBits) + 3;
            if (sym == 18) {
                repeat += 8;
            }
            byte val = sym <= 16 ? lens[i - 1] : (byte) 0;
            while (repeat-- > 0) {
                lens[i++] = val;
            }
        }
        return lens;
    }

    private boolean inflateBlock() {
        if (copyLen > 0 && flushCopy()) {
            return true;
        }
        int sym;
        while ((sym = decodeSymbol(litCodes)) != 256) {
            if (sym > 256) {
                int index = sym - 257;
                copyLen = lengthBase[index];
                // Length symbols 257 to 264 and 285 have no extra bits; 265 (index 8) adds (8 >>
                // 2) - 1 = 1 bit to base 11, giving 11 or 12.
                if (index > 7 && index != 28) {
                    copyLen += getBits((index >> 2) - 1);
                }
                int distSymbol = decodeSymbol(distCodes);
                int distance = distBase[distSymbol];
                if (distSymbol > 3) {
                    distance += getBits((distSymbol >> 1) - 1);
                }
                copySrc = windowPos - distance;
                if (copySrc < 0) {
                    copySrc += windowSize;
                }
                if (flushCopy()) {
                    return true;
                }
            } else {
                window[windowPos++] = (byte) sym;
            }
            if (windowLimit == windowPos) {
                return true;
            }
        }
        return false;
    }

    public static void clears() {
        lengthBase = null;
        distBase = null;
    }
}
