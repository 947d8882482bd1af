/*
 * Plays short game rounds through the Phone harness: each test builds a fresh Phone, steers it
 * with keys and timed walks, and reads or writes game and player fields by name. Where timing
 * varies, tests wait on a condition with Phone.until instead of sleeping a fixed time. Several
 * tests rewrite internal state, such as the level links, the current level or the end time, to
 * reach cases the start board does not give on its own.
 */
package net.dalremex.midp.bobby;

import static net.dalremex.midp.bobby.Phone.num;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The start, walking, the jump, the boards, the clock and the debug keys.
 */
public class PlayTest {
    @Test
    public void startsARoundOnTheStartBoardWithTenMinutes() throws Exception {
        Phone p = new Phone();
        assertSame(p.game, p.current());
        assertNull(Phone.get(p.midlet, "canvas")); // the splash, let go once the game loads
        assertEquals(0x8080, p.levelId());
        // Ten minutes is 600000 ms; the window allows up to 10 s already spent and up to 1100 ms
        // above.
        assertTrue(p.timeLeft() > 590000 && p.timeLeft() <= 601100);
        Object bobby = p.player();
        assertEquals(true, Phone.get(bobby, "visible"));
        // The point 8 pixels in from the player's x and y is sampled; the check passes once a
        // shown frame has that colour there.
        int x = num(bobby, "x") + 8, y = num(bobby, "y") + 8;
        Phone.until(() -> p.showed(d -> Phone.rgb(d, x, y) == 0xffa000)); // drawn over the board, in the colour of /ball
        // Paused and resumed, the MIDlet goes on with the same round.
        MIDletBridge.getMIDletAccess(p.midlet).pauseApp();
        // Pausing and then starting again must keep the same game object, not build a new round.
        MIDletBridge.getMIDletAccess(p.midlet).startApp();
        assertSame(p.game, Phone.get(p.midlet, "game"));
        assertSame(p.game, p.current());
    }

    @Test
    public void walksAsTheInstructionsSayStandsOnBricksAndIsStoppedByAWall() throws Exception {
        Phone p = new Phone();
        Object bobby = p.player();
        // The intro leaves him in column 5; the start board has a step one high at column 5,
        // row 1, and a wall two high at column 6, row 0.
        p.walkUntil(Canvas.UP, () -> num(bobby, "plane") == 1);
        p.walkUntil(Canvas.UP, () -> num(bobby, "posY") < 1024);
        // Walking right starts only after he is back on plane 0 with counter 0.
        Phone.until(() -> num(bobby, "plane") == 0 && num(bobby, "counter") == 0);
        p.walk(Canvas.RIGHT, 1500);
        // posX >> 10 is the column, since a column is 1024 units; staying in column 5 means the
        // wall in column 6 held him.
        assertEquals(5, num(bobby, "posX") >> 10);
        p.walkUntil(Canvas.DOWN, () -> num(bobby, "posY") > 3 * 1024);
        // right-up, left-down, left-up and right-down on the screen
        int[][] moves = {{Canvas.UP, 1, -1}, {Canvas.DOWN, -1, 1}, {Canvas.LEFT, -1, -1}, {Canvas.RIGHT, 1, 1}};
        for (int[] m : moves){
            // Each move starts from rest, so the measured change comes from that key alone.
            Phone.until(() -> num(bobby, "velX") == 0 && num(bobby, "velY") == 0);
            int x = num(bobby, "x"), y = num(bobby, "y");
            p.walk(m[0], 600);
            // Only the sign is compared, so any distance in the right direction passes.
            assertEquals(m[1], Integer.signum(num(bobby, "x") - x));
            assertEquals(m[2], Integer.signum(num(bobby, "y") - y));
        }
    }

    @Test
    public void key9Jumps() throws Exception {
        Phone p = new Phone();
        Object bobby = p.player();
        int y = num(bobby, "y");
        p.key('9', 1);
        // During the jump counter goes above 256 and y rises by at least 6 pixels; afterwards both
        // return to where they started.
        Phone.until(() -> num(bobby, "counter") > 256 && num(bobby, "y") < y - 5);
        Phone.until(() -> num(bobby, "counter") == 0 && num(bobby, "y") == y);
    }

    @Test
    public void walkingOffAnEdgeEntersTheNeighbouringLevelOrIsHeld() throws Exception {
        Phone p = new Phone();
        Object board = Phone.get(p.game, "board"), backdrop = Phone.get(board, "backdrop");
        p.walkOff(Canvas.DOWN);
        assertEquals(0x8180, p.levelId());
        assertNotNull(p.actor("Pickup"));
        assertNotSame(backdrop, Phone.get(board, "backdrop"));
        // Walking down through the bottom edge puts him in row 0 of the new level.
        assertTrue(num(p.player(), "posY") < 1024);
        p.walkOff(Canvas.UP);
        assertEquals(0x8080, p.levelId());
        // With seven crawlers (in row 6 on layer 5) the board fills all eight drawOrder slots.
        int[][] links = (int[][])Phone.get(p.game, "levelLinks");
        // The entry for 0x8180 is replaced in place, so the next entry into that level loads the
        // seven listed crawlers.
        for (int j = 0; j < links.length; j++)
            if (links[j][0] == 0x8180)
                links[j] = new int[] {0x8180, 0x0652, 0x1652, 0x2652, 0x3652, 0x4652, 0x5652, 0x6652};
        p.walkOff(Canvas.DOWN);
        assertNotNull(((Object[])Phone.get(p.game, "drawOrder"))[7]);
        p.walkOff(Canvas.UP);
        // Four seconds of walking left leaves him in column 0 and on the same level.
        p.walk(Canvas.LEFT, 4000);  // no level lies beyond the left edge of the start board
        assertEquals(0x8080, p.levelId());
        assertEquals(0, num(p.player(), "posX") >> 10);
    }

    @Test
    public void theTwoSpecialJoins() throws Exception {
        Phone p = new Phone();
        Object levels = Phone.get(p.game, "levelTable");
        // currentLevel is set straight from levelTable, so findLevel is tested without walking
        // there.
        Phone.set(p.game, "currentLevel", Phone.call(levels, "get", 35442));
        assertEquals(33407, Phone.get(Phone.call(p.game, "findLevel", -1), "levelId"));
        Phone.set(p.game, "currentLevel", Phone.call(levels, "get", 33407));
        // From the same level the plane picks the join: plane 7 leads to 35442, plane 6 to 33408.
        Phone.set(p.player(), "plane", 7);
        assertEquals(35442, Phone.get(Phone.call(p.game, "findLevel", 1), "levelId"));
        Phone.set(p.player(), "plane", 6);
        assertEquals(33408, Phone.get(Phone.call(p.game, "findLevel", 1), "levelId"));
    }

    @Test
    public void theCounterShowsTheTimeLeftAndTheRoundEndsWhenItRunsOut() throws Exception {
        Phone p = new Phone();
        Object counter = Phone.get(p.game, "timeBar");
        assertEquals(p.timeLeft(), num(counter, "value"), 1000);
        // With endTime one second ahead, the round ends, and the game's thread field becomes null.
        Phone.set(p.game, "endTime", System.currentTimeMillis() + 1000);
        Phone.until(() -> Phone.get(p.game, "thread") == null);
        assertTrue(p.showed(d -> Phone.textLeft(d, 0xff0000) >= 0)); // "KONIEC GRY" in red
    }

    @Test
    public void keys318ThenADigitSwitchTheCounter() throws Exception {
        Phone p = new Phone();
        Object counter = Phone.get(p.game, "timeBar");
        p.key('1', 1);
        // A lone 1 leaves barMode at 0.
        assertEquals(0, num(p.game, "barMode")); // not without 3, 1, 8 first
        for (char k : "3181".toCharArray())
            p.key(k, 1);
        // In mode 1 the bar shows 10000 times fps, for example 200000 at 20 fps.
        Phone.until(() -> num(counter, "value") == 10000 * num(p.game, "fps") && num(p.game, "fps") > 0);
        for (char k : "3182".toCharArray())
            p.key(k, 1);
        // In mode 2 the value drifts more than 5 s away from the time left.
        Phone.until(() -> num(p.game, "barMode") == 2 && Math.abs(num(counter, "value") - p.timeLeft()) > 5000);
        for (char k : "3184".toCharArray())
            p.key(k, 1);
        // In mode 4 value / 1000 is about 10000 + frame − paintTicks, for example 10020 when frame
        // is 500 and paintTicks is 480.
        Phone.until(() -> Math.abs(num(counter, "value") / 1000 - 10000 - num(p.game, "frame") + num(p.game, "paintTicks")) <= 2);
        p.key('0', 1);
        assertEquals(4, num(p.game, "barMode")); // the sequence is entered again for each key
        for (char k : "3180".toCharArray())
            p.key(k, 1);
        // 3180 brings the bar back to the time left, to within one second.
        Phone.until(() -> Math.abs(num(counter, "value") - p.timeLeft()) < 1000);
        for (char k : "3186".toCharArray())
            p.key(k, 1);
        // 3186 sets the player's frame to 24.
        assertEquals(24, num(p.player(), "frame"));
    }
}
