/*
 * Draws the status screen: the shared logo centred at the top, then the enabled or disabled status
 * in black and the latest status message in red below it. Both texts are read from Navimote
 * through its static accessors. The constructor loads the logo into the owner if no other screen
 * has done so, records its height, and attaches the five main-screen commands with the owner as
 * listener, so Navimote.commandAction handles each of them.
 */
package com.talrino.navimote;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class StatusCanvas extends Canvas {

    private final Navimote owner;
    private int spare1, spare2, spare3, logoHeight;

    public StatusCanvas(Navimote owner) {
        this.owner = owner;

        try {
            if (owner.logoImage == null) owner.logoImage = Image.createImage(this.getClass().getResourceAsStream("/Resources/img/navimote_logo_drop.png"));
            // If loading fails, the error is printed and logoHeight stays 0.
            logoHeight = owner.logoImage.getHeight();
        } catch (Exception ex) {
            System.out.println(ex.toString());
        }
        this.addCommand(Navimote.getEnterTokenCommand(owner));
        this.addCommand(Navimote.getExitCommand(owner));
        this.addCommand(Navimote.getToggleCommand(owner));
        this.addCommand(Navimote.getAboutCommand(owner));
        this.addCommand(Navimote.getManageCommand(owner));
        this.setCommandListener(owner.commandListener);
    }

    protected final void paint(Graphics g) {
        g.setColor(255, 255, 255);
        g.fillRect(0, 0, this.getWidth(), this.getHeight());
        // The width of "P" in the current font serves as the unit for vertical line spacing.
        int lineHeight = g.getFont().stringWidth("P");

        int x = (this.getWidth() - owner.logoImage.getWidth()) / 2;
        // A logo wider than the screen is drawn from the left edge rather than at a negative x.
        if (x < 0) x = 0;
        g.drawImage(owner.logoImage, x, 0, Graphics.TOP | Graphics.LEFT);

        // Example: a 60-pixel logo and a "P" 8 pixels wide give y = 80. The status text's bottom
        // then sits at 80+30+24 = 134, and the message's bottom sits 20 pixels lower at 154.
        int y = 20 + logoHeight;

        g.setColor(0, 0, 0);
        g.drawString("Status: " + Navimote.getStatusText(owner), 10, y + 30 + lineHeight * 3, Graphics.BOTTOM | Graphics.LEFT);
        g.setColor(255, 0, 0);
        g.drawString(Navimote.getStatusMessage(owner), 10, y + 50 + lineHeight * 3, Graphics.BOTTOM | Graphics.LEFT);
    }

    private static Image scaleImage(Image src, int newWidth) {
        int oldWidth = src.getWidth();
        int oldHeight = src.getHeight();
        int newHeight = newWidth * oldHeight / oldWidth;
        Image out = Image.createImage(newWidth, newHeight);

        // create a graphics context to render to
        Graphics gc = out.getGraphics();

        // perform the scaling algorithm
        for (int y = 0; y < newHeight; y++)
            for (int x = 0; x < newWidth; x++) {
                gc.setClip(x, y, 1, 1);
                gc.drawImage(src,
                        x - x * oldWidth / newWidth,
                        y - y * oldHeight / newHeight,
                        20 /* Graphics.TOP | Graphics.LEFT */);
            }

        return Image.createImage(out);
    }
}
