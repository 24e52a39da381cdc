package unnamed;

import java.util.TimerTask;

/**
 * Closes an RfcommLink that has delivered nothing for its period.
 */
final class IdleTimeoutTask extends TimerTask {
    private final RfcommLink link;

    IdleTimeoutTask(RfcommLink link) {
        this.link = link;
    }

    public final void run() {
        if (System.currentTimeMillis() - link.lastActivityMillis > RfcommLink.getPeriodMs(link)) {
            RfcommLink.closeReaderOf(link);
            link.disconnect();
        }
    }
}
