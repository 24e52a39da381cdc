package unnamed;

import javax.microedition.io.PushRegistry;

/**
 * The connector: registers the MIDlet for autostart and sets the tracker listening for server
 * commands, unless the MIDlet paused it to set the tracker's mode itself.
 */
public final class AutoStartHandler {
    private boolean paused = false;

    public final void start() {
        try {
            PushRegistry.registerConnection("autostart://:", "com.talrino.navimote.Navimote", "*");
        } catch (Exception e) {
            System.out.println(e.toString());
        }
        if (!paused) {
            Utils.getCallback().setMode(LocationTracker2.MODE_SUSPENDED);
        }
        paused = false;
    }

    public final void pause() {
        paused = true;
    }
}
