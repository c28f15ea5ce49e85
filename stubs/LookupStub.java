// Stand-in for the shop's caller lookup service, which cannot be had here: it answers PopUp's
// GET /hy/mobiapi.php?auth=K&nmb=N from the customers in stubs/musteriler.tsv.
// Run from the project folder: java stubs/LookupStub.java <port> <key> (listens on 127.0.0.1 only).

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LookupStub {

    // The file's columns; every one but telefon goes out under its own name.
    static final String[] COLUMNS = {"muid", "telefon", "isim", "adres", "sonsipno", "sonalinma", "sonfiyat", "sondurum"};

    public static void main(String[] args) throws IOException {
        String key = args[1];
        List<String> rows = Files.readAllLines(Path.of("stubs", "musteriler.tsv"), StandardCharsets.UTF_8);
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/hy/mobiapi.php", exchange -> {
            Map<String, String> query = new HashMap<>();
            String raw = exchange.getRequestURI().getRawQuery();
            for (String pair : raw == null ? new String[0] : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
            if (!key.equals(query.get("auth"))) {
                exchange.sendResponseHeaders(403, -1);
                exchange.close();
                return;
            }
            String[] found = null;
            for (String row : rows.subList(1, rows.size())) {
                String[] fields = row.split("\t", -1);
                if (fields.length == COLUMNS.length && fields[1].equals(query.get("nmb"))) {
                    found = fields;
                }
            }
            StringBuilder json = new StringBuilder("{\"kayitli\":\"" + (found == null ? "no" : "yes") + "\"");
            for (int i = 0; i < COLUMNS.length; i++) {
                if (i != 1) {
                    String value = found == null ? "" : found[i].replace("\\", "\\\\").replace("\"", "\\\"");
                    json.append(",\"").append(COLUMNS[i]).append("\":\"").append(value).append('"');
                }
            }
            byte[] body = json.append('}').toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }
}
