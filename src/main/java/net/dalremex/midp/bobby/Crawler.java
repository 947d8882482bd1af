/*
 * Animates a pickup that stands on one board cell. When the player comes close on the same layer,
 * it hides the pickup and lowers the player's timeDelta by 292000.
 */
package net.dalremex.midp.bobby;

import javax.microedition.lcdui.Image;

public class Crawler extends net.dalremex.midp.game.Sprite implements Actor {
    public static final int[] FRAMES =  new int[]{ 20, 21, 22, 23, 32, 33, 34, 35 };
	private static final int	SIZE	= 16;

	static int n = 0;
    int owner;
    public int getOwner(){ return owner; }
    public void setOwner(int val){ owner = val; }
    public int key(){ return (layer + col + row) << 10; }
    /**
     * Bits 12-15, 8-11 and 4-7 give column, row and layer. Any non-zero value in bits 16-19 hides
     * the sprite.
     */
    public void decode(int data){
        setCell((data >> 12) & 0x0f,(data >> 8) & 0x0f, (data >> 4) & 0x0f);
        setVisible(((data >> 16) & 0x0f) == 0);
    }

    int col, row, layer;
    public Crawler(Image b, int col, int row, int layer){
        super(b, Crawler.SIZE, Crawler.SIZE);
        setFrameSequence(FRAMES);
        setVisible(true);
        setCell(col, row, layer);        
    }
    void setCell(int col, int row, int layer){
        this.col = col;
        this.row = row;
        this.layer = layer;
        moveTo(58 + (this.col - this.row) * 10, -6 + (this.col + this.row + 11 - this.layer) * 5);
    }
    public void update(Player p){
        if (!isVisible())
            return;
        nextFrame();
        // Positions are in 1/1024 of a cell, with 512 at the centre. After the shift by 3, a limit
        // of 12000 allows about 109 units of 1/128 cell, which is under one cell.
        int dx = (p.posX - (1024 * col + 512)) >> 3;
        int dy = (p.posY - (1024 * row + 512)) >> 3;
        if (p.plane == layer && dx * dx + dy * dy <= 12000){
            setVisible(false); /* dead :) */
            p.timeDelta -= 292 * 1000l;
            return;
        }
    }

}
