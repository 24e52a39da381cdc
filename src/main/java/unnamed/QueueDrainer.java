package unnamed;

/**
 * Runs the client's pending requests one after the other on its own thread, until none is left.
 */
final class QueueDrainer implements Runnable {
    private final NavimoteClient client;

    QueueDrainer(NavimoteClient client) {
        this.client = client;
    }

    public final void run() {
        SoapClient request;
        do {
            request = NavimoteClient.pollRequest(client);
            NavimoteClient.executeDelayed(client, request, 1000);
        } while (request != null || NavimoteClient.isReady(client, true));
    }
}
