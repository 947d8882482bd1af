/*
 * Fills a grid of columns by rows cells with copies of the image's top left tile, starting at the
 * layer's corner; every cell clips the image down to one tile and then puts back the caller's
 * clip, because clipRect can only narrow the clip.
 */
package net.dalremex.midp.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A grid of cells, each showing the first tile of the image.
 */
public class TiledLayer extends Layer {
    Image image;
    int columns, rows, tileWidth, tileHeight;

    public TiledLayer(int columns, int rows, Image image, int tileWidth, int tileHeight){
        this.columns = columns;
        this.rows = rows;
        this.image = image;
        this.tileWidth = tileWidth;
        this.tileHeight = tileHeight;
    }
    public void paint(Graphics g){
        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        for (int c = 0; c < columns; c++)
            for (int r = 0; r < rows; r++){
                // Cell c, r starts c tile widths right and r tile heights down; with 10 px tiles,
                // column 2 starts at getX() + 20.
                int x = getX() + c * tileWidth, y = getY() + r * tileHeight;
                g.clipRect(x, y, tileWidth, tileHeight);
                g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
                g.setClip(cx, cy, cw, ch);
            }
    }
}
