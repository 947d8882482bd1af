/*
 * Tests for the game's menu, run through a fresh Phone each time: a test opens entries with
 * Phone.menu or sends commands with Phone.command, waits with Phone.until, and reads the game's
 * fields by reflection. Saves go to the record store "pause" in the emulator's memory, which
 * saved() reads back. Each Phone deletes the stores before it starts, so no test sees another
 * test's save.
 */
package net.dalremex.midp.bobby;

import static net.dalremex.midp.bobby.Phone.num;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.PrintStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The menu, its info pages, the Wibrator switch, saving, loading and leaving.
 */
public class MenuTest {
    /** "Powrot" of the menu (made once a device runs). */
    static Command back(){
        return new Command("Powrot", Command.CANCEL, 1);
    }

    /**
     * The save's first record (time left, stage, level, then Bobby's state, posX and posY) once
     * both records are written, else null.
     */
    static DataInputStream saved() throws Exception {
        // listRecordStores gives null while no store exists, and opening "pause" without creating
        // it would throw, so a poll that comes too early gets null instead.
        if (RecordStore.listRecordStores() == null)
            return null;
        // The false flag means that reading the save never creates the store.
        RecordStore rs = RecordStore.openRecordStore("pause", false);
        try {
            // MIDP record ids start at 1. While the second record is still missing the save is
            // unfinished, and null keeps Phone.until polling.
            return rs.getNumRecords() < 2 ? null : new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
        } finally {
            // Closing runs even when getRecord throws, so the next poll can open the store again.
            rs.closeRecordStore();
        }
    }
    /** Whether a jump makes the device play a tone; here, with no sound device, it says so on System.err. */
    static boolean buzzes(Phone p) throws Exception {
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        PrintStream before = System.err;
        // The stream flushes automatically, so everything printed during the key press reaches the
        // buffer before it is read.
        System.setErr(new PrintStream(err, true));
        try {
            p.key('9', 1);
            // Gives the game's thread time to act on the jump before System.err is put back.
            Thread.sleep(300);
        } finally {
            System.setErr(before);
        }
        return err.toString().contains("Manager.playTone");
    }

    @Test
    public void theMenuOpensGoesBackAndStartsANewRound() throws Exception {
        Phone p = new Phone();
        p.command((Command)Phone.get(p.midlet, "menuCommand"));
        assertEquals("Menu gry", p.current().getTitle());
        p.command(back());
        assertSame(p.game, p.current());
        // Moves Bobby off the start, so that the check below that posY is 3584 (3 * 1024 + 512,
        // the middle of row 3) shows that the new round really reset him.
        p.walk(Canvas.UP, 1500);
        long left = p.timeLeft();
        p.menu("Nowa gra");
        Phone.until(() -> p.showed(d -> Phone.textLeft(d, 0xffffff) < 40 && Phone.rgb(d, 34, 22) == 0xffffff)); // "Wczytywanie..."
        // A full new clock must exceed the time left after the walk by more than a second.
        Phone.until(() -> num(p.game, "loadProgress") == 1000 && p.timeLeft() > left + 1000);
        assertEquals(3584, num(p.player(), "posY"));
        // Once a round has ended, any key opens the menu.
        Phone.set(p.game, "endTime", System.currentTimeMillis());
        // With endTime set to now, the time has run out; the game's loop thread ends and the field
        // becomes null.
        Phone.until(() -> Phone.get(p.game, "thread") == null);
        p.key('5', 1);
        assertTrue(p.current() instanceof List);
    }

    @Test
    public void theInfoPagesOpenWithTheirTextsAndGoBack() throws Exception {
        Phone p = new Phone();
        for (String page : new String[] {"Instrukcja", "O grze"}){
            p.menu(page);
            Form form = (Form)p.current();
            assertEquals(page, form.getTitle());
            String text = ((StringItem)form.get(0)).getText();
            assertTrue(text.contains(page.equals("O grze") ? "(c)2003" : "2 - prawo-gora"));
            // The info pages go back through a BACK command of priority 2, not the CANCEL one that
            // back() makes.
            p.command(new Command("Powrot", Command.BACK, 2));
            assertTrue(p.current() instanceof List);
        }
    }

    @Test
    public void theWibratorSwitchTogglesItsLineAndTheBuzz() throws Exception {
        Phone p = new Phone();
        assertFalse(buzzes(p));
        p.menu("Wibrator: -");
        // The Wibrator entry is item 4 of the menu list, and its label shows the current setting.
        assertEquals("Wibrator: +", ((List)p.current()).getString(4));
        p.command(back());
        assertTrue(buzzes(p));
        p.menu("Wibrator: +");
        assertEquals("Wibrator: -", ((List)p.current()).getString(4));
        p.command(back());
        assertFalse(buzzes(p));
    }

    @Test
    public void savingWritesTheRoundAndPlayGoesOnWithTheSameTimeLeft() throws Exception {
        Phone p = new Phone();
        // Both are read together, so the expected time left later is left minus the elapsed time,
        // within 1000 ms.
        long left = p.timeLeft(), at = System.currentTimeMillis();
        p.menu("Zapisz gre");
        Phone.until(() -> saved() != null && num(p.game, "mode") == 0);
        assertTrue(p.showed(d -> Phone.textLeft(d, 0xffffff) > 40 && Phone.rgb(d, 64, 100) == 0)); // "Zapis..."
        DataInputStream save = saved();
        assertEquals(left, save.readLong(), 1000);
        save.readInt();
        assertEquals(0x8080, save.readInt());
        // Skips Bobby's state to reach posX.
        save.readInt();
        assertEquals(num(p.player(), "posX"), save.readInt());
        assertSame(p.game, p.current());
        // The clock ran on during the save: it neither stopped nor jumped.
        assertEquals(left - (System.currentTimeMillis() - at), p.timeLeft(), 1000);
        // Key 7 saves as well.
        p.walk(Canvas.DOWN, 500);
        // Bobby must stand still, or posY would change after key 7 saves it.
        Phone.until(() -> num(p.player(), "velY") == 0);
        p.key('7', 1);
        Phone.until(() -> {
            DataInputStream again = saved();
            if (again == null)
                return false;
            again.readLong();
            // Skips stage, level, state and posX to reach posY.
            for (int n = 0; n < 4; n++)
                again.readInt();
            // Holds only once the key 7 save has overwritten the first save's posY.
            return again.readInt() == num(p.player(), "posY");
        });
    }

    @Test
    public void loadingRestoresTheSavedRoundAndWithNoSaveLeavesPlayAsItWas() throws Exception {
        Phone p = new Phone();
        p.menu("Wczytaj gre");
        Phone.until(() -> RecordStore.listRecordStores() != null && num(p.game, "mode") == 0); // looked, found none
        Object bobby = p.player();
        int y = num(bobby, "posY");
        p.walk(Canvas.DOWN, 500);
        assertTrue(num(bobby, "posY") > y);
        // Bobby takes the time source at column 5, row 5, goes on to the next board and saves there.
        Object crawler = p.actor("Crawler");
        p.walkUntil(Canvas.DOWN, () -> !(Boolean)Phone.get(crawler, "visible"));
        p.walkOff(Canvas.DOWN);
        // Waits until the time source's bonus is nearly all on the clock and Bobby has stopped, so
        // the saved time and position no longer change.
        Phone.until(() -> Math.abs((Long)Phone.get(bobby, "timeDelta")) < 13100 && num(bobby, "velY") == 0);
        p.menu("Zapisz gre");
        Phone.until(() -> saved() != null && num(p.game, "mode") == 0);
        long left = saved().readLong();
        int x = num(bobby, "posX");
        p.menu("Nowa gra");
        // A new game builds a new Player, so the old reference tells when the reset is done.
        Phone.until(() -> p.player() != bobby && num(p.game, "loadProgress") == 1000);
        p.menu("Wczytaj gre");
        // The board below the start is 0x8080 + 256 = 0x8180, since walking off the bottom row
        // adds 256.
        Phone.until(() -> p.levelId() == 0x8180 && num(p.game, "mode") == 0);
        assertEquals(x, num(p.player(), "posX"));
        assertEquals(left, p.timeLeft(), 1000);
        p.walkOff(Canvas.UP);
        // The time source taken before the save stays gone after the load.
        assertEquals(false, Phone.get(p.actor("Crawler"), "visible"));
    }

    @Test
    public void leavingSavesTheRoundAndClosesTheMidlet() throws Exception {
        // Covers both ways out: the menu entry and the MIDlet's exit command.
        for (String way : new String[] {"Koniec", "exitCommand"}){
            Phone p = new Phone();
            if (way.equals("Koniec"))
                p.menu(way);
            else
                p.command((Command)Phone.get(p.midlet, way));
            // The emulator's current MIDlet changes once this one has been destroyed.
            Phone.until(() -> MIDletBridge.getCurrentMIDlet() != p.midlet);
            assertNull(Phone.get(p.midlet, "game"));
            // Leaving writes both records of the save.
            assertEquals(2, RecordStore.openRecordStore("pause", false).getNumRecords());
            assertEquals(false, Phone.get(p.game, "soundOn")); // leaving is no Wibrator switch
        }
    }
}
