/*
 * Fluent message search criteria with date bounds, a limit, read and attachment filters and
 * weighted related terms, where each setter returns the query for chaining.
 */
package no.obredor.exchange;

import java.util.Date;

public interface MessageQuery {

    public MessageQuery setFromDate(Date fromDate);

    public MessageQuery setToDate(Date toDate);

    public MessageQuery setMax(int max);

    public MessageQuery setRead(Boolean read);

    public MessageQuery setAttachments(Boolean attachments);

    public MessageQuery addRelatedTerm(String relatedTerm, double termWeight);
}
