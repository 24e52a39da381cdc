/*
 * Runs the MIDlet that starts the location tracker and its connector, shows a status canvas, a
 * token form and an about form, and sends every command from those screens through one
 * commandAction. The "NavimoteEnabled" setting is the shared switch: startApp, the toggle command,
 * updateStatus, getToggleCommand and close all read it, and the toggle and status code count a
 * missing value as enabled. startApp must run first, since it creates the tracker and connector
 * that the command handlers and close use. Screens, commands and forms are built lazily by their
 * getters and then reused, and StatusCanvas reaches private state through the static accessors at
 * the end.
 */
package com.talrino.navimote;

import javax.microedition.io.PushRegistry;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import unnamed.AutoStartHandler;
import unnamed.LocationTracker2;
import unnamed.PlatformDetector;
import unnamed.StatusMessageListener;
import unnamed.Utils;

public class Navimote extends MIDlet implements StatusMessageListener, CommandListener {
    private LocationTracker2 tracker = null;
    private AutoStartHandler connector = null;
    private Form tokenForm;
    private StringItem tokenInfoItem;
    private TextField tokenField;
    private Command saveCommand;
    private Command backCommand;
    private Command enterTokenCommand;
    private Command manageCommand;
    private Command exitCommand;
    private Command aboutCommand;
    private Command toggleCommand;
    private Command cancelCommand;
    private StatusCanvas mainCanvas;
    private Form aboutForm;
    private Alert alert;
    private boolean started;

    public void commandAction(Command c, Displayable d)
    {
        // Commands are told apart by the screen they came from, so exitCommand, which both the
        // canvas and the token form carry, is handled in each branch.
        if (d == mainCanvas) {
            if (c == enterTokenCommand)
                Display.getDisplay(this).setCurrent(getTokenForm());
            if (c == manageCommand)
            {
                // The admin page lives next to the "Webapps" part of the server URL
                String url = tracker.getServerUrl();
                // The server URL must contain "Webapps", or indexOf gives -1 and substring(0, -1)
                // throws StringIndexOutOfBoundsException. Everything after that marker is dropped
                // and replaced by the admin page path, with this device's id as the query.
                url = url.substring(0,url.indexOf("Webapps"));
                url += "Webapps/UserAdmin/navimoteadmin.aspx?device_id=" + Utils.getPlatformUtil().getDeviceId();
                Utils.getPlatformUtil().openUrl(url);
            }
            if (c == toggleCommand)
            {
                // A missing setting counts as enabled, so the first toggle on a fresh install
                // stores "false". The value written is always the string "true" or "false" of the
                // negation.
                String enabledSetting = LocationTracker2.getSettings().getString("NavimoteEnabled");
                if (enabledSetting == null)
                    enabledSetting = "true";
                boolean enabled = enabledSetting.equals("true");

                LocationTracker2.getSettings().putString("NavimoteEnabled", "" + (!enabled));
                // enabled holds the value before the flip. When it was false (now stored "true"),
                // the connector is paused and tracking is suspended. When it was true (now
                // "false"), the autostart push registration is removed and the tracker modules are
                // paused.
                if (!enabled)
                {
                    Utils.getPlatformUtil().getConnector().pause();
                    tracker.setMode(LocationTracker2.MODE_SUSPENDED);
                }
                else
                {
                    Utils.getPlatformUtil().getConnector();
                    boolean isUnregistered = PushRegistry.unregisterConnection("autostart://:");
                    if (isUnregistered)
                        System.out.println("The pushRegistry is unregistered");
                    tracker.pauseModules();
                }
                // A command's label is fixed when it is built, so the old command is removed and
                // nulled. getToggleCommand then builds a new one whose label matches the setting
                // just written, and updateStatus refreshes the status text before the repaint.
                mainCanvas.removeCommand(toggleCommand);
                toggleCommand = null;
                mainCanvas.addCommand(getToggleCommand());
                updateStatus();
                mainCanvas.repaint();
            }
            if (c == exitCommand)
                close();
            if (c == aboutCommand)
                Display.getDisplay(this).setCurrent(getAboutForm());
        }
        else if (d == tokenForm) {
            if (c == saveCommand)
            {
                // The token is passed exactly as typed, even when empty. Save leaves the text in
                // the field for the next visit, while Cancel below clears it.
                tracker.registerToken(tokenField.getString());
                Display.getDisplay(this).setCurrent(mainCanvas);
            }
            if (c == exitCommand)
                close();
            if (c == cancelCommand) {
                tokenField.setString("");
                Display.getDisplay(this).setCurrent(mainCanvas);
            }
        }
        else if (d == aboutForm) {
            if (c == backCommand)
                Display.getDisplay(this).setCurrent(mainCanvas);
        }
    }
    private String statusText = "";

    private String statusMessage = "";
    /**
     * Exposed so StatusCanvas can register this MIDlet as its command listener.
     */
    CommandListener commandListener = this;
    Image logoImage;
    private ImageItem logoItem;

    /**
     * Keeps only the text after the first colon, so "GPS: fix found" becomes " fix found" with its
     * leading space. With no colon, indexOf gives -1 and substring(0) keeps the whole message. A
     * null message is ignored and the previous one stays shown.
     */
    public void SetStatusMessage(String statusMessage) {
        if (statusMessage == null) {
            return;
        }

        int colon = statusMessage.indexOf(':');
        statusMessage = statusMessage.substring(colon + 1);
        this.statusMessage = statusMessage;

        // Before the canvas exists, the message is only stored and appears at the canvas's first
        // paint.
        if (mainCanvas != null) mainCanvas.repaint();
    }

    protected void startApp()
    {
        // startApp can run again after the MIDlet is paused, so the tracker and connector are
        // created and linked to this MIDlet only on the first call.
        if (tracker == null)
        {
            tracker = new LocationTracker2();
            tracker.setNavimoteHandle(this);
            Utils.getPlatformUtil().setNavimote(this);
            connector = Utils.getPlatformUtil().getConnector();
        }

        // Hands the descriptor's declared permissions to Utils, whose isAllowed check getAboutForm
        // uses for the location permission.
        Utils.addAllowed(getAppProperty("MIDlet-Permissions"));
        
        String enabledSetting = LocationTracker2.getSettings().getString("NavimoteEnabled");
        // On first run the setting is written as "true", the connector is paused and tracking is
        // suspended. The local enabledSetting keeps its null or empty value, so the checks below
        // still treat this as a first run.
        if (enabledSetting == null || enabledSetting.equals(""))
        {
            Utils.getPlatformUtil().getSettings().putString("NavimoteEnabled", "true");
            Utils.getPlatformUtil().getConnector().pause();
            tracker.setMode(LocationTracker2.MODE_SUSPENDED);
        }

        try {
            Thread.sleep(100);
        }
        catch (Exception ex) {}

        // On platform 3 with the platform utility available, no screen is shown here: a stored
        // "false" ends the MIDlet at once, and any other value starts the connector. On other
        // platforms the connector starts only when the setting is null, empty or "true", and the
        // status canvas is always shown.
        if (PlatformDetector.detectPlatform() == 3 && Utils.getPlatformUtil().isAvailable())
        {
            if (enabledSetting != null && enabledSetting.equals("false"))
            {
                terminate();
                return;
            }
            connector.start();
       }
       else
       {
            if (enabledSetting == null || enabledSetting.equals("") || enabledSetting.equals("true"))
                connector.start();

		Display.getDisplay(this).setCurrent((mainCanvas == null) ? getMainCanvas() : mainCanvas);
       }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
     if (!terminated) notifyDestroyed();
    }

    private boolean terminated = true;

    private StatusCanvas getMainCanvas() {
        if (mainCanvas == null) {
            // updateStatus runs before the canvas is built, so statusText is already set for the
            // canvas's first paint.
            updateStatus();
            mainCanvas = new StatusCanvas(this);
        }
        return mainCanvas;
    }

    private Form getTokenForm() {
        if (tokenForm == null) {
            tokenForm = new Form("Enter token");
            tokenInfoItem = new StringItem("", "Enter the token that was provided to you.");
            tokenInfoItem.setLayout(StringItem.LAYOUT_NEWLINE_BEFORE | StringItem.LAYOUT_NEWLINE_AFTER);
            StringItem emptyLine = new StringItem("", "");
            emptyLine.setLayout(StringItem.LAYOUT_NEWLINE_BEFORE | StringItem.LAYOUT_NEWLINE_AFTER);
            tokenForm.append(tokenInfoItem);
            tokenForm.append(emptyLine);
            tokenForm.append(getTokenField());
            tokenForm.addCommand(getSaveCommand());
            tokenForm.addCommand(getCancelCommand());
            tokenForm.addCommand(getExitCommand());
            tokenForm.setCommandListener(this);
        }
        return tokenForm;
    }

    private void updateStatus()
    {
        String enabledSetting = LocationTracker2.getSettings().getString("NavimoteEnabled");
        if (enabledSetting == null)
            enabledSetting = "true";
        boolean enabled = enabledSetting.equals("true");
        statusText = enabled ? "Enabled" : "Disabled";
    }

    private TextField getTokenField() {
        if (tokenField == null) {
            // Accepts up to 120 characters of any kind of input.
            tokenField = new TextField("Token:", "", 120, TextField.ANY);
        }
        return tokenField;
    }

    private Command getEnterTokenCommand() {
        if (enterTokenCommand == null) {
            enterTokenCommand = new Command("Enter token", Command.SCREEN, 1);
        }
        return enterTokenCommand;
    }

    private Command getManageCommand() {
        if (manageCommand == null) {
            manageCommand = new Command("Manage account", Command.SCREEN, 1);
        }
        return manageCommand;
    }

    private Command getSaveCommand() {
        if (saveCommand == null) {
            saveCommand = new Command("Save", Command.SCREEN, 1);
        }
        return saveCommand;
    }

    private Command getExitCommand() {
        if (exitCommand == null) {
            exitCommand = new Command("Exit", Command.EXIT, 1);
        }
        return exitCommand;
    }
    private Command getCancelCommand() {
        if (cancelCommand == null) {
            cancelCommand = new Command("Cancel", Command.CANCEL, 1);
        }
        return cancelCommand;
    }
    private Command getBackCommand() {
        if (backCommand == null) {
            backCommand = new Command("Back", Command.BACK, 1);
        }
        return backCommand;
    }

    private Command getToggleCommand() {
        if (toggleCommand == null) {
            String enabledSetting = LocationTracker2.getSettings().getString("NavimoteEnabled");
            if (enabledSetting == null)
                enabledSetting = "true";
            boolean enabled = enabledSetting.equals("true");
            // The label names the action a press would take, so it reads "Disable" while enabled,
            // which includes the case of a missing setting.
            toggleCommand = new Command((enabled ? "Disable" : "Enable"), Command.SCREEN, 1);
        }
        return toggleCommand;
    }

    private void returnToMain() {
        // Shows the canvas and drops the alert reference. ConfirmListener reaches this through
        // dismissAlert for both of its buttons.
        Display.getDisplay(this).setCurrent(mainCanvas);
        alert = null;
    }

    private void showConfirm(String title, String message)
    {
        alert = new Alert(title, message, null, AlertType.CONFIRMATION);
        alert.addCommand(new Command("Yes", Command.OK, 1));
        alert.addCommand(new Command("No", Command.CANCEL, 1));
        alert.setCommandListener(new ConfirmListener(this));
        Display.getDisplay(this).setCurrent(alert,mainCanvas);
    }

    private Command getAboutCommand() {
        if (aboutCommand == null) {
            aboutCommand = new Command("About", Command.SCREEN, 1);
        }
        return aboutCommand;
    }

    private Form getAboutForm() {
        if (aboutForm == null) {
            try
            {
                // The logo is shared with StatusCanvas through logoImage, so whichever screen is
                // built first loads it. A failed load is printed and leaves logoImage null.
                if (logoImage == null)
                    logoImage = Image.createImage(getClass().getResourceAsStream("/Resources/img/navimote_logo_drop.png"));
            }
            catch (Exception ex)
            {
                System.out.println(ex.toString());
            }
            aboutForm = new Form("About Navizon");

            StringItem emptyLine = new StringItem("", "");
            emptyLine.setLayout(StringItem.LAYOUT_NEWLINE_BEFORE | StringItem.LAYOUT_NEWLINE_AFTER);
            logoItem = new ImageItem("", logoImage, ImageItem.LAYOUT_CENTER, "");
            StringItem emptyLineAfter = new StringItem("", "");
            emptyLineAfter.setLayout(StringItem.LAYOUT_NEWLINE_BEFORE | StringItem.LAYOUT_NEWLINE_AFTER);
            String version = Utils.getSetting("version");
            // The "G" suffix needs both the location API system property and an allowed location
            // permission, and it is never added on platform 3.
            boolean hasGPS = System.getProperty("microedition.location.version") != null && Utils.isAllowed("javax.microedition.location.Location");
            if (hasGPS && PlatformDetector.detectPlatform() != 3)
                version += "G";
            StringItem versionItem = new StringItem("", "Version: " + version);
            versionItem.setLayout(StringItem.LAYOUT_NEWLINE_BEFORE | StringItem.LAYOUT_NEWLINE_AFTER);
            StringItem copyrightItem = new StringItem("", "Copyright (C) 2009 Navizon Inc.");
            copyrightItem.setLayout(StringItem.LAYOUT_NEWLINE_BEFORE | StringItem.LAYOUT_NEWLINE_AFTER);

            aboutForm.append(emptyLine);
            aboutForm.append(logoItem);
            aboutForm.append(emptyLineAfter);
            aboutForm.append(versionItem);
            aboutForm.append(copyrightItem);
            aboutForm.addCommand(getBackCommand());
            aboutForm.setCommandListener(this);
        }
        return aboutForm;
    }

    public void close()
    {
        // Only a stored "true" takes the stopping path through the platform's exitApp. "false",
        // any other value or a missing setting stops tracking and destroys the MIDlet directly.
        String exitchoice = Utils.getPlatformUtil().getSettings().getString("NavimoteEnabled");

        if (exitchoice != null)
        {
            if (exitchoice.equals("true"))
            {
                tracker.setMode(LocationTracker2.MODE_STOPPING);
                Utils.getPlatformUtil().exitApp();
            }
            else
                terminate();
        }
        else
            terminate();
    }

    public void terminate()
    {
        terminated = true;
        // tracker is null until the first startApp has run.
        if (tracker != null)
            tracker.stopTracking();

        notifyDestroyed();
    }

    // Accessors used by StatusCanvas and ConfirmListener
    static void dismissAlert(Navimote owner) {
        owner.returnToMain();
    }

    static Command getEnterTokenCommand(Navimote owner) {
        return owner.getEnterTokenCommand();
    }

    static Command getExitCommand(Navimote owner) {
        return owner.getExitCommand();
    }

    static Command getToggleCommand(Navimote owner) {
        return owner.getToggleCommand();
    }

    static Command getAboutCommand(Navimote owner) {
        return owner.getAboutCommand();
    }

    static Command getManageCommand(Navimote owner) {
        return owner.getManageCommand();
    }

    static String getStatusText(Navimote owner) {
        return owner.statusText;
    }

    static String getStatusMessage(Navimote owner) {
        return owner.statusMessage;
    }
}
