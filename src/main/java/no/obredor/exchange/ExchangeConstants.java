package no.obredor.exchange;

/**
 *
 * Constants used in WebDAV communication with Exchange
 *
 */

public interface ExchangeConstants {
    /**
     * WebDAV namespace URI; the names below are local names within it.
     */
    static final String DAV_NS = "DAV:";
    static final String RESPONSE = "response";
    static final String PROPSTAT = "propstat";
    static final String STATUS = "status";
    static final String PROP = "prop";
}
