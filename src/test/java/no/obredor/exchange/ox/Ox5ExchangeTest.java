/*
 * Exercises Ox5Exchange and Ox5DaoJdbc against a live PostgreSQL database. Before each test the
 * four tables are emptied and three folders are inserted: alice's calendar 100 and two rooms, 200
 * and 201, owned by admin. Tests then add raw rows through insert and insertSeries and read them
 * back with searchCalendar, checkCurrentStatus and the room calls. Results are compared as
 * subject-plus-local-start strings built by describe. One test feeds XML straight to
 * Ox5CalendarHandler, and another wraps the data source to make it slow.
 */
package no.obredor.exchange.ox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.sql.DataSource;
import javax.xml.parsers.SAXParserFactory;

import no.obredor.exchange.Appointment;
import no.obredor.exchange.MeetingRoom;
import no.obredor.exchange.ox.database.Ox5DaoJdbc;
import no.obredor.exchange.ox.database.Status;

import org.junit.Before;
import org.junit.Test;
import org.postgresql.ds.PGSimpleDataSource;

/**
 * Runs against the PostgreSQL named by OX5_DB_URL (system property or environment), holding
 * src/main/resources/ox5-schema.sql; with-postgres.sh starts one.
 */
public class Ox5ExchangeTest {
    private PGSimpleDataSource dataSource;
    private Ox5Exchange exchange;

    @Before
    public void wireAndInsertKnownRows() throws Exception {
        // A system property wins over the environment variable, and a local default is used when
        // both are missing.
        String url = System.getProperty("OX5_DB_URL", System.getenv("OX5_DB_URL"));
        dataSource = new PGSimpleDataSource();
        dataSource.setURL(url != null ? url : "jdbc:postgresql://localhost:5432/ox5?user=postgres");
        Ox5DaoJdbc dao = new Ox5DaoJdbc();
        dao.setDataSource(dataSource);
        exchange = new Ox5Exchange();
        exchange.setOx5Dao(dao);
        exchange.setUsername("alice");
        try (Connection conn = dataSource.getConnection(); Statement st = conn.createStatement()) {
            // Deleting before inserting gives every test the same starting rows, whatever an
            // earlier test left behind. The folder fuids set here, 100 for alice and 200 for a
            // room, are the ones insert, insertSeries and the booking tests rely on.
            st.execute("DELETE FROM prg_dates; DELETE FROM prg_dates_members; DELETE FROM prg_date_rights; DELETE FROM oxfolder_tree;"
                    + "INSERT INTO oxfolder_tree (fuid, fname, parent, owner, module) VALUES"
                    + " (100, 'Calendar', 1, 'alice', 'calendar'), (200, 'Room Fjord', 2, 'admin', 'calendar'),"
                    + " (201, 'Room Fjell', 2, 'admin', 'calendar')");
        }
    }

    /**
     * Reads a wall-clock time with no zone through Timestamp.valueOf, which uses the JVM's default
     * zone, just as insert stores its timestamps; "2026-01-06T10:00" is therefore 10:00 local on
     * both sides.
     */
    private static Date at(String localTime) {
        return new Date(Timestamp.valueOf(LocalDateTime.parse(localTime)).getTime());
    }

    /**
     * Writes one prg_dates row, always with location 'Room 1', binding id, folder, start, end,
     * subject, status, all-day marker, repeat rule, exclusions and replaced id in that order. When
     * a member is given, a prg_dates_members row links the appointment to that user with pfid 100.
     * A null member leaves the appointment only in its folder, as room appointments are.
     */
    private void insert(int id, String member, String fid, String start, String end, String subject, String status,
                        String allDay, String repeat, String exclusions, String replaces) throws Exception {
        try (Connection conn = dataSource.getConnection()) {
            PreparedStatement ps = conn.prepareStatement("INSERT INTO prg_dates (intfield01, fid, timestampfield01, timestampfield02,"
                    + " field01, field02, field03, field05, field06, field07, field08) VALUES (?, ?, ?, ?, ?, 'Room 1', ?, ?, ?, ?, ?)");
            ps.setInt(1, id);
            ps.setString(2, fid);
            ps.setTimestamp(3, Timestamp.valueOf(LocalDateTime.parse(start)));
            ps.setTimestamp(4, Timestamp.valueOf(LocalDateTime.parse(end)));
            ps.setString(5, subject);
            ps.setString(6, status);
            ps.setString(7, allDay);
            ps.setString(8, repeat);
            ps.setString(9, exclusions);
            ps.setString(10, replaces);
            ps.executeUpdate();
            if (member != null) {
                ps = conn.prepareStatement("INSERT INTO prg_dates_members (object_id, member_uid, pfid) VALUES (?, ?, 100)");
                ps.setInt(1, id);
                ps.setString(2, member);
                ps.executeUpdate();
            }
        }
    }

    private void insertSeries(int id, String member, String start, String end, String kind, String interval,
                              String days, String until, String exclusions, String replaces) throws Exception {
        // Joins kind, interval, days, the until time and the start time, both times in epoch
        // milliseconds, into the fixed repeat layout. A daily series with id 4 gets the subject
        // "daily 4".
        String repeat = "ds|" + kind + "|t|" + interval + "|" + days + "|" + at(until).getTime() + "|s|" + at(start).getTime();
        // A null member places the series in room folder 200; otherwise it goes in folder -1 as a
        // member appointment. Every series gets the same status string as the ordinary Reserved
        // rows.
        insert(id, member, member == null ? "200" : "-1", start, end, kind + " " + id, "date1", null, repeat, exclusions, replaces);
    }

    /**
     * Turns each appointment into its subject plus local start, such as "daily 4
     * 2026-01-06T09:00", so a whole result list compares in one assertion.
     */
    private static List<String> describe(List<Appointment> appointments) {
        List<String> found = new ArrayList<String>();
        for (Appointment app : appointments) {
            found.add(app.getSubject() + " " + new Timestamp(app.getStartDate().getTime()).toLocalDateTime());
        }
        return found;
    }

    private List<String> search(String username, String from, String to, int max) {
        // Passes the user explicitly, unlike the one-argument search, which reads the configured
        // login alice.
        return describe(exchange.searchCalendar(new OxCalendarQuery().setFromDate(at(from)).setToDate(at(to)).setMax(max), username));
    }

    @Test
    public void calendarOfAUserWithOrdinaryAndRepeatingAppointments() throws Exception {
        // Overlapping starts before the window but ends inside it, so it is kept. After starts on
        // the 10th, past the window, and Bob's belongs only to bob.
        insert(1, "alice", "-1", "2026-01-05T23:00", "2026-01-06T01:00", "Overlapping", "date1", null, "ds|no", null, null);
        insert(2, "alice", "-1", "2026-01-10T10:00", "2026-01-10T11:00", "After", "date1", null, "ds|no", null, null);
        insert(3, "bob", "-1", "2026-01-06T12:00", "2026-01-06T13:00", "Bob's", "date1", null, "ds|no", null, null);
        insertSeries(4, "alice", "2026-01-05T09:00", "2026-01-05T09:30", "daily", "1", "x", "2026-01-10T00:00", null, null);

        List<Appointment> found = exchange.searchCalendar(new OxCalendarQuery()
                .setFromDate(at("2026-01-06T00:00")).setToDate(at("2026-01-09T00:00")).setMax(100));
        // The daily series yields the 6th, 7th and 8th at 09:00. The occurrence on the 5th ends at
        // 09:30, before the window opens, and the one on the 9th starts after the window's end at
        // 00:00.
        assertEquals(List.of("Overlapping 2026-01-05T23:00", "daily 4 2026-01-06T09:00", "daily 4 2026-01-07T09:00",
                "daily 4 2026-01-08T09:00"), describe(found));
        assertEquals("Room 1", found.get(0).getLocation());
        // Each occurrence keeps the series' 30-minute length, so the one on the 6th ends at 09:30.
        assertEquals(at("2026-01-06T09:30"), found.get(1).getEndDate());
        assertEquals(List.of("Bob's 2026-01-06T12:00"), search("bob", "2026-01-06T00:00", "2026-01-09T00:00", 100));
    }

    @Test
    public void eachRepeatKindLeavesOutItsExcludedOccurrence() throws Exception {
        insertSeries(1, "daily", "2026-01-05T09:00", "2026-01-05T09:30", "daily", "1", "x", "2026-01-10T00:00", "3", null);
        insertSeries(2, "weekly", "2026-01-05T10:00", "2026-01-05T11:00", "weekly", "1", "weekly_day|2|weekly_day|4|u", "2026-01-31T00:00", "3", null);
        insertSeries(3, "monthly", "2026-01-15T12:00", "2026-01-15T13:00", "monthly", "15", "x|1|x", "2026-06-01T00:00", "3", null);
        insertSeries(4, "yearly", "2024-06-20T08:00", "2024-06-20T09:00", "yearly", "20", "x|5|x", "2030-01-01T00:00", "3", null);

        // Daily loses 7 January, monthly loses 15 March and yearly loses 2026, each the third
        // occurrence counting the first as one. The weekly window from 6 to 15 January holds only
        // Wednesday 7 and Wednesday 14.
        assertEquals(List.of("daily 1 2026-01-06T09:00", "daily 1 2026-01-08T09:00"), search("daily", "2026-01-06T00:00", "2026-01-09T00:00", 100));
        assertEquals(List.of("weekly 2 2026-01-07T10:00", "weekly 2 2026-01-14T10:00"), search("weekly", "2026-01-06T00:00", "2026-01-15T00:00", 100));
        assertEquals(List.of("monthly 3 2026-02-15T12:00", "monthly 3 2026-04-15T12:00"), search("monthly", "2026-02-01T00:00", "2026-05-01T00:00", 100));
        assertEquals(List.of("yearly 4 2025-06-20T08:00", "yearly 4 2027-06-20T08:00"), search("yearly", "2025-01-01T00:00", "2027-12-31T00:00", 100));
    }

    @Test
    public void seriesKeepTheirDayAfterAShorterMonthOrYear() throws Exception {
        // A monthly series on the 31st passes February, which has no 31st, and is back on 31
        // March.
        insertSeries(1, "alice", "2026-01-31T12:00", "2026-01-31T13:00", "monthly", "31", "x|1|x", "2026-06-01T00:00", null, null);
        assertEquals(List.of("monthly 1 2026-03-31T12:00"), search("alice", "2026-03-01T00:00", "2026-04-01T00:00", 100));
        // A yearly series from 29 February 2024 skips the three non-leap years and lands on 29
        // February 2028.
        insertSeries(2, "leap", "2024-02-29T12:00", "2024-02-29T13:00", "yearly", "29", "x|1|x", "2030-01-01T00:00", null, null);
        assertEquals(List.of("yearly 2 2028-02-29T12:00"), search("leap", "2028-01-01T00:00", "2029-01-01T00:00", 100));
    }

    @Test
    public void calendarReplyWithAnEndButNoStartIsHandled() throws Exception {
        List<Appointment> handled = new ArrayList<Appointment>();
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(true);
        // The reply has no start date and an end of 0, which is before the query's end of 1 ms;
        // the handler must still pass exactly one appointment on.
        factory.newSAXParser().parse(new ByteArrayInputStream(("<D:multistatus xmlns:D=\"DAV:\" xmlns:ox=\"http://www.open-xchange.org\">"
                + "<D:response><ox:title>Open start</ox:title><ox:end_date>0</ox:end_date></D:response></D:multistatus>").getBytes()),
                new Ox5CalendarHandler(new OxCalendarQuery().setToDate(new Date(1)), handled::add));
        assertEquals(1, handled.size());
    }

    @Test
    public void connectionHandedOutAfterTheTimeoutIsClosed() throws Exception {
        CompletableFuture<Connection> late = new CompletableFuture<Connection>();
        Ox5DaoJdbc dao = new Ox5DaoJdbc();
        // The proxy forwards every data source call except getConnection. That call first sleeps
        // 5.5 seconds and then records the connection it finally gets. getPublicMeetingrooms must
        // give up before that with "Unable to getPublicMeetingrooms". The DAO must then close the
        // late connection, which is polled every 100 ms for up to 5 seconds.
        dao.setDataSource((DataSource) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {DataSource.class}, (proxy, method, args) -> {
            if (!method.getName().equals("getConnection")) {
                return method.invoke(dataSource, args);
            }
            Thread.sleep(5500);
            late.complete(dataSource.getConnection());
            return late.get();
        }));
        exchange.setOx5Dao(dao);
        try {
            exchange.getPublicMeetingrooms("context");
            fail("a data source slower than the timeout must not pass");
        } catch (RuntimeException e) {
            assertTrue(e.getMessage().startsWith("Unable to getPublicMeetingrooms"));
        }
        Connection conn = late.get(5, TimeUnit.SECONDS);
        for (int wait = 0; wait < 50 && !conn.isClosed(); wait++) {
            Thread.sleep(100);
        }
        assertTrue(conn.isClosed());
    }

    @Test
    public void replacedSeriesAllDayWideningAndCutToMax() throws Exception {
        insertSeries(1, "alice", "2026-01-05T09:00", "2026-01-05T09:30", "daily", "1", "x", "2026-01-10T00:00", null, null);
        // Series 2 names series 1 as the one it replaces, so only the 14:00 occurrences of series
        // 2 show, on the 6th and the 7th.
        insertSeries(2, "alice", "2026-01-05T14:00", "2026-01-05T15:00", "daily", "1", "x", "2026-01-10T00:00", null, "1");
        assertEquals(List.of("daily 2 2026-01-06T14:00", "daily 2 2026-01-07T14:00"), search("alice", "2026-01-06T00:00", "2026-01-08T00:00", 100));

        // The Seminar row carries an all-day marker and is widened to whole days: it starts at
        // 00:00 on the 6th and ends at 23:59:59 on the 7th.
        insert(3, "alice", "-1", "2026-01-06T10:00", "2026-01-07T11:00", "Seminar", "date1", "gtz", "ds|no", null, null);
        List<Appointment> cut = exchange.searchCalendar(new OxCalendarQuery()
                .setFromDate(at("2026-01-06T00:00")).setToDate(at("2026-01-08T00:00")).setMax(2));
        // With max 2, only Seminar and the daily occurrence on the 6th remain; the occurrence on
        // the 7th is cut.
        assertEquals(List.of("Seminar 2026-01-06T00:00", "daily 2 2026-01-06T14:00"), describe(cut));
        assertEquals(at("2026-01-07T23:59:59"), cut.get(0).getEndDate());
    }

    @Test
    public void currentStatusIsTheStrongestAtThatInstant() throws Exception {
        // Free, Reserved and Temporary all cover 09:00 to 11:00, and the reserved one wins over
        // the other two.
        insert(1, "alice", "-1", "2026-01-06T09:00", "2026-01-06T11:00", "Free", "date4", null, "ds|no", null, null);
        insert(2, "alice", "-1", "2026-01-06T09:00", "2026-01-06T11:00", "Reserved", "date1", null, "ds|no", null, null);
        insert(3, "alice", "-1", "2026-01-06T09:00", "2026-01-06T11:00", "Temporary", "date2", null, "ds|no", null, null);
        assertEquals(Status.RESERVED, exchange.checkCurrentStatus("alice", at("2026-01-06T10:00")));
        // Away, from 09:30 to 10:30, outranks reserved while it lasts. At 10:45 only the first
        // three rows remain, and at 12:00 nothing covers the instant.
        insert(4, "alice", "-1", "2026-01-06T09:30", "2026-01-06T10:30", "Away", "date3", null, "ds|no", null, null);
        assertEquals(Status.ABSENT_ON_BUSINESS, exchange.checkCurrentStatus("alice", at("2026-01-06T10:00")));
        assertEquals(Status.RESERVED, exchange.checkCurrentStatus("alice", at("2026-01-06T10:45")));
        assertEquals(Status.NO_APPOINTMENT, exchange.checkCurrentStatus("alice", at("2026-01-06T12:00")));
        // An every-second-day series from the 5th recurs on the 5th, 7th and 9th, so 07:10 on the
        // 7th falls inside one occurrence and reports its reserved status.
        insertSeries(5, "alice", "2026-01-05T07:00", "2026-01-05T07:30", "daily", "2", "x", "2026-01-10T00:00", null, null);
        assertEquals(Status.RESERVED, exchange.checkCurrentStatus("alice", at("2026-01-07T07:10")));
    }

    @Test
    public void bookingIsFoundAgainWithItsStatus() {
        OxAppointment booking = new OxAppointment();
        booking.setSubject("Booking");
        booking.setLocation("Room Fjord");
        booking.setStartDate(at("2026-01-06T14:00"));
        booking.setEndDate(at("2026-01-06T15:00"));
        booking.setStatus(Status.TEMPORARY);
        // createAppointment reports success with true. The search then returns an OxAppointment,
        // which the cast below relies on, with its location and TEMPORARY status kept.
        assertTrue(exchange.createAppointment("alice", "Alice", "Example", booking));

        List<Appointment> found = exchange.searchCalendar(new OxCalendarQuery()
                .setFromDate(at("2026-01-06T00:00")).setToDate(at("2026-01-07T00:00")).setMax(10));
        assertEquals(List.of("Booking 2026-01-06T14:00"), describe(found));
        assertEquals("Room Fjord", found.get(0).getLocation());
        assertEquals(Status.TEMPORARY, ((OxAppointment) found.get(0)).getStatus());
        assertEquals(Status.TEMPORARY, exchange.checkCurrentStatus("alice", at("2026-01-06T14:30")));
    }

    @Test
    public void bookingForAUserWithoutCalendarInsertsNothing() throws Exception {
        OxAppointment booking = new OxAppointment();
        booking.setStartDate(at("2026-01-06T14:00"));
        booking.setEndDate(at("2026-01-06T15:00"));
        try {
            // Only alice has a calendar folder, so a booking for nobody must throw. The summed row
            // count over all three tables shows that no part of the booking was written.
            exchange.createAppointment("nobody", "No", "Body", booking);
            fail("a user without a calendar folder must not book");
        } catch (RuntimeException e) {
            assertTrue(e.getMessage().startsWith("Unable to insert appointment"));
        }
        try (Connection conn = dataSource.getConnection();
             ResultSet rs = conn.createStatement().executeQuery("SELECT (SELECT count(*) FROM prg_dates) + (SELECT count(*) FROM prg_date_rights) + (SELECT count(*) FROM prg_dates_members)")) {
            rs.next();
            assertEquals(0, rs.getInt(1));
        }
    }

    @Test
    public void publicMeetingrooms() {
        List<String> rooms = new ArrayList<String>();
        for (MeetingRoom room : exchange.getPublicMeetingrooms("context")) {
            rooms.add(room.getFuid() + " " + room.getName());
        }
        // The test does not fix the listing order, so the entries are sorted before comparing;
        // alice's calendar folder 100 is not among the rooms.
        rooms.sort(null);
        assertEquals(List.of("200 Room Fjord", "201 Room Fjell"), rooms);
    }

    @Test
    public void meetingroomAppointmentsOrdinaryAndRepeating() throws Exception {
        // Board sits in room folder 200 with no member, and the weekly series goes there through a
        // null member. Alice's own appointment at the same time is not a room appointment and is
        // left out.
        insert(1, null, "200", "2026-01-06T08:00", "2026-01-06T09:00", "Board", "date1", null, "ds|no", null, null);
        insert(2, "alice", "-1", "2026-01-06T08:00", "2026-01-06T09:00", "Not in the room", "date1", null, "ds|no", null, null);
        insertSeries(3, null, "2026-01-05T10:00", "2026-01-05T11:00", "weekly", "1", "weekly_day|4|u", "2026-01-31T00:00", null, null);
        assertEquals(List.of("Board 2026-01-06T08:00", "weekly 3 2026-01-07T10:00", "weekly 3 2026-01-14T10:00"),
                describe(exchange.getMeetingroomAppointments("200", at("2026-01-06T00:00"), at("2026-01-15T00:00"), 100)));
    }
}
