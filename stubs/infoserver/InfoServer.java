// Stand-in for the app maker's info server, which can't be had here; not part of the app's build.
// It answers /info?i=<package id> with the lines of files/info/<package id> (404 for an id with no
// file), and /privacy and /about with the files of those names. Start it from the project's root:
// java stubs/infoserver/InfoServer.java
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class InfoServer {

    public static void main(String[] args) throws Exception {
        Path folder = Paths.get("stubs/infoserver/files").toAbsolutePath();
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 8479), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String query = exchange.getRequestURI().getQuery();
            if (path.equals("/info") && query != null && query.startsWith("i=")) path += "/" + query.substring(2);
            Path file = folder.resolve(path.substring(1)).normalize();
            byte[] body = file.startsWith(folder) && Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.out.println("Info server on http://localhost:8479, answering from " + folder);
    }
}
