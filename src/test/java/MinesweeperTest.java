import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Random;
import java.util.Vector;

import org.junit.Test;

public class MinesweeperTest {

    @Test
    public void namedSoldierWinsThenLosesAndIsPaid() throws Exception {
        Phone phone = Phone.startNamed();
        // Every random draw gives 1: no attack on the way to the menu, and always level1.txt.
        Phone.set(Phone.field(phone.midlet, "gameContext"), "random", new Random() {
            public int nextInt() {
                return 1;
            }
        });
        Pet pet = (Pet) Phone.field(phone.midlet, "gameData");
        giveRobot(pet);
        phone.press(Phone.RIGHT_SOFT);
        phone.waitFor(PetMenuCanvas.class);
        phone.press(Phone.DOWN);

        MinesweeperCanvas game = openGame(phone);
        MinefieldBoard board = (MinefieldBoard) Phone.field(game, "board");
        assertEquals(1, Phone.field(game, "robots"));
        // One cell down is the bottom row: a flag aimed below it changes nothing, and Up still moves.
        phone.press(Phone.DOWN);
        phone.until(() -> (Integer) Phone.field(game, "playerY") == 17 && (Integer) Phone.field(game, "moving") == 0);
        phone.press('5');
        phone.press(Phone.DOWN);
        phone.press(Phone.UP);
        phone.until(() -> (Integer) Phone.field(game, "playerY") == 16 && (Integer) Phone.field(game, "moving") == 0);
        assertFalse((Boolean) Phone.field(game, "flagMode"));
        // From the start (2,16) one cell right is (3,16); the next, (4,16), is a mine.
        drive(phone, game, Phone.RIGHT, 3);
        phone.press('5');
        phone.press('6');
        assertTrue(board.isFlagged(4, 16));
        assertEquals(1, board.flagsPlaced);
        phone.press(Phone.RIGHT);
        assertEquals(0, Phone.field(game, "moving"));
        phone.press('5');
        phone.press('6');
        assertEquals(0, board.flagsPlaced);
        phone.press(Phone.RIGHT);
        phone.until(() -> game.hit);
        phone.press('0');
        assertEquals(0, Phone.field(game, "robots"));
        assertEquals(2, Phone.field(game, "lives"));
        assertTrue(board.isExploded(4, 16));
        assertEquals(2, Phone.field(game, "playerX"));

        // One step up from below the exit wins; Continue pays what the results show.
        Phone.set(game, "playerX", board.exitX);
        Phone.set(game, "playerY", board.exitY + 1);
        phone.press('2');
        int paid = results(phone, game);
        long time = (Long) Phone.field(game, "levelTime");
        assertEquals((int) (board.timeLimit - time) / 6 + 200, paid);
        int money = pet.money;
        int strength = pet.getStrengthPercent(1000);
        int readiness = pet.getReadinessPercent(1000);
        phone.press(Phone.RIGHT_SOFT);
        phone.waitFor(PetMenuCanvas.class);
        assertEquals(money + paid, pet.money);
        assertTrue(pet.getStrengthPercent(1000) > strength);
        assertTrue(pet.getReadinessPercent(1000) > readiness);
        assertEquals(0, pet.getItemCountByName("robot"));

        // With no squad left in reserve, the next mine ends the game for a flat 10.
        MinesweeperCanvas again = openGame(phone);
        Phone.set(again, "lives", 0);
        drive(phone, again, Phone.RIGHT, 3);
        phone.press(Phone.RIGHT);
        phone.until(() -> again.hit);
        phone.press('0');
        assertEquals(10, results(phone, again));
        readiness = pet.getReadinessPercent(1000);
        phone.press(Phone.RIGHT_SOFT);
        phone.waitFor(PetMenuCanvas.class);
        assertEquals(money + paid + 10, pet.money);
        assertTrue(pet.getReadinessPercent(1000) < readiness);
    }

    /** Picks the selected menu item, waits for the instructions and starts with any key. */
    private static MinesweeperCanvas openGame(Phone phone) throws Exception {
        phone.press(Phone.FIRE);
        MinesweeperCanvas game = phone.waitFor(MinesweeperCanvas.class);
        phone.until(() -> (Boolean) Phone.field(game, "running"));
        assertEquals(0, Phone.field(game, "state"));
        phone.press('0');
        assertEquals(1, Phone.field(game, "state"));
        return game;
    }

    private static void drive(Phone phone, MinesweeperCanvas game, int key, int x) throws Exception {
        phone.press(key);
        phone.until(() -> (Integer) Phone.field(game, "playerX") == x && (Integer) Phone.field(game, "moving") == 0);
    }

    /** Waits for the results and returns the money they show. */
    private static int results(Phone phone, MinesweeperCanvas game) throws Exception {
        phone.until(() -> (Integer) Phone.field(game, "state") == 4 && (Integer) Phone.field(game, "moneyWon") > 0);
        return (Integer) Phone.field(game, "moneyWon");
    }

    private static void giveRobot(Pet pet) throws Exception {
        Vector items = (Vector) Phone.field(Phone.field(pet, "game"), "shopItems");
        for (int i = 0; i < items.size(); i++) {
            if (((ShopItem) items.elementAt(i)).name.equals("Robot")) {
                pet.buyItem(i, 0);
            }
        }
    }

}
