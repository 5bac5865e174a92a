/*
 * Stand-in for the company's server, which can't be had here. It serves the one account of a
 * properties file (stubs/server.properties) on /intAmountList, /intRequest, /report and /balance,
 * speaking the app's protocol: form fields KEY_USERKEY, KEY_DEVICE and KEY_DATA (the encrypted
 * "{K=V, K=V}" text of a map), answered with the encrypted JSON. Requests are kept in memory.
 * Start it by hand: java -cp target/classes stubs/CompanyServer.java <port> stubs/server.properties
 */
package plus.sbs.NSTel;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import static java.nio.charset.StandardCharsets.UTF_8;

public class CompanyServer {

    private final Properties account = new Properties();
    private final List<String> records = new ArrayList<>();

    public static HttpServer start(int port, String propertiesFile) throws IOException {
        CompanyServer company = new CompanyServer();
        try (Reader reader = Files.newBufferedReader(Paths.get(propertiesFile), UTF_8)) {
            company.account.load(reader);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", company::handle);
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), args[1]);
        System.out.println("Serving on http://127.0.0.1:" + server.getAddress().getPort());
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            Map<String, String> form = new HashMap<>();
            for (String field : new String(exchange.getRequestBody().readAllBytes(), UTF_8).split("&")) {
                String[] pair = field.split("=", 2);
                form.put(URLDecoder.decode(pair[0], "UTF-8"), pair.length > 1 ? URLDecoder.decode(pair[1], "UTF-8") : "");
            }
            String json = "{\"success\":2}";
            if (account.getProperty("userKey").equals(form.get("KEY_USERKEY"))
                    && account.getProperty("device").equals(form.get("KEY_DEVICE"))) {
                String text = new String(new CryptoHelper().decrypt(form.get("KEY_DATA")), UTF_8);
                Map<String, String> data = new HashMap<>();
                for (String entry : text.substring(1, text.length() - 1).split(", ")) {
                    String[] pair = entry.split("=", 2);
                    data.put(pair[0], pair.length > 1 ? pair[1] : "");
                }
                json = answer(exchange.getRequestURI().getPath(), data);
            }
            if (json == null) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                byte[] body = CryptoHelper.encode(new CryptoHelper().encrypt(json)).getBytes(UTF_8);
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            }
        } catch (Exception e) {
            exchange.sendResponseHeaders(500, -1);
        }
        exchange.close();
    }

    private synchronized String answer(String path, Map<String, String> data) {
        switch (path) {
            case "/intAmountList":
                String amounts = account.getProperty("amounts." + data.get("KEY_COUNTRY") + "." + data.get("KEY_OPARATOR"));
                if (amounts == null) {
                    return "{\"success\":0}";
                }
                List<String> list = new ArrayList<>();
                for (String entry : amounts.split(",")) {
                    String[] idAndAmount = entry.trim().split(":");
                    list.add("{\"id\":" + quote(idAndAmount[0]) + ",\"amount\":" + quote(idAndAmount[1]) + "}");
                }
                return "{\"success\":1,\"amount\":[" + String.join(",", list) + "]}";
            case "/intRequest":
                String pin = data.get("KEY_PIN");
                if (pin != null && !pin.isEmpty() && !pin.equals(account.getProperty("pin"))) {
                    return "{\"success\":0,\"error\":\"Wrong PIN.\"}";
                }
                records.add("{\"number\":" + quote(data.get("KEY_NUMBER")) + ",\"amount\":" + quote(data.get("KEY_AMOUNT"))
                        + ",\"status\":\"Pending\"}");
                return "{\"success\":1,\"error\":\"Request received.\"}";
            case "/report":
                return "{\"success\":1,\"report\":[" + String.join(",", records) + "]}";
            case "/balance":
                return "{\"success\":1,\"balance\":" + quote(account.getProperty("balance")) + "}";
            default:
                return null;
        }
    }

    private static String quote(String value) {
        return "\"" + String.valueOf(value).replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
