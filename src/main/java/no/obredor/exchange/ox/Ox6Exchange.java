/*
 * OxExchangeImpl variant that works over WebDAV by supplying the multistatus request bodies for
 * folder listing and calendar search, and the SAX handlers that read the replies. Folder replies
 * only fill entries already present as keys in the inherited folders map, and calendar replies go
 * through Ox6CalendarHandler. The appointment query text, status, appointment creation and meeting
 * room methods throw RuntimeException in this variant.
 */
package no.obredor.exchange.ox;

import static no.obredor.exchange.ExchangeConstants.DAV_NS;
import static no.obredor.exchange.ExchangeConstants.PROP;

import java.util.Date;
import java.util.List;

import no.obredor.exchange.Appointment;
import no.obredor.exchange.AppointmentHandler;
import no.obredor.exchange.CalendarQuery;
import no.obredor.exchange.MeetingRoom;
import no.obredor.exchange.ox.database.Status;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class Ox6Exchange extends OxExchangeImpl {

    protected String createGetFoldersXml() {
    return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
            "<D:multistatus xmlns:D=\"DAV:\" xmlns:ox=\"http://www.open-xchange.org\">\n" +
            "  <D:prop>\n" +
	    "   <ox:lastsync>0</ox:lastsync>\n" +
            "   <ox:objectmode>MODIFIED</ox:objectmode>\n" +
            "  </D:prop>\n" +
            "</D:multistatus>";
    }

    protected String createSearchCalendarXml(CalendarQuery appointmentQuery) {
        // lastSync stays empty when there is no query or no fromDate, so the second lastsync
        // element is sent empty. Otherwise it holds fromDate in epoch milliseconds, so a fromDate
        // of 5000 ms gives "5000".
        String lastSync = "";
        if (appointmentQuery != null && appointmentQuery.getFromDate() != null) {
            lastSync = ""+appointmentQuery.getFromDate().getTime();
        }
        // The body carries two lastsync elements, a fixed one and one built from fromDate, plus
        // the calendar folder id from the inherited getCalendarFolderId().
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
                "<D:multistatus xmlns:D=\"DAV:\" xmlns:ox=\"http://www.open-xchange.org\">\n" +
                "  <D:prop>\n" +
                "   <ox:lastsync>1</ox:lastsync>\n" +
                "   <ox:objectmode>MODIFIED</ox:objectmode>\n" +
                "   <ox:lastsync>"+lastSync+"</ox:lastsync> \n" +
		"   <ox:folder_id>"+getCalendarFolderId()+"</ox:folder_id>\n" +
                "  </D:prop>\n" +
                "</D:multistatus>";
    }

    protected DefaultHandler createGetFoldersHandler() {
        // Pairs each folder title with its object id inside one DAV prop and stores the id under
        // that title in folders when the prop closes.
        return new DefaultHandler() {
            String currentFolder = null;
            String objectId = null;

            StringBuffer chars = new StringBuffer();

            // Clearing here means each end tag sees only the text read since the latest start tag.
            public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
                chars = new StringBuffer();
            }


            public void characters(char[] chars, int start, int length) throws SAXException {
                this.chars.append(chars, start, length);
            }


            public void endElement(String uri, String localName, String qName) throws SAXException {
                // Titles that are not already keys of folders are ignored, leaving currentFolder
                // null so the closing prop stores nothing.
                if (TITLE.equals(localName) && folders.containsKey(chars.toString()) && uri.equals(OX_NS)) {
                    currentFolder = chars.toString();
                } else if (OBJECT_ID.equals(localName) && uri.equals(OX_NS)) {
                    objectId = chars.toString();
                } else if (localName.equals(PROP) && uri.equals(DAV_NS) && currentFolder != null) {
                    folders.put(currentFolder, objectId);
                    currentFolder = null;
                    objectId = null;
                }
            }
        };
    }

    /**
     * Calendar replies are parsed by Ox6CalendarHandler with the caller's query and callback.
     */
    protected DefaultHandler createSearchCalendarHandler(CalendarQuery appointmentQuery, AppointmentHandler appointmentHandler) {
        return new Ox6CalendarHandler(appointmentQuery, appointmentHandler);
    }

    /**
     * This method and the four below always throw, and Ox5Exchange implements the status, creation
     * and meeting room ones through its DAO.
     */
    protected String getCalendarAppointmentQuery(int calendarFolderId, String username, int max, long startDate, long endDate, List<String> additionalObjectAttributes) {
        throw new RuntimeException("getCalendarAppointmentQuery not implemented for Ox6Exchange");
    }

    public Status checkCurrentStatus(String username, Date date) {
        throw new RuntimeException("checkCurrentStatus not implemented for Ox6Exchange");
    }

    public boolean createAppointment(String username, String firstname, String lastname, Appointment appointment) {
        throw new RuntimeException("createAppointment not implemented for Ox6Exchange");
    }

    public List<MeetingRoom> getPublicMeetingrooms(String username) {
        throw new RuntimeException("getPublicMeetingrooms not implemented for Ox6Exchange");
    }

    public List<Appointment> getMeetingroomAppointments(String roomFuid, Date fromDate, Date toDate, int max) {
        throw new RuntimeException("getMeetingroomAppointments not implemented for Ox6Exchange");
    }
}
