package net.dalremex.midp.bobby;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import net.dalremex.midp.arch.App;

/**
 * A counter showing value / unit in its count of digits. Its image is a column of 8 px cells: the
 * digits 0 to 9 from the top, and at y 112 the cell of the box that GameCanvas.drawHud draws.
 */
public class TimerBar extends net.dalremex.midp.game.Layer {
    Image image;
    int digits, unit, value;

    public TimerBar(int digits, int unit) throws IOException {
        this.digits = digits;
        this.unit = unit;
        image = App.loadImage("/digits");
    }
    public void setValue(int value){
        this.value = value;
    }
    public void paint(Graphics g){
        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        // Value 12345 with unit 1000 and 3 digits shows 012; higher digits are dropped, so 1234
        // units show 234.
        int n = value / unit;
        // The rightmost digit comes first: d counts down as n loses its last digit.
        for (int d = digits; --d >= 0; n /= 10){
            g.clipRect(getX() + 8 * d, getY(), 8, 8);
            g.drawImage(image, getX() + 8 * d, getY() - 8 * (n % 10), Graphics.TOP | Graphics.LEFT);
            g.setClip(cx, cy, cw, ch);
        }
    }
}
