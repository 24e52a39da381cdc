package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

final class ExitCommandListener implements CommandListener {
    private final AppController owner;

    ExitCommandListener(AppController owner) {
        this.owner = owner;
    }

    /**
     * Only a command labelled exactly "Yes" ends the application. Every other command is ignored.
     */
    public final void commandAction(Command command, Displayable displayable) {
        // owner.context must be a MIDlet, otherwise this cast throws ClassCastException.
        if (command.getLabel().equals("Yes")) {
            ((MIDlet)this.owner.context).notifyDestroyed();
        }

    }
}
