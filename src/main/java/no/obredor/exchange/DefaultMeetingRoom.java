/*
 * Mutable MeetingRoom bean: the setters fill in the numeric fuid and the name that the interface
 * only reads, and both start as 0 and null.
 */
package no.obredor.exchange;

public class DefaultMeetingRoom implements MeetingRoom {
    private int fuid;
    private String name;

    public int getFuid() {
        return fuid;
    }

    public String getName() {
        return name;
    }

    public void setFuid(int fuid) {
        this.fuid = fuid;
    }

    public void setName(String name) {
        this.name = name;
    }
}
