package no.obredor.exchange.ox;

import no.obredor.exchange.DefaultAppointment;
import no.obredor.exchange.ox.database.Status;

/**
 * An appointment that also carries its status as stored in the Open-Xchange 5 database.
 */
public class OxAppointment extends DefaultAppointment {
    private Status status;

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }
}
