package net.dalremex.midp.game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Shown while the game is built; a blank placeholder for the splash art.
 */
public class SplashCanvas extends Canvas {
    protected void paint(Graphics g){
        // Covers the whole canvas so that nothing drawn earlier shows through.
        g.setColor(0x000080);
        g.fillRect(0, 0, getWidth(), getHeight());
    }
}
