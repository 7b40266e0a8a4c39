/*
 * Configures a client for each of three calendar back ends through setters and prints what each
 * returns. A one-month window is computed first and shared by the Exchange calendar query and the
 * Open-Xchange 5 search. Exchange folder URLs come from getFolders and feed the calendar and inbox
 * queries. Open-Xchange 6 lists folders, its calendar and bob's free/busy. Open-Xchange 5 lists
 * rooms and stores a booking before its month search and status check, so both of those can see
 * the booking.
 */
package no.obredor.example;

import java.net.URL;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import no.obredor.exchange.Appointment;
import no.obredor.exchange.CalendarQuery;
import no.obredor.exchange.DefaultExchange;
import no.obredor.exchange.FreeBusy;
import no.obredor.exchange.MeetingRoom;
import no.obredor.exchange.Message;
import no.obredor.exchange.ox.Ox5Exchange;
import no.obredor.exchange.ox.Ox6Exchange;
import no.obredor.exchange.ox.OxAppointment;
import no.obredor.exchange.ox.OxCalendarQuery;
import no.obredor.exchange.ox.database.Ox5DaoJdbc;
import no.obredor.exchange.ox.database.Status;
import no.obredor.httpclient.DefaultHttpMethodFactory;

import org.apache.commons.httpclient.HttpClient;
import org.postgresql.ds.PGSimpleDataSource;

/**
 * Wires each back end as a caller would and prints what it answers. Arguments, all optional: the
 * Exchange server's URL, the Open-Xchange 6 base URL and the Open-Xchange 5 database's JDBC URL
 * (else OX5_DB_URL); each defaults to this machine.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        String exchangeUrl = args.length > 0 ? args[0] : "http://localhost:8081";
        String ox6Url = args.length > 1 ? args[1] : "http://localhost:8082/";
        // The database URL falls back from the third argument to OX5_DB_URL and then to a built-in
        // address; the two HTTP URLs have no environment step.
        String ox5Db = args.length > 2 ? args[2] : System.getenv().getOrDefault("OX5_DB_URL", "jdbc:postgresql://localhost:54329/ox5?user=postgres");

        Calendar month = new GregorianCalendar();
        // Moves to the first of the current month at 00:00:00 local time; adding one month below
        // then gives the window's end, so a run on 17 March covers 1 March to 1 April, whatever
        // the month's length.
        month.set(month.get(Calendar.YEAR), month.get(Calendar.MONTH), 1, 0, 0, 0);
        Date monthStart = month.getTime();
        month.add(Calendar.MONTH, 1);
        Date monthEnd = month.getTime();

        DefaultExchange exchange = new DefaultExchange();
        exchange.setUrl(exchangeUrl);
        exchange.setUsername("alice");
        exchange.setPassword("secret");
        System.out.println("Exchange folders: " + exchange.getFolders());
        // The query setters return the query, so the date window can be chained onto the folder
        // taken from the map.
        CalendarQuery thisMonth = exchange.createCalendarQuery(exchange.getFolders().get("calendar"))
                .setFromDate(monthStart).setToDate(monthEnd);
        System.out.println("Exchange calendar this month:");
        for (Appointment app : exchange.searchCalendar(thisMonth)) {
            System.out.println("  " + app.getStartDate() + " - " + app.getEndDate() + " " + app.getSubject() + " (" + app.getOrganizer() + ")");
        }
        System.out.println("Exchange inbox:");
        for (Message message : exchange.searchMessages(exchange.createMessageQuery(exchange.getFolders().get("inbox")))) {
            System.out.println("  " + message.getDateReceived() + " " + message.getFrom() + ": " + message.getSubject() + (message.isRead() ? "" : " (unread)"));
        }

        // Open-Xchange 6 needs its HTTP client, request factory, base URL and credentials set
        // before its first call.
        Ox6Exchange ox6 = new Ox6Exchange();
        ox6.setHttpClient(new HttpClient());
        ox6.setHttpMethodFactory(new DefaultHttpMethodFactory());
        ox6.setBaseUrl(new URL(ox6Url));
        ox6.setUsername("bob");
        ox6.setPassword("secret");
        System.out.println("Open-Xchange 6 folders: " + ox6.getFolders());
        System.out.println("Open-Xchange 6 calendar:");
        // A null folder is accepted, as in Ox6ExchangeTest, where it still returns the login's
        // appointments.
        for (Appointment app : ox6.searchCalendar(ox6.createCalendarQuery(null))) {
            System.out.println("  " + app.getStartDate() + " - " + app.getEndDate() + " " + app.getSubject() + " at " + app.getLocation());
        }
        System.out.println("Open-Xchange 6 free/busy of bob:");
        for (FreeBusy busy : ox6.searchFreeBusy(null, "bob", "localhost")) {
            System.out.println("  " + busy.getStartDate() + " - " + busy.getEndDate() + " " + busy.getFreeBusyStatus());
        }

        // Open-Xchange 5 is read from its database through Ox5DaoJdbc, so only a username is set,
        // with no password or server URL.
        PGSimpleDataSource dataSource = new PGSimpleDataSource();
        dataSource.setURL(ox5Db);
        Ox5DaoJdbc dao = new Ox5DaoJdbc();
        dao.setDataSource(dataSource);
        Ox5Exchange ox5 = new Ox5Exchange();
        ox5.setOx5Dao(dao);
        ox5.setUsername("alice");
        System.out.println("Open-Xchange 5 meeting rooms:");
        for (MeetingRoom room : ox5.getPublicMeetingrooms("default")) {
            System.out.println("  " + room.getFuid() + " " + room.getName());
        }
        // The booking lasts one hour and starts five minutes ago, so the current-status check at
        // the end falls inside it.
        OxAppointment booking = new OxAppointment();
        booking.setSubject("Booked by the example");
        booking.setLocation("Room Fjell");
        booking.setStartDate(new Date(System.currentTimeMillis() - 5 * 60000));
        booking.setEndDate(new Date(System.currentTimeMillis() + 55 * 60000));
        booking.setStatus(Status.RESERVED);
        System.out.println("Open-Xchange 5 booking made: " + ox5.createAppointment("alice", "Alice", "Example", booking));
        System.out.println("Open-Xchange 5 calendar of alice this month:");
        // The one-argument search reads the configured user's calendar and is capped at 100
        // appointments.
        for (Appointment app : ox5.searchCalendar(new OxCalendarQuery().setFromDate(monthStart).setToDate(monthEnd).setMax(100))) {
            System.out.println("  " + app.getStartDate() + " - " + app.getEndDate() + " " + app.getSubject());
        }
        System.out.println("Open-Xchange 5 status of alice now: " + ox5.checkCurrentStatus("alice", new Date()));
        // Ox5DaoJdbc's connection threads stay idle for a minute before they end; end now.
        System.exit(0);
    }
}
