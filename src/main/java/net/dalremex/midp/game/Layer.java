package net.dalremex.midp.game;

import javax.microedition.lcdui.Graphics;

/**
 * Something drawn with its top left corner at x, y, while it is visible.
 */
public abstract class Layer {
    int x, y;
    /**
     * Starts false, so Scene.paint skips a new layer until setVisible(true) is called on it.
     */
    boolean visible;

    public boolean isVisible(){ return visible; }
    public void setVisible(boolean visible){ this.visible = visible; }
    public int getX(){ return x; }
    public int getY(){ return y; }
    public void setPosition(int x, int y){
        this.x = x;
        this.y = y;
    }
    public void moveBy(int dx, int dy){
        x += dx;
        y += dy;
    }
    public abstract void paint(Graphics g);
}
