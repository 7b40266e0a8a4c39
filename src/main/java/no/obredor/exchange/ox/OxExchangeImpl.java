/*
 * Abstract client for a groupware server's WebDAV servlets, built on Commons HttpClient: it lists
 * a user's folders and searches the calendar with PROPFIND requests, and fetches free/busy data
 * with a plain GET. Subclasses supply the PROPFIND request bodies and the SAX handlers that
 * consume each multistatus response, while this class sends the request, checks the status,
 * streams the body through a SAX reader and releases the connection. The setters must be called
 * before any request, since every URL is built from baseUrl and every method comes from the
 * factory. Folder ids are kept in the shared folders map, which a calendar search loads first when
 * its calendar entry is null. Message searches always throw.
 */
package no.obredor.exchange.ox;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TimeZone;

import no.obredor.exchange.Appointment;
import no.obredor.exchange.AppointmentHandler;
import no.obredor.exchange.CalendarQuery;
import no.obredor.exchange.DefaultFreeBusy;
import no.obredor.exchange.FreeBusy;
import no.obredor.exchange.Message;
import no.obredor.exchange.MessageHandler;
import no.obredor.exchange.MessageQuery;
import no.obredor.exchange.ox.database.Status;
import no.obredor.httpclient.HttpMethodFactory;
import no.obredor.httpclient.PropFindMethod;

import org.apache.commons.httpclient.Credentials;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

public abstract class OxExchangeImpl implements OxExchange {
    // Namespaces
    public static final String OX_NS = "http://www.open-xchange.org";

    // URL patterns
    public static final String WEBDAV_FOLDER       = "servlet/webdav.folders";
    public static final String WEBDAV_CALENDAR     = "servlet/webdav.calendar";
    public static final String WEBDAV_FREEBUSY     = "servlet/webdav.freebusy";

    // element Tags
    public final static String TITLE = "title";
    public final static String OBJECT_ID = "object_id";
    public final static String OWNER = "owner";
    public final static String LOCATION = "location";
    public final static String START_DATE = "start_date";
    public final static String END_DATE = "end_date";
    public final static String FULL_TIME = "full_time";

    // Folders
    public final static String FOLDER_CALENDAR = "Calendar";
    public final static String FOLDER_CONTACT = "Contacts";
    public final static String FOLDER_TASKS = "Tasks";

    // For free/busy queries
    public static final String USERNAME = "username";
    public static final String CONTEXTID = "contextid";
    public static final String START = "start";
    public static final String END = "end";
    public static final String SERVER = "server";


    public static final String FREEBUSY = "FREEBUSY";
    public static final String FBTYPE = "FBTYPE";
    public static final String FREEBUSY_START_DATE_STRING = "20000101T000000Z";

    private String freeBusydateFormat = "yyyyMMdd'T'HHmmss'Z'";
    /**
     * The pattern has 20 characters, and each of its two quoted literals adds two quote marks, so
     * subtracting 4 gives 16, the length of a formatted timestamp such as the 16-character
     * FREEBUSY_START_DATE_STRING; parseFreeBusy uses it to split a start/end pair.
     */
    private int freeBusydateFormatLength = freeBusydateFormat.length() - 4;


    private HttpClient httpClient;
    private HttpMethodFactory httpMethodFactory;
    private URL baseUrl;

    private String username;
    private String password;

    protected String folderOwner;      // Owner
    protected String searchForFolderOwner; // Who are we searching for?

    /**
     * Set once by checkAuthentication, so credentials are registered on the client only on the
     * first request; later setUsername or setPassword calls do not change them.
     */
    private boolean hasSetupCreds;

    /**
     * Maps folder names to their ids as strings; getFolders resets the three known names to null
     * before each fetch, and getCalendarFolderId parses the calendar entry.
     */
    protected Map<String, String> folders = new HashMap<String, String>();

    private Date startDateFreeBusy;
    private SimpleDateFormat freeBusySimpleDateFormat;
    protected abstract String createGetFoldersXml();
    protected abstract String createSearchCalendarXml(CalendarQuery appointmentQuery);
    protected abstract DefaultHandler createGetFoldersHandler();
    protected abstract DefaultHandler createSearchCalendarHandler(CalendarQuery appointmentQuery, AppointmentHandler appointmentHandler);
    protected abstract String getCalendarAppointmentQuery(int calendarFolderId, String username, int max,
                                                  long startDate, long endDate, List<String> additionalObjectAttributes);

    public OxExchangeImpl() {
        // 'Z' is a quoted literal, so the format is set to UTC: free/busy times are given in UTC.
        freeBusySimpleDateFormat = new SimpleDateFormat(freeBusydateFormat);
        freeBusySimpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            // Parsed in UTC this is 946684800000 ms, sent as the start of every free/busy window.
            startDateFreeBusy = freeBusySimpleDateFormat.parse(FREEBUSY_START_DATE_STRING);
        } catch (ParseException e) {
            throw new RuntimeException(e);
        }
    }


    /**
     * Fetches free/busy periods for one user with a GET carrying five query parameters, all times
     * as epoch milliseconds, then filters the reply through parseFreeBusy; appointmentQuery may be
     * null, which means no date or count limits.
     */
    public List<FreeBusy> searchFreeBusy(final CalendarQuery appointmentQuery, String username, String server) {
	String url = baseUrl.toExternalForm()+WEBDAV_FREEBUSY;
	GetMethod getMethod = httpMethodFactory.createGetMethod(url);
	NameValuePair[] params = new NameValuePair[5];
	params[0] = new NameValuePair(USERNAME, username);
	// The context id is always sent as "1", whatever the user or server.
	params[1] = new NameValuePair(CONTEXTID, "1");
	params[2] = new NameValuePair(SERVER, server);
        params[3] = new NameValuePair(START, startDateFreeBusy.getTime()+"");
        // The window ends at the query's toDate, else 451400 ms (about 7.5 minutes) after this call.
        Date endDateFreeBusy = appointmentQuery != null && appointmentQuery.getToDate() != null ? appointmentQuery.getToDate() : new Date(System.currentTimeMillis() + 451400L);
        params[4] = new NameValuePair(END, endDateFreeBusy.getTime()+"");
	try {
	    getMethod.setQueryString(params);
	    httpClient.executeMethod(getMethod);
	    // Any status but 200 throws; the finally block still releases the connection.
	    if (getMethod.getStatusCode() != HttpStatus.SC_OK) {
		throw new RuntimeException("Unable to fetch free/busy information for user " + username);
	    }

	    String response = getMethod.getResponseBodyAsString();
            return parseFreeBusy(response, appointmentQuery);


	} catch (HttpException e) {
	    throw new RuntimeException(e);
	} catch (IOException e) {
	    throw new RuntimeException(e);
	} finally {
	    getMethod.releaseConnection();
	}
    }

    public abstract Status checkCurrentStatus(String username, Date currentDate);

    public Map<String, String> getFolders() {
		return getFolders(username);
	}

	/**
	 * Records whose folders are wanted in searchForFolderOwner, so the subclass can use it while
	 * building the request or handling the response, then fills and returns the folder map.
	 */
	public Map<String, String> getFolders(String username) {
		this.searchForFolderOwner = username;
        checkAuthentication();
        String url = baseUrl.toExternalForm() + WEBDAV_FOLDER;
        PropFindMethod propFindMethod = httpMethodFactory.createPropFindMethod(url);
        propFindMethod.setRequestEntity(new StringRequestEntity(createGetFoldersXml()));

        // Clearing the three entries first means a name the response handler does not fill stays
        // null instead of keeping an id from an earlier call.
        folders.put(FOLDER_CALENDAR, null);
        folders.put(FOLDER_CONTACT, null);
        folders.put(FOLDER_TASKS, null);

        try {
            XMLReader reader = XMLReaderFactory.createXMLReader();
            // Do not resolve external entities in server responses
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            reader.setContentHandler(createGetFoldersHandler());
            try {
                httpClient.executeMethod(propFindMethod);
                // PROPFIND succeeds with 207 Multi-Status; any other code, including 200, is
                // reported as a missing mailbox.
                if (propFindMethod.getStatusCode() != HttpStatus.SC_MULTI_STATUS) {
                    throw new RuntimeException("No such mailbox: " + url);
                }
                InputStream stream = propFindMethod.getResponseBodyAsStream();
                reader.parse(new InputSource(stream));
                System.out.println("test");
            } finally {
                propFindMethod.releaseConnection();
            }
            // Returns the instance's own map, so a later getFolders call for another user changes
            // what earlier callers hold.
            return folders;

        } catch (SAXException e) {
            throw new RuntimeException(e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public List<Appointment> searchCalendar(CalendarQuery appointmentQuery) {
	return searchCalendar(appointmentQuery, this.username);
    }

	/**
	 * Gathers the results into a list by passing a handler that appends each appointment; parsing
	 * is synchronous, so the list is complete when searchCalendar returns.
	 */
	public List<Appointment> searchCalendar(CalendarQuery appointmentQuery, String username) {
	final List<Appointment> appointments = new ArrayList<Appointment>();
	AppointmentHandler appointmentHandler = new AppointmentHandler() {
	    public void handleAppointment(Appointment appointment) {
		appointments.add(appointment);	}
	};

	searchCalendar(appointmentQuery, appointmentHandler, username);
	return appointments;
    }

    /**
     * The folder argument is ignored; every query is a fresh OxCalendarQuery.
     */
    public CalendarQuery createCalendarQuery(String folder) {
	return new OxCalendarQuery();
    }

    public void searchCalendar(CalendarQuery appointmentQuery, AppointmentHandler appointmentHandler) {
        searchCalendar(appointmentQuery, appointmentHandler, username);
    }

    /**
     * Streams matching appointments to the handler as the SAX parser reads the response, so
     * nothing is buffered here and a handler exception stops the parse.
     */
    public void searchCalendar(CalendarQuery appointmentQuery, AppointmentHandler appointmentHandler, String username) {
        checkAuthentication();
        
        // Folder ids are fetched only when the calendar id is unknown; once set, it is reused even
        // when a different username is passed.
        if (folders.get(FOLDER_CALENDAR) == null) {
            getFolders(username);
        }



        String url = baseUrl.toExternalForm() +  WEBDAV_CALENDAR;
        PropFindMethod propFindMethod = httpMethodFactory.createPropFindMethod(url);
        propFindMethod.setRequestEntity(new StringRequestEntity(createSearchCalendarXml(appointmentQuery)));

        try {
            XMLReader reader = XMLReaderFactory.createXMLReader();
            // Do not resolve external entities in server responses
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            // The handler gets both the query and the caller's handler, so filtering and delivery
            // of appointments happen inside the subclass's SAX handler.
            reader.setContentHandler(createSearchCalendarHandler(appointmentQuery, appointmentHandler));
            
            httpClient.executeMethod(propFindMethod);
            if (propFindMethod.getStatusCode() != HttpStatus.SC_MULTI_STATUS) {
                throw new RuntimeException("No such mailbox: " + url);
            }

            InputStream stream = propFindMethod.getResponseBodyAsStream();
            reader.parse(new InputSource(stream));


        } catch (IOException e) {
            throw new RuntimeException(e);
        } catch (SAXException e) {
            throw new RuntimeException(e);
        } finally {
            propFindMethod.releaseConnection();
        }
    }


    /**
     * All three message operations always throw, so callers must not use this exchange for mail.
     */
    public List<Message> searchMessages(MessageQuery messageQuery) {
        throw new RuntimeException("searchMessages Not implemented for Open Exchange");
    }

    public MessageQuery createMessageQuery(String folder) {
        throw new RuntimeException("createMessageQuery not implemented for Open Exchange");
    }

    public void searchMessages(MessageQuery messageQuery, MessageHandler messageHandler) {
        throw new RuntimeException("searchMessages not implemented for Open Exchange");
    }

    /**
     * Pulls periods from an iCalendar-style body: everything from the first line starting with
     * FREEBUSY is split on ';', and each piece starting with FBTYPE becomes one DefaultFreeBusy.
     */
    List<FreeBusy> parseFreeBusy(String response, CalendarQuery appointmentQuery) {
	ArrayList<FreeBusy> retList = new ArrayList<FreeBusy>();
    	try {
            // Only a FREEBUSY that follows a newline counts; a body starting directly with
            // FREEBUSY, or lacking it, yields an empty list.
            int index = response.indexOf("\n" + FREEBUSY);
            if (index > -1) {
              String freeBusyPart = response.substring(index);
              StringTokenizer st = new StringTokenizer(freeBusyPart, ";");
              while (st.hasMoreTokens()) {
                String token = st.nextToken();
                if (token.startsWith(FBTYPE)) {
                    // A piece like FBTYPE=BUSY:20000101T080000Z/20000101T090000Z splits on ':'
                    // into the type part and the period part; the timestamps contain no colons.
                    StringTokenizer freeBusySt = new StringTokenizer(token, ":");
                    DefaultFreeBusy freeBusy = new DefaultFreeBusy();
                    String freeBusyTypeString = freeBusySt.nextToken();
                    String freeBusyString = freeBusySt.nextToken();
                    // Skipping FBTYPE and one more character turns FBTYPE=BUSY into BUSY.
                    freeBusy.setFreeBusyStatus (parseFreeBusyStatus(freeBusyTypeString.substring(FBTYPE.length() + 1)));
                    // With the length 16, characters 0 to 15 give the start, 20000101T080000Z, and
                    // from index 17 on the end, skipping the one separator; any trailing text
                    // after the end timestamp in the same piece is ignored by parse(String).
                    freeBusy.setStartDate(freeBusySimpleDateFormat.parse(freeBusyString.substring(0, freeBusydateFormatLength)));
                    freeBusy.setEndDate(freeBusySimpleDateFormat.parse(freeBusyString.substring(freeBusydateFormatLength+1, freeBusyString.length())));


                    // Kept only if the start lies strictly after fromDate and strictly before
                    // toDate; a period starting exactly on either bound is dropped.
                    if (
                            (appointmentQuery == null || appointmentQuery.getFromDate() == null || appointmentQuery.getFromDate().before(freeBusy.getStartDate())) &&
                             (appointmentQuery == null || appointmentQuery.getToDate() == null || appointmentQuery.getToDate().after(freeBusy.getStartDate())     ) &&
                             (appointmentQuery == null || appointmentQuery.getMax() == -1 || appointmentQuery.getMax() > retList.size())
                        ) {
                            retList.add(freeBusy);
                    }



                }

              }
            }
        } catch (ParseException e) {
            // The whole response goes into the message so a malformed timestamp can be traced.
            throw new RuntimeException("Unable to parse free/busy information ("+ response+")", e);
        }
        return retList;
    }

    protected Integer getCalendarFolderId() {
        // Throws NumberFormatException if the calendar id is still null, so getFolders must have
        // filled it first.
        return Integer.parseInt(folders.get(FOLDER_CALENDAR));
    }

    /**
     * Synchronized so two threads making their first request register credentials only once.
     */
    private synchronized void checkAuthentication() {
        if (!hasSetupCreds) {
            // We preämpt by default
            httpClient.getParams().setAuthenticationPreemptive(true);
            Credentials creds = new UsernamePasswordCredentials(username, password);
            // A URL without an explicit port gives -1, which the scope treats as any port; the
            // realm is also unrestricted.
            httpClient.getState().setCredentials(
                            new AuthScope(baseUrl.getHost(), baseUrl.getPort(), AuthScope.ANY_REALM),
                            creds);
            hasSetupCreds = true;       
        }
    }


    /**
     * Maps the three busy kinds to FreeBusyStatus; any other value, such as FREE, throws and
     * aborts the whole parse.
     */
    private FreeBusy.FreeBusyStatus parseFreeBusyStatus(String freeBusyString) {
	if ("BUSY-TENTATIVE".equals(freeBusyString)) {
	    return FreeBusy.FreeBusyStatus.TEMPORARY;
	}

	if ("BUSY-UNAVAILABLE".equals(freeBusyString)) {
	    return FreeBusy.FreeBusyStatus.ABSENT;
	}

       if ("BUSY".equals(freeBusyString)) {
	    return FreeBusy.FreeBusyStatus.RESERVED;
	}

	throw new RuntimeException("Unknown free/busy status " + freeBusyString);
    }

    /**
     * Plain setters with no checks; a null client, factory or URL surfaces only as a failure on
     * the first request.
     */
    public void setHttpClient(HttpClient httpClient) {
        this.httpClient = httpClient;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setBaseUrl(URL baseUrl) {
        this.baseUrl = baseUrl;
    }

    public void setHttpMethodFactory(HttpMethodFactory httpMethodFactory) {
        this.httpMethodFactory = httpMethodFactory;
    }

}
