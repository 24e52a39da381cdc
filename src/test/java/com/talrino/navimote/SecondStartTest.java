package com.talrino.navimote;

import static org.junit.Assert.assertEquals;
import static unnamed.Emulator.waitFor;

import java.util.Map;

import org.junit.Test;

import server.LocatorServer;
import unnamed.Emulator;

/**
 * Two starts of the program in JVMs of their own on the same record stores, as a phone restarts
 * the MIDlet, with the GPS receiver stand-in on the emulated radio.
 */
public class SecondStartTest {
    private static final double LAT = 45.4642;
    private static final double LON = 9.19;

    @Test
    public void secondStartListensAgainAndReconnectsTheReceiver() throws Exception {
        Emulator.startReceiver(LAT, LON);
        LocatorServer server = Emulator.server();
        String home = "target/second-start-" + System.nanoTime();
        Process first = start(server, home);
        waitFor("the first start's long poll", () -> server.pollingDevices().size() == 1);
        String device = server.pollingDevices().get(0);
        // the receiver found by the first start's inquiry delivers, so its address is stored
        reportedFix(server, device, null);
        first.destroy();
        first.waitFor();
        Map<String, String> beforeSecond = server.report(device);
        Process second = start(server, home);
        try {
            // only the second start can answer now: it polls with the same device id and has the
            // stored receiver's fix
            Map<String, String> report = reportedFix(server, device, beforeSecond);
            assertEquals(LAT, Double.parseDouble(report.get("lat")), 1e-4);
            assertEquals(LON, Double.parseDouble(report.get("lon")), 1e-4);
        } finally {
            second.destroy();
        }
    }

    /**
     * Asks for the location until a report newer than the previous one arrives. The receiver may
     * not deliver yet, and the first start's poll, which nobody reads any more, may take a command.
     */
    private static Map<String, String> reportedFix(LocatorServer server, String device, Map<String, String> previous) throws Exception {
        long[] next = {0};
        waitFor("a report with the receiver's fix", () -> {
            if (System.currentTimeMillis() > next[0]) {
                server.queue(device, "getLocation");
                next[0] = System.currentTimeMillis() + 2000;
            }
            return server.report(device) != previous;
        });
        return server.report(device);
    }

    private static Process start(LocatorServer server, String home) throws Exception {
        return Emulator.spawn("headless arguments", "-Djava.awt.headless=true", "-Dbluecove.stack=emulator", "-Dhttp.proxyHost=127.0.0.1",
                "-Dhttp.proxyPort=" + server.getPort(), "-Duser.home=" + home, "org.microemu.app.Headless",
                "--rms", "file", "--appclassloader", "system", "--propertiesjad", "src/main/resources/Navimote.jad",
                "com.talrino.navimote.Navimote");
    }
}
