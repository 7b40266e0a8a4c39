/*
 * SAX handler that turns a WebDAV calendar reply into DefaultAppointment objects and passes those
 * that satisfy the CalendarQuery to an AppointmentHandler. startElement clears the text buffer and
 * opens a fresh appointment at each DAV response. characters accumulates element text. endElement
 * copies title, start, end, location and full-time flag into the open appointment and, at the
 * closing response, applies the query's bounds and max before calling back. The handled count is
 * never reset, so a reused instance keeps counting from the previous parse.
 */
package no.obredor.exchange.ox;

import static no.obredor.exchange.ExchangeConstants.DAV_NS;
import static no.obredor.exchange.ExchangeConstants.RESPONSE;
import static no.obredor.exchange.ox.OxExchangeImpl.END_DATE;
import static no.obredor.exchange.ox.OxExchangeImpl.FULL_TIME;
import static no.obredor.exchange.ox.OxExchangeImpl.LOCATION;
import static no.obredor.exchange.ox.OxExchangeImpl.OX_NS;
import static no.obredor.exchange.ox.OxExchangeImpl.START_DATE;
import static no.obredor.exchange.ox.OxExchangeImpl.TITLE;

import java.util.Date;

import no.obredor.exchange.AppointmentHandler;
import no.obredor.exchange.CalendarQuery;
import no.obredor.exchange.DefaultAppointment;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class Ox5CalendarHandler extends DefaultHandler {

    /**
     * Appointment being filled: it is null until the first DAV response start and is replaced by a
     * new object at each later one.
     */
    private DefaultAppointment appointment;
    private AppointmentHandler appointmentHandler;
    private CalendarQuery appointmentQuery;

    /**
     * Number of appointments given to the handler so far, compared against the query's max.
     */
    private int nrOfHandledAppointments = 0;

    public Ox5CalendarHandler(CalendarQuery appointmentQuery, AppointmentHandler appointmentHandler) {
        this.appointmentHandler = appointmentHandler;
        this.appointmentQuery = appointmentQuery;
    }

    /**
     * Text of the current element, replaced at every start tag, so an end tag sees only the text
     * read since the latest start tag.
     */
    StringBuffer chars = new StringBuffer();

    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        chars = new StringBuffer();

        if (uri.equals(DAV_NS) && localName.equals(RESPONSE)) {
            appointment = new DefaultAppointment();
        }
    }


    public void characters(char[] chars, int start, int length) throws SAXException {
        this.chars.append(chars, start, length);
    }


    public void endElement(String uri, String localName, String qName) throws SAXException {
        // Writes the current appointment and each end tag's namespace, local and qualified name to
        // standard output for every element.
        System.out.println(appointment + " # " + uri + " # " + localName + " # " + qName);
        // OX field elements are expected inside a response, after its start tag has created the
        // appointment these setters write to.
        if (uri.equals(OX_NS) && localName.equals(TITLE)) {
            appointment.setSubject(chars.toString());
        } else if (uri.equals(DAV_NS) && localName.equals(RESPONSE)) {
            if (appointmentQuery != null && appointment != null) {
                // An appointment passes when its start is strictly after fromDate, toDate is
                // strictly after its end, and fewer than max have been handled. A null bound, or
                // a max of -1, skips that check.
                if ((appointment.getStartDate() == null || appointmentQuery.getFromDate() == null || appointmentQuery.getFromDate().before(appointment.getStartDate())) &&
                        (appointment.getEndDate() == null || appointmentQuery.getToDate() == null || appointmentQuery.getToDate().after(appointment.getEndDate())) &&
                        (appointmentQuery.getMax() == -1 || nrOfHandledAppointments < appointmentQuery.getMax())) {
                    // The handler keeps this object safely, since the next response start makes a
                    // new appointment instead of clearing this one.
                    appointmentHandler.handleAppointment(appointment);
                    nrOfHandledAppointments++;
                }
            } else if (appointmentQuery != null && appointmentQuery.getMax() > -1 && nrOfHandledAppointments < appointmentQuery.getMax()) {
                appointmentHandler.handleAppointment(appointment);
                nrOfHandledAppointments++;
            } else if (appointmentQuery == null && appointment != null) {
                appointmentHandler.handleAppointment(appointment);
                nrOfHandledAppointments++;                
            }
        } else if (uri.equals(OX_NS) && localName.equals(START_DATE)) {
            appointment.setStartDate(parseDate(chars.toString()));
        } else if (uri.equals(OX_NS) && localName.equals(END_DATE)) {
            appointment.setEndDate(parseDate(chars.toString()));
        } else if (uri.equals(OX_NS) && localName.equals(LOCATION)) {
            appointment.setLocation(chars.toString());
        } else if (uri.equals(OX_NS) && localName.equals(FULL_TIME)) {
            // Only the exact text "true" sets the all-day flag, while "TRUE", " true" or an empty
            // element all give false.
            appointment.setAllDayEvent("true".equals(chars.toString()));
        }
    }

    /**
     * Reads the text as milliseconds since the epoch, so "86400000" gives one day after it, and
     * empty or non-numeric text throws NumberFormatException.
     */
    private Date parseDate(String date) {
        return new Date(Long.parseLong(date));
    }
}
