package velnovia.gharasimobile.adapter;

/**
 * Callback for server requests; action names the request so one listener can tell several responses
 * apart.
 */
public interface ResponseListener {
    public void onResponse(String response, String action, String... extra);

    default void onStatus(String status, String action) {
    }
}
