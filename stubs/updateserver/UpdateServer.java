// Stand-in for the update server at BuildConfig.UPDATE_ORIGIN: serves the files of one folder over
// HTTP on this machine's loopback address, and routes that origin's URLs in this JVM to itself, so
// nothing reaches the real host.
package updateserver;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.file.Files;

import ru.brimera.mftraining.BuildConfig;

public final class UpdateServer implements AutoCloseable {
    private static volatile int port;
    private static boolean routed;
    private final HttpServer server;

    public UpdateServer(File folder) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            File file = new File(folder, exchange.getRequestURI().getPath());
            if (!file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                byte[] body = Files.readAllBytes(file.toPath());
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream output = exchange.getResponseBody()) {
                    output.write(body);
                }
            }
            exchange.close();
        });
        server.start();
        route(server.getAddress().getPort());
    }

    private static synchronized void route(int current) {
        port = current;
        if (routed) return;
        // A URL stream handler factory can be set once per JVM; it reads the newest server's port.
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) throws IOException {
                if (!BuildConfig.UPDATE_ORIGIN.equals(url.getProtocol() + "://" + url.getAuthority())) {
                    throw new IOException("No route to " + url);
                }
                return new URL("http", InetAddress.getLoopbackAddress().getHostAddress(), port, url.getFile())
                    .openConnection();
            }
        });
        routed = true;
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
