// Stand-in for the more-apps server, which can't be had here: a plain HTTP server on 127.0.0.1
// that serves the files of a folder (stubs/moreapps/files) and answers any other path with the
// list.json there. The app reaches it as its HTTP proxy: -Dhttp.proxyHost=127.0.0.1
// -Dhttp.proxyPort=PORT. Run alone from the project's root: java stubs/moreapps/MoreAppsServer.java 8080
package moreapps;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class MoreAppsServer {
    public static HttpServer start(int port, Path folder) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            Path file = folder.resolve(exchange.getRequestURI().getPath().substring(1));
            if (!Files.isRegularFile(file)) file = folder.resolve("list.json");
            byte[] body = Files.readAllBytes(file);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), Paths.get("stubs/moreapps/files"));
        System.out.println("More-apps server on 127.0.0.1:" + server.getAddress().getPort());
    }
}
