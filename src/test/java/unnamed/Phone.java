package unnamed;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.microemu.app.Headless;

import com.sun.net.httpserver.HttpServer;

import server.PageServer;

/* Starts the stand-in page server on a loopback port and the MIDlet in the headless emulator. */
public class Phone {
    static final String JAD = "target/test.jad";
    static HttpServer server;

    /**
     * Runs once per test class, so all tests of the class share one server, MIDlet and record
     * store, and each sees the state the others leave.
     */
    @BeforeClass
    public static void start() throws Exception {
        String jad = new String(Files.readAllBytes(Paths.get("browser.jad")), StandardCharsets.UTF_8);
        // Points the descriptor at the loopback port PageServer listens on; the MIDlet reads this
        // copy, and browser.jad stays unchanged.
        Files.write(Paths.get(JAD), jad.replaceAll("server: .*", "server: http://localhost:18642/").getBytes(StandardCharsets.UTF_8));
        startServer();
        // record stores of the headless runs live in target/home (see the pom): each test class starts empty
        Files.createDirectories(Paths.get("target/home"));
        // Reverse order deletes children before their folders; the walk needs the folder created
        // above, or it throws on a clean build.
        Files.walk(Paths.get("target/home")).sorted(java.util.Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        startMidlet();
    }

    /* Starts a new MIDlet in this VM and waits for its first page. */
    static void startMidlet() throws Exception {
        Headless.main(new String[] {"--rms", "file", "--appclassloader", "system", "--propertiesjad", JAD, "unnamed.Browser"});
        waitFor(() -> Browser.screen != null && main().current != null && main().current.state == 5);
    }

    static void startServer() throws Exception {
        server = PageServer.start(JAD, "stubs/server/pages");
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls for up to about 5 s (100 × 50 ms).
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }

    static Panel main() {
        return (Panel) Browser.screen.panels.elementAt(0);
    }

    static Panel top() {
        return (Panel) Browser.screen.panels.lastElement();
    }

    /* Runs a link on the panel and waits until the main panel shows url, loaded. */
    static Page open(Panel panel, String href, String url) throws InterruptedException {
        panel.execute(href, null, null);
        waitFor(() -> main().pending == null && main().current.url.equals(url) && main().current.state == 5);
        return main().current;
    }
}
