package com.talrino.navimote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.current;
import static unnamed.Emulator.deviceId;
import static unnamed.Emulator.press;
import static unnamed.Emulator.screen;
import static unnamed.Emulator.server;
import static unnamed.Emulator.tracker;
import static unnamed.Emulator.waitFor;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.microemu.MIDletBridge;
import org.microemu.log.Logger;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.Emulator;
import unnamed.LocationTracker2;

/**
 * Name order runs a_ through z_ in sequence; z_ ends the MIDlet, so it must come last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NavimoteTest {
    private static Navimote midlet;

    /**
     * Runs once for the class, so every test sees the same MIDlet and record stores.
     */
    @BeforeClass
    public static void startMidlet() throws Exception {
        midlet = Emulator.start();
    }

    @Test
    public void a_firstStartShowsEnabledStatusAndListens() throws Exception {
        assertTrue(current() instanceof StatusCanvas);
        assertEquals("Enabled", Navimote.getStatusText(midlet));
        assertEquals("true", LocationTracker2.getSettings().getString("NavimoteEnabled"));
        // A fresh enabled start leaves the tracker suspended, not stopping, while the poll check
        // below shows it still listens.
        assertEquals(LocationTracker2.MODE_SUSPENDED, tracker().getMode());
        waitFor("the long poll", () -> server().heldPolls(deviceId()) == 1);
    }

    @Test
    public void b_tokenIsSentAndTheAnswerShown() throws Exception {
        press("Enter token");
        // Item 2 of the token form is the text field; the later entries in this test reuse this
        // same field object.
        TextField field = (TextField)((Form)screen(Form.class)).get(2);
        field.setString("abc123");
        press("Save");
        screen(StatusCanvas.class);
        // The answer shows as the status message with a leading space, so the exact string is
        // compared.
        waitFor("the server's answer", () -> " token abc123 registered".equals(Navimote.getStatusMessage(midlet)));
        assertEquals("abc123", server().token(deviceId()));

        press("Enter token");
        screen(Form.class);
        field.setString("");
        press("Save");
        screen(StatusCanvas.class);
        waitFor("the answer to an empty token", () -> " no token given".equals(Navimote.getStatusMessage(midlet)));

        press("Enter token");
        screen(Form.class);
        field.setString("typed");
        press("Cancel");
        // Cancel discards the typed text, leaving the field empty.
        assertEquals("", field.getString());
        screen(StatusCanvas.class);
        // A null message leaves the last server answer in place.
        midlet.SetStatusMessage(null);
        assertEquals(" no token given", Navimote.getStatusMessage(midlet));
    }

    @Test
    public void c_disableStopsListeningAndEnableListensAgain() throws Exception {
        press("Disable");
        assertEquals("false", LocationTracker2.getSettings().getString("NavimoteEnabled"));
        assertEquals("Disabled", Navimote.getStatusText(midlet));
        // the held poll ends with a command; a disabled device does not poll again
        server().queue(deviceId(), "calibrate");
        waitFor("the poll's answer", () -> server().heldPolls(deviceId()) == 0);
        // Handling must be over before the count is checked, or a poll opened at its end would be
        // missed.
        Emulator.waitForCommandsHandled();
        assertEquals(0, server().heldPolls(deviceId()));

        press("Enable");
        assertEquals("true", LocationTracker2.getSettings().getString("NavimoteEnabled"));
        assertEquals("Enabled", Navimote.getStatusText(midlet));
        assertEquals(LocationTracker2.MODE_SUSPENDED, tracker().getMode());
        waitFor("the long poll", () -> server().heldPolls(deviceId()) == 1);
    }

    @Test
    public void d_manageAccountOpensTheAdminPageOfThisDevice() throws Exception {
        StringBuffer log = new StringBuffer();
        // The emulator logs the URL it is asked to open, so the appender captures the device's
        // admin link.
        Logger.addAppender(event -> log.append(event.getMessage()));
        press("Manage account");
        waitFor("the platform request", () -> log.toString().contains("http://locator.example/Webapps/UserAdmin/navimoteadmin.aspx?device_id=" + deviceId()));
    }

    @Test
    public void e_aboutShowsTheVersionAndReturns() throws Exception {
        // Sets the location API version that the About form reads.
        System.setProperty("microedition.location.version", "1.0");
        press("About");
        Form about = (Form)screen(Form.class);
        assertEquals("About Navizon", about.getTitle());
        assertTrue(about.get(1) instanceof ImageItem);
        // the location API is present and permitted by the descriptor, so the version carries "G"
        assertEquals("Version: 1.0.0G", ((StringItem)about.get(3)).getText());
        assertEquals("Copyright (C) 2009 Navizon Inc.", ((StringItem)about.get(4)).getText());
        press("Back");
        screen(StatusCanvas.class);
    }

    @Test
    public void z_exitWhileDisabledEndsAtOnce() throws Exception {
        press("Disable");
        press("Exit");
        waitFor("the MIDlet to end", () -> MIDletBridge.getMIDletContext(midlet) == null);
    }
}
