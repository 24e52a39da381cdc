package unnamed;

/**
 * Receives the answer text of a request, the error text ("" when answered) and the request's
 * timestamp.
 */
public interface ResponseListener {
    void onValue(String value, String error, long timestamp);
}
