/*
 * Stand-in for the survey portal's HTTP API, which cannot be had here: a small working server for
 * runs and tests of the app on this machine, written from the app's calls. Users come from a plain
 * data file (id,user name,password a line), the API key it accepts is given at its start, and each
 * user's state (checked out, checked in, on a break) lives in memory. Each accepted event is
 * printed as one line and kept. The app keeps the portal's URLs; a run points the JVM's
 * http.proxyHost and http.proxyPort at this server, which answers the absolute URIs that a proxied
 * request carries.
 *
 * Run: java stubs/portal/SurveyPortal.java PORT API_KEY [USERS_FILE]
 */
package portal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SurveyPortal {

    static final int WRONG_KEY = 1;
    static final int WRONG_USER = 2;
    static final int OUT_OF_ORDER = 3;
    static final int BAD_REQUEST = 4;

    private static final String OUT = "checked out";
    private static final String IN = "checked in";
    private static final String ON_BREAK = "on a break";
    /** type -> {state it needs, state it leaves} */
    private static final Map<String, String[]> STEPS = new HashMap<>();

    static {
        STEPS.put("checkin", new String[]{OUT, IN});
        STEPS.put("checkout", new String[]{IN, OUT});
        STEPS.put("breakstart", new String[]{IN, ON_BREAK});
        STEPS.put("breakend", new String[]{ON_BREAK, IN});
    }

    private static final Pattern PART_NAME = Pattern.compile("name=\"([^\"]*)\"");

    private final String apiKey;
    private final Map<String, String[]> users = new HashMap<>(); // id -> {user name, password}
    private final Map<String, String> states = new HashMap<>();
    private final List<String> events = new ArrayList<>();
    private final Path photos;
    private HttpServer server;

    public SurveyPortal(String apiKey, Path usersFile) throws IOException {
        this.apiKey = apiKey;
        for (String line : Files.readAllLines(usersFile, StandardCharsets.UTF_8)) {
            String[] user = line.trim().split(",");
            if (user.length == 3 && !line.startsWith("#")) {
                users.put(user[0], new String[]{user[1], user[2]});
            }
        }
        photos = Files.createTempDirectory("portal-photos");
    }

    public static void main(String[] args) throws IOException {
        SurveyPortal portal = new SurveyPortal(args[1], Paths.get(args.length > 2 ? args[2] : "stubs/users.txt"));
        System.out.println("Survey portal stand-in on 127.0.0.1:" + portal.start(Integer.parseInt(args[0])));
    }

    /** Starts serving on the loopback address; port 0 takes a free one. Returns the port. */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/portal/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The accepted events, one line each, oldest first. */
    public synchronized List<String> events() {
        return new ArrayList<>(events);
    }

    private synchronized void accept(String event) {
        events.add(event);
        System.out.println(event);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String page = exchange.getRequestURI().getPath();
        page = page.substring(page.lastIndexOf('/') + 1);
        Map<String, String> params = new HashMap<>();
        decodeForm(exchange.getRequestURI().getRawQuery(), params);
        byte[] photo = readBody(exchange, params);

        String answer;
        String type = "application/json";
        if (!apiKey.equals(params.get("api_key"))) {
            answer = json(WRONG_KEY, "Wrong API key", null);
        } else if (page.equals("api-login.php")) {
            answer = login(params.get("username"), params.get("password"));
        } else if (page.equals("api-checkin.php") || page.equals("api-breakin.php")) {
            answer = step(page, params, photo);
        } else if (page.equals("api-form.php")) {
            answer = form(exchange.getRequestMethod().equals("POST"), params);
            type = answer.startsWith("{") ? type : "text/html";
        } else {
            answer = json(BAD_REQUEST, "No such page: " + page, null);
        }
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String login(String userName, String password) {
        for (Map.Entry<String, String[]> user : users.entrySet()) {
            if (user.getValue()[0].equals(userName) && user.getValue()[1].equals(password)) {
                accept("login user=" + user.getKey());
                return json(0, "Welcome, " + userName, user.getKey());
            }
        }
        return json(WRONG_USER, "Wrong user name or password", null);
    }

    /**
     * checkin and checkout on api-checkin.php, breakstart and breakend on api-breakin.php, geo on
     * either: each where the user's state allows it.
     */
    private synchronized String step(String page, Map<String, String> params, byte[] photo) throws IOException {
        String id = params.get("userid");
        String type = params.get("type");
        String where = location(params);
        String refused = refused(id, where);
        if (refused != null) {
            return refused;
        } else if ("geo".equals(type)) {
            accept("geo user=" + id + where);
            return json(0, "Location recorded", null);
        }
        String[] step = STEPS.get(type);
        String state = states.containsKey(id) ? states.get(id) : OUT;
        if (step == null || type.startsWith("check") != page.equals("api-checkin.php")) {
            return json(BAD_REQUEST, "Unknown type on " + page + ": " + type, null);
        } else if (!step[0].equals(state)) {
            return json(OUT_OF_ORDER, "Can't " + type + " while " + state, null);
        }
        String saved = "";
        if (type.equals("checkin")) {
            if (photo == null) {
                return json(BAD_REQUEST, "A check-in needs a photo", null);
            }
            Path file = Files.write(photos.resolve(id + "-" + System.currentTimeMillis() + ".jpg"), photo);
            saved = "; photo saved as " + file + " (" + photo.length + " bytes)";
        }
        states.put(id, step[1]);
        accept(type + " user=" + id + where + saved);
        return json(0, "Now " + step[1] + saved, null);
    }

    /** GET: the survey form for that user and location; POST: keeps the answers. */
    private String form(boolean post, Map<String, String> params) {
        String id = params.get("userid");
        String where = location(params);
        String refused = refused(id, where);
        if (refused != null) {
            return refused;
        } else if (post) {
            accept("form user=" + id + where + " answers=" + params.get("answers"));
            return "<html><body><p>Thank you, your answers are saved.</p></body></html>";
        }
        return "<html><body><h1>Survey for " + users.get(id)[0] + "</h1>"
                + "<form method=\"post\" action=\"api-form.php\">"
                + hidden("userid", id) + hidden("api_key", apiKey)
                + hidden("lat", params.get("lat").trim()) + hidden("lng", params.get("lng").trim())
                + "<p>Visit notes<br><textarea name=\"answers\"></textarea></p>"
                + "<button type=\"submit\">Send</button></form></body></html>";
    }

    /** The answer to a request for an unknown user or with no numeric location, else null. */
    private String refused(String id, String where) {
        if (!users.containsKey(id)) {
            return json(WRONG_USER, "Unknown user", null);
        }
        return where == null ? json(BAD_REQUEST, "lat and lng must be numbers", null) : null;
    }

    private static String hidden(String name, String value) {
        return "<input type=\"hidden\" name=\"" + name + "\" value=\"" + value + "\">";
    }

    /** " lat=.. lng=..", or null when either is not a number. */
    private static String location(Map<String, String> params) {
        try {
            return " lat=" + Double.parseDouble(params.get("lat")) + " lng=" + Double.parseDouble(params.get("lng"));
        } catch (NullPointerException | NumberFormatException e) {
            return null;
        }
    }

    /** Adds a POST's form fields to params; returns the bytes of its file part, if any. */
    private static byte[] readBody(HttpExchange exchange, Map<String, String> params) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            byte[] chunk = new byte[4096];
            for (int read; (read = in.read(chunk)) != -1; ) {
                buffer.write(chunk, 0, read);
            }
        }
        // ISO-8859-1 maps each byte to one char and back, so file bytes pass through unchanged
        String body = new String(buffer.toByteArray(), StandardCharsets.ISO_8859_1);
        String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        if (!contentType.startsWith("multipart/form-data")) {
            decodeForm(body, params);
            return null;
        }
        String boundary = contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", "");
        byte[] file = null;
        for (String part : body.split(Pattern.quote("--" + boundary))) {
            int split = part.indexOf("\r\n\r\n");
            Matcher name = PART_NAME.matcher(part);
            if (split < 0 || !name.find() || name.start() > split) {
                continue; // the preamble or the closing "--"
            }
            String headers = part.substring(0, split);
            byte[] value = part.substring(split + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
            if (headers.contains("filename=")) {
                file = value;
            } else {
                params.put(name.group(1), new String(value, StandardCharsets.UTF_8));
            }
        }
        return file;
    }

    private static void decodeForm(String encoded, Map<String, String> params) throws UnsupportedEncodingException {
        if (encoded == null || encoded.isEmpty()) {
            return;
        }
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
    }

    private static String json(int error, String msg, String id) {
        String escaped = msg.replace("\\", "\\\\").replace("\"", "\\\"");
        return "{\"error\":" + error + ",\"msg\":\"" + escaped + "\"" + (id == null ? "" : ",\"id\":\"" + id + "\"") + "}";
    }
}
