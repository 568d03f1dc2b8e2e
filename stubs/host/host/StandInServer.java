// Stand-in for the service's servers (xml.pelvolio.example:7788), which can't be reached here. One HTTP
// server on 127.0.0.1 that the app (OkHttp) and ShadowVideoClient reach through the JVM's
// http.proxyHost/http.proxyPort; it builds every answer from stubs/data/service.txt and the request.
package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class StandInServer {
    private static final ZoneOffset ZONE = ZoneOffset.ofHours(8); // the service's wall clock

    private final HttpServer server;
    private final File dir = new File(System.getProperty("standin.data", "stubs/data"));
    private String notify, iconVer;
    private final Map<String, String[]> accounts = new HashMap<>(); // name, password, expiry, update, favourites
    private final Map<String, Set<String>> favourites = new HashMap<>(); // account -> chids
    private final List<String[]> categories = new ArrayList<>(); // id, name
    private final List<String[]> channels = new ArrayList<>(); // category id, id, chid, name, logo
    private final Map<String, List<String[]>> schedules = new HashMap<>(); // chid -> start, title

    private StandInServer(int port) throws IOException {
        for (String line : Files.readAllLines(new File(dir, "service.txt").toPath())) {
            int eq = line.indexOf('=');
            if (line.startsWith("#") || eq < 0) continue;
            String[] f = line.substring(eq + 1).split("\\|", -1);
            switch (line.substring(0, eq)) {
                case "notify": notify = f[0]; break;
                case "icon_ver": iconVer = f[0]; break;
                case "account":
                    accounts.put(f[0], f);
                    favourites.put(f[0], ConcurrentHashMap.newKeySet());
                    favourites.get(f[0]).addAll(Arrays.asList(f[4].split(",")));
                    break;
                case "category": categories.add(f); break;
                case "channel": channels.add(new String[]{categories.get(categories.size() - 1)[0], f[0], f[1], f[2], f[3]}); break;
                case "prog": schedules.computeIfAbsent(f[0], k -> new ArrayList<>()).add(f); break;
            }
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the server on 127.0.0.1:port (0: a free port). */
    public static StandInServer start(int port) throws IOException {
        return new StandInServer(port);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        // Through the proxy the request holds the whole address; a direct one names its host in the header.
        URI u = ex.getRequestURI();
        String base = "http://" + (u.getAuthority() != null ? u.getAuthority() : ex.getRequestHeaders().getFirst("Host"));
        Map<String, String> q = new HashMap<>();
        for (String p : u.getRawQuery() == null ? new String[0] : u.getRawQuery().split("&")) {
            int eq = p.indexOf('=');
            if (eq > 0) q.put(p.substring(0, eq), URLDecoder.decode(p.substring(eq + 1), StandardCharsets.UTF_8));
        }
        String[] account = accounts.get(q.get("name"));
        if (account != null && !account[1].equals(q.get("pass"))) account = null;
        // /page or /page/<chid>[.ts]
        String page = u.getPath().substring(1), chid = "";
        if (page.indexOf('/') > 0) {
            chid = page.substring(page.indexOf('/') + 1).replace(".ts", "");
            page = page.substring(0, page.indexOf('/'));
        }
        String[] channel = null;
        for (String[] c : channels) if (c[2].equals(chid)) channel = c;
        List<String[]> day = schedules.getOrDefault(chid, new ArrayList<>());

        String text = null, type = "text/xml; charset=utf-8";
        byte[] file = null;
        int code = 200;
        StringBuilder s = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        switch (page) {
            case "": // the master's chart page
            case "option.jsp":
                text = "ok";
                break;
            case "live.jsp":
                if (account == null) {
                    text = s.append("<login><ret>1</ret><msg>wrong name or password</msg></login>").toString();
                    break;
                }
                s.append("<login>\n");
                tag(s, "timestamp", String.valueOf(System.currentTimeMillis() / 1000));
                tag(s, "stoptime", account[2]);
                tag(s, "master", base.substring(7));
                tag(s, "auth_addr", base + "/auth.jsp");
                tag(s, "playbackchannel_addr", base);
                tag(s, "icon_ver", iconVer);
                tag(s, "icon_url", base + "/icon.zip");
                tag(s, "logo_url", base + "/logo.png");
                tag(s, "notify", notify);
                tag(s, "upgrade_ver", account[3].equals("none") ? "403" : "404");
                tag(s, "upgrade_url", base + "/update.apk");
                tag(s, "fake_option_addr", base + "/option.jsp");
                for (String[] g : categories) {
                    s.append("<Category id=\"").append(g[0]).append("\" name=\"").append(esc(g[1])).append("\">\n");
                    for (String[] c : channels) {
                        if (!c[0].equals(g[0])) continue;
                        s.append("<Channel>\n");
                        tag(s, "id", c[1]);
                        tag(s, "chid", c[2]);
                        tag(s, "name", c[3]);
                        tag(s, "httpurl", base + "/history/" + c[2]);
                        tag(s, "hotlink", base + "/live/" + c[2] + ".ts");
                        tag(s, "isflag", favourites.get(account[0]).contains(c[2]) ? "1" : "0");
                        tag(s, "logo", c[4]);
                        tag(s, "epg", base + "/epg/" + c[2]);
                        s.append("</Channel>\n");
                    }
                    s.append("</Category>\n");
                }
                text = s.append("</login>").toString();
                break;
            case "favor.jsp": {
                Set<String> fav = favourites.get(q.get("active"));
                String action = q.get("action"), id = q.get("name");
                boolean ok = fav != null && channels.stream().anyMatch(c -> c[2].equals(id))
                        && ("add".equals(action) || "delete".equals(action));
                if (ok && action.equals("add")) fav.add(id);
                if (ok && action.equals("delete")) fav.remove(id);
                text = String.valueOf(ok);
                break;
            }
            case "emergency.jsp":
                if (account == null) break;
                s.append("<update>\n");
                tag(s, "message", "Pelvolio TV 404 repairs this box.");
                tag(s, "vercode", "404");
                tag(s, "type", account[3].equals("http") ? "http" : "udp");
                tag(s, "url", base + "/update.apk");
                text = s.append("</update>").toString();
                break;
            case "backplay.jsp":
                if (account == null) break;
                s.append("<films>\n");
                for (String[] c : channels) {
                    s.append("<film>\n");
                    tag(s, "id", c[1]);
                    tag(s, "chid", c[2]);
                    tag(s, "name", c[3]);
                    tag(s, "url", base + "/history/" + c[2]);
                    tag(s, "logo", c[4]);
                    s.append("</film>\n");
                }
                text = s.append("</films>").toString();
                break;
            case "epg": // today's guide
                if (channel == null) break;
                s.append("<tv>\n");
                for (int i = 0; i < day.size(); i++) {
                    s.append("<programme>\n");
                    tag(s, "date", LocalDate.now(ZONE).toString());
                    tag(s, "start", day.get(i)[1]);
                    tag(s, "stop", i + 1 < day.size() ? day.get(i + 1)[1] : "24:00");
                    tag(s, "title", day.get(i)[2]);
                    s.append("</programme>\n");
                }
                text = s.append("</tv>").toString();
                break;
            case "history": // the last 7 days' catch-up list
                if (channel == null) break;
                s.append("<history>\n");
                for (int d = 0; d < 7; d++) {
                    s.append("<item name=\"").append(LocalDate.now(ZONE).minusDays(d)).append("\">\n");
                    for (String[] p : day) {
                        s.append("<prgItem>");
                        tag(s, "time", p[1]);
                        tag(s, "name", p[2]);
                        s.append("</prgItem>\n");
                    }
                    s.append("</item>\n");
                }
                text = s.append("</history>").toString();
                break;
            case "icon.zip": {
                ByteArrayOutputStream zip = new ByteArrayOutputStream();
                try (ZipOutputStream z = new ZipOutputStream(zip)) {
                    for (File f : new File(dir, "icon").listFiles()) {
                        z.putNextEntry(new ZipEntry(f.getName()));
                        z.write(Files.readAllBytes(f.toPath()));
                    }
                }
                file = zip.toByteArray();
                break;
            }
            case "logo.png":
            case "update.apk":
                file = Files.readAllBytes(new File(dir, page).toPath());
                break;
            case "replay": // from a start time (seconds) that has passed
                if (Long.parseLong(q.getOrDefault("start", "0")) > System.currentTimeMillis() / 1000) break;
            case "live":
                if (channel == null) break;
                // Every live channel and every replay, whatever its start time, gets the same
                // bytes of sample.ts here, where a real service streams each channel's own
                // programme.
                file = Files.readAllBytes(new File(dir, "sample.ts").toPath());
                type = "video/mp2t";
                break;
        }
        if (text == null && file == null) {
            code = page.endsWith(".jsp") ? 403 : 404;
            text = code == 403 ? "refused" : "not found";
        }
        byte[] body = file != null ? file : text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static void tag(StringBuilder s, String name, String value) {
        s.append('<').append(name).append('>').append(esc(value)).append("</").append(name).append(">\n");
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }
}
