// Replacement for the vendor's cloud server, which cannot be had here. It really stores uploaded
// backups in a folder and lists and serves them. Its licence activation endpoint is a stand-in that
// always refuses: it issues no licence.
// Run (JDK only): java stubs/CloudServer.java [port] [folder]   defaults: 8090 and cloud-data
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class CloudServer {
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        Path folder = Path.of(args.length > 1 ? args[1] : "cloud-data");
        Files.createDirectories(folder);
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/backups", exchange -> backups(exchange, folder));
        server.createContext("/license/activate", exchange -> send(exchange, 403,
                "{\"success\":false,\"message\":\"Activation is not available from this replacement server\"}".getBytes()));
        server.start();
        System.out.println("Cloud replacement server on port " + port + ", storing in " + folder.toAbsolutePath());
    }

    /** Stored files are named "<id>_<original name>". */
    private static synchronized void backups(HttpExchange exchange, Path folder) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        List<Path> stored;
        try (Stream<Path> files = Files.list(folder)) {
            stored = files.filter(p -> p.getFileName().toString().matches("\\d+_.*")).sorted().collect(Collectors.toList());
        }
        if (method.equals("POST") && path.equals("/backups")) {
            String query = exchange.getRequestURI().getRawQuery();
            String name = query != null && query.startsWith("name=")
                    ? Path.of(URLDecoder.decode(query.substring(5), StandardCharsets.UTF_8)).getFileName().toString()
                    : "backup.safe";
            int id = stored.stream().mapToInt(CloudServer::id).max().orElse(0) + 1;
            try (InputStream in = exchange.getRequestBody()) {
                Files.copy(in, folder.resolve(id + "_" + name));
            }
            send(exchange, 200, "{\"success\":true}".getBytes());
        } else if (method.equals("GET") && path.equals("/backups")) {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            StringBuilder data = new StringBuilder();
            for (Path p : stored) {
                String name = p.getFileName().toString();
                data.append(data.length() == 0 ? "" : ",").append("{\"id\":").append(id(p))
                        .append(",\"real_name\":\"").append(name.substring(name.indexOf('_') + 1).replace("\\", "\\\\").replace("\"", "\\\""))
                        .append("\",\"date\":\"").append(format.format(new Date(Files.getLastModifiedTime(p).toMillis())))
                        .append("\",\"size\":").append(Files.size(p)).append('}');
            }
            send(exchange, 200, ("{\"success\":true,\"data\":[" + data + "]}").getBytes(StandardCharsets.UTF_8));
        } else if (method.equals("GET") && path.matches("/backups/\\d+")) {
            int wanted = Integer.parseInt(path.substring("/backups/".length()));
            Path file = stored.stream().filter(p -> id(p) == wanted).findFirst().orElse(null);
            if (file == null) send(exchange, 404, "{\"success\":false,\"message\":\"Not found\"}".getBytes());
            else send(exchange, 200, Files.readAllBytes(file));
        } else {
            send(exchange, 404, "{\"success\":false,\"message\":\"Not found\"}".getBytes());
        }
    }

    private static int id(Path file) {
        String name = file.getFileName().toString();
        return Integer.parseInt(name.substring(0, name.indexOf('_')));
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
