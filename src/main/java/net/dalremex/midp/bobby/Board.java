/*
 * Keeps a grid of brick stacks in two buffers: loadLevel writes a level into next, and loadStage
 * swaps it in as cells along with a matching backdrop image. paint and paintDiagonal walk the grid
 * diagonal by diagonal and pass each column to paintCell, which draws every filled slot from the
 * shared brick sheet. findTop and getCell answer queries on either buffer. loadData must run
 * before loadLevel, because it fills the static level table.
 */
package net.dalremex.midp.bobby;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import net.dalremex.midp.arch.App;

public class Board extends net.dalremex.midp.game.Layer {
    /**
     * Indexed [x][y][z]. -1 marks an empty slot, and any other value picks a brick from the sheet.
     * loadStage swaps the two arrays, so each one holds either the shown stage or the one being
     * built.
     */
    byte[][][] cells, // zrodlo danych
               next;  // a'la back-buffer
    static Image bricks;

    Image backdrop;
    static byte[] cols = {
        0, 0, 1, 2,
        0, 1, 2, 3,
        0, 7, 6, 6,
        0, 5, 5, 4,
        0, 0, 8,10,
        12, 8, 3, 3,
        13,14, 3,11,
        0, 9, 9,15,
    };
    static byte[][] levels;
    /**
     * Returns the highest filled slot that lies under a gap of at least two free slots, or -1. A
     * slot holding 28 counts as free. With a depth of 10 and z = 2, the scan starts at 5; if slots
     * 5 and 4 are free, it then descends from 3 past any empties. A negative z returns the top
     * filled slot of the stack.
     */
    public int findTop(int x, int y, int z, boolean nextLevel){
        if (x < 0 || y < 0 || x >= 7 || y >= 7)
            return -1;
        byte data[] = nextLevel ? next[x][y] : cells[x][y];
        z = z >= 0 ? z + 3 : data.length + 2;
        int clearCount = 0;
        while (z >= data.length){ z --; clearCount ++; }
        if (data[z] == 28){ z--; clearCount ++; }
        while (z >= 0 && clearCount < 2 && data[z] == -1){ clearCount++; z--; }
        if(clearCount < 2)
            return -1; // 2 wolne... OK, 1 = nie
        while (z >= 0 && data[z] == -1){ z--; };
        return z;
    }
    public int getCell(int x, int y, int z, boolean nextLevel){
        if (x < 0 || y < 0 || x >= 7 || y >= 7)
            return -1;
        if (z < 0) return -1;
        return nextLevel ? next[x][y][z] : cells[x][y][z];
    }
    public Board(int width, int height, int depth, Image b){
        cells = new byte[width][height][depth];
        next = new byte[width][height][depth];
        if (bricks == null){
            try {
                bricks = App.loadImage("/bricks");
            } catch (Exception e){
                bricks = null;
            }
        }
    }
    public void loadStage(int z){
        byte[][][] temp;
        // The level that loadLevel built in next becomes current, and the old grid is reused as
        // the next buffer instead of being reallocated.
        temp = cells; cells = next; next = temp;
        // The old backdrop is dropped and collected before the new one loads. If loading fails,
        // backdrop stays null and cells are drawn without it.
        backdrop = null;
        System.gc();
        try {
            backdrop = App.loadImage("/bs" + z);
        } catch (Exception e){
            backdrop = null;
        }
    }
    public void paint(Graphics g){
        /* draw the cells diagonal by diagonal */
        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        // Diagonal n holds the cells with dx + dy = n. Raising n moves the drawing 5 px lower each
        // step, so later diagonals overlap earlier ones.
        for(int n = 0;n < cells.length + cells[0].length;n ++){
            int dx = 0, dy = n;
            if (n >= cells[0].length){
                dx = n - (cells[0].length - 1);
                dy = cells[0].length - 1;
            }
            for(;dy >= 0 && dx < cells.length;dy --, dx ++)
                paintCell(g, 0, n, dx, dy, cx, cy, cw, ch);
        }

    }
    public void paintDiagonal(Graphics g, int col, int row, int fromZ){
        int across = col - row, diagonal = col + row;
        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        // Starts at the brick's diagonal and repaints only the next columns forward, with dz from
        // fromZ upward.
        for (int n = diagonal;n < cells.length + cells[0].length;n ++){
            // Here dx + dy always equals n. For col 2, row 3 and n 6 the cells are (2,4) and
            // (3,3), so only the one or two cells of each diagonal beside the brick's column are
            // redrawn.
            int dx = col + (n - diagonal) / 2;
            int lastDx = dx + 1;
            if (lastDx >= cells.length) lastDx = cells.length - 1;
            int dy = row + ((n - diagonal) + 1) / 2;
            for(;dy >= 0 && dx <= lastDx;dy --, dx ++){
                if (dy < cells[0].length && (dx + dy >= across - 1 || dx + dy <= across + 1))
                    paintCell(g, fromZ, n, dx, dy, cx, cy, cw, ch);
            }
        }
    }
    void paintCell(Graphics g, int fromZ, int n, int dx, int dy, int cx, int cy, int cw, int ch){
        try {
        for(int dz = fromZ;dz < cells[0][0].length;dz ++){
            byte v = cells[dx][dy][dz];
            if (v < 0)
                continue;
            // Each dx step moves 10 px right and each dy step 10 px left. Each diagonal drops 5 px
            // and each slot rises 5 px, so dx 3, dy 1, n 4, dz 2 lands at (20, 65) from the layer
            // origin.
            int vx = getX() + (dx - dy) * 10;
            int vy = getY() + (n + 11 - dz) * 5;
            if (backdrop != null){
                int col = cols[v];
                // clipRect only narrows the clip, so the saved rectangle is restored after every
                // draw.
                g.clipRect(vx + 2, vy + 2, 19, 14);
                g.drawImage(backdrop, vx - 19 * (col % 4) + 2, vy - 14 * (col / 4) + 2, Graphics.TOP | Graphics.LEFT);
                g.setClip(cx, cy, cw, ch);
            }
             
            g.clipRect(vx, vy, 21, 22);
            // The sheet has 24 px cells, four per row, and each is shown through a 21 by 22
            // window.
            g.drawImage(bricks, vx - 24 * (v % 4), vy - 24 * (v / 4), Graphics.TOP | Graphics.LEFT);
            g.setClip(cx, cy, cw, ch);
        }
        } catch (Exception e){
        }
    }
    void clearNext(){
        for(int dx = 0;dx < cells.length;dx ++)
            for(int dy = 0;dy < cells[0].length;dy ++)
                for(int dz = 0;dz < cells[0][0].length;dz ++)
                    next[dx][dy][dz] = -1;
    }
    public void loadLevel(int id){
        byte[] level = levels[id];
        clearNext();
        for(int dv = 0;dv < level.length;dv += 3){
            byte z = level[dv + 2];
            // A set top bit makes the stored value negative: 0x83 becomes -3.
            if ((z & 0x80) != 0){
                z = (byte)-(z & 0x7f);
            }
                // The first byte packs x in its low nibble and y in its high nibble, so 0x25, 4, 7
                // sets next[5][2][4] to 7.
                next[level[dv] & 15][level[dv] >> 4][level[dv + 1]] = z;
        }
    }
    void loadData()
    throws Exception {
        Class c = Class.forName("java.io.InputStream");
        InputStream is = c.getResourceAsStream("/v.dat");
        DataInputStream js = new DataInputStream(is);
        // Each count and length is one byte, so at most 255 levels and 255 bytes per level;
        // readFully fills each buffer even where a single read would fill it only partly.
        int l = is.read();
        levels = new byte[l][];
        for(int n = 0;n < levels.length;n ++){
            l = is.read();
            levels[n] = new byte[l];
            js.readFully(levels[n]);            
        }
        GameCanvas.levelData = new byte[3 * is.read()];
        js.readFully(GameCanvas.levelData);
        int n = is.read();
        GameCanvas.levelLinks = new int[n][];
        // Link lists are filled from the last list down, and each list's ints are filled from its
        // last index down.
        while(--n >= 0){
            l = js.readByte();
            GameCanvas.levelLinks[n] = new int[l];
            while(l > 0)
                GameCanvas.levelLinks[n][--l] = js.readInt();
        }
        js.close();
    }
}
