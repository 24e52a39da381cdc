/*
 * Drives the MIDlet under the emulator to check exiting while enabled. Exit stops the tracker and
 * asks through an alert, No returns to the status screen still enabled, and Yes ends the MIDlet.
 */
package com.talrino.navimote;

import static org.junit.Assert.assertEquals;
import static unnamed.Emulator.deviceId;
import static unnamed.Emulator.press;
import static unnamed.Emulator.screen;
import static unnamed.Emulator.server;
import static unnamed.Emulator.tracker;
import static unnamed.Emulator.waitFor;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Displayable;

import org.junit.Test;
import org.microemu.MIDletBridge;

import unnamed.Emulator;
import unnamed.LocationTracker2;

public class ExitTest {
    @Test
    public void exitWhileEnabledAsksNoReturnsAndYesEnds() throws Exception {
        Navimote midlet = Emulator.start();
        press("Exit");
        Alert alert = (Alert)screen(Alert.class);
        // Pressing Exit alone already puts the tracker into stopping mode, before any answer is
        // given.
        assertEquals(LocationTracker2.MODE_STOPPING, tracker().getMode());
        assertEquals("ExitCommandListener", Emulator.call(alert, Displayable.class, "getCommandListener").getClass().getSimpleName());
        press("No");
        screen(StatusCanvas.class);
        assertEquals("Enabled", Navimote.getStatusText(midlet));
        // The server must hold this device's poll again, showing that No resumed listening.
        waitFor("the long poll", () -> server().heldPolls(deviceId()) == 1);
        press("Exit");
        screen(Alert.class);
        press("Yes");
        waitFor("the MIDlet to end", () -> MIDletBridge.getMIDletContext(midlet) == null);
    }
}
