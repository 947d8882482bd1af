package net.dalremex.midp.bobby;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import net.dalremex.midp.game.Layer;

/**
 * Layers drawn in the order they were appended, through a view window.
 */
public class Scene {
    Vector layers = new Vector();
    int viewX, viewY, viewWidth, viewHeight;

    public void append(Layer layer){
        layers.addElement(layer);
    }
    public void setViewWindow(int x, int y, int width, int height){
        viewX = x;
        viewY = y;
        viewWidth = width;
        viewHeight = height;
    }
    /**
     * Draws the visible layers with the view window's corner at x, y on the screen.
     */
    public void paint(Graphics g, int x, int y){
        // The caller's clip is saved because clipRect only narrows it; it is put back after the
        // layers are drawn.
        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        g.clipRect(x, y, viewWidth, viewHeight);
        // Puts the window's corner at x, y; the reverse translate below leaves the Graphics as it
        // came.
        g.translate(x - viewX, y - viewY);
        for (int i = 0; i < layers.size(); i++){
            Layer layer = (Layer)layers.elementAt(i);
            if (layer.isVisible())
                layer.paint(g);
        }
        g.translate(viewX - x, viewY - y);
        g.setClip(cx, cy, cw, ch);
    }
}
