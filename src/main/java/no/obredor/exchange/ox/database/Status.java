/*
 * Converts statuses to stored string codes and back.
 */
package no.obredor.exchange.ox.database;

public enum Status {
    NO_APPOINTMENT,
    FREE,
    RESERVED,
    TEMPORARY,
    ABSENT_ON_BUSINESS;

    public static String toDbVersion(Status status) {
        final String result;
        // Null is written like RESERVED, and NO_APPOINTMENT and FREE share the fallback code.
        if(status == null || status.equals(RESERVED)) result = "date1";
        else if (status.equals(TEMPORARY)) result = "date2";
        else if (status.equals(ABSENT_ON_BUSINESS)) result = "date3";
        else result = "date4";

        return result;
    }

    public static Status fromDbVersion(String s) {
        // Any other string, null included, reads as FREE, so NO_APPOINTMENT never comes back from
        // a stored value.
        return "date1".equals(s) ? RESERVED :
                "date2".equals(s) ? TEMPORARY :
                        "date3".equals(s) ? ABSENT_ON_BUSINESS :
                                FREE;
    }
}
