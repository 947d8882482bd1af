package net.dalremex.midp.arch;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.midlet.MIDlet;

public abstract class BaseCanvas extends Canvas {
    /**
     * Copied once at construction; a later change to App.midlet does not reach a canvas that
     * already exists.
     */
    protected MIDlet midlet = App.midlet;

    public static Image loadImage(String name) throws IOException {
        return App.loadImage(name);
    }
    public static void sleep(long ms){
        // An interrupt only cuts the sleep short, and its flag is not set again.
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e){
        }
    }
    /**
     * Buzzes the note (MIDI numbering) for duration ms; a device that cannot play it stays silent
     * and the game goes on.
     */
    public static void playTone(int note, int duration){
        try {
            Manager.playTone(note, duration, 100);
        } catch (Exception e){
        }
    }
}
