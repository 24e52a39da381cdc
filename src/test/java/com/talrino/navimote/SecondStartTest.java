package com.talrino.navimote;

import static org.junit.Assert.assertEquals;
import static unnamed.Emulator.waitFor;

import org.junit.Test;

import server.LocatorServer;
import unnamed.Emulator;

/**
 * Two starts of the program in JVMs of their own on the same record stores, as a phone restarts
 * the MIDlet.
 */
public class SecondStartTest {
    @Test
    public void secondStartListensAgainWithTheSameDeviceId() throws Exception {
        LocatorServer server = Emulator.server();
        String home = "target/second-start-" + System.nanoTime();
        Process first = start(server, home);
        waitFor("the first start's long poll", () -> server.pollingDevices().size() == 1);
        String device = server.pollingDevices().get(0);
        first.destroy();
        first.waitFor();
        Process second = start(server, home);
        try {
            // the first start's poll is still held by the server; the second start adds its own
            waitFor("the second start's long poll", () -> server.heldPolls(device) == 2);
            assertEquals(1, server.pollingDevices().size());
        } finally {
            second.destroy();
        }
    }

    private static Process start(LocatorServer server, String home) throws Exception {
        return Emulator.spawn("headless arguments", "-Djava.awt.headless=true", "-Dhttp.proxyHost=127.0.0.1",
                "-Dhttp.proxyPort=" + server.getPort(), "-Duser.home=" + home, "org.microemu.app.Headless",
                "--rms", "file", "--appclassloader", "system", "--propertiesjad", "src/main/resources/Navimote.jad",
                "com.talrino.navimote.Navimote");
    }
}
