package net.dalremex.midp.arch;

import java.io.IOException;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * What the game's classes share: the running MIDlet and its images.
 */
public class App {
    /**
     * Each BaseCanvas copies this when it is built, so set it before creating any canvas.
     */
    public static MIDlet midlet;

    /**
     * Names come without an ending; each image is a PNG file under that name.
     */
    public static Image loadImage(String name) throws IOException {
        return Image.createImage(name + ".png");
    }
}
