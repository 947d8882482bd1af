package net.dalremex.midp.bobby;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.LinkedList;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * The tests' phone: starts the MIDlet Bobby in MicroEmulator's headless device, loaded by the
 * emulator's MIDlet class loader, presses its keys and menu entries as a player does, and reads
 * the game's fields by reflection.
 */
class Phone {
    final MIDlet midlet;
    final Object game;
    /**
     * The pixels of the last 64 frames painted; MicroEmulator goes on painting through the display
     * component of the first emulator started in the JVM, so all phones share it.
     */
    static final LinkedList<int[]> frames = new LinkedList<>();

    Phone() throws Exception {
        // The MIDlet of an earlier phone, so the wait below takes only the new one.
        MIDlet before = MIDletBridge.getCurrentMIDlet();
        // Runs the emulator on a daemon thread, which cannot keep the JVM running after the tests.
        Thread host = new Thread(() -> Headless.main(new String[] {
            "--rms", "memory", "--appclasspath", "target/classes", "net.dalremex.midp.bobby.Bobby"}));
        host.setDaemon(true);
        host.start();
        midlet = until(() -> {
            MIDlet m = MIDletBridge.getCurrentMIDlet();
            // Matched by simple name because the emulator's class loader gives Bobby a class other
            // than the test's own.
            return m != before && m != null && m.getClass().getSimpleName().equals("Bobby") ? m : null;
        });
        // A new phone holds no record store: the emulator keeps them in memory from MIDlet to MIDlet.
        for (String store : RecordStore.listRecordStores() == null ? new String[0] : RecordStore.listRecordStores())
            RecordStore.deleteRecordStore(store);
        ((EmulatorContext)get(MIDletBridge.getMicroEmulator(), "emulatorContext")).getDisplayComponent()
            .addDisplayRepaintListener(image -> {
                synchronized (frames){
                    // 176 by 220 px, the screen size that rgb and its offsets assume.
                    frames.add(((BufferedImage)((J2SEMutableImage)image).getImage()).getRGB(0, 0, 176, 220, null, 0, 176));
                    // Past 64 the oldest frame goes, so showed looks only at recent frames.
                    if (frames.size() > 64)
                        frames.removeFirst();
                }
            });
        synchronized (frames){
            // Frames painted before this phone's round are dropped.
            frames.clear();
        }
        // game is set some time after the MIDlet starts, so it is waited for.
        game = until(() -> get(midlet, "game"));
        // The round has begun once the intro has rolled Bobby in and he has come to rest.
        until(() -> (Integer)get(game, "loadProgress") == 1000 && (Integer)get(game, "frame") > 8
            && (Integer)get(player(), "velX") == 0);
    }

    DisplayAccess display(){
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }
    Displayable current(){
        return display().getCurrent();
    }
    /** Presses a key and lets it go after ms; 0 holds it. */
    void key(int code, long ms) throws Exception {
        display().keyPressed(code);
        if (ms > 0){
            Thread.sleep(ms);
            display().keyReleased(code);
        }
        // 50 ms after every key gives the game loop time to see it.
        Thread.sleep(50);
    }
    /** Holds the key of a game action (Canvas.UP, DOWN, LEFT, RIGHT) for ms. */
    void walk(int action, long ms) throws Exception {
        // Key codes of game actions depend on the device, so they come from the canvas.
        key(((Canvas)game).getKeyCode(action), ms);
    }
    /** Holds the key of a game action until the check holds. */
    void walkUntil(int action, Callable<Boolean> check) throws Exception {
        int code = ((Canvas)game).getKeyCode(action);
        display().keyPressed(code);
        until(check);
        display().keyReleased(code);
    }
    /** Holds the key of a game action until Bobby has entered another level. */
    void walkOff(int action) throws Exception {
        int from = levelId();
        walkUntil(action, () -> levelId() != from);
    }
    /** Opens the menu with #, selects the entry with that text and runs it. */
    void menu(String entry) throws Exception {
        // A 1 ms press of #, which opens the menu.
        key('#', 1);
        List menu = (List)until(() -> current() instanceof List ? current() : null);
        for (int i = 0; i < menu.size(); i++)
            if (menu.getString(i).equals(entry)){
                menu.setSelectedIndex(i, true);
                // Selecting alone runs nothing; SELECT_COMMAND reaches the list's listener as a
                // real choice would.
                display().commandAction(List.SELECT_COMMAND, menu);
                Thread.sleep(100);
                return;
            }
        throw new AssertionError("no menu entry " + entry);
    }
    void command(Command c) throws Exception {
        display().commandAction(c, current());
        Thread.sleep(100);
    }

    /** Whether one of the last frames passes the check, which gets its pixels. */
    boolean showed(Predicate<int[]> check){
        synchronized (frames){
            // Locked because the repaint listener adds frames from the emulator's thread.
            return frames.stream().anyMatch(check);
        }
    }
    /** Where a message line (canvas rows 9 to 20) starts in that colour, or -1 where there is none. */
    static int textLeft(int[] pixels, int colour){
        // Columns run left to right, so the leftmost column with that colour wins; only x from 0
        // to 127 is searched.
        for (int x = 0; x < 128; x++)
            for (int y = 9; y <= 20; y++)
                if (rgb(pixels, x, y) == colour)
                    return x;
        return -1;
    }
    /** The RGB colour at x, y of the canvas in a frame's pixels; the canvas starts 22 px down. */
    static int rgb(int[] pixels, int x, int y){
        // Canvas 124, 4 is pixel (4 + 22) * 176 + 124 = 4700; the mask drops the alpha.
        return pixels[(y + 22) * 176 + x] & 0xffffff;
    }
    /** The first actor of that class in drawOrder, or null. */
    Object actor(String kind) throws Exception {
        // drawOrder may hold null slots; the class is matched by simple name because of the
        // emulator's class loader.
        for (Object a : (Object[])get(game, "drawOrder"))
            if (a != null && a.getClass().getSimpleName().equals(kind))
                return a;
        return null;
    }
    Object player() throws Exception {
        return get(game, "player");
    }
    int levelId() throws Exception {
        return (Integer)get(get(game, "currentLevel"), "levelId");
    }
    long timeLeft() throws Exception {
        // endTime is the wall-clock time in ms at which the round ends.
        return (Long)get(game, "endTime") - System.currentTimeMillis();
    }

    static int num(Object o, String name) throws Exception {
        // For int fields only; a field of another type throws ClassCastException.
        return (Integer)get(o, name);
    }
    static Object get(Object o, String name) throws Exception {
        return field(o, name).get(o);
    }
    static void set(Object o, String name, Object value) throws Exception {
        field(o, name).set(o, value);
    }
    static Object call(Object o, String name, Object... args) throws Exception {
        // Climbs the superclasses to reach inherited private members; a name found nowhere ends in
        // a NullPointerException after Object.
        for (Class c = o.getClass(); ; c = c.getSuperclass())
            for (Method m : c.getDeclaredMethods())
                if (m.getName().equals(name) && m.getParameterCount() == args.length){
                    m.setAccessible(true);
                    return m.invoke(o, args);
                }
    }
    static Field field(Object o, String name) throws Exception {
        for (Class c = o.getClass(); ; c = c.getSuperclass())
            for (Field f : c.getDeclaredFields())
                if (f.getName().equals(name)){
                    // setAccessible lets reflection read and write private and package fields.
                    f.setAccessible(true);
                    return f;
                }
    }
    /** Waits up to 10 s for the check to give true or something other than null. */
    static <T> T until(Callable<T> check) throws Exception {
        // Polls every 20 ms for 10 s; an exception thrown by the check ends the wait at once.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)){
            T t = check.call();
            // Boolean.FALSE counts as not yet, so one method serves both checks and lookups.
            if (t != null && !Boolean.FALSE.equals(t))
                return t;
        }
        throw new AssertionError("timed out");
    }
}
