/*
 * Stand-in for the school's servers, which cannot be reached here: the plan web server
 * (/planschueler/), the list and push-registration host (/app/data/, /app/gcm/), the e-learning
 * portal (/idesk/) and the chat, infoboard and notification API (/app/api/). Written from what the
 * app sends and expects; it does the real work on a data folder (plan pages, lists, accounts,
 * infoboard text, chat.properties) and keeps chat messages, hashes, guests, registration ids and
 * notification choices in memory. The app is pointed at it by the system property vp.server.
 *
 * Run alone: java stubs/server/stub/SchoolServer.java PORT DATA_FOLDER
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class SchoolServer {
    private final HttpServer server;
    private final File data;
    private final SecureRandom random = new SecureRandom();
    /** Chat messages, oldest first: username, msg, time. */
    private final List<String[]> messages = new CopyOnWriteArrayList<>();
    private final Map<String, String> hashes = new ConcurrentHashMap<>();
    private final List<String> guests = new CopyOnWriteArrayList<>();
    public final List<String> registrations = new CopyOnWriteArrayList<>();
    public final Map<String, String> notificationChoices = new ConcurrentHashMap<>();

    public SchoolServer(int port, File data) throws IOException {
        this.data = data;
        for (String line : lines("messages.txt")) {
            String[] parts = line.split("\t", 2);
            messages.add(new String[]{parts[0], parts[1], now()});
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> params = params(exchange);
        String answer;
        int status = 200;
        if (path.startsWith("/planschueler/")) {
            answer = page(path.substring("/planschueler/".length()));
        } else if (path.equals("/app/data/klassen.txt") || path.equals("/app/data/lehrer.txt")) {
            answer = read(path.substring("/app/data/".length()));
        } else if (path.equals("/app/gcm/registerGcm.php")) {
            registrations.add(params.get("regId"));
            answer = "success";
        } else if (path.startsWith("/idesk")) {
            answer = portal(params.get("login_act"), params.get("login_pwd"));
        } else if (path.equals("/app/api/login.php")) {
            answer = login(params.get("username"));
        } else if (path.equals("/app/api/guestlogin.php")) {
            answer = guestLogin(params.get("uid"));
        } else if (path.equals("/app/api/getMessages.php")) {
            answer = messagesJson();
        } else if (path.equals("/app/api/inputMessage.php")) {
            answer = inputMessage(params.get("username"), params.get("msg"), params.get("h"));
        } else if (path.equals("/app/api/infoboard.php")) {
            String text = read("infoboard.txt");
            answer = "get".equals(params.get("action")) && text != null && !text.trim().isEmpty() ? text.trim() : "empty";
        } else if (path.equals("/app/api/notification.php")) {
            answer = notification(params.get("username"), params.get("h"), params.get("v"));
        } else {
            answer = null;
        }
        if (answer == null) {
            status = 404;
            answer = "Not found";
        }
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", (path.endsWith(".htm") ? "text/html" : "text/plain") + "; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** A plan page, with ${today} and ${tomorrow} filled in as d.M.yyyy. */
    private String page(String name) throws IOException {
        String page = read("planschueler/" + name);
        if (page == null) {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat("d.M.yyyy");
        Calendar day = Calendar.getInstance();
        page = page.replace("${today}", format.format(day.getTime()));
        day.add(Calendar.DATE, 1);
        return page.replace("${tomorrow}", format.format(day.getTime()));
    }

    private String portal(String account, String password) throws IOException {
        String known = settings("accounts.properties").getProperty(String.valueOf(account));
        if (known == null) {
            return "<html><body>Account existiert nicht!</body></html>";
        }
        if (!known.equals(password)) {
            return "<html><body>Anmeldung fehlgeschlagen!</body></html>";
        }
        return "<html><frameset><frame src='misc/sidebar.php' name='sidebar'></frameset></html>";
    }

    private String login(String username) throws IOException {
        if (username == null || banned(username)) {
            return "banned";
        }
        String hash = hashes.computeIfAbsent(username, name -> Long.toHexString(random.nextLong()));
        return "hash:" + hash;
    }

    private String guestLogin(String uid) throws IOException {
        if (!"on".equals(settings("chat.properties").getProperty("guests", "on"))) {
            return "Error #1";
        }
        if (uid != null && banned(uid)) {
            return "banned";
        }
        guests.add(String.valueOf(uid));
        return "id:" + guests.size();
    }

    private String inputMessage(String username, String msg, String hash) throws IOException {
        if (username == null || msg == null) {
            return "Error #1";
        }
        if (banned(username)) {
            return "Error #2";
        }
        boolean guest = username.matches("Gast(\\d+)") && Integer.parseInt(username.substring(4)) <= guests.size()
                && Integer.parseInt(username.substring(4)) > 0;
        if (!guest && (hash == null || !hash.equals(hashes.get(username)))) {
            return "Error #1";
        }
        messages.add(new String[]{username, msg, now()});
        return "success";
    }

    private String notification(String username, String hash, String value) {
        if (username == null || hash == null || !hash.equals(hashes.get(username))) {
            return "Error #1";
        }
        notificationChoices.put(username, String.valueOf(value));
        return "success";
    }

    /** Newest first. */
    private String messagesJson() {
        StringBuilder json = new StringBuilder("{\"messages\":[");
        for (int i = messages.size() - 1; i >= 0; i--) {
            String[] m = messages.get(i);
            json.append("{\"username\":").append(quote(m[0])).append(",\"msg\":").append(quote(m[1]))
                    .append(",\"time\":").append(quote(m[2])).append('}').append(i > 0 ? "," : "");
        }
        return json.append("]}").toString();
    }

    private static String quote(String text) {
        StringBuilder out = new StringBuilder("\"");
        for (char c : text.toCharArray()) {
            if (c == '"' || c == '\\') {
                out.append('\\').append(c);
            } else if (c < 0x20) {
                out.append(String.format("\\u%04x", (int) c));
            } else {
                out.append(c);
            }
        }
        return out.append('"').toString();
    }

    private boolean banned(String name) throws IOException {
        return Arrays.asList(settings("chat.properties").getProperty("banned", "").split(",")).contains(name);
    }

    private static String now() {
        return new SimpleDateFormat("dd.MM. HH:mm").format(Calendar.getInstance().getTime());
    }

    private Properties settings(String name) throws IOException {
        Properties properties = new Properties();
        File file = new File(data, name);
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                properties.load(in);
            }
        }
        return properties;
    }

    private String read(String name) throws IOException {
        File file = new File(data, name);
        return file.isFile() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : null;
    }

    private List<String> lines(String name) throws IOException {
        String text = read(name);
        List<String> lines = new ArrayList<>();
        for (String line : text == null ? new String[0] : text.split("\n")) {
            if (line.contains("\t")) {
                lines.add(line);
            }
        }
        return lines;
    }

    private static Map<String, String> params(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String part : ((query == null ? "" : query) + "&" + body).split("&")) {
            int eq = part.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(part.substring(0, eq), "UTF-8"), URLDecoder.decode(part.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }

    public static void main(String[] args) throws IOException {
        SchoolServer server = new SchoolServer(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Stand-in server at " + server.url() + " with data from " + args[1]);
    }
}
