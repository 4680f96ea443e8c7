/*
 * Tests the rescue minigame by calling RescueLevel.tick by hand on the level of a RescueGameCanvas
 * that is built but never shown. Between ticks the tests set public fields of the level and canvas
 * directly: positions, held keys, missile count and strength. Both tests share the static map and
 * level and reset them through prepare and start, so each test sets every field it relies on.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class RescueLevelTest {

    private static RescueGameCanvas map;
    private static RescueLevel level;

    @BeforeClass
    public static void loadLevel() throws Exception {
        Phone phone = Phone.start();
        // The 320 px height fixes the ground, where the trooper stands at 320 - manHeight.
        map = new RescueGameCanvas(phone.midlet, null, new GameContext(), 240, 320);
        map.loadResources();
        level = (RescueLevel) Phone.field(map, "level");
    }

    @Test
    public void hitsTakeShieldsThenTheChopperExplodesAndCrashes() {
        level.prepare(5);
        level.start(5);
        // With one missile, the one that missileAt places in slot 0 is the only threat.
        level.missileCount = 1;
        // The hit box is the 50 px chopper inset by 2 px: a missile at its right edge misses.
        missileAt(level.chopperX + 48, level.chopperY + 20);
        // After the miss the chopper still has its shield. The hit at +47 takes it to 0 without a
        // crash, and a hit with no shields crashes.
        level.tick();
        assertEquals(1, level.shields);
        missileAt(level.chopperX + 47, level.chopperY + 20);
        level.tick();
        assertEquals(0, level.shields);
        assertFalse(level.crashed);
        missileAt(level.chopperX + 20, level.chopperY + 20);
        level.tick();
        assertTrue(level.crashed);
        // The crash tick plus explosionFrames - 1 further ticks still report NONE. Only the next
        // tick reports CRASHED.
        for (int i = 1; i < level.explosionFrames; i++) {
            level.tick();
        }
        assertEquals(RescueLevel.NONE, level.outcome);
        level.tick();
        assertEquals(RescueLevel.CRASHED, level.outcome);
    }

    @Test
    public void pickUpAddsAShieldUpToStrengthAndTheTopRescues() {
        // A strength of 1 stands for the default chopper.
        map.strength = 1;
        level.prepare(5);
        level.start(5);
        level.missileCount = 0;
        assertEquals(0, level.chopperY);
        assertEquals(320 - level.manHeight, level.manY);
        level.downHeld = true;
        level.tick();
        // One tick with down held moves the chopper 4 px.
        assertEquals(4, level.chopperY);
        // Back at the top without the trooper is no rescue.
        level.downHeld = false;
        level.upHeld = true;
        level.tick();
        assertEquals(RescueLevel.NONE, level.outcome);
        // The default chopper already holds its one shield.
        level.chopperX = level.manX;
        level.chopperY = 320;
        // Placing the chopper on the trooper at ground level makes the next tick a pick-up.
        level.tick();
        assertTrue(level.carrying);
        assertEquals(1, level.shields);
        // upHeld is still set, so one tick from 4 px reaches the top while carrying, and that is a
        // rescue.
        level.chopperY = 4;
        level.tick();
        assertEquals(RescueLevel.RESCUED, level.outcome);

        // The Apache's strength of 5 lets the pick-up add one.
        map.strength = 5;
        // start runs again before the second pick-up, and this time the pick-up raises the shields
        // to 2.
        level.start(5);
        level.missileCount = 0;
        level.chopperX = level.manX;
        level.chopperY = 320;
        level.tick();
        assertEquals(2, level.shields);
    }

    /**
     * Puts missile 0 at the point with no horizontal speed, so the next tick tests it at that x.
     */
    private static void missileAt(int x, int y) {
        level.missileX[0] = x;
        level.missileY[0] = y;
        level.missileDx[0] = 0;
    }
}
