// Stand-in for the update/ad service the Announcement screen calls (the real server can't be had here): answers the update query with an ad and serves its image on 127.0.0.1.
package updateservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.imageio.ImageIO;

public final class UpdateServer {
    private static final int WIDTH = 320;
    private static final int HEIGHT = 100;

    private final HttpServer server;
    private final byte[] png;

    private UpdateServer(HttpServer server, byte[] png) {
        this.server = server;
        this.png = png;
    }

    public static UpdateServer start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        final UpdateServer updateServer = new UpdateServer(server, makePng());
        server.createContext("/", exchange -> updateServer.handle(exchange));
        server.start();
        return updateServer;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getPath();
            boolean get = "GET".equals(exchange.getRequestMethod());
            if (get && "/admin/index.php".equals(path)) {
                String base = baseUrl();
                String json = "{\"publi\":{\"img\":\"" + base + "/publi.png\",\"url\":\"" + base + "/publi.html\"}}";
                send(exchange, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
            } else if (get && "/publi.png".equals(path)) {
                send(exchange, 200, "image/png", png);
            } else {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static byte[] makePng() throws IOException {
        BufferedImage image = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
        int[] pixels = new int[WIDTH * HEIGHT];
        Arrays.fill(pixels, 0x2E7D32);
        image.setRGB(0, 0, WIDTH, HEIGHT, pixels, 0, WIDTH);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
