/*
 * Callback that receives each appointment, one call per appointment, as a streaming calendar
 * search finds it.
 */
package no.obredor.exchange;

public interface AppointmentHandler {

    public void handleAppointment(Appointment appointment);


}
