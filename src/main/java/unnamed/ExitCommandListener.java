package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

final class ExitCommandListener implements CommandListener {
    private final AppController owner;
    private final Displayable previous;

    ExitCommandListener(AppController owner, Displayable previous) {
        this.owner = owner;
        this.previous = previous;
    }

    /**
     * Only a command labelled exactly "Yes" ends the application. Every other command brings
     * back the screen that was current when the alert was shown.
     */
    public final void commandAction(Command command, Displayable displayable) {
        // owner.context must be a MIDlet, otherwise this cast throws ClassCastException.
        if (command.getLabel().equals("Yes")) {
            ((MIDlet)this.owner.context).notifyDestroyed();
        }
        else {
            Display.getDisplay((MIDlet)this.owner.context).setCurrent(this.previous);
        }

    }
}
