/*
 * Checks DefaultExchange against an ExchangeStub that serves stubs/exchange-data.txt, started once
 * for the class and stopped after it. Before each test a new client is wired to the stub as alice,
 * so a password or authentication limit changed in one test does not reach the next. Expected
 * subjects, dates and counts come from that data file.
 */
package no.obredor.exchange;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.file.Paths;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import no.obredor.stubs.ExchangeStub;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class DefaultExchangeTest {
    private static ExchangeStub stub;
    private static String url;
    private DefaultExchange exchange;

    @BeforeClass
    public static void startStub() throws Exception {
        stub = new ExchangeStub(Paths.get("stubs/exchange-data.txt"));
        // start(0) lets the stub pick a free port and returns it; every folder URL the tests
        // expect is built on url.
        url = "http://localhost:" + stub.start(0);
    }

    @AfterClass
    public static void stopStub() {
        stub.stop();
    }

    @Before
    public void wire() {
        exchange = new DefaultExchange();
        exchange.setUrl(url);
        exchange.setUsername("alice");
        exchange.setPassword("secret");
    }

    /**
     * Parses a UTC instant such as "2026-03-02T09:00:00Z" so it can be compared with the dates the
     * client returns.
     */
    private static Date date(String iso) {
        return Date.from(Instant.parse(iso));
    }

    /**
     * Passes only when the call throws a RuntimeException whose message begins with the given
     * text. The AssertionError from fail is not a RuntimeException, so a call that returns
     * normally still fails the test.
     */
    private static void assertFails(Runnable call, String message) {
        try {
            call.run();
            fail("expected: " + message);
        } catch (RuntimeException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith(message));
        }
    }

    @Test
    public void foldersOfOwnAndOtherMailbox() {
        Map<String, String> folders = exchange.getFolders();
        assertEquals(url + "/exchange/alice/Inbox/", folders.get("inbox"));
        assertEquals(url + "/exchange/alice/Calendar/", folders.get("calendar"));
        assertEquals(url + "/exchange/bob/Calendar/", exchange.getFolders("bob").get("calendar"));
        // An unknown mailbox makes getFolders throw.
        assertFails(() -> exchange.getFolders("nobody"), "No such mailbox");
    }

    @Test
    public void loginFailsOnWrongPasswordAndIsRepeatedOnlyAfterTheLimit() throws Exception {
        exchange.setPassword("wrong");
        assertFails(() -> exchange.getFolders(), "Authentication failed");

        exchange.setPassword("secret");
        exchange.getFolders();
        exchange.setPassword("wrong");
        exchange.getFolders(); // the session of the first login still serves
        // A zero limit and a 5 ms pause make the earlier login count as too old, so a fresh login
        // with the wrong password fails.
        exchange.setAuthenticationLimit(0);
        Thread.sleep(5);
        assertFails(() -> exchange.getFolders(), "Authentication failed");
    }

    @Test
    public void calendarLeavesOutCancelledAndOrdersByStart() {
        // From 1 to 10 March three appointments come back: Standup at 09:00 on 2 March, then an
        // all-day one, then Planning organized by Dave.
        CalendarQuery query = exchange.createCalendarQuery(exchange.getFolders().get("calendar"))
                .setFromDate(date("2026-03-01T00:00:00Z")).setToDate(date("2026-03-10T00:00:00Z"));
        List<Appointment> appointments = exchange.searchCalendar(query);
        assertEquals(3, appointments.size());
        Appointment standup = appointments.get(0);
        assertEquals("Standup", standup.getSubject());
        assertEquals("Bob Builder", standup.getOrganizer());
        assertEquals("Room 1", standup.getLocation());
        assertFalse(standup.isAllDayEvent());
        assertEquals(date("2026-03-02T09:00:00Z"), standup.getStartDate());
        assertEquals(date("2026-03-02T09:30:00Z"), standup.getEndDate());
        assertTrue(appointments.get(1).isAllDayEvent());
        assertEquals("Planning", appointments.get(2).getSubject());
        assertEquals("Dave", appointments.get(2).getOrganizer());
    }

    @Test
    public void calendarMaxLimitsThroughRange() {
        // With no date window, setMax(2) leaves Retro and then Standup, handed one by one to the
        // callback overload.
        CalendarQuery query = exchange.createCalendarQuery(exchange.getFolders().get("calendar")).setMax(2);
        List<String> subjects = new ArrayList<String>();
        exchange.searchCalendar(query, appointment -> subjects.add(appointment.getSubject()));
        assertEquals(List.of("Retro", "Standup"), subjects);
    }

    @Test
    public void messagesInDateRangeWithEveryField() {
        // From is also split into a display name and an address, and href is the inbox URL plus
        // the message's file name.
        MessageQuery query = exchange.createMessageQuery(exchange.getFolders().get("inbox"))
                .setFromDate(date("2026-03-01T00:00:00Z")).setToDate(date("2026-03-10T00:00:00Z"));
        List<Message> messages = exchange.searchMessages(query);
        assertEquals(3, messages.size());
        Message numbers = messages.get(0);
        assertEquals("Quarterly numbers", numbers.getSubject());
        assertEquals("\"Bob Builder\" <bob@example.test>", numbers.getFrom());
        assertEquals("Bob Builder", numbers.getFromName());
        assertEquals("bob@example.test", numbers.getFromEmail());
        assertEquals("alice@example.test", numbers.getTo());
        assertEquals("carol@example.test", numbers.getCc());
        assertFalse(numbers.isRead());
        assertTrue(numbers.isAttachments());
        assertEquals(date("2026-03-01T08:15:00Z"), numbers.getDateReceived());
        assertEquals("The quarterly numbers are attached.", numbers.getTextDescription());
        assertEquals(url + "/exchange/alice/Inbox/0.EML", numbers.getHref());
        assertEquals(2, messages.get(2).getSensitivity());
    }

    @Test
    public void messageFilters() {
        String inbox = exchange.getFolders().get("inbox");
        assertEquals(2, exchange.searchMessages(exchange.createMessageQuery(inbox).setRead(false)).size());
        List<Message> withAttachments = exchange.searchMessages(exchange.createMessageQuery(inbox).setAttachments(true));
        assertEquals("Quarterly numbers", withAttachments.get(0).getSubject());
        assertEquals(1, withAttachments.size());
        // The first term holds an apostrophe, an ampersand and angle brackets and still finds
        // Contract; the second term matches nothing, adding no result and removing none.
        List<Message> related = exchange.searchMessages(exchange.createMessageQuery(inbox)
                .addRelatedTerm("O'Neil & <x>", 1.0).addRelatedTerm("no such words", 0.5));
        assertEquals(1, related.size());
        assertEquals("Contract", related.get(0).getSubject());
        List<Message> first = new ArrayList<Message>();
        // setMax(1) also holds through the callback overload.
        exchange.searchMessages(exchange.createMessageQuery(inbox).setMax(1), first::add);
        assertEquals(1, first.size());
    }
}
