/*
 * Checks the browser's hashing, key stream and inflater against JDK references, then drives the
 * running MIDlet against the loopback page server that Phone starts. All tests share static state:
 * the one MIDlet, Browser.state and Browser.smallScreen, and Phone.server. Tests that stop the
 * server start it again so later tests can load pages. The page tests go through open() and
 * waitFor(), which poll the main panel rather than getting callbacks.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.zip.Deflater;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

import server.PageServer;

public class ProtocolTest extends Phone {
    @Test
    public void digestIsSha256AndHmacSha256() throws Exception {
        // copyOf pads Browser.key with zeros or cuts it to exactly 32 bytes, and the reference Mac
        // uses the same key.
        byte[] key = Arrays.copyOf(Browser.key, 32);
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        Panel digest = new Panel(0);
        Panel stream = new Panel();
        stream.startHmac(key);
        // These lengths cross SHA-256 padding: 55 bytes is the longest message whose 8-byte length
        // still fits its 64-byte block (55+1+8=64), 56 spills into a second block, 64 fills one
        // exactly and 1000 spans many.
        for (int length : new int[] {3, 55, 56, 64, 1000}) {
            byte[] message = new byte[length];
            for (int i = 0; i < length; i++) {
                message[i] = (byte) (i * 7 + length);
            }
            byte[] out = new byte[32];
            // The same digest and HMAC objects are reused for every length, so the test relies on
            // finishing to leave each one ready for the next message, as Mac.doFinal does.
            digest.update(message, 0, length);
            digest.finish(out);
            assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(message), out);
            stream.innerHash.hmacUpdate(message, length);
            stream.innerHash.finishDigest(out);
            assertArrayEquals(mac.doFinal(message), out);
        }
    }

    /* Stored, fixed and dynamic blocks, XOR-ed with the key stream and fed five bytes at a time. */
    @Test
    public void inflatesEveryBlockTypeFedInSmallChunks() {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 400; i++) {
            text.append("line ").append(i * i % 97).append(" of the page\n");
        }
        byte[] longText = text.toString().getBytes(StandardCharsets.UTF_8);
        byte[][] inputs = {longText, "#short page".getBytes(StandardCharsets.UTF_8), longText};
        int[] levels = {Deflater.NO_COMPRESSION, Deflater.BEST_COMPRESSION, Deflater.BEST_COMPRESSION};
        for (int n = 0; n < 3; n++) {
            Deflater deflater = new Deflater(levels[n], true);
            deflater.setInput(inputs[n]);
            deflater.finish();
            // Input length plus 64 leaves room for the stored block's 5-byte header, so a single
            // deflate call emits everything; copyOf trims to the count it wrote.
            byte[] data = new byte[inputs[n].length + 64];
            data = Arrays.copyOf(data, deflater.deflate(data));
            // In raw deflate, bit 0 of the first byte is BFINAL and bits 1–2 are the block type (0
            // stored, 1 fixed, 2 dynamic), so this pins the type zlib chose for case n.
            assertEquals(n, data[0] >> 1 & 3);
            // Encrypts the way the server does: every 32 bytes computeHmac gives the next
            // key-stream block.
            Panel cipher = new Panel();
            cipher.startHmac(Browser.key);
            byte[] block = new byte[32];
            for (int i = 0; i < data.length; i++) {
                if (i % 32 == 0) {
                    cipher.computeHmac(block);
                }
                data[i] ^= block[i % 32];
            }
            InputStream in = new ByteArrayInputStream(data) {
                // Returning at most 5 bytes per read splits headers and codes at arbitrary points.
                public synchronized int read(byte[] b, int off, int len) {
                    return super.read(b, off, Math.min(len, 5));
                }
            };
            DeflateInflater inflater = new DeflateInflater(32768);
            // A fresh HMAC state restarts the key stream at block 0, matching the encrypting
            // cipher.
            Panel keyStream = new Panel();
            keyStream.startHmac(Browser.key);
            inflater.feeder = new InputFeeder(in, inflater, keyStream);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] chunk = new byte[100];
            try {
                for (;;) {
                    // A zero count means the inflater needs input, so the feeder reads and
                    // decrypts more. The loop has no normal exit and is ended by any
                    // RuntimeException, which leaves the array comparison as the real check.
                    int count = inflater.inflate(chunk, 0, chunk.length);
                    out.write(chunk, 0, count);
                    if (count == 0) {
                        inflater.feeder.run();
                    }
                }
            } catch (RuntimeException end) {
                // end of data
            }
            assertArrayEquals(inputs[n], out.toByteArray());
        }
    }

    @Test
    public void loadsFromStandInAndResetsSession() throws Exception {
        Page page = open(main(), "form", "form");
        assertEquals("A form", page.title);
        assertFalse(page.isInternal());
        // After the first load the session state is no longer the initial one; a copy is kept to
        // compare after the reset.
        byte[] session = Browser.state.clone();
        assertFalse(Arrays.equals(Browser.initialState, session));
        main().execute("alert:op:42", null, null);
        // The link runs on the top panel, but open waits on the main panel, where the reset page
        // is expected.
        open(top(), "op:32", "server:reset");
        assertEquals("Session reset", main().current.title);
        assertFalse(Arrays.equals(session, Browser.state));
    }

    @Test
    public void failedLoadShowsRetryPageThatRetryReplaces() throws Exception {
        // a server with another key: the stream does not decode
        server.stop(0);
        String jad = new String(Files.readAllBytes(Paths.get(JAD)), StandardCharsets.UTF_8);
        // Only the first two hex digits after "key: " become 00, so the server's key stream no
        // longer matches the browser's.
        Files.write(Paths.get("target/other.jad"), jad.replaceAll("key: ..", "key: 00").getBytes(StandardCharsets.UTF_8));
        server = PageServer.start("target/other.jad", "stubs/server/pages");
        Browser.retryCount = 0;
        open(main(), "form", "op:72");
        assertEquals(6, DelayedTask.failed.state);
        assertEquals("form", DelayedTask.failed.url);
        // Retrying after the server comes back must load form again without moving the history
        // index.
        int index = main().historyIndex;
        server.stop(0);
        startServer();
        open(main(), "op:119", "form");
        assertEquals(index, main().historyIndex);
    }

    @Test
    public void stopCancelsLoad() throws Exception {
        server.stop(0);
        // The socket binds the server's port and queues the connection in its backlog but never
        // answers, so the load stays pending until stopped. It is closed before the finally block
        // runs, which frees the port for startServer.
        try (ServerSocket silent = new ServerSocket(18642, 5, InetAddress.getLoopbackAddress())) {
            Page before = main().current;
            main().execute("long", null, null);
            Page pending = main().pending;
            waitFor(() -> pending.state == 2 || pending.state == 1);
            main().execute("op:116", null, null);
            assertEquals(7, pending.state);
            assertSame(before, main().current);
        } finally {
            startServer();
        }
    }

    @Test
    public void imagesAndSmallScreenReloadWithTheirFlags() throws Exception {
        Page plain = open(main(), "images", "images");
        main().execute("timg:op:84", null, null);
        waitFor(() -> main().current != plain && main().current.state == 5);
        // Reloading with images gives a page more than 100 pixels taller and twice the panel's
        // width.
        assertTrue(main().current.contentHeight > plain.contentHeight + 100);
        assertEquals(2 * main().contentWidth, main().current.contentWidth);
        Page images = main().current;
        main().execute("tssr:op:84", null, null);
        waitFor(() -> main().current != images && main().current.state == 5);
        assertTrue(Browser.smallScreen);
        assertEquals(main().contentWidth, main().current.contentWidth);
        // With the small-screen flag, the page fits the panel's width and its height stays within
        // 40 of the plain page.
        assertEquals(plain.contentHeight, main().current.contentHeight, 40);
        // The flag is static, so it is cleared here for later tests in the same VM.
        Browser.smallScreen = false;
    }

    @Test
    public void refreshPageLoadsAgainAfterFourSeconds() throws Exception {
        Page first = open(main(), "refresh", "refresh");
        // Still the same page after 3 seconds; waitFor then allows up to 5 seconds more (100 polls
        // of 50 ms) for the reload.
        Thread.sleep(3000);
        assertSame(first, main().current);
        waitFor(() -> main().current != first && main().current.state == 5);
        assertEquals("refresh", main().current.url);
    }
}
