/*
 * Reads a mail and calendar store. Callers list folders, build a calendar or message query for a
 * named calendar or folder, and then run it. Each search comes in two forms: one streams every
 * result to a handler and the other returns the results as a list.
 */
package no.obredor.exchange;

import java.util.List;
import java.util.Map;

public interface Exchange {

    public Map<String, String> getFolders(String username);
    public Map<String, String> getFolders();

    public CalendarQuery createCalendarQuery(String calendar);
    public void searchCalendar(CalendarQuery calendarQuery, AppointmentHandler appointmentHandler);

    public MessageQuery createMessageQuery(String folder);
    public void searchMessages(MessageQuery messageQuery, MessageHandler messageHandler);
    
    public List<Appointment> searchCalendar(CalendarQuery appointmentQuery);
    public List<Message> searchMessages(MessageQuery messageQuery);
}
