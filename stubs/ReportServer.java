/*
 * Stand-in for SimTrade's trade report server, for runs and tests on this machine; it is not the
 * real server. It accepts trades that the app POSTs as JSON (ReportUploader), prints each one it
 * accepts and appends it as one line to a file, and answers 201 for a well-formed trade, 400 for
 * a body that is not one and 405 for anything but POST.
 *
 * Start: java stubs/ReportServer.java [port] [file]   (defaults: 8765 and reports-received.jsonl)
 * The app's ReportUploader.endpoint defaults to http://localhost:8765/trades.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.regex.Pattern;

public class ReportServer {

    private static final String NUMBER = "-?\\d+(\\.\\d+)?([eE][+-]?\\d+)?";
    private static final String[] NUMERIC_FIELDS =
        {"id", "openPrice", "closePrice", "profit", "openTime", "closeTime", "stopLoss", "takeProfit"};
    private static final Pattern TYPE = Pattern.compile("\"type\"\\s*:\\s*\"(BUY|SELL)\"");

    /** A trade is a JSON object with every field of the app's Trade: numbers, and type BUY or SELL. */
    static boolean isTrade(String body) {
        String b = body.trim();
        if (!b.startsWith("{") || !b.endsWith("}") || !TYPE.matcher(b).find()) return false;
        for (String field : NUMERIC_FIELDS) {
            if (!Pattern.compile("\"" + field + "\"\\s*:\\s*" + NUMBER).matcher(b).find()) return false;
        }
        return true;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        Path file = Path.of(args.length > 1 ? args[1] : "reports-received.jsonl").toAbsolutePath();
        Files.createDirectories(file.getParent());
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/trades", exchange -> {
            try (exchange) {
                if (!exchange.getRequestMethod().equals("POST")) {
                    answer(exchange, 405, "POST a trade\n");
                    return;
                }
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                if (!isTrade(body)) {
                    answer(exchange, 400, "not a trade\n");
                    return;
                }
                String line = body.trim().replace("\n", " ") + "\n";
                synchronized (ReportServer.class) {
                    Files.writeString(file, line, StandardCharsets.UTF_8,
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                }
                System.out.print("trade received: " + line);
                answer(exchange, 201, "stored\n");
            }
        });
        server.start();
        System.out.println("report server stand-in on http://localhost:" + port + "/trades, storing to " + file);
    }

    private static void answer(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
