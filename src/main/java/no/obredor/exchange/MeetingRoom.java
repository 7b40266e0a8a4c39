/*
 * Read-only meeting room with a numeric fuid and a display name.
 */
package no.obredor.exchange;

public interface MeetingRoom {

    public int getFuid();

    public String getName();
    
}
