/*
 * Talks to a WebDAV mail and calendar server over HTTP: it logs in with a form post and keeps the
 * reply's cookies, finds the inbox and calendar folder URLs by PROPFIND, and runs SEARCH requests
 * that carry SQL-like queries. Each XML reply is streamed through a SAX handler, which builds one
 * Message or Appointment per response element and passes it to a callback; the list-returning
 * searches just collect those callbacks. All instances share one static HttpClient, and each
 * instance keeps its own cookies and login time. Set the URL, username and password first, because
 * every request method begins with checkAuthentication, which logs in when a login is due.
 */
package no.obredor.exchange;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HeaderElement;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.cookie.CookiePolicy;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.apache.commons.httpclient.params.HttpClientParams;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

public class DefaultExchange implements Exchange, ExchangeConstants {
    /**
     * Base server address. LOGIN_PATH and EXCHANGE_PATH both start with a slash and are appended
     * directly, so a value ending in a slash would produce a double slash.
     */
    private String url;

    /**
     * The quoted T, dot and Z are literal characters, so timestamps are written and read in the
     * form yyyy-MM-ddTHH:mm:ss.SSSZ with milliseconds. The Z is not parsed as a zone, so the query
     * constructors set each format to UTC to keep the literal Z true.
     */
    final String datePattern = "yyyy-MM-dd'T'HH:mm:ss'.'SSS'Z'";

    /**
     * Shared by every instance and configured once in the static block. Because its own cookie
     * handling is switched off, the session travels only through the Cookie header that setCookies
     * writes by hand.
     */
    private static HttpClient httpClient;

    private static final String LOGIN_PATH = "/exchweb/bin/auth/owaauth.dll";
    private static final String EXCHANGE_PATH = "/exchange/";
    /**
     * Each namespace URI is joined with a local-name constant to form the full property names in
     * request bodies. The handlers match the same pair against the namespace URI and local name
     * that SAX reports for each element.
     */
    private static final String HTTPMAIL_NS = "urn:schemas:httpmail:";
    private static final String SUBJECT = "subject";
    private static final String CALENDAR_NS = "urn:schemas:calendar:";
    private static final String DT_START = "dtstart";
    private static final String DT_END = "dtend";
    private static final String LOCATION = "location";
    private static final String ALLDAYEVENT = "alldayevent";
    private static final String MEETING_STATUS = "meetingstatus";
    private static final String FROM = "from";
    private static final String FROMNAME = "fromname";
    private static final String FROMEMAIL = "fromemail";
    private static final String READ = "read";
    private static final String MAILHEADER_NS = "urn:schemas:mailheader:";
    private static final String SENSITIVITY = "sensitivity";
    /**
     * Has no trailing slash, so both the query text and MessageContentHandler add "/" before the
     * property name.
     */
    private static final String EXCHANGE_NS = "http://schemas.microsoft.com/exchange";
    private static final String DATERECEIVED = "datereceived";
    private static final String HREF = "href";
    private static final String TEXTDESCRIPTION = "textdescription";
    private static final String TO ="to";
    private static final String CC = "cc";
    /**
     * MessageContentHandler copies a property only when the text of the last status element equals
     * this string exactly, so a status worded differently counts as failed.
     */
    private static final String HTTP_200_OK = "HTTP/1.1 200 OK";
    private static final String HASATTACHMENT = "hasattachment";

    static {
        // Runs once when the class is loaded. The multithreaded manager lets several threads share
        // the one client, and every request method hands its connection back in a finally block.
        MultiThreadedHttpConnectionManager connectionManager = new MultiThreadedHttpConnectionManager();
        httpClient = new HttpClient(connectionManager);
        HttpClientParams params = new HttpClientParams();
        params.setCookiePolicy(CookiePolicy.IGNORE_COOKIES);
        httpClient.setParams(params);
    }

    /**
     * Zero means no login has succeeded yet on this instance, which forces a login on the first
     * request.
     */
    private long lastAuthentication;
    private String username;
    private String password;
    /**
     * Holds the "name=value; name=value" string built from the last successful login, and it is
     * overwritten on each new login.
     */
    private String cookies;
    /**
     * In milliseconds: 2 * 60000 = 120000. A limit of zero or below makes nearly every request log
     * in again.
     */
    private long authenticationLimit = 2 * 60000; // Re authenticate for each 2 min

    public Map<String, String> getFolders() {
        // Uses the configured login name as the mailbox name in the request path.
        return getFolders(username);
    }

    /**
     * Asks the mailbox root for its inbox and calendar properties and returns a map from "inbox"
     * or "calendar" to the text of that property. A property that is missing from the reply is
     * simply absent from the map. Any reply other than 207 Multi-Status raises a RuntimeException
     * that names the URL and status line.
     */
    public Map<String, String> getFolders(String username) {
        // Reauthentication on time limit
        checkAuthentication();

        final String propurl = url + EXCHANGE_PATH + username + '/';
        // The anonymous subclass keeps PostMethod's request-body support but makes HttpClient send
        // the PROPFIND verb instead of POST.
        PostMethod propfind = new PostMethod(propurl) {
            public String getName() {
                return "PROPFIND";
            }
        };
        propfind.setRequestHeader("Content-type", "text/xml; charset=utf-8");
        // Depth 0 limits the request to the mailbox resource itself, not its children.
        propfind.setRequestHeader("Depth", "0");
        // Must run after checkAuthentication, so that the header carries the cookies from the
        // latest login.
        setCookies(propfind);
        propfind.setRequestEntity(new StringRequestEntity(getFoldersMsg()));

        // Only elements with these local names, in the httpmail namespace, are recorded.
        final Set<String> foldernames = new HashSet<String>();
        foldernames.add("inbox");
        foldernames.add("calendar");

        final Map<String, String> folders = new HashMap<String, String>();

        try {
            // Create a SAX XMLReader
            XMLReader reader = createXMLReader();

            reader.setContentHandler(new DefaultHandler() {
                // Reset at every start tag, so at an end tag it holds the text read since the most
                // recent start tag. For a leaf element such as inbox, that is its whole text.
                StringBuffer chars = new StringBuffer();

                public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
                    chars = new StringBuffer();
                }

                public void characters(char[] chars, int start, int length) throws SAXException {
                    this.chars.append(chars, start, length);
                }

                public void endElement(String uri, String localName, String qName) throws SAXException {
                    // Both the name and the namespace must match, so an element with the same name
                    // from another namespace is ignored.
                    if (foldernames.contains(localName) && uri.equals(HTTPMAIL_NS)) {
                        folders.put(localName, chars.toString());
                    }
                }

            });
            try {
                httpClient.executeMethod(propfind);
                // The status is checked before parsing. The inner finally still releases the
                // connection when this throws.
                if (propfind.getStatusCode() != HttpStatus.SC_MULTI_STATUS) {
                    throw new RuntimeException("No such mailbox: " + propurl +". Status code: " + propfind.getStatusLine());
                }
                InputStream stream = propfind.getResponseBodyAsStream();
                reader.parse(new InputSource(stream));
            } finally {
                propfind.releaseConnection();
            }
            return folders;

        } catch (SAXException e) {
            throw new RuntimeException(e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private static XMLReader createXMLReader() throws SAXException {
        // A new reader is made on each call, so readers are never shared between requests or
        // threads.
        XMLReader reader = XMLReaderFactory.createXMLReader();
        // Server responses must not pull in external entities
        disableFeature(reader, "http://xml.org/sax/features/external-general-entities");
        disableFeature(reader, "http://xml.org/sax/features/external-parameter-entities");
        return reader;
    }

    /**
     * Turns one SAX feature off. SAXNotRecognizedException and SAXNotSupportedException both
     * extend SAXException, so either one is absorbed and parsing goes on with the parser's default
     * setting.
     */
    private static void disableFeature(XMLReader reader, String feature) {
        try {
            reader.setFeature(feature, false);
        } catch (SAXException e) {
            // Not supported by this parser; keep its default
        }
    }

    /**
     * Synchronized, so two threads using one instance do not both log in at once.
     * lastAuthentication changes only after a successful login, so the next call tries again after
     * a failure. Example: with a limit of 120000 and a login at 1000000, a call at 1120000 gives a
     * difference of exactly 120000, which is not greater, so no login happens; a call at 1120001
     * logs in.
     */
    private synchronized void checkAuthentication() {
        if (lastAuthentication == 0 || System.currentTimeMillis() - lastAuthentication > authenticationLimit) {
            if (!authenticate(username,password)) {
                throw new RuntimeException("Authentication failed");
            }
            lastAuthentication = System.currentTimeMillis();
        }
    }

    /**
     * Rebuilds the cookie string from the elements of the Set-Cookie response header. Only each
     * element's name and value are kept, and parameters such as path or expiry are dropped. The
     * pairs are joined with "; ", the form a Cookie request header takes. Example: elements a=1
     * and b=2 give "a=1; b=2".
     */
    private void getCookies(HttpMethod method) {
        Header header = method.getResponseHeader("Set-Cookie");
        HeaderElement[] elements = header.getElements();
        cookies = "";
        for (int i = 0; i < elements.length; i++) {
            HeaderElement element = elements[i];
            if (cookies.length() > 0) {
                cookies += "; ";
            }
            String cookie = element.getName() + "=" + element.getValue();
            cookies += cookie;
        }
    }

    /**
     * Replaces any existing Cookie header on the request with the string saved by getCookies.
     */
    private void setCookies(HttpMethod method) {
        Header header = new Header();
        header.setName("Cookie");
        header.setValue(cookies);
        method.setRequestHeader(header);
    }

    /**
     * The search methods cast queries back to these inner classes, so only queries made by these
     * factories can be passed to them; any other implementation fails with a ClassCastException.
     */
    public CalendarQuery createCalendarQuery(String folder) {
        return new DefaultCalendarQuery(folder);
    }

    public MessageQuery createMessageQuery(String folder) {
        return new DefaultMessageQuery(folder);
    }

    /**
     * Gathers messages in the order the reply lists them and returns them only after the whole
     * reply is parsed, so the full result is held in memory. The callback variant hands each one
     * over as it is read.
     */
    public List<Message> searchMessages(MessageQuery messageQuery) {
        final List<Message> messages = new ArrayList<Message>();
        searchMessages(messageQuery, new MessageHandler() {
            public void handleMessage(Message message) {
                messages.add(message);
            }
        });
        return messages;
    }

    public List<Appointment> searchCalendar(CalendarQuery appointmentQuery) {
        final List<Appointment> appointments = new ArrayList<Appointment>();
        searchCalendar(appointmentQuery, new AppointmentHandler() {
            public void handleAppointment(Appointment appointment) {
                appointments.add(appointment);
            }
        });
        return appointments;
    }

    /**
     * The query's folder is used as the complete request URL, so it must be a full folder URL such
     * as one returned by getFolders. Query-specific headers are added after the Cookie header, and
     * the body is added last.
     */
    public void searchMessages(MessageQuery messageQuery, final MessageHandler messageHandler) {
        // Reauthentication on time limit
        checkAuthentication();

        DefaultMessageQuery query = ((DefaultMessageQuery)messageQuery);

        PostMethod search = new PostMethod(query.getFolder()) {
            public String getName() {
                return "SEARCH";
            }
        };

        search.setRequestHeader("Content-type", "text/xml; charset=utf-8");

        setCookies(search);
        query.setRequestHeaders(search);

        // getRequestXml builds a new stream on every call, so each request gets an unread body.
        search.setRequestBody(query.getRequestXml());

        try {
            httpClient.executeMethod(search);

            // Create a SAX XMLReader
            XMLReader reader = createXMLReader();

            // The handler shares the query's UTC date format, so timestamps are parsed in the
            // pattern they were sent in.
            MessageContentHandler contentHandler = query.createHandler(messageHandler);

            reader.setContentHandler(contentHandler);
            // Calls messageHandler during parsing, each time a response element closes, so every
            // callback has run before this method returns. An exception thrown by the callback
            // ends the parse.
            reader.parse(new InputSource(search.getResponseBodyAsStream()));
        } catch (IOException e) {
            throw new RuntimeException(e);
        } catch (SAXException e) {
            throw new RuntimeException(e);
        } finally {
            // Releases the connection even when parsing or the callback fails.
            search.releaseConnection();
        }
    }

    /**
     * Follows the same steps as searchMessages: it logs in if due, sends SEARCH to the folder URL
     * with cookies, Range and body, and streams the reply through a CalendarHandler that passes
     * each appointment that is not cancelled to the callback.
     */
    public void searchCalendar(CalendarQuery calendarQuery, AppointmentHandler appointmentHandler) {
        // Reauthentication on time limit
        checkAuthentication();

        DefaultCalendarQuery query = ((DefaultCalendarQuery)calendarQuery);

        PostMethod search = new PostMethod(query.getFolder()) {
            public String getName() {
                return "SEARCH";
            }
        };

        search.setRequestHeader("Content-type", "text/xml; charset=utf-8");

        setCookies(search);

        query.setRequestHeaders(search);

        search.setRequestBody(query.getRequestXml());

        try {
            httpClient.executeMethod(search);

            // Create a SAX XMLReader
            XMLReader reader = createXMLReader();

            CalendarHandler handler = query.createHandler(appointmentHandler);

            reader.setContentHandler(handler);
            reader.parse(new InputSource(search.getResponseBodyAsStream()));
        } catch (IOException e) {
            throw new RuntimeException(e);
        } catch (SAXException e) {
            throw new RuntimeException(e);
        } finally {
            search.releaseConnection();
        }
    }

    /**
     * Builds the PROPFIND body that getFolders sends. It binds the httpmail namespace to prefix a
     * and asks for the inbox and calendar properties, whose values come back as folder URLs. Being
     * static, it needs no instance or login.
     */
    public static String getFoldersMsg() {
        StringBuffer strBuf = new StringBuffer(200);
        strBuf.append("<?xml version=\"1.0\" encoding=\"utf-8\"?><D:propfind xmlns:D=\"DAV:\" xmlns:a=\"" + HTTPMAIL_NS + "\">\r\n");
        strBuf.append("<D:prop>\r\n");
        strBuf.append("<a:inbox/>\r\n");
        strBuf.append("<a:calendar/>\r\n");
        strBuf.append("</D:prop>\r\n");
        strBuf.append("</D:propfind>\r\n");
        return strBuf.toString();
    }

    /**
     * Form based login; the session cookies are kept for later requests.
     */
    private boolean authenticate(String username, String password) {
        // Success is judged only by a 302 redirect status. Any other status returns false and
        // leaves the stored cookies as they were.
        PostMethod login =
                new PostMethod(url + LOGIN_PATH);
        // Username and password are form-encoded, so a character such as & or = inside them cannot
        // split the fields. Example: p&q=1 is sent as p%26q%3D1.
        login.setRequestBody("destination=https%3A%2F%2Fmail.example%2Fexchange%2F&flags=0&username=" + encodeFormValue(username) + "&password=" + encodeFormValue(password) + "&SubmitCreds=Log+On&trusted=0");

        try {
            httpClient.executeMethod(login);
            if (login.getStatusCode() != HttpStatus.SC_MOVED_TEMPORARILY) {
                return false;
            }
            // The session cookies are stored only after a successful login.
            getCookies(login);
            return true;
        }
        catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            login.releaseConnection();
        }
    }

    /**
     * Uses form encoding: a space becomes "+", and other reserved characters become UTF-8 percent
     * escapes. A null value is passed through String.valueOf and sent as the text null.
     */
    private static String encodeFormValue(String value) {
        if (value == null) {
            return String.valueOf(value);
        }
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * In milliseconds, and checked by checkAuthentication before every request.
     */
    public void setAuthenticationLimit(long authenticationLimit) {
        this.authenticationLimit = authenticationLimit;
    }

    /**
     * Collects the filters for one calendar search and turns them into a SQL-like SEARCH body and
     * an optional Range header. Each query owns its own date format, and that format is shared
     * with the handler it creates.
     */
    private class DefaultCalendarQuery implements CalendarQuery {
        private String folder;
        private InputStream requestXml;
        private Date toDate;
        private Date fromDate;
        private DateFormat df;
        /**
         * -1 means no limit. Only a value above zero adds a Range header.
         */
        private int max = -1;

        public DefaultCalendarQuery(String folder) {
            this.folder = folder;
            df = new SimpleDateFormat(datePattern);
            // UTC keeps the literal Z in the pattern true for both the formatted bounds and the
            // parsed replies.
            df.setTimeZone(TimeZone.getTimeZone("UTC"));
        }

        public String getFolder() {
            return folder;
        }

        public CalendarHandler createHandler(AppointmentHandler appointmentHandler) {
            return new CalendarHandler(df, appointmentHandler);
        }

        /**
         * Selects appointments placed directly in the folder; shallow traversal leaves out
         * subfolders. Both bounds are strict: an appointment must start after fromDate and end
         * before toDate. A null bound adds no condition. The comparison signs are written as &gt;
         * and &lt; because the SQL sits inside XML element text. Results are ordered by start
         * time, earliest first.
         */
        public InputStream getRequestXml() {
            try {
                String xml = "<?xml version=\"1.0\"?>\n" +
                        "<g:searchrequest xmlns:g=\"DAV:\">\n" +
                        "        <g:sql> Select \"" + CALENDAR_NS + LOCATION + "\", \"" + HTTPMAIL_NS + SUBJECT + "\",\n" +
                        "                \"" + CALENDAR_NS + DT_START + "\", \"" + CALENDAR_NS + DT_END + "\",\n" +
                        "                \"" + CALENDAR_NS + "busystatus\", \"" + CALENDAR_NS + "instancetype\",\n" +
                        "                \"" + CALENDAR_NS + ALLDAYEVENT + "\", \"" + HTTPMAIL_NS + FROM + "\",\n" +
                        "                \"" + CALENDAR_NS + MEETING_STATUS + "\"\n" +
                        "                FROM Scope('SHALLOW TRAVERSAL OF \"" + folder + "\"')\n" +
                        "                WHERE " +
                        "                \"DAV:contentclass\" = 'urn:content-classes:appointment'\n" +
                        (fromDate != null ?
                                "                AND \"" + CALENDAR_NS + "dtstart\" &gt; CAST(\""+ df.format(fromDate) + "\" as 'dateTime.tz')\n" :
                                "") +
                        (toDate != null ?
                                "                AND \"" + CALENDAR_NS + "dtend\" &lt; CAST(\"" + df.format(toDate) + "\" as 'dateTime.tz')\n" :
                                "") +
                        "                ORDER BY \"" + CALENDAR_NS + "dtstart\" ASC\n" +
                        "         </g:sql>\n" +
                        "</g:searchrequest>";
                // The UTF-8 bytes match the charset that the search methods declare in
                // Content-type.
                return new ByteArrayInputStream(xml.getBytes("utf-8"));
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException(e);
            }
        }

        /**
         * Returns this so that calls can be chained. Setting null removes the bound.
         */
        public CalendarQuery setToDate(Date date) {
            this.toDate = date;
            return this;
        }

        public Date getToDate() {
            return toDate;
        }

        public CalendarQuery setFromDate(Date date) {
            this.fromDate = date;
            return this;
        }

        public Date getFromDate() {
            return fromDate;
        }

        public CalendarQuery setMax(int max) {
            this.max = max;
            return this;
        }

        public int getMax() {
            return max;
        }

        /**
         * The Range ends are inclusive. Example: max 10 gives "rows=0-9", the first ten rows.
         */
        public void setRequestHeaders(PostMethod search) {
            if (max > 0) {
                search.setRequestHeader("Range", "rows=0-" + (max - 1));
            }
        }

    }

    /**
     * Builds one appointment per DAV response element, filling fields as their elements close. At
     * the response's end tag it passes the appointment on, unless its meeting status marked it
     * cancelled.
     */
    private class CalendarHandler extends DefaultHandler {
        private DefaultAppointment appointment;
        private boolean isCancelled = false;
        private DateFormat df;
        private AppointmentHandler appointmentHandler;

        private CalendarHandler(DateFormat df, AppointmentHandler appointmentHandler) {
            this.df = df;
            this.appointmentHandler = appointmentHandler;
        }

        /**
         * Reset at each start tag, so an end tag sees only the text of the element that is
         * closing.
         */
        StringBuffer chars = new StringBuffer();

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
            chars = new StringBuffer();

            // A fresh appointment and a cleared cancel flag for each response, so values never
            // carry over from one appointment to the next.
            if (uri.equals(DAV_NS) && localName.equals(RESPONSE)) {
                appointment = new DefaultAppointment();
                isCancelled = false;
            }
        }

        public void characters(char[] chars, int start, int length) throws SAXException {
            this.chars.append(chars, start, length);
        }

        public void endElement(String uri, String localName, String qName) throws SAXException {
            if (uri.equals(HTTPMAIL_NS) && localName.equals(SUBJECT)) {
                appointment.setSubject(chars.toString());
            } else if (uri.equals(HTTPMAIL_NS) && localName.equals(FROM)) {
                // Keeps only the text before the first "<", removes every double quote and trims
                // the result. A display name in quotes followed by a bracketed address therefore
                // becomes the bare name; a value with no "<" keeps its whole text, with the quotes
                // removed.
                String organizer = chars.toString();
                if (organizer.indexOf("<") != -1) {
                    organizer = organizer.substring(0, organizer.indexOf("<"));
                }
                // Remove quotes
                organizer = organizer.replaceAll("\"", "");
                appointment.setOrganizer(organizer.trim());
            } else if (uri.equals(DAV_NS) && localName.equals(RESPONSE)) {
                if (!isCancelled) {
                    appointmentHandler.handleAppointment(appointment);
                }
            } else if (uri.equals(CALENDAR_NS) && localName.equals(MEETING_STATUS)) {
                // The comparison ignores case. The meetingstatus element closes before its
                // enclosing response does, so the flag is set in time to stop the callback.
                if ("CANCELLED".equalsIgnoreCase(chars.toString())) {
                    isCancelled = true;
                }
            } else if (uri.equals(CALENDAR_NS) && localName.equals(DT_START)) {
                // Text that does not fit the date pattern raises a RuntimeException, which ends
                // the parse and the search.
                appointment.setStartDate(parseDate(chars.toString()));
            } else if (uri.equals(CALENDAR_NS) && localName.equals(DT_END)) {
                appointment.setEndDate(parseDate(chars.toString()));
            } else if (uri.equals(CALENDAR_NS) && localName.equals(LOCATION)) {
                appointment.setLocation(chars.toString());
            } else if (uri.equals(CALENDAR_NS) && localName.equals(ALLDAYEVENT)) {
                // True only when the text is exactly "1"; "0", empty text or "true" all give
                // false.
                appointment.setAllDayEvent(chars.length() == 1 && chars.charAt(0) == '1');
            }
        }

        private Date parseDate(String date) {
            try {
                return df.parse(date);
            } catch (ParseException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Collects the filters for one message search: an inclusive creation-date range, read and
     * attachment flags as Booleans where null means no filter, and related terms joined by OR and
     * ranked by weight. It turns them into a SEARCH body and an optional Range header.
     */
    private class DefaultMessageQuery implements MessageQuery {

        private String folder;
        private DateFormat df;
        private Date fromDate;
        private Date toDate;
        private int max = -1;
        private Boolean read;
        private Boolean attachments;

        public MessageQuery addRelatedTerm(String term, double score) {
            // RelatedTerm keeps Object's identity equality, so adding the same text and score
            // twice stores two entries. The order of terms in the OR clause follows the set's
            // iteration order.
            relatedTerms.add(new RelatedTerm(term, score));
            return this;
        }

        private Set<RelatedTerm> relatedTerms = new HashSet<RelatedTerm>();

        public DefaultMessageQuery(String folder) {
            this.folder = folder;
            df = new SimpleDateFormat(datePattern);
            df.setTimeZone(TimeZone.getTimeZone("UTC"));
        }

        public String getFolder() {
            return folder;
        }

        public InputStream getRequestXml() {
            // Reads from the folder URL directly, skipping hidden items and subfolders. Unlike the
            // calendar query, both date bounds are inclusive (>= and <=) and are applied to the
            // creation date. Read and attachment flags are written as true or false.
            String query = "SELECT \"DAV:displayname\", \"" + HTTPMAIL_NS + SUBJECT + "\", \"DAV:creationdate\",  \"" + HTTPMAIL_NS + FROM + "\",  \"" + HTTPMAIL_NS + FROMNAME + "\",  \"" + HTTPMAIL_NS + FROMEMAIL + "\",  \"" + HTTPMAIL_NS + TO + "\",  \"" + HTTPMAIL_NS + CC + "\",  \"" + HTTPMAIL_NS + READ + "\",  \"" + HTTPMAIL_NS + DATERECEIVED + "\",  \"" + HTTPMAIL_NS + HASATTACHMENT + "\",  \"" + HTTPMAIL_NS + TEXTDESCRIPTION + "\",  \"" + EXCHANGE_NS + "/" + SENSITIVITY + "\",  \"urn:schemas:httpmail:sender\"  FROM \"" + getFolder() + "\"\n" +
                            "WHERE \"DAV:ishidden\" = false AND \"DAV:isfolder\" = false\n" +
                            (fromDate != null ?
                                    "                AND \"DAV:creationdate\" &gt;= CAST(\"" + df.format(fromDate) + "\" as 'dateTime.tz')\n" :
                                    "") +
                            (toDate != null ?
                                    "                AND \"DAV:creationdate\" &lt;= CAST(\"" + df.format(toDate) + "\" as 'dateTime.tz')\n" :
                                    "") +
                            (read != null ?
                                    "                    AND \"urn:schemas:httpmail:read\" = " + read.toString() :
                                    "") +
                            (attachments != null ?
                                    "                    AND \"urn:schemas:httpmail:" + HASATTACHMENT + "\" = " + attachments.toString() :
                                    "") +
                            getRelatedTermsQuery();

            String xml = "<?xml version=\"1.0\"?>\n" +
                    "<D:searchrequest xmlns:D = \"DAV:\" >\n" +
                    "   <D:sql>\n" +
                    query +
                    "   </D:sql>\n" +
                    "</D:searchrequest>";
            try {
                return new ByteArrayInputStream(xml.getBytes("utf-8"));
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException(e);
            }
        }

        /**
         * With no terms it returns a single space. Otherwise it returns "AND (" followed by one
         * FREETEXT search on the text description per term, joined by OR, and a closing
         * parenthesis.
         */
        private String getRelatedTermsQuery() {
            StringBuffer buffer = new StringBuffer(" ");
            // Setting the separator to '.' gives the same output in every default locale. Examples
            // of the pattern: 0.5 gives "0.5", 2 gives "2.0", and 0.12345 rounds to "0.123".
            DecimalFormat nf = new DecimalFormat("0.0##");
            DecimalFormatSymbols symbols = new DecimalFormatSymbols();
            symbols.setDecimalSeparator('.');
            nf.setDecimalFormatSymbols(symbols);

            if (relatedTerms.size() > 0) {
                buffer.append("AND (");

                int i=0;
                for (RelatedTerm term : relatedTerms) {
                    if (i++ != 0) {
                        buffer.append(" OR ");
                    }
                    buffer.append(" FREETEXT (\"" + HTTPMAIL_NS + TEXTDESCRIPTION + "\", '" + escapeLiteral(term.getText()) + "') RANK BY WEIGHT (" + nf.format(term.getScore()) + ") ");
                }
                buffer.append(" )");
            }

            return buffer.toString();
        }

        // Escapes a term for a quoted SQL literal inside the XML request body
        private String escapeLiteral(String text) {
            if (text == null) {
                return null;
            }
            // The order matters: "&" must be replaced first, or the "&lt;" produced next would
            // become "&amp;lt;". Single quotes are doubled for the SQL literal. Example: O'Neil &
            // <x> becomes O''Neil &amp; &lt;x>.
            return text.replace("&", "&amp;").replace("<", "&lt;").replace("'", "''");
        }

        /**
         * Shares this query's UTC date format with the handler, so dates received are parsed in
         * the pattern that was sent.
         */
        public MessageContentHandler createHandler(MessageHandler messageHandler) {
            return new MessageContentHandler(df, messageHandler);
        }

        public MessageQuery setFromDate(Date fromDate) {
            this.fromDate = fromDate;
            return this;
        }

        public MessageQuery setRead(Boolean read) {
            this.read = read;
            return this;
        }

        public MessageQuery setMax(int max) {
            this.max = max;
            return this;
        }

        public MessageQuery setToDate(Date toDate) {
            this.toDate = toDate;
            return this;
        }

        public void setRequestHeaders(PostMethod search) {
            // The Range ends are inclusive. Example: max 3 gives "rows=0-2".
            if (max > 0) {
                search.setRequestHeader("Range", "rows=0-" + (max - 1));
            }
        }

        public MessageQuery setAttachments(Boolean attachments) {
            this.attachments = attachments;
            return this;
        }

        /**
         * One search term and the weight its FREETEXT clause is ranked by.
         */
        private class RelatedTerm {
            private String text;
            private double score;

            public RelatedTerm(String term, double score) {
                this.text = term;
                this.score = score;
            }

            public String getText() {
                return text;
            }

            public double getScore() {
                return score;
            }

            public void setText(String text) {
                this.text = text;
            }

            public void setScore(double score) {
                this.score = score;
            }
        }
    }

    /**
     * Builds one message per DAV response element and passes it on when the element closes. The
     * href is always stored. Other properties are copied only while status, the text of the last
     * status element that ended, equals HTTP_200_OK exactly.
     */
    private class MessageContentHandler extends DefaultHandler {
        private DateFormat df;
        private DefaultMessage message;
        private boolean inPropstat = false;
        private String status;
        private MessageHandler messageHandler;

        public MessageContentHandler(DateFormat df, MessageHandler messageHandler) {
            this.df = df;
            this.messageHandler = messageHandler;
        }

        StringBuffer chars = new StringBuffer();

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
            chars = new StringBuffer();

            // A fresh message for each response, so fields never carry over from one message to
            // the next.
            if (uri.equals(DAV_NS) && localName.equals(RESPONSE)) {
                message = new DefaultMessage();
            }

            if (uri.equals(DAV_NS) && localName.equals(PROPSTAT)) {
                inPropstat = true;
            }
        }

        public void characters(char[] chars, int start, int length) throws SAXException {
            this.chars.append(chars, start, length);
        }

        public void endElement(String uri, String localName, String qName) throws SAXException {
            if (uri.equals(DAV_NS) && localName.equals(PROPSTAT)) {
                inPropstat = false;
            } else if (uri.equals(DAV_NS) && localName.equals(STATUS)) {
                status = chars.toString();
            } else if (uri.equals(DAV_NS) && localName.equals(RESPONSE)) {
                messageHandler.handleMessage(message);
            } else if (uri.equals(DAV_NS) && localName.equals(HREF)) {
                // The response's href is the address of the message item itself.
                message.setHref(chars.toString());
            }

            if (HTTP_200_OK.equals(status)) {
                if (uri.equals(HTTPMAIL_NS) && localName.equals(SUBJECT)) {
                    message.setSubject(chars.toString());
                } else if (uri.equals(HTTPMAIL_NS) && localName.equals(FROM)) {
                    message.setFrom(chars.toString());
                } else if (uri.equals(HTTPMAIL_NS) && localName.equals(FROMNAME)) {
                    message.setFromName(chars.toString());
                } else if (uri.equals(HTTPMAIL_NS) && localName.equals(FROMEMAIL)) {
                    message.setFromEmail(chars.toString());
                } else if (uri.equals(HTTPMAIL_NS) && localName.equals(READ)) {
                    // Both flags are true only when the text is exactly "1"; "0" or empty text
                    // give false.
                    message.setRead(chars.length() == 1 && chars.charAt(0) == '1');
                } else if (uri.equals(HTTPMAIL_NS) && localName.equals(HASATTACHMENT)) {
                    message.setAttachments(chars.length() == 1 && chars.charAt(0) == '1');
                } else if (uri.equals(HTTPMAIL_NS) && localName.equals(DATERECEIVED)) {
                    message.setDateReceived(parseDate(chars.toString()));
                } else if (uri.equals(HTTPMAIL_NS) && localName.equals(TEXTDESCRIPTION)) {
                    message.setTextDescription(chars.toString());
                } else if (uri.equals(HTTPMAIL_NS) && localName.equals(CC)) {
                    message.setCc(chars.toString());
                } else if (uri.equals(HTTPMAIL_NS) && localName.equals(TO)) {
                    message.setTo(chars.toString());
                } else if (uri.equals(EXCHANGE_NS + "/") && localName.equals(SENSITIVITY)) {
                    // The namespace is compared with a trailing "/" added, matching how the query
                    // names this property. Text that is not an integer throws
                    // NumberFormatException, which ends the parse and reaches the caller
                    // unwrapped.
                    message.setSensitivity(Integer.parseInt(chars.toString()));
                }
            }
        }

        /**
         * Uses the query's UTC format. Text that does not match raises a RuntimeException, which
         * stops the search.
         */
        private Date parseDate(String date) {
            try {
                return df.parse(date);
            } catch (ParseException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Plain holder filled by MessageContentHandler. A property the reply lacks, or one whose
     * status was not HTTP_200_OK, keeps its default of null, false or 0.
     */
    private class DefaultMessage implements Message {

        private String subject;

        private String from;
        private boolean read;
        private int sensitivity;
        private Date dateReceived;

        private String href;
        private String textDescription;
        private String to;
        private boolean attachments;
        private String fromEmail;
        private String fromName;

        public String getTo() {
            return to;
        }
        private String cc;

        public String getCc() {
            return cc;
        }

        public int getSensitivity() {
            return sensitivity;
        }

        public String getSubject() {
            return subject;
        }

        public void setSubject(String subject) {
            this.subject = subject;
        }

        public void setFrom(String from) {
            this.from = from;
        }

        public String getFrom() {
            return from;
        }

        public boolean isRead() {
            return read;
        }

        public void setRead(boolean read) {
            this.read = read;
        }

        public void setSensitivity(int sensitivity) {
            this.sensitivity = sensitivity;
        }

        public void setDateReceived(Date dateReceived) {
            this.dateReceived = dateReceived;
        }

        public Date getDateReceived() {
            return dateReceived;
        }

        public void setHref(String href) {
            this.href = href;
        }

        public String getHref() {
            return href;
        }

        public void setTextDescription(String textDescription) {
            this.textDescription = textDescription;
        }

        public String getTextDescription() {
            return textDescription;
        }

        public void setTo(String to) {
            this.to = to;
        }

        public void setCc(String cc) {
            this.cc = cc;
        }

        public void setAttachments(boolean attachments) {
            this.attachments = attachments;
        }

        public boolean isAttachments() {
            return attachments;
        }

        public String getFromEmail() {
            return fromEmail;
        }

        public void setFromEmail(String fromEmail) {
            this.fromEmail = fromEmail;
        }

        public String getFromName() {
            return fromName;
        }

        public void setFromName(String fromName) {
            this.fromName = fromName;
        }
    }


}
