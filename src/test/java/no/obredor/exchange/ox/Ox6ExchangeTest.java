/*
 * Checks Ox6Exchange against an Ox6Stub that serves stubs/ox6-data.txt, started once for the
 * class. Each test gets a client from wired, logged in as bob. One test calls wired again with a
 * wrong password, and one swaps in a pooled HttpClient. Expected folder ids, subjects, dates and
 * statuses come from that data file.
 */
package no.obredor.exchange.ox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.URL;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import no.obredor.exchange.Appointment;
import no.obredor.exchange.FreeBusy;
import no.obredor.exchange.FreeBusy.FreeBusyStatus;
import no.obredor.httpclient.DefaultHttpMethodFactory;
import no.obredor.stubs.Ox6Stub;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class Ox6ExchangeTest {
    private static Ox6Stub stub;
    private static String baseUrl;
    private Ox6Exchange exchange;

    @BeforeClass
    public static void startStub() throws Exception {
        stub = new Ox6Stub(Paths.get("stubs/ox6-data.txt"));
        baseUrl = "http://localhost:" + stub.start(0) + "/";
    }

    @AfterClass
    public static void stopStub() {
        stub.stop();
    }

    @Before
    public void wire() throws Exception {
        exchange = wired("bob", "secret");
    }

    /**
     * Sets all four collaborators and the credentials before any call, giving each client its own
     * plain HttpClient.
     */
    private static Ox6Exchange wired(String username, String password) throws Exception {
        Ox6Exchange exchange = new Ox6Exchange();
        exchange.setHttpClient(new HttpClient());
        exchange.setHttpMethodFactory(new DefaultHttpMethodFactory());
        exchange.setBaseUrl(new URL(baseUrl));
        exchange.setUsername(username);
        exchange.setPassword(password);
        return exchange;
    }

    private static Date date(String iso) {
        return Date.from(Instant.parse(iso));
    }

    @Test
    public void foldersOfTheLogin() {
        Map<String, String> folders = exchange.getFolders();
        // Folder ids come back as strings, keyed by the OxExchangeImpl folder constants.
        assertEquals("25", folders.get(OxExchangeImpl.FOLDER_CALENDAR));
        assertEquals("26", folders.get(OxExchangeImpl.FOLDER_CONTACT));
        assertEquals("27", folders.get(OxExchangeImpl.FOLDER_TASKS));
    }

    @Test
    public void calendarLooksUpTheFolderFirst() {
        // A null folder still yields bob's four appointments, of which the third is all-day.
        List<Appointment> appointments = exchange.searchCalendar(exchange.createCalendarQuery(null));
        assertEquals(4, appointments.size());
        Appointment standup = appointments.get(0);
        assertEquals("Standup", standup.getSubject());
        assertEquals("Room 1", standup.getLocation());
        assertEquals(date("2024-01-05T09:00:00Z"), standup.getStartDate());
        assertEquals(date("2024-01-05T09:30:00Z"), standup.getEndDate());
        assertFalse(standup.isAllDayEvent());
        assertTrue(appointments.get(2).isAllDayEvent());
    }

    @Test
    public void calendarFilteredByFromToAndMax() {
        OxCalendarQuery query = new OxCalendarQuery().setFromDate(date("2024-01-05T09:00:00Z")).setToDate(date("2024-01-10T16:00:00Z"));
        List<String> subjects = new ArrayList<String>();
        exchange.searchCalendar(query, appointment -> subjects.add(appointment.getSubject()));
        // Standup starts exactly at the fromDate of 09:00 and is not among the results, so only
        // Workshop and Conference remain.
        assertEquals(List.of("Workshop", "Conference"), subjects);
        // setMax changes the same query and returns it; the overload that takes a user then yields
        // one appointment.
        assertEquals(1, exchange.searchCalendar(query.setMax(1), "bob").size());
    }

    @Test
    public void refusedLoginEndsInAnException() throws Exception {
        try {
            // The stub refuses the wrong password, and the call ends in a RuntimeException whose
            // message starts with "No such mailbox".
            wired("bob", "wrong").searchCalendar(new OxCalendarQuery());
            fail("a 401 must not pass");
        } catch (RuntimeException e) {
            assertTrue(e.getMessage().startsWith("No such mailbox"));
        }
    }

    @Test
    public void freeBusyOfAUserWithEachStatusInUtc() {
        // With no query, all three entries come back with times read as UTC. A window up to 9
        // January keeps two entries, and max 1 keeps one.
        List<FreeBusy> busy = exchange.searchFreeBusy(null, "bob", "localhost");
        assertEquals(3, busy.size());
        assertEquals(FreeBusyStatus.RESERVED, busy.get(0).getFreeBusyStatus());
        assertEquals(date("2024-01-05T09:00:00Z"), busy.get(0).getStartDate());
        assertEquals(date("2024-01-05T09:30:00Z"), busy.get(0).getEndDate());
        assertEquals(FreeBusyStatus.TEMPORARY, busy.get(1).getFreeBusyStatus());
        assertEquals(FreeBusyStatus.ABSENT, busy.get(2).getFreeBusyStatus());

        OxCalendarQuery query = new OxCalendarQuery().setFromDate(date("2024-01-05T09:00:00Z")).setToDate(date("2024-01-09T00:00:00Z"));
        assertEquals(2, exchange.searchFreeBusy(query, "bob", "localhost").size());
        assertEquals(1, exchange.searchFreeBusy(query.setMax(1), "bob", "localhost").size());
        // A pool holds two connections a host, so a third failed lookup waits for one given back.
        HttpClient pooled = new HttpClient(new MultiThreadedHttpConnectionManager());
        // Each of the three failing lookups must still end with the expected message; the 2000 ms
        // wait for a pooled connection keeps an exhausted pool from hanging the test.
        pooled.getParams().setConnectionManagerTimeout(2000);
        exchange.setHttpClient(pooled);
        for (int call = 0; call < 3; call++) {
            try {
                exchange.searchFreeBusy(null, "nobody", "localhost");
                fail("an unknown user must not pass");
            } catch (RuntimeException e) {
                assertTrue(e.getMessage().startsWith("Unable to fetch free/busy information"));
            }
        }
    }

    @Test
    public void freeBusyReachesTheQuerysEnd() {
        // A toDate in 2100 lets carol's second entry, dated 2099, through.
        List<FreeBusy> busy = exchange.searchFreeBusy(new OxCalendarQuery().setToDate(date("2100-01-01T00:00:00Z")), "carol", "localhost");
        assertEquals(2, busy.size());
        assertEquals(date("2099-01-05T09:00:00Z"), busy.get(1).getStartDate());
    }

    @Test
    public void unknownFreeBusyTypeIsRefused() {
        try {
            // FBTYPE=FREE is not one of the handled types, so parseFreeBusy throws rather than
            // dropping the line; the second argument may be null here.
            exchange.parseFreeBusy("BEGIN:VFREEBUSY\r\nFREEBUSY;FBTYPE=FREE:20240105T090000Z/20240105T093000Z\r\nEND:VFREEBUSY", null);
            fail("an unknown type must not pass");
        } catch (RuntimeException e) {
            assertTrue(e.getMessage().startsWith("Unknown free/busy status"));
        }
    }
}
