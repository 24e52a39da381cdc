/*
 * Sleeps for the handler's long-poll timeout in seconds plus five more, then reports a timed-out
 * response with the start time read before sleeping. For example, a 30-second timeout reports
 * after 35 seconds.
 */
package unnamed;

final class TimeoutWatchdog implements Runnable {

    private final NavimoteClient handler;
    
    TimeoutWatchdog(NavimoteClient handler) {
        this.handler = handler;
    }
    
    public final void run() {
        long startTime = handler.longPollStartTime;
        try {
            Thread.sleep(handler.longPollTimeout * 1000 + 5000);
        } catch (Exception ex) {
        }
        handler.onLongPollResponse("", "Connection timed out", startTime);
    }
}
