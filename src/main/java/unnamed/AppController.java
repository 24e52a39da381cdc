package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import com.talrino.navimote.Navimote;

/**
 * The generic phone util that Utils loads by name: the stores, the device id and the platform's
 * services. A plain MIDP phone has no GPS, Wi-Fi or cell source of its own; subclasses for other
 * platforms supply theirs.
 */
public class AppController {
    /** Application settings, the signal bounds among them. */
    public SettingsStore internalSettings = new SettingsStore();
    /** Preferences: sync dates, long-poll calibration, device id. */
    private SettingsStore preferences = new SettingsStore();
    public Object context;
    private AutoStartHandler connector;
    private ScanRecordStore recordStore;
    private Cipher cipher;

    public AppController() {
        internalSettings.openStore("navimote");
        preferences.openStore("preferences");
    }

    public SettingsStore getSettings() {
        return internalSettings;
    }

    public SettingsStore getPreferences() {
        return preferences;
    }

    /**
     * Made once and kept in the preferences, so it is the same on every start.
     */
    public String getDeviceId() {
        String id = preferences.getString("DeviceId");
        if (id == null) {
            id = Long.toString(new Random().nextLong() & Long.MAX_VALUE, 16);
            preferences.putString("DeviceId", id);
        }
        return id;
    }

    public void openUrl(String url) {
        try {
            ((MIDlet)context).platformRequest(url);
        } catch (Exception e) {
            System.out.println(e.toString());
        }
    }

    public void setNavimote(Navimote navimote) {
        context = navimote;
    }

    public boolean isAvailable() {
        return context != null;
    }

    /**
     * Asks whether to exit; ExitCommandListener ends the MIDlet on "Yes" and brings back the
     * current screen on "No".
     */
    public void exitApp() {
        Display display = Display.getDisplay((MIDlet)context);
        Alert alert = new Alert("Exit", "Exit the application?", null, AlertType.CONFIRMATION);
        alert.addCommand(new Command("Yes", Command.OK, 1));
        alert.addCommand(new Command("No", Command.CANCEL, 1));
        alert.setCommandListener(new ExitCommandListener(this, display.getCurrent()));
        display.setCurrent(alert);
    }

    public AutoStartHandler getConnector() {
        if (connector == null) {
            connector = new AutoStartHandler();
        }
        return connector;
    }

    public LocationSource getGpsSource() {
        return null;
    }

    public LocationSource getWifiSource() {
        return null;
    }

    public ScanRecordStore getRecordStore() {
        if (recordStore == null) {
            recordStore = new ScanRecordStore();
        }
        return recordStore;
    }

    public CellLocator getCellLocator() {
        return null;
    }

    public Cipher getCipher() {
        if (cipher == null) {
            cipher = new DesCipher();
        }
        return cipher;
    }
}
