/*
 * Fluent calendar search criteria made of date bounds and a result limit, where each setter
 * returns the query so calls can chain.
 */
package no.obredor.exchange;

import java.util.Date;

public interface CalendarQuery {

    public CalendarQuery setToDate(Date toDate);
    public Date getToDate();

    public CalendarQuery setFromDate(Date fromDate);
    public Date getFromDate();

    public CalendarQuery setMax(int max);

    public int getMax();
}
