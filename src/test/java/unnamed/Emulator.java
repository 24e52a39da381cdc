package unnamed;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import com.talrino.navimote.Navimote;

import server.LocatorServer;

/**
 * The program as the emulator runs it, in the test JVM: the locator server stand-in and the
 * MIDlet under MicroEmulator (memory record stores, so every test class has a first start; each
 * class runs in a JVM of its own).
 */
public final class Emulator {
    public static LocatorServer server;
    private static Navimote midlet;

    public static synchronized LocatorServer server() throws Exception {
        if (server == null) {
            server = LocatorServer.start(0, "stubs/server/world.txt");
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", "" + server.getPort());
        }
        return server;
    }

    public static synchronized Navimote start() throws Exception {
        if (midlet == null) {
            server();
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "--logCallLocation", "false",
                "--propertiesjad", "src/main/resources/Navimote.jad", "com.talrino.navimote.Navimote"});
            waitFor("the MIDlet's first screen", () -> MIDletBridge.getCurrentMIDlet() instanceof Navimote
                    && Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() != null);
            midlet = (Navimote)MIDletBridge.getCurrentMIDlet();
        }
        return midlet;
    }

    public static LocationTracker2 tracker() {
        return Utils.getCallback();
    }

    public static String deviceId() {
        return Utils.getPlatformUtil().getDeviceId();
    }

    public static Displayable current() {
        return Display.getDisplay(midlet).getCurrent();
    }

    /** Waits until the emulator shows a screen of this class (setCurrent takes effect on its event thread). */
    public static Displayable screen(Class type) throws Exception {
        waitFor("a " + type.getSimpleName() + " on screen", () -> type.isInstance(current()));
        return current();
    }

    /** Presses the command with this label on the current screen, as the emulator's soft key does. */
    public static void press(String label) throws Exception {
        Displayable screen = current();
        Vector commands = (Vector)call(screen, Displayable.class, "getCommands");
        for (int i = 0; i < commands.size(); i++) {
            Command command = (Command)commands.elementAt(i);
            if (command.getLabel().equals(label)) {
                ((CommandListener)call(screen, Displayable.class, "getCommandListener")).commandAction(command, screen);
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + screen);
    }

    public static Object call(Object target, Class type, String method) throws Exception {
        Method m = type.getDeclaredMethod(method);
        m.setAccessible(true);
        return m.invoke(target);
    }

    public static Object field(Object target, String name) throws Exception {
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    /** Polls the condition every 50 ms for at most 40 s. */
    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 40000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }

    /** Waits until no thread is inside the tracker's handling of a server command. */
    public static void waitForCommandsHandled() throws Exception {
        waitFor("command handling to end", () -> Thread.getAllStackTraces().values().stream()
                .flatMap(java.util.Arrays::stream).noneMatch(f -> f.getMethodName().equals("handleCommand")));
    }

    /** Starts the GPS receiver stand-in, which hosts BlueCove's emulated radio, at this position. */
    public static void startReceiver(double lat, double lon) throws Exception {
        spawn("GPS receiver stand-in", "-Dbluecove.stack=emulator", "-Dbluecove.emu.rmiRegistry=true",
                "-Dbluecove.emulator.properties=stubs/gps/bluecove.emulator.properties", "gps.GpsReceiver", "" + lat, "" + lon);
    }

    /** What the programs started by spawn have printed. */
    public static final StringBuffer spawned = new StringBuffer();

    /** Starts a program of the class path in a JVM of its own and waits for a line of its output. */
    public static Process spawn(String readyLine, String... args) throws Exception {
        String[] command = new String[args.length + 3];
        command[0] = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        command[1] = "-cp";
        command[2] = System.getProperty("java.class.path");
        System.arraycopy(args, 0, command, 3, args.length);
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        BufferedReader output = new BufferedReader(new InputStreamReader(process.getInputStream()));
        String line;
        while ((line = output.readLine()) != null && !line.contains(readyLine)) {
            System.out.println(line);
        }
        new Thread(() -> {
            try {
                for (String more; (more = output.readLine()) != null; ) {
                    spawned.append(more).append('\n');
                }
            } catch (Exception ended) {
                // the process was destroyed
            }
        }).start();
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        return process;
    }
}
