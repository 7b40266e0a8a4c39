/*
 * Calendar appointment: the FreeBusy time span and status, plus subject, location, organizer and
 * an all-day flag.
 */
package no.obredor.exchange;

public interface Appointment extends FreeBusy {

    public String getSubject();

    public String getLocation();
    
    public String getOrganizer();
    
    public boolean isAllDayEvent();

}
