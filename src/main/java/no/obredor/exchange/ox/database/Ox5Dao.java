package no.obredor.exchange.ox.database;

import java.util.Date;
import java.util.List;

import no.obredor.exchange.Appointment;
import no.obredor.exchange.MeetingRoom;

/**
 * Data access for calendars and meeting rooms. Range queries take the oldest date first and the
 * newest second, capped at maxCount results.
 */
public interface Ox5Dao {

    /**
     * Status.fromDbVersion never yields NO_APPOINTMENT, so that value cannot come straight from a
     * stored status code.
     */
    Status checkCurrentStatus(String email, Date date);

    /**
     * Rooms are looked up by context name rather than by user.
     */
    List<MeetingRoom> getPublicMeetingrooms(String contextName);

    /**
     * List all appointments in the calendar id for the user.
     *
     * @param username name of the exchange users
     * @param startDate oldest date
     * @param endDate newest date
     * @param maxCount maximum number of appointments to be returned
     * @return list of appointments found in user mailbox between the dates
     */
    List<Appointment> getCalendarAppointments(String username, Date startDate, Date endDate, int maxCount);

    /**
     * Create an appointment for meeting room in user's calendar.
     *
     * @param username user whose calendar gets the appointment
     * @param firstname first name of that user
     * @param lastname last name of that user
     * @param appointment the appointment to create
     * @return success
     */
    boolean createAppointment(String username, String firstname, String lastname, Appointment appointment);

    /**
     *
     * @param roomFuid folder id of the meeting room whose reservations are to be listed
     * @param start oldest date
     * @param end newest date
     * @param maxCount maximum number of appointments to be returned
     * @return List of all reservation appointments for this room
     */
    List<Appointment> getMeetingroomAppointments(String roomFuid, Date start, Date end, int maxCount);
}
