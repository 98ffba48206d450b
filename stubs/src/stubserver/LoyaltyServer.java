// Stand-in for the app's loyalty SOAP server and web site (stubs/): the data, the HTTP server,
// the member web pages and the image files. The SOAP operations are in SoapOperations.java.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

public class LoyaltyServer {
    public static final int DEFAULT_PORT = 8642;
    private static LoyaltyServer running;

    // The seeded data; reset() reloads all of it from the seed file.
    public final Map<String, String> merchant = new LinkedHashMap<>();
    public final Map<String, String> site = new LinkedHashMap<>();
    public final Map<String, String> punch = new LinkedHashMap<>();
    public final Map<String, String> wheel = new LinkedHashMap<>();
    public final Map<String, String> receiptInfo = new LinkedHashMap<>();
    public final Map<String, String> geo = new LinkedHashMap<>();
    public final List<Map<String, String>> members = new ArrayList<>();
    public final List<Map<String, String>> punchLocations = new ArrayList<>();
    public final List<Map<String, String>> punchOffers = new ArrayList<>();
    public final List<Map<String, String>> giftCards = new ArrayList<>();
    public final List<Map<String, String>> events = new ArrayList<>();
    public final List<Map<String, String>> geoLocations = new ArrayList<>();
    // Not seeded: filled by MemReceiptSubmit.
    public final List<Map<String, String>> receipts = new ArrayList<>();
    // Web sessions: session id -> member number.
    public final Map<String, String> sessions = new HashMap<>();
    public final List<String> log = Collections.synchronizedList(new ArrayList<String>());
    // When set, SOAP replies put a line break before each opening tag, as servers that format
    // their XML do; reset() clears it.
    public volatile boolean indented;

    final int port;
    final File seedFile;
    final File imagesDir;
    private final HttpServer http;
    private final SoapOperations soap = new SoapOperations(this);
    private final SecureRandom random = new SecureRandom();
    int nextReceiptKey;

    public static synchronized LoyaltyServer start(int port) {
        if (running != null) return running;
        try {
            running = new LoyaltyServer(port);
        } catch (IOException e) {
            throw new RuntimeException("Stand-in server could not start on port " + port, e);
        }
        return running;
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        LoyaltyServer server = start(port);
        System.out.println("Loyalty stand-in server on http://127.0.0.1:" + port
                + "/rrservice.asmx (seed " + server.seedFile.getPath() + ")");
    }

    private LoyaltyServer(int port) throws IOException {
        this.port = port;
        seedFile = new File(System.getProperty("stubserver.seed", "stubs/seed.properties"));
        imagesDir = new File(seedFile.getAbsoluteFile().getParentFile(), "images");
        reset();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/rrservice.asmx", this::handleSoap);
        http.createContext("/mweb", this::handleWeb);
        http.createContext("/rrimages", this::handleImage);
        http.start();
    }

    public synchronized void stop() {
        http.stop(0);
        synchronized (LoyaltyServer.class) {
            if (running == this) {
                running = null;
            }
        }
    }

    /** Reloads the seed file, forgetting every change, stored receipt, session and log line. */
    public synchronized void reset() {
        indented = false;
        Properties props = new Properties();
        try (Reader in = new InputStreamReader(Files.newInputStream(seedFile.toPath()), StandardCharsets.UTF_8)) {
            props.load(in);
        } catch (IOException e) {
            throw new RuntimeException("Cannot read seed file " + seedFile.getAbsolutePath(), e);
        }
        Map<String, Map<String, String>> maps = new HashMap<>();
        Map<String, TreeMap<Integer, Map<String, String>>> lists = new HashMap<>();
        for (String key : props.stringPropertyNames()) {
            String value = props.getProperty(key).trim();
            String[] parts = key.split("\\.", 3);
            if (parts.length == 3 && parts[1].matches("\\d+")) {
                lists.computeIfAbsent(parts[0], k -> new TreeMap<>())
                        .computeIfAbsent(Integer.parseInt(parts[1]), k -> new LinkedHashMap<>())
                        .put(parts[2], value);
            } else if (parts.length >= 2) {
                maps.computeIfAbsent(parts[0], k -> new TreeMap<>()).put(key.substring(parts[0].length() + 1), value);
            }
        }
        fill(merchant, maps.get("merchant"));
        fill(site, maps.get("site"));
        fill(punch, maps.get("punch"));
        fill(wheel, maps.get("wheel"));
        fill(receiptInfo, maps.get("receiptinfo"));
        fill(geo, maps.get("geo"));
        fill(members, lists.get("member"));
        fill(punchLocations, lists.get("punchloc"));
        fill(punchOffers, lists.get("punchoffer"));
        fill(giftCards, lists.get("giftcard"));
        fill(events, lists.get("event"));
        fill(geoLocations, lists.get("geoloc"));
        receipts.clear();
        sessions.clear();
        log.clear();
        nextReceiptKey = 5001;
    }

    private static void fill(Map<String, String> target, Map<String, String> source) {
        target.clear();
        if (source != null) {
            target.putAll(source);
        }
    }

    private static void fill(List<Map<String, String>> target, TreeMap<Integer, Map<String, String>> source) {
        target.clear();
        if (source != null) {
            target.addAll(source.values());
        }
    }

    // ---- helpers shared with SoapOperations ----

    public synchronized Map<String, String> memberByNumber(String number) {
        for (Map<String, String> m : members) {
            if (m.getOrDefault("number", "").equals(number)) return m;
        }
        return null;
    }

    /** An active member whose app key (key "appKey") or web key (key "webKey") is the given one. */
    Map<String, String> activeMemberByKey(String keyName, String key) {
        if (key == null || key.isEmpty()) return null;
        for (Map<String, String> m : members) {
            if (isActive(m) && key.equals(m.get(keyName))) return m;
        }
        return null;
    }

    static boolean isActive(Map<String, String> member) {
        return "A".equals(member.get("status"));
    }

    void note(String line) {
        log.add(line);
        System.out.println("[stubserver] " + line);
    }

    String newKey() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    static String escape(String s) {
        if (s == null) return "";
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }

    // ---- HTTP handlers ----

    private void handleSoap(HttpExchange ex) throws IOException {
        byte[] body = readAll(ex.getRequestBody());
        SoapOperations.Answer answer;
        synchronized (this) {
            answer = soap.handle(new String(body, StandardCharsets.UTF_8));
        }
        send(ex, answer.status, "application/soap+xml; charset=utf-8", answer.xml.getBytes(StandardCharsets.UTF_8));
    }

    private void handleWeb(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String page = path.substring(path.lastIndexOf('/') + 1);
        String base = "http://" + hostOf(ex) + "/mweb/";
        Map<String, String> query = parseForm(ex.getRequestURI().getRawQuery());
        Map<String, String> form = parseForm(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8));
        String html;
        synchronized (this) {
            if (page.equals("mhome1.aspx") || page.equals("mevents1a.aspx")) {
                Map<String, String> member = null;
                String sid = null;
                if (ex.getRequestMethod().equals("POST") && form.containsKey("cmwm")) {
                    member = activeMemberByKey("webKey", form.get("cmwm").trim());
                    if (member != null) {
                        sid = newKey();
                        sessions.put(sid, member.get("number"));
                        ex.getResponseHeaders().add("Set-Cookie", "RRSESS=" + sid + "; Path=/mweb");
                        note("Web: session started for member " + member.get("number"));
                    }
                } else {
                    sid = query.containsKey("s") ? query.get("s") : cookie(ex, "RRSESS");
                    String number = sid == null ? null : sessions.get(sid);
                    member = number == null ? null : memberByNumber(number);
                    if (member != null && !isActive(member)) {
                        member = null;
                    }
                }
                if (member == null) {
                    ex.getResponseHeaders().add("Location", base + "ireload.html");
                    send(ex, 302, "text/html; charset=utf-8", new byte[0]);
                    return;
                }
                html = page.equals("mhome1.aspx") ? homePage(member, base, sid) : eventsPage(base, sid);
            } else if (page.endsWith(".pdf")) {
                send(ex, 200, "application/pdf", "%PDF-1.4\n% stand-in menu\n%%EOF\n".getBytes(StandardCharsets.US_ASCII));
                return;
            } else if (page.endsWith(".html")) {
                html = simplePage(page, base);
            } else {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                return;
            }
        }
        send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    private String homePage(Map<String, String> m, String base, String sid) {
        String name = m.getOrDefault("firstName", "");
        StringBuilder b = new StringBuilder();
        b.append("<!DOCTYPE html><html><head><meta name=\"viewport\" content=\"width=device-width\"><title>")
                .append(escape(merchant.get("merchantName"))).append("</title></head><body>")
                .append("<h2>Welcome, ").append(escape(name)).append("!</h2>")
                .append("<p>Member ").append(escape(m.get("number"))).append(" &middot; ")
                .append(escape(m.getOrDefault("punches", "0"))).append(" stamps &middot; ")
                .append(escape(m.getOrDefault("points", "0"))).append(" points</p><ul>");
        link(b, base + "itreceiptscan.html", "Scan a receipt");
        link(b, base + "itspin.html", "Spin the wheel");
        link(b, base + "itevisit.html", "Punch card");
        link(b, base + "itgc.html", "Gift card balance");
        link(b, base + "mevents1a.aspx?s=" + sid, "Upcoming events");
        link(b, base + "itfb.html", "Follow us");
        link(b, base + "ilinkout.html?iil=" + urlEncode(site.get("outLink")), "Today's specials");
        link(b, base + "ilinkin.html?iil=" + urlEncode(base + site.get("inPage")), "About us");
        link(b, base + "ilinkph.html?iil=" + urlEncode(site.get("phone")), "Call us");
        link(b, base + "ilinkem.html?iil=" + urlEncode(site.get("email")), "Email us");
        b.append("</ul><button onclick=\"").append(escape(jsCall("showPPMIRDmsg", "Thanks for being a member, " + name + "!")))
                .append("\">Say hello</button></body></html>");
        return b.toString();
    }

    private String eventsPage(String base, String sid) {
        StringBuilder b = new StringBuilder("<!DOCTYPE html><html><head><title>Events</title></head><body><h2>Upcoming events</h2><ul>");
        for (Map<String, String> e : events) {
            String d = e.getOrDefault("date", "");
            b.append("<li><b>").append(escape(e.get("title"))).append("</b> ")
                    .append(d.length() == 8 ? d.substring(4, 6) + "/" + d.substring(6) + "/" + d.substring(0, 4) : d)
                    .append(' ').append(escape(e.get("start"))).append('-').append(escape(e.get("end")))
                    .append(", ").append(escape(e.get("location")))
                    .append(" <button onclick=\"").append(escape(jsCall("showPPMIRDaddC1", e.get("key"))))
                    .append("\">Add to calendar</button></li>");
        }
        b.append("</ul><a href=\"").append(base).append("mhome1.aspx?s=").append(sid).append("\">Home</a></body></html>");
        return b.toString();
    }

    private String simplePage(String page, String base) {
        String body = page.equals("ireload.html") ? "<p>Your session has ended. Reloading&hellip;</p>"
                : "<p>" + escape(page) + "</p><p><a href=\"" + base + "menu.pdf\">Our menu (PDF)</a></p>";
        return "<!DOCTYPE html><html><head><title>" + escape(merchant.get("merchantName")) + "</title></head><body>"
                + body + "</body></html>";
    }

    private static void link(StringBuilder b, String href, String text) {
        b.append("<li><a href=\"").append(escape(href)).append("\">").append(escape(text)).append("</a></li>");
    }

    private static String jsCall(String function, String arg) {
        return "PPMIRR3RD." + function + "('" + arg.replace("\\", "\\\\").replace("'", "\\'") + "'); return false;";
    }

    private void handleImage(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring("/rrimages".length()).replaceFirst("^/", "");
        File file = new File(imagesDir, name);
        if (!file.isFile()) {
            file = new File(imagesDir, name + ".png");
        }
        if (name.isEmpty() || name.contains("/") || name.contains("..") || !file.isFile()) {
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String type = file.getName().endsWith(".png") ? "image/png"
                : file.getName().endsWith(".gif") ? "image/gif" : "image/jpeg";
        send(ex, 200, type, Files.readAllBytes(file.toPath()));
    }

    // ---- small HTTP utilities ----

    private String hostOf(HttpExchange ex) {
        String host = ex.getRequestHeaders().getFirst("Host");
        return host == null || host.isEmpty() ? "localhost:" + port : host;
    }

    private static String cookie(HttpExchange ex, String name) {
        List<String> headers = ex.getRequestHeaders().get("Cookie");
        if (headers != null) {
            for (String header : headers) {
                for (String part : header.split(";")) {
                    String[] kv = part.trim().split("=", 2);
                    if (kv.length == 2 && kv[0].equals(name)) return kv[1];
                }
            }
        }
        return null;
    }

    static Map<String, String> parseForm(String text) {
        Map<String, String> out = new HashMap<>();
        if (text == null || text.isEmpty()) return out;
        for (String pair : text.split("&")) {
            String[] kv = pair.split("=", 2);
            try {
                out.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            } catch (IOException | IllegalArgumentException ignored) {
                // a malformed pair is skipped
            }
        }
        return out;
    }

    private static String urlEncode(String s) {
        try {
            return URLEncoder.encode(s == null ? "" : s, "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
