// Stand-in for the maker's server (ServerUrls): the advert/product configuration ads.php (and its version check
// ?vv=vv) read from a data file, the licence key call shelfremotecall.php?action=key (always refused), and the
// receipt calls shelfcloudcall.php action=regrs (a saved set is accepted) / regrg (none paid, so none handed back).
// Listens on 127.0.0.1 only. Start by hand: java stubs/backend/standin/MakerServer.java [port] [data file]
package backend.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class MakerServer {
    public static final String DATA_FILE = "stubs/backend/standin/ads-config.txt";

    private final HttpServer server;
    private final Path dataFile;
    /** The receipt sets saved per device id; none of them was paid in a store, so regrg hands none back. */
    private final Map<String, String[]> savedReceipts = new ConcurrentHashMap<>();

    private MakerServer(int port, Path dataFile) throws IOException {
        this.dataFile = dataFile;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/ads.php", this::ads);
        server.createContext("/shelfhelp/controlpanel/shelfremotecall.php", this::key);
        server.createContext("/shelfhelp/controlpanel/shelfcloudcall", this::receipts);
        server.start();
    }

    /** Starts on the port given (0: a free one) serving the data file given (null: the one in stubs/). */
    public static MakerServer start(int port, String dataFile) throws IOException {
        return new MakerServer(port, Paths.get(dataFile == null ? DATA_FILE : dataFile));
    }

    /** The address the app's ServerUrls.MAIN_URLS / CONNECT_URLS elements are set to. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    // ads.php: the whole configuration; with vv only its version section
    private void ads(HttpExchange exchange) throws IOException {
        String section = params(exchange).containsKey("vv") ? "::V:V:" : "::";
        answer(exchange, Files.readAllLines(dataFile, StandardCharsets.UTF_8).stream()
                .filter(line -> line.startsWith(section)).collect(Collectors.joining("\n", "", "\n")));
    }

    // shelfremotecall.php?action=key&k=KEY: no key is known here, so each is refused
    private void key(HttpExchange exchange) throws IOException {
        Map<String, String> params = params(exchange);
        if (!"key".equals(params.get("action"))) answer(exchange, "<error msg='unknown action'>");
        else answer(exchange, "<key k='" + params.getOrDefault("k", "") + "' r='false'></key>");
    }

    // shelfcloudcall.php: regrs saves the device's receipts, regrg gives back the paid ones (none)
    private void receipts(HttpExchange exchange) throws IOException {
        Map<String, String> params = params(exchange);
        String id = params.getOrDefault("id", "") + "|" + params.getOrDefault("sh", "");
        if (id.equals("|")) {
            answer(exchange, "<error msg='no id'>");
        } else if ("regrs".equals(params.get("action"))) {
            String[] set = Arrays.stream(params.getOrDefault("va", "").split(Pattern.quote("$@R$"))).filter(r -> !r.isEmpty()).toArray(String[]::new);
            savedReceipts.put(id, set);
            answer(exchange, "<result cnt='" + set.length + "'>");
        } else if ("regrg".equals(params.get("action"))) {
            answer(exchange, "<result cnt='0'>");
        } else {
            answer(exchange, "<error msg='unknown action'>");
        }
    }

    // the query's parameters, and a multipart form's fields (the app posts a call that is too long or got no answer)
    private static Map<String, String> params(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) params.put(pair.substring(0, eq), decode(pair.substring(eq + 1)));
        }
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.contains("boundary=")) {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
            Matcher field = Pattern.compile("name=\"([^\"]*)\"\r\n(?:[^\r\n]+\r\n)*\r\n(.*?)\r\n--" + Pattern.quote(type.substring(type.indexOf("boundary=") + 9)), Pattern.DOTALL).matcher(body);
            while (field.find()) params.put(field.group(1), field.group(2));
        }
        return params;
    }

    private static String decode(String value) {
        try {
            return URLDecoder.decode(value, "UTF-8");
        } catch (IllegalArgumentException | UnsupportedEncodingException e) {
            return value;
        }
    }

    private static void answer(HttpExchange exchange, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        MakerServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0, args.length > 1 ? args[1] : null);
        System.out.println("Maker's server stand-in at " + server.url() + " (Ctrl+C stops it)");
    }
}
