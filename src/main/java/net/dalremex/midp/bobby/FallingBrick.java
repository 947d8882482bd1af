/*
 * Moves one brick up and down within a board column. Each update clears the board slot it held,
 * steps its height by 60, writes 32 into the new slot and moves the sprite to match, carrying
 * along a player who stands on that slot. paint draws a backdrop patch, then the sprite, then
 * repaints the board cells from the brick's diagonal onward so they overlap it.
 */
package net.dalremex.midp.bobby;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class FallingBrick extends net.dalremex.midp.game.Sprite implements Actor {
    boolean rising = false;
    int owner;
    public int getOwner(){ return owner; }
    public void setOwner(int val){ owner = val; }
    public int key(){ return ((slot + (col + row) - 1) << 10) + (height << 2); }
    public void decode(int data){
        // Bits 12-15 give the column, 8-11 the row, 4-7 the slot, 20-23 the maximum height and
        // 16-19 the starting height; bits 24 and up give the frame.
        setPosition((data >> 12) & 0xf, (data >> 8) & 0xf, (data >> 4) & 0xf, (data >> 20) & 0xf, (data >> 16) & 0xf);
        setVisible(true);
        frames[0] = (data >> 24);
    }
    public FallingBrick(Image b){
        super(b, 24, 24);
        setFrameSequence(frames);
    }
    public int col, row, slot, maxHeight, height;
    int frames[] = new int[1];
    void setPosition(int col, int row, int slot, int maxHeight, int height){
        this.col = col;
        this.row = row;
        this.slot = slot;
        this.maxHeight = maxHeight;
        // height counts in 1/256 of a slot, so the 4-bit value arrives in steps of 16.
        this.height = height << 4;       
    }
    public void update(Player player){
        /* free the old cell, move the brick and mark the new cell */
        GameCanvas.board.cells[col][row][slot + (height >> 8)] = -1;
        int screenX = 54 + (col - row) * 10;
        int screenY = - (height * 5 >> 8) + (col + row + 11 - slot) * 5;        
        if (player.posX >> 10 == col && (player.posY >> 10) == row && player.plane == slot + (height >> 8)){
            player.moveBy(0, -((height * 5 >> 8) % 5));
            player.state = 7;
        }        
        // The brick turns at both ends. With maxHeight 2, starting from 0, it takes 13 steps of 60
        // to reach 780, then falls back until it is below 60.
        if (height < 60)
            rising = true;
        if (height >> 8 > maxHeight)
            rising = false;
        height += rising ? 60 : -60;
        GameCanvas.board.cells[col][row][slot + (height >> 8)] = 32;
        moveTo(screenX, screenY);
    }
    public void paint(Graphics g){
    	if (GameCanvas.board.backdrop != null){
    		int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();    		
 			g.clipRect(getX() + 2, getY() + 2, 19, 14);
 			g.drawImage(GameCanvas.board.backdrop, getX() + 2, getY() + 2, Graphics.TOP | Graphics.LEFT);
 			g.setClip(cx, cy, cw, ch);
    	}
    	super.paint(g);
        if (slot < 10 && slot >= 0){
            int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
			g.setClip(getX(), getY(), 21 + 1, 22 + 1 );
            // Frame 0 starts the repaint one slot lower.
            GameCanvas.board.paintDiagonal(g, col, row, slot - (frames[0] != 0 ? 0 : 1));
			g.setClip(cx, cy, cw, ch);
        }
    }
}
