/*
 * Reads calendar appointments for a user or a meeting-room folder over JDBC, expands repeating
 * appointments into single occurrences, derives a user's current busy status, lists public meeting
 * rooms and writes new appointments. A read runs three queries on one connection in a fixed order:
 * ordinary rows that overlap the window, then rows that replace other series, then plain repeating
 * rows, skipping those the replacing rows named. A repeating row carries a '|'-separated code
 * whose kind and length pick an expander. The expander walks shared start and end calendars
 * forward and appends the occurrences that fall inside the window. Connections are fetched from
 * the data source on a pool thread with a time limit, and the auto-commit flag seen at connect
 * time is written back before they are closed.
 */
package no.obredor.exchange.ox.database;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.sql.DataSource;

import no.obredor.exchange.Appointment;
import no.obredor.exchange.DefaultMeetingRoom;
import no.obredor.exchange.MeetingRoom;
import no.obredor.exchange.ox.OxAppointment;

import org.apache.log4j.Logger;

public class Ox5DaoJdbc implements Ox5Dao{

    private static final String PRG_DATES_MEMBERS = "prg_dates_members";
    private static final String PRG_DATE_RIGHTS = "prg_date_rights";
    private static final String PRG_DATES = "prg_dates";
    private static final String OXFOLDER_TREE = "oxfolder_tree";
    /**
     * Joins members to appointments for one member: parameter 1 is the member id, and the trailing
     * AND is completed by each variant below. Columns are read back by name, not by position.
     */
    private static final String QUERY_BASE = "SELECT timestampfield01,timestampfield02,intfield01,field01,field02,field03,field05,field06,field07,field08 FROM "+PRG_DATES_MEMBERS+" AS pdm,"+PRG_DATES+" AS pd WHERE pdm.object_id = pd.intfield01 AND pdm.member_uid=? AND ";
    /**
     * Ordinary rows: field06 holds the non-repeating code and field08 is empty. Parameters 2 and 3
     * are the window end and start, so a row matches when it starts before the end and ends after
     * the start. Parameter 4 caps the row count.
     */
    private static final String QUERY_ORDINARY = QUERY_BASE +"pd.timestampfield01<? AND pd.timestampfield02>? AND pd.field06='ds|no' AND pd.field08 IS NULL LIMIT ?";
    /**
     * Repeating rows with no field08. Only the member and the row limit are bound; the window is
     * checked in Java after the repeat code is parsed.
     */
    private static final String QUERY_REPEATING = QUERY_BASE +"NOT pd.field06='ds|no' AND pd.field08 IS NULL LIMIT ?";
    /**
     * Repeating rows whose field08 lists the ids of other appointments they replace.
     */
    private static final String QUERY_REPLACING = QUERY_BASE +"NOT pd.field06='ds|no' AND NOT pd.field08 IS NULL LIMIT ?";

    /**
     * The same three queries keyed on the folder id fid instead of a member, used for meeting
     * rooms. Parameter positions match the member versions.
     */
    private static final String QUERY_BASE_MR = "SELECT timestampfield01,timestampfield02,intfield01,field01,field02,field03,field05,field06,field07,field08 FROM "+PRG_DATES+" AS pd WHERE pd.fid=? AND ";
    private static final String QUERY_ORDINARY_MR = QUERY_BASE_MR +"pd.timestampfield01<? AND pd.timestampfield02>? AND pd.field06='ds|no' AND pd.field08 IS NULL LIMIT ?";
    private static final String QUERY_REPEATING_MR = QUERY_BASE_MR +"NOT pd.field06='ds|no' AND pd.field08 IS NULL LIMIT ?";
    private static final String QUERY_REPLACING_MR = QUERY_BASE_MR +"NOT pd.field06='ds|no' AND NOT pd.field08 IS NULL LIMIT ?";

    private DataSource dataSource;
    /**
     * Fetches connections off the calling thread so getConnection can bound its wait, and closes
     * connections that arrive too late.
     */
    private ExecutorService executorService = Executors.newCachedThreadPool();

    /**
     * Named by getClass(), so a subclass logs under its own class name.
     */
    protected final Logger logger = Logger.getLogger(getClass());
    /**
     * Auto-commit flag read from the most recently obtained connection; disconnect writes it back
     * before closing. It is a single field per instance, shared by all calls.
     */
    private boolean defaultAutoCommit;

    public void setDataSource(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    /**
     * The room fuid is bound as a string to pd.fid in the room queries.
     */
    public List<Appointment> getMeetingroomAppointments(String roomFuid, Date fromDate, Date toDate, int max) {
        return getCalendarAppointments(roomFuid, fromDate, toDate, max, QUERY_ORDINARY_MR, QUERY_REPEATING_MR, QUERY_REPLACING_MR);
    }

    public List<Appointment> getCalendarAppointments(String username, Date fromDate, Date toDate, int max) {
        return getCalendarAppointments(username, fromDate, toDate, max, QUERY_ORDINARY, QUERY_REPEATING, QUERY_REPLACING);
    }

    /**
     * Results are ordered ordinary first, then occurrences of replacing series, then other
     * repeating occurrences. Each query's LIMIT counts rows, not expanded occurrences, so the list
     * can grow past max until the trim below. Any failure, not only a connection failure, is
     * rethrown as a RuntimeException with this message.
     */
    private List<Appointment> getCalendarAppointments(String usernameOrRoomFuid, Date fromDate, Date toDate, int max, String ordinaryQuery, String repeatingQuery, String replacingQuery) {
        Connection conn = null;
        ArrayList<Appointment> list = new ArrayList<Appointment>();
        try {
            conn = getConnection(false);

            getOrdinaryAppointments(usernameOrRoomFuid, fromDate, toDate, max, ordinaryQuery, conn, list);
            // Replacing rows run first so the ids they name are known before plain series are
            // read; they themselves are expanded with no skip set.
            Set<Integer> replacedIds = getRepeatingAppointments(usernameOrRoomFuid, fromDate, toDate, max, replacingQuery, conn, list, null);
            // Rows whose id is in replacedIds are skipped. The set this call returns is always
            // empty, because this query only returns rows with field08 null, and it is dropped.
            getRepeatingAppointments(usernameOrRoomFuid, fromDate, toDate, max, repeatingQuery, conn, list, replacedIds);

            // Trims from the end, so repeating occurrences are dropped first. Example: max 10 with
            // 6 ordinary rows and 7 expanded occurrences gives 13 entries, and the last 3 are
            // removed.
            while (list.size() > max) {
                list.remove(list.size()-1);
            }

            // Runs after trimming, on every kept entry.
            setAlldayTimes(list);

            return list;

        } catch (Exception e) {
            throw new RuntimeException("Unable to get connection in getCalendarAppointments",e);
        } finally {
            disconnect(conn);
        }
    }

    /**
     * Runs the given repeating query, binding the member or folder id and then the row limit, and
     * appends each row's occurrences to list. Returns the ids named in field08 by the rows read;
     * the caller passes them back as replacedIds on its next call.
     */
    private Set<Integer> getRepeatingAppointments(String usernameOrRoomFuid, Date fromDate, Date toDate, int max, String query, Connection conn, ArrayList<Appointment> list, Set<Integer> replacedIds) throws SQLException {
        PreparedStatement ps = conn.prepareStatement(query);
        ps.setString(1, usernameOrRoomFuid);
        ps.setInt(2, max);
        
        ResultSet rs = ps.executeQuery();
        Set<Integer> idsToBeReplaced = new HashSet<Integer>();

        while (rs.next()) {
            // A series replaced by another row contributes no occurrences.
            if (replacedIds != null && replacedIds.contains(rs.getInt("intfield01"))) {
                continue;
            }

            String repeatCode = rs.getString("field06");
            // split takes a regular expression, so the '|' is escaped to split on the literal
            // character.
            String[] repeatCodes = repeatCode.split("\\|");

            Set<Integer> excludedEvents = new HashSet<Integer>();
            // field07 holds comma-separated 1-based occurrence numbers to drop; they are matched
            // against the eventCounter each expander keeps. A non-numeric entry throws
            // NumberFormatException, which the caller wraps.
            String exclusions = rs.getString("field07");
            if (exclusions != null) {
                String[] exList = exclusions.split(",");
                for (String oneEx : exList) {
                    excludedEvents.add(Integer.parseInt(oneEx));
                }
            }

            // Collected before the window check, so a replacing row still names its targets when
            // it has no occurrence in the window.
            String replaces = rs.getString("field08");
            if (replaces != null) {
                String[] repList = replaces.split(",");
                for (String oneRep : repList) {
                    idsToBeReplaced.add(Integer.parseInt(oneRep));
                }
            }

            if (repeatCodes.length > 1) {
                // The until-date and the series start are taken by position from the end of the
                // code and read as milliseconds. For an 8-part daily code these are parts 5 and 7.
                Date endDate = new Date(Long.parseLong(repeatCodes[repeatCodes.length - 3]));
                Date startDate = new Date(Long.parseLong(repeatCodes[repeatCodes.length - 1]));

                // Check if we have any occurences of this event within the desided time scope
                if (startDate.before(toDate) && endDate.after(fromDate)) {

                    Calendar appStart = new GregorianCalendar();
                    // appStart is filled from the row in place, and the returned end shares its
                    // date. The chosen expander then moves both forward.
                    Calendar appEnd = buildAppDates(rs, appStart);

                    // The kind is part 1 and the part count must also match, so a code of an
                    // unexpected length adds nothing.
                    if ("daily".equals(repeatCodes[1]) && repeatCodes.length == 8) {
                        // Daily {UNTIL-DATE} {INTERVAL} {LONG} {NUM} {START}

                        addDailyApps(fromDate, toDate, conn, list, rs, repeatCodes, excludedEvents, endDate, appStart, appEnd);

                    } else if ("weekly".equals(repeatCodes[1]) && repeatCodes.length >= 10) {

                        // Only the weekly expander receives the series start; it uses it to drop
                        // days of the first week that fall before the start.
                        addWeeklyApps(fromDate, toDate, conn, list, rs, repeatCodes, excludedEvents, endDate, startDate, appStart, appEnd);

                    } else if ("monthly".equals(repeatCodes[1]) && repeatCodes.length == 10) {
                        // Monthly {UNTIL-DATE} {INTERVAL} {INT} {LONG} {NUM} {START}

                        addMonthlyApps(fromDate, toDate, conn, list, rs, repeatCodes, excludedEvents, endDate, appStart, appEnd);

                    } else if ("monthly2".equals(repeatCodes[1]) && repeatCodes.length == 11) {
                        // Monthly {UNTIL-DATE} {INTERVAL} {INT} 3 {INT} {LONG} {NUM} {START}
                        int eventCounter = 1;
                        while (appStart.getTime().before(endDate) && appStart.getTime().before(toDate)) {
                            if (eventCounter == 1) {
                                int recurrencyType =  Integer.parseInt(repeatCodes[3]);
                                int dayType = Integer.parseInt(repeatCodes[5]);
                                calculateNextOccurence(appStart, recurrencyType, dayType);
                            } else {
                                if (!excludedEvents.contains(eventCounter)) {
                                    if (appEnd.getTime().after(fromDate)) {
                                        // TODO
                                    }
                                }
                            }

                            int numOfMonths = Integer.parseInt(repeatCodes[5]);
                            appStart.add(Calendar.MONTH, numOfMonths);
                            appEnd.add(Calendar.MONTH, numOfMonths);
                            eventCounter++;
                        }

                    } else if ("yearly".equals(repeatCodes[1]) && repeatCodes.length == 10) {
                        // Yearly {UNTIL-DATE} {INTERVAL} {INT} 2 {INT} {LONG} {NUM} {START}

                        addYearlyApps(fromDate, toDate, conn, list, rs, repeatCodes, excludedEvents, endDate, appStart, appEnd);

                    } else if ("yearly2".equals(repeatCodes[1])) {
                        // TODO
                    }
                }
            }
        }
        return idsToBeReplaced;
    }

    /**
     * Ordinary rows are already limited to the window by SQL, so each becomes one appointment with
     * its stored times.
     */
    private void getOrdinaryAppointments(String usernameOrRoomFuid, Date fromDate, Date toDate, int max, String ordinaryQuery, Connection conn, ArrayList<Appointment> list) throws SQLException {
        PreparedStatement ps = conn.prepareStatement(ordinaryQuery);
        ps.setString(1, usernameOrRoomFuid);
        ps.setTimestamp(2, new Timestamp(toDate.getTime()));
        ps.setTimestamp(3, new Timestamp(fromDate.getTime()));
        ps.setInt(4, max);

        ResultSet rs = ps.executeQuery();
        while (rs.next()) {
            list.add(buildAppointment(rs, conn));
        }
    }

    /**
     * Works on a copy moved to day 1 of the start's month, so this call does not change the
     * caller's calendar.
     */
    private long calculateNextOccurence(Calendar applicationStart, int recurrencyType, int dayType) {


        Calendar dayIterator = new GregorianCalendar();
        dayIterator.setTime(applicationStart.getTime());
        dayIterator.set(Calendar.DAY_OF_MONTH, 1);

        int i = 0;
        while(isCorrect(dayIterator, recurrencyType, dayType)) {
            dayIterator.add(Calendar.DAY_OF_MONTH, 1);
            i++;
        }

        return 0;


    }

    private boolean isCorrect(Calendar dayIterator, int recurrencyType, int dayType) {
        return false;
    }

    /**
     * Expands a yearly row: part 3 is the day of month and part 5 the month as a zero-based
     * Calendar.MONTH value. The loop stops at the until-date or the window end, whichever comes
     * first. Example: a series stored on 10 March with day 10 and month 2 adds 10 March as event 1
     * when it is in the window, then 10 March of each later year.
     */
    private void addYearlyApps(Date fromDate, Date toDate, Connection conn, ArrayList<Appointment> list, ResultSet rs, String[] repeatCodes, Set<Integer> excludedEvents, Date endDate, Calendar appStart, Calendar appEnd) throws SQLException {
        int eventCounter = 1;
        while (appStart.getTime().before(endDate) && appStart.getTime().before(toDate)) {
            int dayOfMonth = Integer.parseInt(repeatCodes[3]);
            int appMonth = Integer.parseInt(repeatCodes[5]);
            if (eventCounter == 1) {
                // Event 1 keeps its stored date. It is added only when it falls in the series
                // month, on or before the series day.
                if (appStart.get(Calendar.DAY_OF_MONTH) <= dayOfMonth && appStart.get(Calendar.MONTH) == appMonth && !excludedEvents.contains(eventCounter) && appEnd.getTime().after(fromDate)) {
                    list.add(buildAppointment(rs, conn, appStart.getTime(), appEnd.getTime()));
                }

                // Moves forward to the series month; a negative difference wraps into the next
                // year by adding 12.
                int monthMoves = appMonth - appStart.get(Calendar.MONTH);
                if (monthMoves < 0) {
                    monthMoves += 12;
                }
                appStart.add(Calendar.MONTH, monthMoves);
                appEnd.add(Calendar.MONTH, monthMoves);
            } else if (!excludedEvents.contains(eventCounter)) {
                if (appEnd.getTime().after(fromDate)) {
                    list.add(buildAppointment(rs, conn, appStart.getTime(), appEnd.getTime()));
                }
            }
            // A year on from 29 February is clamped to the 28th; the day is set back where it can be.
            appStart.add(Calendar.YEAR, 1);
            appEnd.add(Calendar.YEAR, 1);
            appStart.set(Calendar.DAY_OF_MONTH, Math.min(dayOfMonth, appStart.getActualMaximum(Calendar.DAY_OF_MONTH)));
            // The end takes the start's day so the occurrence stays on one date.
            appEnd.set(Calendar.DAY_OF_MONTH, appStart.get(Calendar.DAY_OF_MONTH));
            eventCounter++;
        }
    }

    /**
     * Expands a monthly row: part 3 is the day of month and part 5 the number of months between
     * occurrences.
     */
    private void addMonthlyApps(Date fromDate, Date toDate, Connection conn, ArrayList<Appointment> list, ResultSet rs, String[] repeatCodes, Set<Integer> excludedEvents, Date endDate, Calendar appStart, Calendar appEnd) throws SQLException {
        // Monthly {UNTIL-DATE} {INTERVAL} {INT} {LONG} {NUM} {START}
        int eventCounter = 1;
        while (appStart.getTime().before(endDate) && appStart.getTime().before(toDate)) {
            int dayOfMonth = Integer.parseInt(repeatCodes[3]);
            if (eventCounter == 1) {
                // Event 1 is the stored date itself, added only when it is on or before the series
                // day.
                if (appStart.get(Calendar.DAY_OF_MONTH) <= dayOfMonth && !excludedEvents.contains(eventCounter) && appEnd.getTime().after(fromDate)) {
                    list.add(buildAppointment(rs, conn, appStart.getTime(), appEnd.getTime()));
                }
                // Steps one day at a time to the series day, moving the end with it to keep the
                // duration. Example: stored on 5 March with day 12: event 1 is 5 March, this loop
                // reaches 12 March, and with an interval of 1 the add below gives 12 April as
                // event 2.
                while (appStart.get(Calendar.DAY_OF_MONTH) != dayOfMonth) {
                    appStart.add(Calendar.DATE,1);
                    appEnd.add(Calendar.DATE,1);
                }
            } else if (!excludedEvents.contains(eventCounter)) {
                if (appEnd.getTime().after(fromDate)) {
                    list.add(buildAppointment(rs, conn, appStart.getTime(), appEnd.getTime()));
                }
            }

            // Calendar.add clamps to the end of a shorter month: 31 January plus one month is the
            // last day of February. The day is then set back to dayOfMonth where the month has it.
            int numOfMonths = Integer.parseInt(repeatCodes[5]);
            appStart.add(Calendar.MONTH, numOfMonths);
            appEnd.add(Calendar.MONTH, numOfMonths);
            appStart.set(Calendar.DAY_OF_MONTH, Math.min(dayOfMonth, appStart.getActualMaximum(Calendar.DAY_OF_MONTH)));
            appEnd.set(Calendar.DAY_OF_MONTH, appStart.get(Calendar.DAY_OF_MONTH));
            eventCounter++;
        }
    }

    /**
     * Expands a weekly row: part 3 is the number of weeks between runs. From part 4 on, each
     * 'weekly_day' part is followed by a day number in Calendar.DAY_OF_WEEK terms, where 1 is
     * Sunday.
     */
    private void addWeeklyApps(Date fromDate, Date toDate, Connection conn, ArrayList<Appointment> list, ResultSet rs, String[] repeatCodes, Set<Integer> excludedEvents, Date endDate, Date startDate, Calendar appStart, Calendar appEnd) throws SQLException {
        // Weekly {UNTIL-DATE} {INTERVAL} weekly_day {LONG} {NUM} weekly_day {LONG} {NUM} {START}

        int eventCounter = 1;

        // Holds the days of the week listed in the code; the scan below stops at the first part
        // that is not a weekly_day label.
        Set<Integer> weekdaysInEvent = new TreeSet<Integer>();
        // OX6 to do: op denne start
        for (int codeNum = 4; repeatCodes[codeNum].startsWith("weekly_day"); codeNum+=2) {
            weekdaysInEvent.add(Integer.parseInt(repeatCodes[codeNum+1]));
        }

        int weekCounter = 0;
        while (appStart.getTime().before(endDate) && appStart.getTime().before(toDate)) {

            // Get the day of the week for the applications first day
            int weekday = appStart.get(Calendar.DAY_OF_WEEK);

            // The first pass rewinds both calendars to Sunday of the stored date's week. Later
            // passes move by whole weeks and so stay on Sundays, which means every pass scans days
            // 1 to 7.
            if (weekCounter == 0) {
                // Move back in time to the first day of the week of the original appointment date
                appStart.add(Calendar.DATE, -(weekday-1));
                appEnd.add(Calendar.DATE, -(weekday-1));

                // Change this to the weekday of the current period.
                weekday = appStart.get(Calendar.DAY_OF_WEEK);
            }

            // Iterator over the days in this week
            for (int day = weekday; day <= 7; day++) {

                if (weekdaysInEvent.contains(day)) {
                    // Each listed day is built on copies, so the week's Sunday anchor is not
                    // moved.
                    Calendar tempStart = new GregorianCalendar();
                    Calendar tempEnd = new GregorianCalendar();
                    tempStart.setTime(appStart.getTime());
                    tempEnd.setTime(appEnd.getTime());
                    tempStart.add(Calendar.DATE, day-1);
                    tempEnd.add(Calendar.DATE, day-1);

                    if (weekCounter == 0) { // Just a temp appointment in the past so we have a Forval to add to
                        tempStart.add(Calendar.DATE, -(weekday-1));
                        tempEnd.add(Calendar.DATE, -(weekday-1));
                    }

                    // eventCounter rises for each listed day from the first week's Sunday on,
                    // including days dropped below for being before the series start, and
                    // exclusions are matched against it.
                    if (!excludedEvents.contains(eventCounter)) {  // Not dated for deletion

                        // Actual appointment (not just temp for forval)
                        if (tempEnd.getTime().after(startDate)) {
                            // Todo: OX6 til og med (og  lik) vs. neste dag
                            if (tempEnd.getTime().after(fromDate)) { //  Fro og med dag / time

                                // An occurrence is added when its end is after both the series
                                // start and the window start, and its start is before both the
                                // until-date and the window end.
                                if (tempStart.getTime().before(endDate)) {
                                    if (tempStart.getTime().before(toDate)) {
                                        // It's happening now...
                                        list.add(buildAppointment(rs, conn, tempStart.getTime(), tempEnd.getTime()));
                                    }
                                }
                            }
                        }
                    }
                    eventCounter++;
                }
            }
            // Example: an interval of 2 with listed days 2 and 4 gives Monday and Wednesday
            // occurrences every other week.
            int numWeeks = Integer.parseInt(repeatCodes[3]);
            appStart.add(Calendar.DATE, numWeeks*7);
            appEnd.add(Calendar.DATE, numWeeks*7);
            weekCounter++;
        }
    }

    /**
     * Expands a daily row: part 3 is the number of days between occurrences. Example: interval 2
     * starting 1 January, with the window from 4 January: 1 January (event 1) and 3 January (event
     * 2) end before the window, and 5 January (event 3) is added unless 3 is listed in field07.
     */
    private void addDailyApps(Date fromDate, Date toDate, Connection conn, ArrayList<Appointment> list, ResultSet rs, String[] repeatCodes, Set<Integer> excludedEvents, Date endDate, Calendar appStart, Calendar appEnd) throws SQLException {
        int eventCounter = 1;

        while (appStart.getTime().before(endDate) && appStart.getTime().before(toDate)) {

            if (!excludedEvents.contains(eventCounter)) {
                if (appEnd.getTime().after(fromDate)) {
                    list.add(buildAppointment(rs, conn, appStart.getTime(), appEnd.getTime()));
                }
            }
            eventCounter++;

            int numDays = Integer.parseInt(repeatCodes[3]);
            appStart.add(Calendar.DATE, numDays);
            appEnd.add(Calendar.DATE, numDays);
        }
    }

    /**
     * The cast holds because every entry comes from buildAppointment, which returns OxAppointment.
     * Milliseconds are left unchanged.
     */
    private void setAlldayTimes(ArrayList<Appointment> list) {
        for (Appointment app : list) {
            if (app.isAllDayEvent()) {
                Date startDate = app.getStartDate();
                Date endDate = app.getEndDate();

                Calendar startCal = new GregorianCalendar();
                Calendar endCal = new GregorianCalendar();
                startCal.setTime(startDate);
                endCal.setTime(endDate);
                startCal.set(Calendar.HOUR_OF_DAY, 0);
                startCal.set(Calendar.MINUTE, 0);
                startCal.set(Calendar.SECOND, 0);
                endCal.set(Calendar.HOUR_OF_DAY, 23);
                endCal.set(Calendar.MINUTE, 59);
                endCal.set(Calendar.SECOND, 59);

                ((OxAppointment)app).setStartDate(startCal.getTime());
                ((OxAppointment)app).setEndDate(endCal.getTime());
            }
        }
    }

    /**
     * Sets appStart to the row's start and returns an end on that same date with the hour and
     * minute of the row's end; seconds and milliseconds come from the start. Example: a start of 3
     * May 09:15 and an end of 4 May 10:45 give an end of 3 May 10:45.
     */
    private Calendar buildAppDates(ResultSet rs, Calendar appStart) throws SQLException {
        appStart.setTime(rs.getTimestamp("timestampfield01"));
        Calendar endTime = new GregorianCalendar();
        endTime.setTime(rs.getTimestamp("timestampfield02"));

        Calendar appEnd = new GregorianCalendar();
        appEnd.setTime(appStart.getTime());
        appEnd.set(Calendar.HOUR_OF_DAY, endTime.get(Calendar.HOUR_OF_DAY));
        appEnd.set(Calendar.MINUTE, endTime.get(Calendar.MINUTE));
        return appEnd;
    }

    /**
     * Same fields as the row, but with the occurrence's own start and end.
     */
    private OxAppointment buildAppointment(ResultSet rs, Connection conn, Date startDate, Date endDate) throws SQLException {
        OxAppointment app = buildAppointment(rs, conn);
        app.setStartDate(startDate);
        app.setEndDate(endDate);
        return app;
    }

    /**
     * field01 is the subject, field02 the location and field03 the stored status code, and a
     * field05 of 'gtz' marks an all-day event. createAppointment writes the same encodings.
     */
    private OxAppointment buildAppointment(ResultSet rs, Connection conn) throws SQLException {
        OxAppointment app = new OxAppointment();
        app.setLocation(rs.getString("field02"));
        app.setStartDate(rs.getTimestamp("timestampfield01"));
        app.setEndDate(rs.getTimestamp("timestampfield02"));
        app.setSubject(rs.getString("field01"));
        app.setStatus(Status.fromDbVersion(rs.getString("field03")));
        app.setAllDayEvent("gtz".equals(rs.getString("field05")));
        return app;
    }

    /**
     * Collects the appointments that cover the given instant, with window start and end both set
     * to it, and reduces them to one status. FREE ranks lowest, then TEMPORARY and RESERVED, with
     * ABSENT_ON_BUSINESS highest. A status outside these replaces FREE and, once held, is kept.
     * With no appointment, NO_APPOINTMENT is returned.
     */
    public Status checkCurrentStatus(String username, Date date) {
        // 1000 caps each query and the final list.
        List<Appointment> apps = getCalendarAppointments(username, date, date, 1000);
        if (apps != null && apps.size() != 0) {
            Status status = null;
            for (Appointment appointment : apps) {
                if (appointment instanceof OxAppointment) {
                    OxAppointment app = (OxAppointment)appointment;
                    if (status == null) {
                        status = app.getStatus();
                    } else if (status == Status.FREE && app.getStatus() != Status.FREE) {
                        status = app.getStatus();
                    } else if (status == Status.TEMPORARY && (app.getStatus() == Status.RESERVED || app.getStatus() == Status.ABSENT_ON_BUSINESS)) {
                        status = app.getStatus();
                    }  else if (status == Status.RESERVED && app.getStatus() == Status.ABSENT_ON_BUSINESS) {
                        status = app.getStatus();
                    }
                }
            }
            return status;
        } else {
            return Status.NO_APPOINTMENT;
        }
    }


    public List<MeetingRoom> getPublicMeetingrooms(String username) {
        Connection conn = null;
        List<MeetingRoom> list = new ArrayList<MeetingRoom>();
        try {
            conn = getConnection(false);
            // Rooms are the folders whose parent is 2; each fuid can be passed to
            // getMeetingroomAppointments.
            PreparedStatement ps = conn.prepareStatement("SELECT fname,fuid FROM "+ OXFOLDER_TREE +" WHERE parent=2");
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                DefaultMeetingRoom mr = new DefaultMeetingRoom();
                mr.setFuid(rs.getInt("fuid"));
                mr.setName(rs.getString("fname"));
                list.add(mr);
            }
        } catch (Exception e) {
            throw new RuntimeException("Unable to getPublicMeetingrooms",e);
        } finally {
            disconnect(conn);
        }



        return list;
    }

    /**
     * Writes one appointment, its rights row and its member row in a single transaction,
     * committing only when each insert touched exactly one row. It returns true or throws: any
     * failure rolls back and is rethrown as a RuntimeException.
     */
    public boolean createAppointment(String username, String firstname, String lastname, Appointment appointment) {
        Connection conn = null;
        boolean success = false;
        try {
            conn = getConnection(true);
            // The new id comes from the serial_id sequence and becomes the object id in all three
            // tables.
            String nextSequenceQuery = "SELECT nextval('serial_id')";
            PreparedStatement ps = conn.prepareStatement(nextSequenceQuery);
            ResultSet rs = ps.executeQuery();
            int objectId = 0;
            if (rs.next()) {
                objectId = rs.getInt(1);
            } else {
                throw new SQLException("Unable to get index from sequence");
            }


            // Takes the first calendar folder owned by the user; with none, the insert is
            // abandoned.
            String folderQuery = "SELECT fuid FROM "+OXFOLDER_TREE+" WHERE owner=? AND module='calendar'";
            ps = conn.prepareStatement(folderQuery);
            ps.setString(1, username);

            rs = ps.executeQuery();
            int fuid = 0;
            if (rs.next()) {
                fuid = rs.getInt(1);
            } else {
                throw new SQLException("Unable to get fuid from "+OXFOLDER_TREE);
            }

            // field06 is fixed to the non-repeating code so the row matches the ordinary read
            // query. The remaining placeholders are bound in order, 1 to 11, below.
            String calendarQuery = "INSERT INTO "+PRG_DATES+" (creating_date, created_from, user_right, group_right, tid, fid, timestampfield01, timestampfield02, intfield01, field01, field02, field03, field05, field06) VALUES (?,               ?,            ?,           's',     ?,  '-1',       ?,                 ?,             ?,        ?,       ?,     ? ,      ?,     'ds|no')";
            ps = conn.prepareStatement(calendarQuery);
            ps.setTimestamp(1, new Timestamp(new Date().getTime()));
            ps.setString(2, username);
            ps.setString(3, username);
            ps.setInt(4, fuid);

            ps.setTimestamp(5, new Timestamp(appointment.getStartDate().getTime()));
            ps.setTimestamp(6, new Timestamp(appointment.getEndDate().getTime()));
            ps.setInt(7, objectId);
            ps.setString(8, appointment.getSubject());
            ps.setString(9, appointment.getLocation());
            if (appointment instanceof OxAppointment) {
                Status st = ((OxAppointment)appointment).getStatus();
                ps.setString(10, Status.toDbVersion(st));
            } else {
                // Appointments of any other type are stored with the fixed status code date1.
                ps.setString(10, "date1");
            }
            if (appointment.isAllDayEvent()) {
                ps.setString(11, "gtz");
            } else {
                ps.setNull(11, Types.LONGVARCHAR);
            }

            int numCal = ps.executeUpdate();





            String rightsQuery = "INSERT INTO "+PRG_DATE_RIGHTS+" (object_id, user_right) VALUES (?, ?)";
            ps = conn.prepareStatement(rightsQuery);
            ps.setInt(1, objectId);
            ps.setString(2, username);
            int numPerm = ps.executeUpdate();


            String membersQuery = "INSERT INTO "+PRG_DATES_MEMBERS+" (object_id, member_uid, member_name, confirm, pfid) VALUES (?, ?, ?, ?, ?)";
            ps = conn.prepareStatement(membersQuery);
            ps.setInt(1, objectId);
            ps.setString(2, username);
            // The member name is stored as "lastname, firstname".
            ps.setString(3, lastname + ", " + firstname);
            ps.setString(4, "t");
            ps.setInt(5, fuid);

            int numMem = ps.executeUpdate();

            if (numCal == 1 && numPerm == 1 && numMem == 1) {
                conn.commit();
                success = true;
            } else {
                throw new SQLException("Rows were not inserted successfully. numCal="+numCal+", numPerm="+numPerm+", numMem="+numMem);
            }
        } catch (Exception e) {


            try {
                // If the connection was never obtained, conn is null and rollback throws; that is
                // ignored so the original cause is the one rethrown.
                conn.rollback();
            } catch (Exception ignored) {
                // Ignore
            }

            throw new RuntimeException("Unable to insert appointment createAppointment",e);
        } finally {
            disconnect(conn);
        }


        return success;
    }


    /**
     * setDataSource must be called first, since the pool thread reads dataSource when it runs.
     * With manualCommit the connection is switched off auto-commit, and the previous setting is
     * kept in defaultAutoCommit for disconnect.
     */
    private Connection getConnection(boolean manualCommit) throws Exception {
        Future f = null;
        try {
            logger.debug("Getting connectionWrapper from datasource: " + dataSource);
            Callable connectionWrapper = new CreateConnectionWrapper();
            f = executorService.submit(connectionWrapper);

            // The connection is obtained on a separate thread and waited for at most 5000 ms. A
            // slower data source leads to a TimeoutException, which is logged and rethrown; the
            // connection it hands out later is then closed when it comes.
            Connection conn = (Connection)f.get(5000, TimeUnit.MILLISECONDS);
            defaultAutoCommit = conn.getAutoCommit();
            if (manualCommit) {
                conn.setAutoCommit(false);
            }
            logger.debug("Connection successfully retrieved from datasource: " + dataSource);
            return conn;
        } catch (Exception e) {
            logger.error("Could not get connection from datasource: " + dataSource, e);
            if (f != null) {
                final Future late = f;
                // After any failure following submit, the future is handed to a pool thread that
                // waits for the connection and closes it. If the data source itself failed, that
                // task simply ends with the same error.
                executorService.submit(() -> { ((Connection) late.get()).close(); return null; });
            }
            throw e;
        }
    }

    private void disconnect(Connection conn) {
        if (conn != null) {
            try {
                // Writes back the flag recorded at the last getConnection before closing.
                conn.setAutoCommit(defaultAutoCommit);
                conn.close();
            } catch (SQLException e) {
                logger.error("Unable to close database connection: ", e);
            }
        }
    }

    /**
     * Runs on a pool thread; its result is what getConnection waits on.
     */
    private class CreateConnectionWrapper implements Callable {

        public Object call() throws Exception {
            return dataSource.getConnection();
        }
    }

}
