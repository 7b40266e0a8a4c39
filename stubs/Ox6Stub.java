/*
 * Stand-in for an Open-Xchange 6 server's WebDAV servlets, for the tests and the example:
 * webdav.folders, webdav.calendar (PROPFIND, Basic authentication) and webdav.freebusy (GET).
 * It answers every request from a plain data file (ox6-data.txt beside this file) and the request.
 * Start: java stubs/Ox6Stub.java PORT stubs/ox6-data.txt
 */
package no.obredor.stubs;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class Ox6Stub {
    private static final String OX_NS = "http://www.open-xchange.org";
    private static final DateTimeFormatter FREEBUSY_TIME = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss'Z'").withZone(ZoneOffset.UTC);
    private static final Map<String, String> FBTYPES = Map.of("reserved", "BUSY", "temporary", "BUSY-TENTATIVE", "absent", "BUSY-UNAVAILABLE");

    private final Map<String, String> passwords = new HashMap<>();
    /** Folders by id: owner, title. */
    private final Map<String, String[]> folders = new HashMap<>();
    /** Appointments as data lines: kind, folder id, title, start, end, location, full day, shown as. */
    private final List<String[]> appointments = new ArrayList<>();
    private HttpServer server;

    public static void main(String[] args) throws IOException {
        int port = new Ox6Stub(Paths.get(args[1])).start(Integer.parseInt(args[0]));
        System.out.println("Open-Xchange 6 stand-in listening on http://localhost:" + port + "/");
    }

    public Ox6Stub(Path dataFile) throws IOException {
        for (String line : Files.readAllLines(dataFile, StandardCharsets.UTF_8)) {
            String[] f = line.split("\t", -1);
            if (line.startsWith("#") || f.length < 3) {
                continue;
            }
            if (f[0].equals("user")) {
                passwords.put(f[1], f[2]);
            } else if (f[0].equals("folder")) {
                folders.put(f[3], new String[] {f[1], f[2]});
            } else if (f[0].equals("appointment")) {
                appointments.add(f);
            }
        }
    }

    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/servlet/webdav.folders", this::folders);
        server.createContext("/servlet/webdav.calendar", this::calendar);
        server.createContext("/servlet/webdav.freebusy", this::freebusy);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The user named by a valid Basic Authorization header, or null. */
    private String login(HttpExchange ex) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Basic ")) {
            return null;
        }
        String[] credentials = new String(Base64.getDecoder().decode(auth.substring(6)), StandardCharsets.UTF_8).split(":", 2);
        return credentials.length == 2 && credentials[1].equals(passwords.get(credentials[0])) ? credentials[0] : null;
    }

    private void folders(HttpExchange ex) throws IOException {
        String user = login(ex);
        if (user == null) {
            unauthorized(ex);
            return;
        }
        StringBuilder out = new StringBuilder();
        for (Map.Entry<String, String[]> folder : folders.entrySet()) {
            if (folder.getValue()[0].equals(user)) {
                out.append(response(property("title", folder.getValue()[1]) + property("object_id", folder.getKey())));
            }
        }
        multistatus(ex, out);
    }

    private void calendar(HttpExchange ex) throws IOException {
        String user = login(ex);
        if (user == null) {
            unauthorized(ex);
            return;
        }
        String folderId;
        try {
            folderId = DocumentBuilderFactory.newDefaultNSInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(ex.getRequestBody().readAllBytes()))
                    .getElementsByTagNameNS(OX_NS, "folder_id").item(0).getTextContent().trim();
        } catch (Exception e) {
            reply(ex, 400, "text/plain", "No folder_id");
            return;
        }
        String[] folder = folders.get(folderId);
        if (folder == null || !folder[0].equals(user)) {
            reply(ex, 403, "text/plain", "Not your folder");
            return;
        }
        StringBuilder out = new StringBuilder();
        for (String[] a : appointments) {
            if (a[1].equals(folderId)) {
                out.append(response(property("title", a[2]) + property("start_date", millis(a[3]))
                        + property("end_date", millis(a[4])) + property("location", a[5]) + property("full_time", a[6])));
            }
        }
        multistatus(ex, out);
    }

    private void freebusy(HttpExchange ex) throws IOException {
        Map<String, String> query = new HashMap<>();
        for (String pair : ex.getRequestURI().getRawQuery().split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        String user = query.get("username");
        if (!passwords.containsKey(user)) {
            reply(ex, 404, "text/plain", "Unknown user " + user);
            return;
        }
        long start = Long.parseLong(query.get("start"));
        long end = Long.parseLong(query.get("end"));
        StringBuilder out = new StringBuilder("BEGIN:VCALENDAR\r\nVERSION:2.0\r\nMETHOD:PUBLISH\r\nBEGIN:VFREEBUSY\r\n")
                .append("ORGANIZER:").append(user).append("\r\n")
                .append("DTSTART:").append(FREEBUSY_TIME.format(Instant.ofEpochMilli(start))).append("\r\n")
                .append("DTEND:").append(FREEBUSY_TIME.format(Instant.ofEpochMilli(end))).append("\r\n");
        for (String[] a : appointments) {
            String[] folder = folders.get(a[1]);
            Instant from = Instant.parse(a[3]);
            Instant to = Instant.parse(a[4]);
            if (folder[0].equals(user) && FBTYPES.containsKey(a[7]) && from.toEpochMilli() < end && to.toEpochMilli() > start) {
                out.append("FREEBUSY;FBTYPE=").append(FBTYPES.get(a[7])).append(':')
                        .append(FREEBUSY_TIME.format(from)).append('/').append(FREEBUSY_TIME.format(to)).append("\r\n");
            }
        }
        reply(ex, 200, "text/calendar", out.append("END:VFREEBUSY\r\nEND:VCALENDAR\r\n").toString());
    }

    private static String millis(String iso) {
        return Long.toString(Instant.parse(iso).toEpochMilli());
    }

    private static String property(String name, String value) {
        return "<ox:" + name + ">" + value.replace("&", "&amp;").replace("<", "&lt;") + "</ox:" + name + ">";
    }

    private static String response(String props) {
        return "<D:response><D:propstat><D:prop>" + props + "</D:prop><D:status>HTTP/1.1 200 OK</D:status></D:propstat></D:response>";
    }

    private static void multistatus(HttpExchange ex, StringBuilder responses) throws IOException {
        reply(ex, 207, "text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<D:multistatus xmlns:D=\"DAV:\" xmlns:ox=\"" + OX_NS + "\">" + responses + "</D:multistatus>");
    }

    private static void unauthorized(HttpExchange ex) throws IOException {
        ex.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"OX WebDAV\"");
        reply(ex, 401, "text/plain", "Unauthorized");
    }

    private static void reply(HttpExchange ex, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", contentType);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }
}
