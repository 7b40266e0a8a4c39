/*
 * Plain CalendarQuery holding two optional dates and a max, with each setter returning the query
 * so calls chain.
 */
package no.obredor.exchange.ox;

import java.util.Date;

import no.obredor.exchange.CalendarQuery;

public class OxCalendarQuery implements CalendarQuery {
    private Date toDate;
    private Date fromDate;
    /**
     * The calendar handlers treat -1 as no limit and skip the count check, so a new query is
     * unlimited until setMax is called.
     */
    private int max = -1;

    public Date getToDate() {
        return toDate;
    }

    public OxCalendarQuery setToDate(Date toDate) {
        this.toDate = toDate;
        return this;
    }

    public Date getFromDate() {
        return fromDate;
    }

    public OxCalendarQuery setFromDate(Date fromDate) {
        this.fromDate = fromDate;
        return this;
    }

    public int getMax() {
        return max;
    }

    public OxCalendarQuery setMax(int max) {
        this.max = max;
        return this;
    }
}
