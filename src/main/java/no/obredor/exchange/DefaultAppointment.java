/*
 * Adds an appointment's subject, location, organizer and all-day flag to the status and time span
 * held by DefaultFreeBusy, so an appointment also serves where a FreeBusy is expected; each getter
 * returns what its setter last stored, which is null or false before that.
 */
package no.obredor.exchange;

/**
 * Plain mutable bean; the time span comes from DefaultFreeBusy.
 */
public class DefaultAppointment extends DefaultFreeBusy implements Appointment {
    private String subject;
    private String location;
    private String organizer;
    private boolean allDayEvent;

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getOrganizer() {
        return organizer;
    }

    public void setOrganizer(String organizer) {
        this.organizer = organizer;
    }

    public boolean isAllDayEvent() {
        return allDayEvent;
    }

    public void setAllDayEvent(boolean allDayEvent) {
        this.allDayEvent = allDayEvent;
    }
}
