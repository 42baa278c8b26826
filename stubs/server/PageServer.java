/*
 * Stand-in for the page server, for trying the browser on this machine: it answers on localhost
 * only, on the port of the descriptor's `server` setting, with the page files of a folder.
 * Usage: java -cp target/classes server.PageServer browser.jad stubs/server/pages
 */
package server;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.zip.Deflater;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class PageServer {
    public static HttpServer start(String jad, final String folder) throws IOException {
        String server = null;
        String key = null;
        for (String line : Files.readAllLines(new File(jad).toPath(), StandardCharsets.UTF_8)) {
            if (line.startsWith("server:")) {
                server = line.substring(7).trim();
            } else if (line.startsWith("key:")) {
                key = line.substring(4).trim();
            }
        }
        final byte[] secret = new byte[32];
        for (int i = 0; i < 32; i++) {
            secret[i] = (byte) Integer.parseInt(key.substring(2 * i, 2 * i + 2), 16);
        }
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), new URL(server).getPort()), 0);
        http.createContext("/", exchange -> {
            try {
                answer(exchange, new File(folder), secret);
            } catch (Exception e) {
                System.out.println("bad request: " + e);
                exchange.sendResponseHeaders(400, -1);
            }
            exchange.close();
        });
        http.start();
        return http;
    }

    public static void main(String[] args) throws IOException {
        HttpServer http = start(args[0], args[1]);
        System.out.println("page server on " + http.getAddress());
    }

    private static void answer(HttpExchange exchange, File folder, byte[] secret) throws Exception {
        DataInputStream in = new DataInputStream(exchange.getRequestBody());
        byte[] state = new byte[16];
        in.readFully(state);
        String url = in.readUTF();
        String base = in.readUTF();
        String post = in.readUTF();
        int flags = in.readByte();
        int width = in.readShort();
        while (Arrays.equals(state, new byte[16])) {
            // a new session
            new SecureRandom().nextBytes(state);
        }
        String session = String.format("%032x", new java.math.BigInteger(1, state));
        StringBuilder page = new StringBuilder();
        String path = "";
        if (url.equals("server:reset")) {
            page.append("#Session reset\nTNew session " + session + "\n");
            path = "new session";
        } else {
            URI uri = new URI("http://page.server/").resolve(base).resolve(url);
            path = uri.getPath() == null ? url : uri.getPath().replaceFirst("^/", "");
            File file = new File(folder, path.isEmpty() ? "index" : path);
            if (uri.getPath() != null && !path.contains("..") && file.isFile()) {
                for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                    if (!line.startsWith("G") || (flags & 2) != 0) {
                        page.append(line).append('\n');
                    }
                }
            } else {
                page.append("#Not found\nTThere is no page " + url + " here.\n");
            }
            for (String pair : post.isEmpty() ? new String[0] : post.split("&")) {
                String[] field = pair.split("=", 2);
                page.append('T').append(URLDecoder.decode(field[0], "UTF-8")).append(" = ")
                    .append(URLDecoder.decode(field.length > 1 ? field[1] : "", "UTF-8").replace('\0', ',')).append('\n');
            }
        }
        System.out.println(session.substring(0, 8) + " " + url + " (base " + base + ", flags " + flags + ", width " + width
            + (post.isEmpty() ? "" : ", post " + post) + ") -> " + (path.isEmpty() ? "index" : path));

        Deflater deflater = new Deflater(Deflater.DEFAULT_COMPRESSION, true);
        deflater.setInput(page.toString().getBytes(StandardCharsets.UTF_8));
        deflater.finish();
        ByteArrayOutputStream compressed = new ByteArrayOutputStream();
        byte[] chunk = new byte[1024];
        while (!deflater.finished()) {
            compressed.write(chunk, 0, deflater.deflate(chunk));
        }
        byte[] body = compressed.toByteArray();
        // key stream: block i = HMAC(s_i | iv), s_0 = 32 zero bytes, s_i+1 = HMAC(s_i), iv = state and 48 zero bytes
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(secret, "HmacSHA256"));
        byte[] chain = new byte[32];
        byte[] iv = Arrays.copyOf(state, 64);
        byte[] block = null;
        for (int i = 0; i < body.length; i++) {
            if (i % 32 == 0) {
                mac.update(chain);
                block = mac.doFinal(iv);
                chain = mac.doFinal(chain);
            }
            body[i] ^= block[i % 32];
        }
        exchange.sendResponseHeaders(200, 16 + body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(state);
        out.write(body);
        out.close();
    }
}
