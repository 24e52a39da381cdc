package unnamed;

/**
 * The tracker's poll thread: one pollAndSend every mainThreaderFrequency ms while the tracker is
 * started.
 */
final class PollTask implements Runnable {
    private final LocationTracker2 tracker;

    PollTask(LocationTracker2 tracker) {
        this.tracker = tracker;
    }

    public final void run() {
        while (LocationTracker2.isRunning(tracker)) {
            LocationTracker2.runGpsTick(tracker);
            try {
                Thread.sleep(LocationTracker2.getFrequency(tracker));
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
