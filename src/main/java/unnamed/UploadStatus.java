/*
 * Tracks the outcome of an upload as one of the int codes -1 to 6, set from a location reading and
 * from the name of the server response.
 */
package unnamed;

public final class UploadStatus
{
    private static int UNKNOWN = -1;
    private static int INVALID_LOGIN = 0;
    private static int INVALID_API_KEY = 1;
    private static int API_KEY_EXPIRED = 2;
    private static int NO_KNOWN_NETWORK = 3;
    private static int READY = 4;
    private static int CONNECT_FAILED = 5;
    private static int UPLOAD_COMPLETE = 6;
    private int state = UNKNOWN;
    private GeoPoint reading;
    private LabeledItem response;

    /**
     * A null reading leaves the state unchanged; a valid reading gives READY (4), and an invalid
     * one gives NO_KNOWN_NETWORK (3).
     */
    final void setReading(GeoPoint reading)
    {
        this.reading = reading;
        if (reading != null) {
            if (reading.isValid()) {
                state = READY;
            } else {
                state = NO_KNOWN_NETWORK;
            }
        }
    }

    public final GeoPoint getReading()
    {
        return reading;
    }

    public final int getState()
    {
        return state;
    }

    private String getMessage()
    {
        String msg = "";
        if (response != null) {
            msg = response.getName();
        }
        return msg;
    }

    final LabeledItem getResponse()
    {
        return response;
    }

    /**
     * resp must not be null, because its name is read at once. Matching ignores case and the first
     * matching rule wins: the first three rules need the whole name, the rest only a substring.
     * "No known network, cannot connect" gives NO_KNOWN_NETWORK because that check runs before
     * "connect"; a null name, or one that matches nothing, keeps the old state.
     */
    final void setResponse(LabeledItem resp)
    {
        response = resp;
        String msg;
        if ((msg = resp.getName()) != null) {
            if (msg.toLowerCase().equals("invalid login")) {
                state = INVALID_LOGIN;
            } else if (msg.toLowerCase().equals("invalid api key")) {
                state = INVALID_API_KEY;
            } else if (msg.toLowerCase().equals("api key expired")) {
                state = API_KEY_EXPIRED;
            } else if (msg.toLowerCase().indexOf("no known") >= 0) {
                state = NO_KNOWN_NETWORK;
            } else if (msg.toLowerCase().indexOf("connect") >= 0) {
                state = CONNECT_FAILED;
            } else if (msg.toLowerCase().indexOf("upload complete") >= 0) {
                state = UPLOAD_COMPLETE;
            }
        }
    }
}
