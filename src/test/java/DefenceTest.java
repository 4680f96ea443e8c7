/*
 * Plays the HQ Assault defence game through the Phone harness on one shared phone and soldier. The
 * class setup runs once and names the soldier. The first test then reaches the attack through the
 * menu and checks what the soldier is paid. The other tests work on the midlet's single defence
 * screen, which freshGame resets each time. They step its private update methods by reflection and
 * read its private arrays by name. Because the soldier is shared, a test that changes a soldier
 * value, such as strength, puts it back before it ends.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * HQ Assault: an attack met from the main menu and fought to its paid results, then the rules it
 * rests on, worked on the game screen directly.
 */
public class DefenceTest {

    /**
     * These are the values the game's state field is compared with here; 1 is never checked.
     */
    private static final int INTRO = 0, PLAYING = 2, END = 3, RETREAT = 4, PAUSED = 5;

    /**
     * Both are set once in the class setup, so every test acts on the same phone and the same
     * soldier.
     */
    private static Phone phone;
    private static Pet pet;

    @BeforeClass
    public static void nameTheSoldier() throws Exception {
        phone = Phone.startToSoldier();
        PetCanvas soldier = phone.waitFor(PetCanvas.class);
        pet = (Pet) Phone.field(phone.midlet, "gameData");
        // Keys are sent only after the soldier canvas reports name entry as active.
        phone.until(() -> (Boolean) Phone.field(soldier, "nameEntryActive"));
        phone.press('7');
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
    }

    @Test
    public void anAttackMetFromTheMenuIsFoughtToPaidResults() throws Exception {
        // One Artillery Shell is owned, so the DOWN press below clears the sky at once.
        shells(1);
        PetMenuCanvas menu = meetAttack();
        assertEquals("YOU ARE UNDER ATTACK\n\n Press any key", Phone.field(menu, "message"));

        phone.press('1');
        DefenceCanvas game = phone.waitFor(DefenceCanvas.class);
        assertEquals(INTRO, num(game, "state"));
        // Entering the game clears the soldier's attackPossible flag, even before play starts.
        assertFalse(pet.attackPossible);
        phone.press('1');
        assertEquals(PLAYING, num(game, "state"));
        assertTrue(num(game, "reloadTimer") > 0);
        // Firing must wait until the get-ready reload time has run out.
        phone.until(() -> num(game, "reloadTimer") == 0);

        phone.press(Phone.DOWN);
        int score = num(game, "score");
        // The shell destroys every enemy on screen for 10 points each, so 8 enemies give a score
        // of 80.
        assertEquals(10 * num(game, "enemyCount"), score);
        // Only to let the paratroopers land in a test's time.
        Phone.set(game, "frameDelay", 1);
        // The game is lost once paratroopers land and the city level reaches 0. The wait also
        // lasts until moneyEarned shows score / 10, for example 80 / 10 = 8.
        phone.until(() -> num(game, "state") == END && num(game, "moneyEarned") == score / 10);
        assertFalse((Boolean) Phone.field(game, "won"));
        assertEquals(0, num(game, "cityLevel"));

        // These values are taken before Continue so that the changes it makes can be measured.
        int money = pet.money, strength = num(pet, "strength"), leadership = num(pet, "leadership"),
                readiness = num(pet, "readiness");
        // A person lets go of Continue once the screen has changed.
        phone.display().keyPressed(Phone.RIGHT_SOFT);
        phone.waitFor(PetMenuCanvas.class);
        phone.display().keyReleased(Phone.RIGHT_SOFT);
        assertEquals(money + score / 10, pet.money);
        // The soldier's own clock may take a few points off meanwhile.
        assertEquals(strength + score / 4 * 1000, num(pet, "strength"), 100);
        assertEquals(leadership - score / 5 * 1000, num(pet, "leadership"), 100);
        assertEquals(readiness + score / 6 * 1000, num(pet, "readiness"), 100);
    }

    @Test
    public void missilesWoundAndKillParatroopersAndStrengthSetsHowManyFly() throws Exception {
        DefenceCanvas game = freshGame();
        int[] x = ints(game, "enemyX"), y = ints(game, "enemyY"), health = ints(game, "enemyHealth");
        // Enemy 0 is placed at (105,150) with two health, so that thirty missile frames reach it.
        x[0] = 105;
        y[0] = 150;
        health[0] = 2;
        game.keyPressed(Phone.UP);
        step(game, "updateMissiles", 30);
        assertEquals(1, health[0]);
        assertEquals(10, num(game, "score"));
        assertEquals(3, ints(game, "enemyHitTimer")[0]);
        // A hit costs one health, scores 10 and starts a 3-frame hit timer, and the spent missile
        // is parked at -1000.
        assertEquals(-1000, ints(game, "missileY")[0]);

        game.keyPressed(Phone.FIRE);
        step(game, "updateMissiles", 30);
        assertEquals(0, health[0]);
        assertEquals(20, num(game, "score"));
        // The second hit kills the enemy: health 0, a 5-frame state timer and one enemy destroyed.
        assertEquals(5, ints(game, "enemyStateTimer")[0]);
        assertEquals(1, num(game, "enemiesDestroyed"));

        int strength = num(pet, "strength");
        // Each pair gives a strength and the most missiles that can be in the air after seven UP
        // presses.
        int[][] strengthAndMissiles = { { 200000, 3 }, { 400000, 4 }, { 600000, 5 } };
        for (int[] c : strengthAndMissiles) {
            Phone.set(pet, "strength", c[0]);
            game = freshGame();
            for (int i = 0; i < 7; i++) {
                game.keyPressed(Phone.UP);
            }
            int flying = 0;
            for (int my : ints(game, "missileY")) {
                // A parked missile sits at -1000, so only missiles above -100 count as flying.
                flying += my > -100 ? 1 : 0;
            }
            assertEquals(c[1], flying);
        }
        // The shared soldier gets its strength back for the tests that follow.
        Phone.set(pet, "strength", strength);
    }

    @Test
    public void landingsCostCityLevelsAndTheGameEndsLostOrWon() throws Exception {
        DefenceCanvas game = freshGame();
        int[] y = ints(game, "enemyY");
        y[0] = 260;
        // An enemy at y 260 lands within a single updateEnemies frame.
        step(game, "updateEnemies", 1);
        assertTrue(((boolean[]) Phone.field(game, "enemyLanded"))[0]);
        // A landing takes the city level to 5, and the game keeps running.
        assertEquals(5, num(game, "cityLevel"));
        assertEquals(PLAYING, num(game, "state"));

        // With the city level at 0, one more landing ends the game as lost.
        Phone.set(game, "cityLevel", 0);
        y[1] = 260;
        step(game, "updateEnemies", 1);
        assertEquals(END, num(game, "state"));
        assertFalse((Boolean) Phone.field(game, "won"));

        // With five left, the chance of the toughest enemy rises once, however many respawn, and
        // the next game starts from the old chance.
        game = freshGame();
        int[][] config = (int[][]) Phone.field(game, "waveConfig");
        int toughest = config[0][4];
        // With five enemies left and three dead enemies whose timers run out this frame, the
        // chance rises by 20 and not by 60.
        Phone.set(game, "enemiesDestroyed", num(game, "enemiesPerWave") - 5);
        for (int i = 0; i < 3; i++) {
            ints(game, "enemyHealth")[i] = 0;
            ints(game, "enemyStateTimer")[i] = 1;
        }
        step(game, "updateEnemies", 1);
        assertEquals(toughest + 20, config[0][4]);

        game = freshGame();
        assertEquals(toughest, config[0][4]);
        // With the wave's total already destroyed, one more enemy running out ends the game as
        // won.
        Phone.set(game, "enemiesDestroyed", num(game, "enemiesPerWave"));
        ints(game, "enemyHealth")[2] = 0;
        ints(game, "enemyStateTimer")[2] = 1;
        step(game, "updateEnemies", 1);
        assertEquals(END, num(game, "state"));
        assertTrue((Boolean) Phone.field(game, "won"));
    }

    @Test
    public void theArtilleryShellClearsTheSkyOncePerGameWhenOwned() throws Exception {
        shells(0);
        DefenceCanvas game = freshGame();
        game.keyPressed(Phone.DOWN);
        // With no shell owned, DOWN scores nothing and no enemy loses health.
        assertEquals(0, num(game, "score"));
        assertTrue(ints(game, "enemyHealth")[0] > 0);

        shells(2);
        game = freshGame();
        int count = num(game, "enemyCount");
        game.keyPressed(Phone.DOWN);
        for (int i = 0; i < count; i++) {
            assertEquals(0, ints(game, "enemyHealth")[i]);
            assertEquals(5, ints(game, "enemyStateTimer")[i]);
        }
        assertEquals(10 * count, num(game, "score"));
        assertEquals(count, num(game, "enemiesDestroyed"));
        // A shell is still owned, but a second DOWN in the same game scores nothing more.
        game.keyPressed(Phone.DOWN);
        assertEquals(10 * count, num(game, "score"));
    }

    @Test
    public void leavingTheScreenPausesAndRetreatLeavesWithoutPay() throws Exception {
        DefenceCanvas game = freshGame();
        // isShowing is set so that hideNotify pauses the game the way it would when the screen
        // leaves.
        Phone.set(game, "isShowing", true);
        game.hideNotify();
        assertEquals(PAUSED, num(game, "state"));
        game.keyPressed(Phone.LEFT_SOFT);
        // While paused, LEFT_SOFT and 1 leave the game paused; only 5 resumes play.
        game.keyPressed('1');
        assertEquals(PAUSED, num(game, "state"));
        game.keyPressed('5');
        assertEquals(PLAYING, num(game, "state"));

        // A score of 50 would pay 5, so an unchanged money value shows that retreat pays nothing.
        Phone.set(game, "score", 50);
        int money = pet.money, leadership = num(pet, "leadership");
        game.keyPressed(Phone.LEFT_SOFT);
        game.keyReleased(Phone.LEFT_SOFT);
        assertEquals(RETREAT, num(game, "state"));
        game.keyPressed(Phone.RIGHT_SOFT);
        phone.waitFor(PetMenuCanvas.class);
        assertEquals(money, pet.money);
        assertEquals(leadership, num(pet, "leadership"), 100);
    }

    /** Goes between the soldier and the menu, as a player would, until the menu says attack. */
    private static PetMenuCanvas meetAttack() throws Exception {
        // Each round returns to the soldier, opens the menu and polls underAttack ten times, 50 ms
        // apart. The method gives up with an AssertionError after 40 rounds.
        for (int tries = 0; tries < 40; tries++) {
            if (!(phone.current() instanceof PetCanvas)) {
                phone.press(Phone.LEFT_SOFT);
                phone.waitFor(PetCanvas.class);
            }
            phone.press(Phone.RIGHT_SOFT);
            PetMenuCanvas menu = phone.waitFor(PetMenuCanvas.class);
            for (int i = 0; i < 10; i++) {
                if ((Boolean) Phone.field(menu, "underAttack")) {
                    return menu;
                }
                Phone.pause(50);
            }
        }
        throw new AssertionError("no attack came");
    }

    /** The game screen as the loader leaves it, with play begun and the get-ready time over. */
    private static DefenceCanvas freshGame() throws Exception {
        // This is the midlet's one defence screen, so each call resets the same object that
        // earlier tests used.
        DefenceCanvas game = (DefenceCanvas) Phone.field(phone.midlet, "defenceScreen");
        game.loadImages();
        game.resetGame();
        // Key 1 moves the game from the intro into play, and the reload timer is cleared so firing
        // works at once.
        game.keyPressed('1');
        Phone.set(game, "reloadTimer", 0);
        return game;
    }

    private static void shells(int count) throws Exception {
        GameContext context = (GameContext) Phone.field(phone.midlet, "gameContext");
        for (int i = 0; i < context.shopItems.size(); i++) {
            // The count is written at every inventory index whose shop item has this name. If no
            // item has the name, nothing changes.
            if (((ShopItem) context.shopItems.elementAt(i)).name.equals("Artillery Shell")) {
                ints(pet, "inventory")[i] = count;
            }
        }
    }

    private static void step(DefenceCanvas game, String update, int frames) throws Exception {
        // The private method is called once per frame, outside the canvas's own timing.
        Method m = DefenceCanvas.class.getDeclaredMethod(update);
        m.setAccessible(true);
        for (int i = 0; i < frames; i++) {
            m.invoke(game);
        }
    }


    private static int num(Object owner, String name) throws Exception {
        return (Integer) Phone.field(owner, name);
    }

    private static int[] ints(Object owner, String name) throws Exception {
        return (int[]) Phone.field(owner, name);
    }
}
