package com.talrino.navimote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static unnamed.Emulator.press;
import static unnamed.Emulator.screen;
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
    public void exitWhileEnabledAsksAndOnlyYesEnds() throws Exception {
        Navimote midlet = Emulator.start();
        press("Exit");
        Alert alert = (Alert)screen(Alert.class);
        assertEquals(LocationTracker2.MODE_STOPPING, tracker().getMode());
        assertEquals("ExitCommandListener", Emulator.call(alert, Displayable.class, "getCommandListener").getClass().getSimpleName());
        press("No");
        assertNotNull(MIDletBridge.getMIDletContext(midlet));
        press("Yes");
        waitFor("the MIDlet to end", () -> MIDletBridge.getMIDletContext(midlet) == null);
    }
}
