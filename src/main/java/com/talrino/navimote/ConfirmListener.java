package com.talrino.navimote;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * Commands are matched by label because showConfirm builds new Yes and No commands for each alert.
 */
final class ConfirmListener
implements CommandListener {
    private final Navimote owner;

    ConfirmListener(Navimote owner)
    {
        this.owner = owner;
    }

    public final void commandAction(Command c, Displayable d)
    {
        // "Yes" and "No" both dismiss the alert; showConfirm is given no action for "Yes" to run
        if (c.getLabel().equals("Yes") || c.getLabel().equals("No"))
            Navimote.dismissAlert(owner);
    }
}
