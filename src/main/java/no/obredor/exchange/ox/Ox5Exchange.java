/*
 * OxExchangeImpl variant that hands calendar search, appointment creation, current status and
 * meeting room lookups to an Ox5Dao instead of WebDAV. setOx5Dao must be called before any
 * delegating method, because each one dereferences the field directly. The inherited WebDAV hooks
 * for request bodies, reply handlers and appointment query text all throw RuntimeException here.
 */
package no.obredor.exchange.ox;

import java.util.Date;
import java.util.List;

import no.obredor.exchange.Appointment;
import no.obredor.exchange.AppointmentHandler;
import no.obredor.exchange.CalendarQuery;
import no.obredor.exchange.MeetingRoom;
import no.obredor.exchange.ox.database.Ox5Dao;
import no.obredor.exchange.ox.database.Status;

import org.xml.sax.helpers.DefaultHandler;

public class Ox5Exchange extends OxExchangeImpl {

    /**
     * Null until setOx5Dao is called.
     */
    private Ox5Dao ox5Dao;

    public void setOx5Dao(Ox5Dao ox5Dao) {
        this.ox5Dao = ox5Dao;
    }

    /**
     * Overload taking a username: the query's fromDate, toDate and max go straight to the DAO, so
     * the query itself must not be null, though its dates may be.
     */
    public List<Appointment> searchCalendar(CalendarQuery appointmentQuery, String username) {
        return ox5Dao.getCalendarAppointments(username, appointmentQuery.getFromDate(), appointmentQuery.getToDate(), appointmentQuery.getMax());
    }

    public boolean createAppointment(String username, String firstname, String lastname, Appointment appointment) {
        return ox5Dao.createAppointment(username, firstname, lastname, appointment);
    }

    public Status checkCurrentStatus(String username, Date date) {
       return ox5Dao.checkCurrentStatus(username, date);
    }

    public List<MeetingRoom> getPublicMeetingrooms(String username) {
        return ox5Dao.getPublicMeetingrooms(username);
    }

    public List<Appointment> getMeetingroomAppointments(String roomFuid, Date fromDate, Date toDate, int max) {
        return ox5Dao.getMeetingroomAppointments(roomFuid, fromDate, toDate, max);
    }

    /**
     * This hook and the three below throw RuntimeException whenever they are called.
     */
    protected String createGetFoldersXml() {
        throw new RuntimeException("createGetFoldersXml not implemented for Ox6Exchange");
    }

    protected String createSearchCalendarXml(CalendarQuery appointmentQuery) {
        throw new RuntimeException("createSearchCalendarXml not implemented for Ox6Exchange");
    }

    protected DefaultHandler createGetFoldersHandler() {
        throw new RuntimeException("createGetFoldersHandler not implemented for Ox6Exchange");
    }

    protected DefaultHandler createSearchCalendarHandler(CalendarQuery appointmentQuery, AppointmentHandler appointmentHandler) {
        throw new RuntimeException("createSearchCalendarHandler not implemented for Ox6Exchange");
    }

    protected String getCalendarAppointmentQuery(int calendarFolderId, String username, int max, long startDate, long endDate, List<String> additionalObjectAttributes) {
        throw new RuntimeException("getCalendarAppointmentQuery not implemented for Ox6Exchange");
    }
}
