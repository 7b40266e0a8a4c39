/*
 * Stand-in for an Exchange server, for the tests and the example: its form login
 * (owaauth.dll) and its WebDAV store (PROPFIND on a mailbox, SEARCH in a folder). It answers
 * every request from a plain data file (exchange-data.txt beside this file) and the request.
 * Start: java stubs/ExchangeStub.java PORT stubs/exchange-data.txt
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
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class ExchangeStub {
    private static final String CAL = "urn:schemas:calendar:";
    private static final String MAIL = "urn:schemas:httpmail:";
    /** The data file's columns after kind and mailbox, as the WebDAV properties they fill. */
    private static final String[] APPOINTMENT_COLUMNS = {CAL + "dtstart", CAL + "dtend", MAIL + "subject",
            CAL + "location", CAL + "alldayevent", CAL + "meetingstatus", MAIL + "from"};
    private static final String[] MESSAGE_COLUMNS = {"DAV:creationdate", MAIL + "subject", MAIL + "fromname",
            MAIL + "fromemail", MAIL + "to", MAIL + "cc", MAIL + "read", MAIL + "hasattachment",
            "http://schemas.microsoft.com/exchange/sensitivity", MAIL + "textdescription"};
    private static final Pattern COMPARISON = Pattern.compile(
            "\"([^\"]+)\"\\s*(>=|<=|>|<|=)\\s*(CAST\\(\"([^\"]+)\" as 'dateTime.tz'\\)|true|false|'((?:[^']|'')*)')");
    private static final Pattern FREETEXT = Pattern.compile("FREETEXT \\(\"([^\"]+)\", '((?:[^']|'')*)'\\)");
    private static final Pattern ORDER_BY = Pattern.compile("ORDER BY \"([^\"]+)\"");

    private final Map<String, String> passwords = new HashMap<>();
    /** Items by folder path (/exchange/mailbox/Calendar/ or .../Inbox/), each a map of property values. */
    private final Map<String, List<Map<String, String>>> folders = new HashMap<>();
    /**
     * Sessions never expire in this stub, so any id it has issued stays valid until stop().
     * Exchange's forms-based sessions time out and then get the 440 answer.
     */
    private final Set<String> sessions = ConcurrentHashMap.newKeySet();
    private HttpServer server;

    public static void main(String[] args) throws IOException {
        int port = new ExchangeStub(Paths.get(args[1])).start(Integer.parseInt(args[0]));
        System.out.println("Exchange stand-in listening on http://localhost:" + port);
    }

    public ExchangeStub(Path dataFile) throws IOException {
        for (String line : Files.readAllLines(dataFile, StandardCharsets.UTF_8)) {
            String[] f = line.split("\t", -1);
            if (line.startsWith("#") || f.length < 3) {
                continue;
            }
            String mailbox = "/exchange/" + f[1] + "/";
            if (f[0].equals("user")) {
                passwords.put(f[1], f[2]);
                folders.put(mailbox + "Calendar/", new ArrayList<>());
                folders.put(mailbox + "Inbox/", new ArrayList<>());
            } else if (f[0].equals("appointment")) {
                Map<String, String> item = item(f, APPOINTMENT_COLUMNS);
                item.put("DAV:contentclass", "urn:content-classes:appointment");
                folders.get(mailbox + "Calendar/").add(item);
            } else if (f[0].equals("message")) {
                Map<String, String> item = item(f, MESSAGE_COLUMNS);
                item.put("DAV:contentclass", "urn:content-classes:message");
                item.put("DAV:displayname", item.get(MAIL + "subject") + ".EML");
                item.put(MAIL + "datereceived", item.get("DAV:creationdate"));
                item.put(MAIL + "from", "\"" + item.get(MAIL + "fromname") + "\" <" + item.get(MAIL + "fromemail") + ">");
                item.put(MAIL + "sender", item.get(MAIL + "from"));
                folders.get(mailbox + "Inbox/").add(item);
            }
        }
    }

    private static Map<String, String> item(String[] fields, String[] columns) {
        Map<String, String> item = new HashMap<>();
        item.put("DAV:ishidden", "0");
        item.put("DAV:isfolder", "0");
        for (int i = 0; i < columns.length; i++) {
            item.put(columns[i], fields[i + 2]);
        }
        return item;
    }

    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/exchweb/bin/auth/owaauth.dll", this::login);
        server.createContext("/exchange/", this::webdav);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void login(HttpExchange ex) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] kv = pair.split("=", 2);
            form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        String password = passwords.get(form.get("username"));
        if (!"POST".equals(ex.getRequestMethod()) || password == null || !password.equals(form.get("password"))) {
            reply(ex, 200, "<html><body>Log on failed</body></html>");
            return;
        }
        String session = UUID.randomUUID().toString();
        sessions.add(session);
        // Only a sessionid cookie is set here. Exchange's owaauth.dll also sets a cadata cookie
        // with the session.
        ex.getResponseHeaders().add("Set-Cookie", "sessionid=" + session + "; path=/");
        ex.getResponseHeaders().add("Location", "/exchange/" + form.get("username") + "/");
        reply(ex, 302, "");
    }

    private void webdav(HttpExchange ex) throws IOException {
        String cookie = ex.getRequestHeaders().getFirst("Cookie");
        Matcher m = cookie == null ? null : Pattern.compile("sessionid=([^;\\s]+)").matcher(cookie);
        if (m == null || !m.find() || !sessions.contains(m.group(1))) {
            reply(ex, 440, "Login Timeout");
            return;
        }
        String path = ex.getRequestURI().getPath();
        String base = "http://" + ex.getRequestHeaders().getFirst("Host");
        StringBuilder out = new StringBuilder("<?xml version=\"1.0\"?><a:multistatus xmlns:a=\"DAV:\">");
        if (ex.getRequestMethod().equals("PROPFIND") && folders.containsKey(path + "Inbox/")) {
            out.append("<a:response><a:href>").append(base).append(path).append("</a:href><a:propstat>")
                    .append("<a:status>HTTP/1.1 200 OK</a:status><a:prop>")
                    .append(property(MAIL + "inbox", base + path + "Inbox/"))
                    .append(property(MAIL + "calendar", base + path + "Calendar/"))
                    .append("</a:prop></a:propstat></a:response>");
        } else if (ex.getRequestMethod().equals("SEARCH") && folders.containsKey(path)) {
            search(ex, base + path, folders.get(path), out);
        } else {
            reply(ex, 404, "Not Found");
            return;
        }
        reply(ex, 207, out.append("</a:multistatus>").toString());
    }

    /** Runs the SQL of a DAV:searchrequest over a folder's items. */
    private void search(HttpExchange ex, String folderUrl, List<Map<String, String>> items, StringBuilder out) throws IOException {
        String sql;
        try {
            sql = DocumentBuilderFactory.newDefaultNSInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(ex.getRequestBody().readAllBytes()))
                    .getElementsByTagNameNS("DAV:", "sql").item(0).getTextContent();
        } catch (Exception e) {
            throw new IOException(e);
        }
        int from = sql.toUpperCase().indexOf(" FROM ");
        List<String> selected = new ArrayList<>();
        Matcher column = Pattern.compile("\"([^\"]+)\"").matcher(sql.substring(0, from));
        while (column.find()) {
            selected.add(column.group(1));
        }
        // The FROM clause, with any SCOPE in it, is never read. The folder searched is always the
        // one named by the request path.
        String where = sql.substring(from);
        List<Map<String, String>> rows = new ArrayList<>();
        for (Map<String, String> item : items) {
            if (matches(item, where)) {
                rows.add(item);
            }
        }
        Matcher order = ORDER_BY.matcher(where);
        if (order.find()) {
            // Rows are sorted ascending by the stored string, and DESC is ignored, unlike
            // Exchange. Stored dates sort correctly this way because they all share the same
            // fixed-width UTC form.
            rows.sort(Comparator.comparing(item -> item.get(order.group(1))));
        }
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("rows=")) {
            String[] bounds = range.substring(5).split("-");
            int first = Math.min(Integer.parseInt(bounds[0]), rows.size());
            rows = rows.subList(first, Math.max(first, Math.min(Integer.parseInt(bounds[1]) + 1, rows.size())));
        }
        for (Map<String, String> row : rows) {
            out.append("<a:response><a:href>").append(escape(folderUrl + items.indexOf(row) + ".EML"))
                    .append("</a:href><a:propstat><a:status>HTTP/1.1 200 OK</a:status><a:prop>");
            for (String name : selected) {
                if (row.containsKey(name)) {
                    out.append(property(name, format(row.get(name))));
                }
            }
            out.append("</a:prop></a:propstat></a:response>");
        }
    }

    /** Every comparison must hold; of the FREETEXT terms one is enough. */
    private static boolean matches(Map<String, String> item, String where) {
        // AND, OR and NOT are not parsed: every comparison found must hold, and any one FREETEXT
        // hit is enough. Exchange instead evaluates the WHERE clause as a boolean expression, so a
        // query that relies on OR can give fewer rows here.
        Matcher c = COMPARISON.matcher(where);
        while (c.find()) {
            String value = item.get(c.group(1));
            if (value == null) {
                return false;
            }
            int cmp;
            if (c.group(4) != null) {
                cmp = parse(value).compareTo(parse(c.group(4)));
            } else if (c.group(5) != null) {
                cmp = value.equals(c.group(5).replace("''", "'")) ? 0 : 1;
            } else {
                cmp = value.equals(c.group(3).equals("true") ? "1" : "0") ? 0 : 1;
            }
            String op = c.group(2);
            if (!(op.contains("=") && cmp == 0 || op.contains(">") && cmp > 0 || op.contains("<") && cmp < 0)) {
                return false;
            }
        }
        Matcher t = FREETEXT.matcher(where);
        boolean anyTerm = false;
        while (t.find()) {
            String text = item.get(t.group(1));
            if (text != null && text.contains(t.group(2).replace("''", "'"))) {
                return true;
            }
            anyTerm = true;
        }
        return !anyTerm;
    }

    /** Dates are stored as 2026-03-02T09:00:00Z and sent in the server's own format, in UTC. */
    private static Date parse(String date) {
        try {
            return date.length() == 20 ? Date.from(java.time.Instant.parse(date)) : utcFormat().parse(date);
        } catch (ParseException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static String format(String value) {
        return value.matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\dZ") ? utcFormat().format(parse(value)) : value;
    }

    private static SimpleDateFormat utcFormat() {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        return df;
    }

    /** A property in its own namespace: the name up to its last ':' or '/', and the local name. */
    private static String property(String name, String value) {
        int split = Math.max(name.lastIndexOf(':'), name.lastIndexOf('/')) + 1;
        String local = name.substring(split);
        return "<p:" + local + " xmlns:p=\"" + name.substring(0, split) + "\">" + escape(value) + "</p:" + local + ">";
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static void reply(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", "text/xml; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }
}
