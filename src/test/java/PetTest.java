/*
 * Tests the game's data rules without driving any screen, using the GameContext taken from a
 * running emulator phone. The context loads its resources once, and every test then builds fresh
 * Pet or PetAnimation objects against it. The tests check how shop records are parsed, how buying,
 * using items and game results move the stats, how a save catches up time spent away, and how
 * animation text becomes anchors and a thread.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules under the soldier's screens: the shop's records, the stats and saving. */
public class PetTest {

    /**
     * Shared by every test and filled once in startPhone. Tests only read its shop list or hand it
     * to new objects, so they can run in any order.
     */
    private static GameContext game;

    @BeforeClass
    public static void startPhone() throws Exception {
        // The context is a private field of the MIDlet, so it is read by reflection. loadResources
        // must run before shopItems is read.
        game = (GameContext) Phone.field(Phone.start().midlet, "gameContext");
        game.loadResources();
    }

    @Test
    public void readsTheShopRecordsSixLinesApart() {
        // Index 4 can be bought more than once but not used. Index 6 allows neither, which
        // StoresTest relies on for "sold out" and "cannot be armed".
        assertEquals(8, game.shopItems.size());
        ShopItem rations = (ShopItem) game.shopItems.elementAt(0);
        assertEquals("Field Rations", rations.name);
        assertEquals(60, rations.cost);
        assertTrue(rations.multiple && rations.usable);
        assertEquals(10, rations.strength);
        assertEquals(5, rations.morale);
        ShopItem robot = (ShopItem) game.shopItems.elementAt(4);
        assertEquals("Robot", robot.name);
        assertTrue(robot.multiple && !robot.usable);
        ShopItem chopper = (ShopItem) game.shopItems.elementAt(6);
        assertFalse(chopper.multiple || chopper.usable);
    }

    @Test
    public void itemsAndResultsMoveTheStatsWithinTheirBounds() throws Exception {
        Pet pet = new Pet(game);
        pet.addMoney(1000);
        // The second argument is the amount charged: 1000 - 60 - 800 leaves 140.
        pet.buyItem(0, 60);
        pet.buyItem(6, 800);
        assertEquals(140, pet.money);
        assertEquals(2, pet.getOwnedItemCount());
        // Owned items keep purchase order: rations at 0, chopper at 1.
        assertEquals("Apache Chopper", pet.getOwnedItem(1).name);

        // A non-usable item returns 1 and stays owned. The rations return 0 and are removed, which
        // leaves one item.
        assertEquals("the chopper is not used up", 1, pet.useItem(1));
        // Strength is read just before use, so the +10 must come from the rations' strength of 10.
        int strength = pet.getStrengthPercent(100);
        assertEquals(0, pet.useItem(0));
        assertEquals(strength + 10, pet.getStrengthPercent(100));
        assertEquals(1, pet.getOwnedItemCount());

        // A win worth 1000 saturates rank and leadership at 100 percent. A loss worth 0 then takes
        // rank down by 10, to 90.
        pet.applyBattleResult(1000, true);
        assertEquals(100, pet.getRankPercent(100));
        assertEquals(100, pet.getLeadershipPercent(100));
        pet.applyBattleResult(0, false);
        assertEquals(90, pet.getRankPercent(100));
        // A mine-sweeper loss worth 1000 drives readiness down to its floor of 0.
        pet.applyMineSweeperResult(1000, false);
        assertEquals(0, pet.getReadinessPercent(100));
    }

    @Test
    public void savesAndCatchesUpTheTimeAwayUnlessHibernated() throws Exception {
        Pet pet = new Pet(game);
        pet.setName("pavoc");
        pet.setGender(0);
        // The Artillery Shell is bought for nothing, so the item survives the save and load
        // without any money.
        pet.buyItem(5, 0);
        // The private last-simulation time is set 2,000,000 ms back on the pet before it saves, so
        // that the loading pet finds the gap.
        Phone.set(pet, "lastSimTime", System.currentTimeMillis() - 100 * 20000L);
        pet.save();
        Pet back = new Pet(game);
        // A fresh Pet shows that the name and the item come back from the store and not from
        // memory. Asking per 1000 keeps the 194300 result exact to a tenth of a percent.
        back.load();
        assertEquals("pavoc", back.petName);
        assertEquals(1, back.getItemCountByName("Artillery Shell"));
        // Each tick away costs half of 1000000 / 8640 readiness: 200000 - 100 * 57 = 194300.
        assertEquals(194, back.getReadinessPercent(1000));

        Phone.set(pet, "lastSimTime", System.currentTimeMillis() - 100 * 20000L);
        // Saving through pause counts as hibernating: the same 100-tick gap costs nothing, and
        // readiness stays at 200 of 1000.
        pet.pause();
        Pet woken = new Pet(game);
        woken.load();
        assertEquals(200, woken.getReadinessPercent(1000));
    }

    @Test
    public void animationsAnchorFramesRightAndDoNotRunWithoutFrameRows() throws Exception {
        // The frame row's last two fields become the anchors, so "top, right" gives Graphics.TOP
        // and Graphics.RIGHT.
        PetAnimation right = animation("images=1\nloop_delay=0\nloop_frame=0\nframes=1\nmessage=Hi\n"
                + "frame_settings\n0, 300, top, right\n");
        assertEquals(Graphics.RIGHT, right.getHorizontalAnchor());
        assertEquals(Graphics.TOP, right.getVerticalAnchor());

        // This text has neither a frames count nor a frame_settings section.
        PetAnimation unread = animation("images=1\nloop_delay=0\nloop_frame=0\n");
        unread.start();
        Thread thread = (Thread) Phone.field(unread, "thread");
        // A null thread and a finished one both pass, because either means no loop is running.
        assertTrue("no thread spins on missing frame rows", thread == null || !thread.isAlive());
    }

    /** Writes anim.txt to a folder of the test classpath and loads the animation there. */
    private static PetAnimation animation(String text) throws Exception {
        // The file is written under the test classpath so that the animation can load it as a
        // resource folder.
        PetAnimation animation = new PetAnimation(game, Phone.resourceFolder("anim.txt", text));
        animation.loadResources();
        return animation;
    }
}
