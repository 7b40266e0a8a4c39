/*
 * Read view of a mail message's headers, flags and text, where setTo is the only method that
 * changes anything and replaces the recipient string.
 */
package no.obredor.exchange;

import java.util.Date;

public interface Message {

    String getSubject();

    String getFrom();

    String getFromEmail();

    String getFromName();

    boolean isRead();

    int getSensitivity();

    Date getDateReceived();

    String getHref();

    String getTextDescription();

    String getTo();

    String getCc();

    void setTo(String to);

    boolean isAttachments();
    
}
