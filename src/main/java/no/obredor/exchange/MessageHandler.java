/*
 * Callback that receives each message found by a streaming message search.
 */
package no.obredor.exchange;

public interface MessageHandler {

    public void handleMessage(Message msg);

}
