/*
 * Time span of a calendar entry with its free/busy status, which is one of four enum values.
 */
package no.obredor.exchange;

import java.util.Date;

public interface FreeBusy {


    public FreeBusyStatus getFreeBusyStatus();

    public Date getStartDate();

    public Date getEndDate();


    public enum FreeBusyStatus {
        RESERVED,
        TEMPORARY,
        ABSENT,
        FREE
    }
}
