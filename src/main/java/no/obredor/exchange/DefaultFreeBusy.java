/*
 * Holds one interval of a free/busy listing: its status, start and end. The setters keep the
 * caller's Date objects themselves rather than copies, so later changes to those objects show
 * here.
 */
package no.obredor.exchange;

import java.util.Date;

/**
 * Plain mutable bean; fields stay null until the setters run.
 */
public class DefaultFreeBusy implements FreeBusy {
    private FreeBusyStatus freeBusyStatus;
    private Date startDate;
    private Date endDate;

    public FreeBusyStatus getFreeBusyStatus() {
        return freeBusyStatus;
    }

    public void setFreeBusyStatus(FreeBusyStatus freeBusyStatus) {
        this.freeBusyStatus = freeBusyStatus;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }
}
