/*
 * SAX handler used by Ox6Exchange to read a WebDAV calendar reply into DefaultAppointment objects,
 * with each one that passes the CalendarQuery sent to an AppointmentHandler. Each DAV response
 * start opens a fresh appointment and clears the buffer. characters collects element text.
 * endElement stores title, dates, location and full-time flag, then filters and forwards the
 * appointment when the response closes. The handled count lives in the instance and is never
 * reset, so one instance suits one parse.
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

public class Ox6CalendarHandler extends DefaultHandler {

    /**
     * Appointment being built, null before the first DAV response start and replaced by a new
     * object at each one, so handlers may keep the objects they receive.
     */
    private DefaultAppointment appointment;
    private AppointmentHandler appointmentHandler;
    private CalendarQuery appointmentQuery;

    /**
     * Count of appointments already passed on, checked against the query's max.
     */
    private int nrOfHandledAppointments = 0;

    public Ox6CalendarHandler(CalendarQuery appointmentQuery, AppointmentHandler appointmentHandler) {
        this.appointmentHandler = appointmentHandler;
        this.appointmentQuery = appointmentQuery;
    }

    /**
     * Element text since the latest start tag, replaced by startElement each time.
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
        // Field elements assume a response start has already created the appointment they write
        // to.
        if (uri.equals(OX_NS) && localName.equals(TITLE)) {
            appointment.setSubject(chars.toString());
        } else if (uri.equals(DAV_NS) && localName.equals(RESPONSE)) {
            if (appointmentQuery != null && appointment != null) {
                // Passes when the start is strictly after fromDate, toDate is strictly after the
                // end, and fewer than max have been handled, and a null date on either side or a
                // max of -1 skips that check. For example, fromDate 1000 and start 1000 fails
                // because before() is strict. With max 2, a third passing appointment is dropped
                // while parsing continues.
                if ((appointment.getStartDate() == null || appointmentQuery.getFromDate() == null || appointmentQuery.getFromDate().before(appointment.getStartDate())) &&
                        (appointment.getEndDate() == null || appointmentQuery.getToDate() == null || appointmentQuery.getToDate().after(appointment.getEndDate())) &&
                        (appointmentQuery.getMax() == -1 || nrOfHandledAppointments < appointmentQuery.getMax())) {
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
            // Only the exact text "true" counts as an all-day event, while any other case or
            // spacing gives false.
            appointment.setAllDayEvent("true".equals(chars.toString()));
        }
    }

    /**
     * Epoch milliseconds, so "1000" is one second after the epoch, and empty or non-numeric text
     * throws NumberFormatException.
     */
    private Date parseDate(String date) {
        return new Date(Long.parseLong(date));
    }
}
