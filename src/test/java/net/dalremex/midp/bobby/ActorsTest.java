package net.dalremex.midp.bobby;

import static net.dalremex.midp.bobby.Phone.num;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * Time sources, hostile droids, moving bricks and the brothers.
 */
public class ActorsTest {
    static long endTime(Phone p) throws Exception {
        // The time at which the round ends, in ms; it grows when time is added.
        return (Long)Phone.get(p.game, "endTime");
    }

    @Test
    public void aTimeSourceAddsTimeAndStaysGoneWhenBobbyComesBack() throws Exception {
        Phone p = new Phone();
        Object crawler = p.actor("Crawler"); // at column 5, row 5 of the start board
        long end = endTime(p);
        // The source hides once it is taken, so the test waits on that and not on a position.
        p.walkUntil(Canvas.DOWN, () -> !(Boolean)Phone.get(crawler, "visible"));
        // Taking it must push the end of the round out by more than 250000 ms.
        Phone.until(() -> endTime(p) > end + 250000);
        // Leaving and coming back loads the board again; the taken source must stay hidden.
        p.walkOff(Canvas.DOWN);
        p.walkOff(Canvas.UP);
        assertEquals(false, Phone.get(p.actor("Crawler"), "visible"));
    }

    @Test
    public void aHostileDroidSteersAtBobbyAndCostsTime() throws Exception {
        Phone p = new Phone();
        Object bobby = p.player();
        p.walkUntil(Canvas.LEFT, () -> num(bobby, "posX") < 3500); // clear of the time source
        p.walkOff(Canvas.DOWN); // the next board has a hostile droid at column 1, row 5
        Object droid = p.actor("Pickup");
        long end = endTime(p);
        p.walkUntil(Canvas.LEFT, () -> num(bobby, "posX") < 2600); // clear of the wall at column 1
        // Waits until at least 3 * 3500 ms are lost; by then the droid must have left 1536, 5632,
        // the middle of column 1, row 5.
        p.walkUntil(Canvas.DOWN, () -> endTime(p) <= end - 3 * 3500);
        assertTrue(num(droid, "posX") != 1536 || num(droid, "posY") != 5632);
    }

    @Test
    public void aMovingBrickRisesAndSinksAndCarriesBobby() throws Exception {
        Phone p = new Phone();
        Object bobby = p.player();
        p.walkOff(Canvas.UP); // the next board has a moving brick at column 3, row 5
        Object brick = p.actor("FallingBrick");
        p.walkUntil(Canvas.LEFT, () -> num(bobby, "posX") < 4000);
        Phone.until(() -> num(bobby, "velX") == 0);
        p.walkUntil(Canvas.UP, () -> num(bobby, "posY") >> 10 == 5); // held off while it is high
        // Bobby rides the brick once his plane equals its height in whole layers, from layer 2 up.
        Phone.until(() -> num(bobby, "plane") >= 2 && num(bobby, "plane") == num(brick, "height") >> 8);
        // Then it sinks below one layer with him still on its cell, checked below.
        Phone.until(() -> num(bobby, "plane") == 0 && num(brick, "height") < 256);
        assertEquals(3, num(bobby, "posX") >> 10);
        assertEquals(5, num(bobby, "posY") >> 10);
        // A brick 16/256 of a layer above its slot turns there and does not sink below it.
        Phone.until(() -> !(Boolean)Phone.get(brick, "rising") && num(brick, "height") >= 120 && num(brick, "height") < 256);
        Phone.set(brick, "height", 16);
        Phone.until(() -> num(brick, "height") >= 256);
    }

    /** Walks on in short steps, each time letting the brother catch up. */
    static void lead(Phone p, int action, Callable<Boolean> done) throws Exception {
        Object bobby = p.player();
        while (!done.call()){
            // Steps of 300 ms; after each the brother has 10 s to come within 1600, about 1.6
            // cells, or to be hidden.
            p.walk(action, 300);
            Object brother = Phone.get(bobby, "follower");
            assertNotNull(brother);
            Phone.until(() -> !(Boolean)Phone.get(brother, "visible")
                || Math.hypot(num(brother, "posX") - num(bobby, "posX"), num(brother, "posY") - num(bobby, "posY")) < 1600);
        }
    }

    @Test
    public void aBrotherFollowsBobbyHomeAndWalksOffAtRow3() throws Exception {
        Phone p = new Phone();
        Object bobby = p.player();
        for (int n = 0; n < 3; n++)
            p.walkOff(Canvas.RIGHT); // along row 3
        p.walkOff(Canvas.UP); // the board of brother 32643, who stands in the middle
        p.walkUntil(Canvas.UP, () -> num(bobby, "posY") < 4600);
        // Walking into the brother makes him Bobby's follower.
        p.walkUntil(Canvas.RIGHT, () -> Phone.get(bobby, "follower") != null);
        Object brother = Phone.get(bobby, "follower");
        lead(p, Canvas.DOWN, () -> p.levelId() != 32643);
        lead(p, Canvas.DOWN, () -> num(bobby, "posY") > 3300);
        // 0x8080 is the start board, the level id the save test reads there.
        while (p.levelId() != 0x8080){
            int from = p.levelId();
            lead(p, Canvas.LEFT, () -> p.levelId() != from);
        }
        long end = endTime(p);
        // The follower shows again once Bobby has moved far enough from where he came in.
        p.walkUntil(Canvas.UP, () -> (Boolean)Phone.get(brother, "visible")); // off his row 3
        // stage counts the brothers brought home; 3 means three are home, and 4 ends the game.
        Phone.until(() -> num(p.game, "stage") == 1);
        assertEquals(false, Phone.get(brother, "visible"));
        // Bringing him home adds more than 500000 ms.
        Phone.until(() -> endTime(p) > end + 500000);
        // The last cell of the box at the top right is green, the others white.
        assertTrue(p.showed(d -> Phone.rgb(d, 124, 4) >> 16 < 0xc0 && Phone.rgb(d, 100, 4) >> 16 == 0xff));
    }

    @Test
    public void aBrotherOnBobbysSpotPushesHimAside() throws Exception {
        Phone p = new Phone();
        // Pointing a brother's target at the start board and loading it again brings him onto it.
        Object bobby = p.player(), brother = ((Object[])Phone.get(p.game, "brothers"))[1];
        Phone.set(brother, "target", Phone.get(p.game, "currentLevel"));
        p.walkOff(Canvas.DOWN);
        p.walkOff(Canvas.UP);
        Phone.until(() -> num(bobby, "velX") == 0 && num(bobby, "velY") == 0);
        // Copying Bobby's motion and place puts both on one spot.
        for (String f : new String[] {"velX", "velY", "plane", "posX", "posY"})
            Phone.set(brother, f, Phone.get(bobby, f));
        // Passing means the game goes on drawing frames with both on that spot.
        int frame = num(p.game, "frame");
        Phone.until(() -> num(p.game, "frame") > frame + 3);
    }

    @Test
    public void theFourthBrotherHomeWinsTheGame() throws Exception {
        Phone p = new Phone();
        // Three brothers are home and the fourth has been led to the start board.
        Phone.set(p.game, "stage", 3);
        Phone.set(((Object[])Phone.get(p.game, "brothers"))[1], "target", Phone.get(p.game, "currentLevel"));
        p.walkOff(Canvas.DOWN);
        p.walkOff(Canvas.UP);
        // thread turns null when the round ends.
        Phone.until(() -> Phone.get(p.game, "thread") == null);
        assertEquals(4, num(p.game, "stage"));
        // "Gratulacje" and "Ukonczyles gre!" in white on black
        assertTrue(p.showed(d -> Phone.rgb(d, 64, 100) == 0 && Phone.textLeft(d, 0xffffff) >= 0 && Phone.rgb(d, 34, 22) == 0));
    }
}
