package net.dalremex.midp.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A layer showing one frame of an image cut into frames, row by row.
 */
public class Sprite extends Layer {
    Image image;
    int frameWidth, frameHeight;
    /**
     * A one-entry sequence showing frame 0 until setFrameSequence is called.
     */
    int[] sequence = new int[1];
    int frame;

    public Sprite(Image image, int frameWidth, int frameHeight){
        this.image = image;
        this.frameWidth = frameWidth;
        this.frameHeight = frameHeight;
    }
    /**
     * The array is kept, not copied, so a change to it shows at the next paint.
     */
    public void setFrameSequence(int[] sequence){
        this.sequence = sequence;
        frame = 0;
    }
    public void nextFrame(){ frame = (frame + 1) % sequence.length; }
    /**
     * The index is into the frame sequence.
     */
    public void setFrame(int index){ frame = index; }
    public void moveTo(int x, int y){ setPosition(x, y); }
    public void paint(Graphics g){
        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        // Frames run row by row: with 4 columns, frame 6 is at column 2 of row 1.
        int f = sequence[frame], columns = image.getWidth() / frameWidth;
        g.clipRect(getX(), getY(), frameWidth, frameHeight);
        // The whole image is drawn shifted so the frame sits at x, y; the clip hides the rest.
        g.drawImage(image, getX() - frameWidth * (f % columns), getY() - frameHeight * (f / columns), Graphics.TOP | Graphics.LEFT);
        g.setClip(cx, cy, cw, ch);
    }
}
