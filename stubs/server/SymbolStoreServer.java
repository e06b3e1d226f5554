// Stand-in for the symbol store server that the plugin uploads to (not reachable from these machines): it answers
// 200 to every request and keeps each one in <folder> as NNN.txt (method, path, headers) and NNN.body (raw body).
//   java stubs/server/SymbolStoreServer.java <port> <folder>
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;

public class SymbolStoreServer {
    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        Path folder = Files.createDirectories(Path.of(args[1]));
        // Numbering goes on after the requests a previous run stored.
        File[] stored = folder.toFile().listFiles((dir, name) -> name.endsWith(".txt"));
        AtomicInteger count = new AtomicInteger(stored == null ? 0 : stored.length);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            String id = String.format("%03d", count.incrementAndGet());
            StringBuilder request = new StringBuilder()
                    .append(exchange.getRequestMethod()).append(' ').append(exchange.getRequestURI()).append('\n');
            exchange.getRequestHeaders().forEach((name, values) ->
                    values.forEach(value -> request.append(name).append(": ").append(value).append('\n')));
            Files.writeString(folder.resolve(id + ".txt"), request);
            Files.write(folder.resolve(id + ".body"), body);
            System.out.println(id + " " + exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + body.length + " bytes");
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        System.out.println("Symbol store stand-in on http://127.0.0.1:" + port + ", storing requests in " + folder);
    }
}
