/*
 * Extends Exchange with creating an appointment for a named user, listing a user's public meeting
 * rooms, and fetching a room's appointments between two dates up to a max.
 */
package no.obredor.exchange.ox;

import java.util.Date;
import java.util.List;

import no.obredor.exchange.Appointment;
import no.obredor.exchange.Exchange;
import no.obredor.exchange.MeetingRoom;

public interface OxExchange extends Exchange {
    boolean createAppointment(String username, String firstname, String lastname, Appointment appointment);

    List<MeetingRoom> getPublicMeetingrooms(String username);

    List<Appointment> getMeetingroomAppointments(String roomFuid, Date fromDate, Date toDate, int max);
}
