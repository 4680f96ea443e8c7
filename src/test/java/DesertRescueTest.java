import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

public class DesertRescueTest {

    @Test
    public void namedSoldierRescuesCrashesAndIsPaid() throws Exception {
        Phone phone = Phone.startNamed();
        Pet pet = (Pet) Phone.field(phone.midlet, "gameData");

        phone.toMenu(Phone.RIGHT_SOFT);
        for (int i = 0; i < 3; i++) {
            phone.press(Phone.DOWN);
        }
        phone.press(Phone.FIRE);
        RescueGameCanvas map = phone.waitFor(RescueGameCanvas.class);
        assertEquals(1, map.strength);
        assertEquals(RescueGameCanvas.STATE_TITLE, map.gameState);
        phone.press('1');
        phone.until(() -> map.gameState == RescueGameCanvas.STATE_PLAYING);
        Phone.set(map, "enemyFireDisabled", true);

        // Hovering over the first flare opens the level; picking the trooper up and climbing
        // back to the top brings the map back with him rescued.
        RescueLevel level = rescue(phone, map, 0);
        assertEquals(1, map.rescuedCount);
        assertEquals(200, map.score);
        assertEquals(-100, ((int[]) Phone.field(map, "flareX"))[0]);

        // Hit with no shield left over the next flare: the chopper explodes and a life is lost.
        hover(phone, map, 1);
        level.shields = 0;
        level.missileDx[0] = 0;
        level.missileY[0] = level.chopperY + 20;
        level.missileX[0] = level.chopperX + 20;
        phone.waitFor(RescueGameCanvas.class);
        assertEquals(2, map.lives);
        assertTrue(map.readyPhase);
        phone.press('5');
        phone.until(() -> !map.paused && !map.readyPhase);

        // Rescuing the last trooper completes the mission; 5 shows the results and Continue pays.
        map.rescuedCount = map.troopCount - 1;
        rescue(phone, map, 1);
        assertTrue(map.missionOver);
        phone.press('5');
        phone.until(() -> (Integer) Phone.field(map, "moneyEarned") == 20);
        int rank = (Integer) Phone.field(pet, "rank"), lead = (Integer) Phone.field(pet, "leadership");
        int morale = (Integer) Phone.field(pet, "morale"), money = pet.money;
        phone.press(Phone.RIGHT_SOFT);
        phone.waitFor(PetMenuCanvas.class);
        assertEquals(money + 20, pet.money);
        assertTrue((Integer) Phone.field(pet, "rank") > rank + 199000);
        assertTrue((Integer) Phone.field(pet, "leadership") > lead + 12000);
        assertTrue((Integer) Phone.field(pet, "morale") > morale + 12000);

        // Owning the Apache Chopper gives the faster chopper with up to five shields.
        Vector items = (Vector) Phone.field(Phone.field(pet, "game"), "shopItems");
        for (int i = 0; i < items.size(); i++) {
            if (((ShopItem) items.elementAt(i)).name.equals("Apache Chopper")) {
                pet.buyItem(i, 0);
            }
        }
        phone.press(Phone.FIRE);
        phone.waitFor(RescueGameCanvas.class);
        phone.until(() -> map.strength == 5);
        assertEquals(4, map.speed);
    }

    /** Puts the chopper over flare i and waits for the rescue level to show. */
    /** Flies down to the trooper under a flare and back up with him, and returns the level. */
    private static RescueLevel rescue(Phone phone, RescueGameCanvas map, int flare) throws Exception {
        RescueLevel level = hover(phone, map, flare);
        level.missileCount = 0;
        level.chopperX = level.manX;
        level.chopperY = 320;
        phone.until(() -> level.carrying);
        level.chopperY = 0;
        phone.waitFor(RescueGameCanvas.class);
        return level;
    }

    private static RescueLevel hover(Phone phone, RescueGameCanvas map, int i) throws Exception {
        Phone.set(map, "heloX", ((int[]) Phone.field(map, "flareX"))[i] - 25);
        Phone.set(map, "heloY", ((int[]) Phone.field(map, "flareY"))[i] - 25);
        return phone.waitFor(RescueLevel.class);
    }
}
