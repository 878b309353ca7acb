/*
 * Stand-in for the Peridot server (SimpleDataAccessPoint.ashx), which is not this project's and can't be
 * had here; written from what the MIDlet sends and reads. Start it with
 *     java stubs/server/PeridotServer.java PORT DATA_DIR
 * It listens on 127.0.0.1 only. DATA_DIR holds users.properties (user=password), a folder per user with
 * document.txt (the document in Doc's format) and NAME.txt for each action NAME (its result, as
 * PeridotPalm.handleItemAction reads it), and the image files it serves under their own names.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Pattern;

public class PeridotServer {
    static final String SECTION = "@-1@", ITEM = "@0@", FIELD = "@1@", SUBFIELD = "@2@", S2_FIELD = "@3@";
    static final String AUTH_ERROR = "Invalid authentication";

    static Path data;
    static final Properties users = new Properties();
    /** Each user's current document: document.txt, then the actions run since the start. */
    static final Map<String, String> docs = new HashMap<>();
    /** Display names of the next actions offered in results served so far, by invocation name. */
    static final Map<String, String> nextActionNames = new HashMap<>();

    public static void main(String[] args) throws IOException {
        data = Path.of(args[1]);
        try (Reader r = Files.newBufferedReader(data.resolve("users.properties"))) {
            users.load(r);
        }
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/", PeridotServer::handle);
        server.start();
        System.out.println("Peridot server stand-in on 127.0.0.1:" + args[0] + ", data " + data);
    }

    static synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body;
        if (path.equals("/SimpleDataAccessPoint.ashx")) {
            body = answer(params(exchange.getRequestURI().getRawQuery())).getBytes(StandardCharsets.UTF_8);
        } else {
            Path file = data.resolve(path.substring(1));
            if (!Files.isRegularFile(file)) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            body = Files.readAllBytes(file);
        }
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    static String answer(Map<String, String> params) throws IOException {
        String user = params.getOrDefault("username", "");
        String password = users.getProperty(user);
        if (password == null || !sha1Hex(user + password).equals(params.get("pwd")))
            return AUTH_ERROR;
        String doc = docs.get(user);
        if (doc == null)
            doc = read(data.resolve(user).resolve("document.txt"));
        String action = params.get("action");
        if (action != null) {
            Path resultFile = data.resolve(user).resolve(action + ".txt");
            String result = Files.isRegularFile(resultFile) ? read(resultFile) : "Unknown action " + action;
            doc = withHistoryEntry(doc, action, result);
            docs.put(user, doc);
            return result;
        }
        docs.put(user, doc);
        return doc;
    }

    /** Appends a run to the history section: time, action, item, result text, then the image URL if any. */
    static String withHistoryEntry(String doc, String action, String result) {
        String[] sections = doc.split(Pattern.quote(SECTION), -1);
        String displayName = nextActionNames.getOrDefault(action, action), itemSummary = "";
        for (String item : sections[0].split(Pattern.quote(ITEM))) {
            String[] fields = item.split(Pattern.quote(FIELD), -1);
            if (fields.length > 4 && actionNames(fields[4]).containsKey(action)) {
                displayName = actionNames(fields[4]).get(action);
                itemSummary = fields[1].split("\n")[0];
            }
        }
        String[] parts = result.split(Pattern.quote(ITEM));
        for (int i = 1; i < parts.length; i++)
            nextActionNames.putAll(actionNames(parts[i]));
        String entry = new SimpleDateFormat("MM/dd HH:mm").format(new Date()) + FIELD + displayName + FIELD
                + itemSummary + FIELD + parts[0];
        if (parts.length > 1 && parts[1].startsWith("http"))
            entry += FIELD + parts[1];
        String numbers = sections.length > 1 ? sections[1] : "";
        String history = sections.length > 2 && !sections[2].isEmpty() ? sections[2] + ITEM + entry : entry;
        return sections[0] + SECTION + numbers + SECTION + history;
    }

    /** Display names by invocation name, from actions in DocItem.loadActions form. */
    static Map<String, String> actionNames(String rawActions) {
        Map<String, String> names = new HashMap<>();
        for (String a : rawActions.split(Pattern.quote(SUBFIELD))) {
            String[] pair = a.split(Pattern.quote(S2_FIELD));
            if (pair.length > 1)
                names.put(pair[1], pair[0]);
        }
        return names;
    }

    static Map<String, String> params(String query) {
        Map<String, String> params = new HashMap<>();
        if (query != null)
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0)
                    params.put(pair.substring(0, eq),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        return params;
    }

    static String read(Path file) throws IOException {
        return Files.readString(file).stripTrailing();
    }

    static String sha1Hex(String s) {
        try {
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            return HexFormat.of().formatHex(sha1.digest(s.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
