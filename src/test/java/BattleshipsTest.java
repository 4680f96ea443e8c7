/*
 * Plays Battleships through the whole MIDlet with the Phone helper pressing keys and reading
 * private fields by name. One test buys a shop item, then goes through manual deployment left from
 * the menu unpaid, an Auto Setup win and an Auto Setup loss, checking money and the Rank, Strength
 * and Leadership stats after each. The games are rigged by shooting the fleets directly so one
 * shot decides each, and the helpers find cells, steer the cursor and wait for states.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BattleshipsTest {

    /**
     * The numbers are compared with the canvas's gameState field, so they have to match the values
     * it uses.
     */
    private static final int TITLE = 0, DEPLOY = 1, DEPLOY_ORIENT = 2, WAIT = 3, PLAY_OWN = 4, WON = 6,
            OPPONENT_FIRED = 8, LOST = 9, INTEL = 12, RESULTS = 13;

    @Test
    public void deploysThenWinsAndLosesFromTheMenuToThePay() throws Exception {
        Phone phone = Phone.startNamed();
        Pet pet = (Pet) Phone.field(phone.midlet, "gameData");
        GameContext context = (GameContext) Phone.field(phone.midlet, "gameContext");
        for (int i = 0; i < context.shopItems.size(); i++) {
            if (((ShopItem) context.shopItems.elementAt(i)).name.equals("Joint Network Management System")) {
                pet.buyItem(i, 0);
            }
        }
        phone.toMenu(Phone.RIGHT_SOFT);

        // Manual Setup: past the instructions to the carrier, refused on the island, turned with
        // 5, moved off it and placed; the banner moves on to the destroyer, and Menu leaves unpaid.
        BattleGameCanvas game = openBattleships(phone, false);
        phone.press(Phone.RIGHT_SOFT);
        awaitState(phone, game, DEPLOY);
        phone.press(Phone.RIGHT_SOFT);
        awaitState(phone, game, DEPLOY_ORIENT);
        phone.press(Phone.RIGHT_SOFT);
        // The carrier's first state value stays -1 because placing it at the cursor's start was
        // refused.
        assertEquals(-1, game.playerFleet.getShipState(BattleshipGrid.CARRIER, 0));
        boolean horizontal = (Boolean) Phone.field(game, "deployHorizontal");
        phone.press('5');
        assertEquals(!horizontal, Phone.field(game, "deployHorizontal"));
        moveTo(phone, game, 2, 2);
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(BattleshipGrid.CARRIER, game.playerFleet.cellAt(2, 2));
        phone.until(() -> (Integer) Phone.field(game, "deployIndex") == 1);
        awaitState(phone, game, DEPLOY);
        phone.toMenu(Phone.LEFT_SOFT);
        // Leaving by Menu during deployment pays nothing, so money is still 0.
        assertEquals(0, pet.money);

        // Auto Setup, Intel, then the last enemy cell hit: Victory, results, full pay.
        openBattleships(phone, true);
        phone.press(Phone.RIGHT_SOFT);
        awaitState(phone, game, INTEL);
        phone.press(Phone.RIGHT_SOFT);
        awaitState(phone, game, PLAY_OWN);
        // With every enemy ship cell but one already shot, firing at that last cell ends the game.
        int[] last = sinkAllButOne(game.enemyFleet, 0);
        moveTo(phone, game, last[0], last[1]);
        phone.press('5');
        awaitState(phone, game, WON);
        phone.press(Phone.RIGHT_SOFT);
        phone.until(() -> (Integer) Phone.field(game, "moneyEarned") == 1000);
        int[] before = stats(pet);
        phone.toMenu(Phone.RIGHT_SOFT);
        assertEquals(1000, pet.money);
        assertChanged(before, stats(pet), 100000, 50000, 200000);

        // Auto Setup, a miss, and the phone's cursor walks to the last own cell: Defeated.
        openBattleships(phone, true);
        // Floor -2 also shoots all unshot water and ground, so the kept ship cell is the only cell
        // left for the phone to target and must be its next shot.
        int[] own = sinkAllButOne(game.playerFleet, -2);
        // Looks for water only, so the player's shot is a miss and the turn passes to the phone.
        int[] water = nearest(game.enemyFleet, -1, -1);
        moveTo(phone, game, water[0], water[1]);
        phone.press('5');
        awaitState(phone, game, OPPONENT_FIRED);
        assertArrayEquals(own, new int[] {(Integer) Phone.field(game, "targetRow"), (Integer) Phone.field(game, "targetCol")});
        awaitState(phone, game, LOST);
        phone.until(() -> !(Boolean) Phone.field(game, "playerVictoryFlag"));
        phone.press(Phone.RIGHT_SOFT);
        awaitState(phone, game, RESULTS);
        before = stats(pet);
        phone.toMenu(Phone.RIGHT_SOFT);
        assertEquals(1000, pet.money);
        // A loss leaves money at the 1000 earned before and takes 100000 from both Rank and
        // Strength.
        assertChanged(before, stats(pet), -100000, -100000, 0);
    }

    /** Picks Battleships and a setup; Auto Setup goes on with Move Out! to the first shot. */
    private static BattleGameCanvas openBattleships(Phone phone, boolean auto) throws Exception {
        PetMenuCanvas menu = phone.waitFor(PetMenuCanvas.class);
        // Steps down until the pet menu's selection index is 2 before choosing it.
        while ((Integer) Phone.field(menu, "selectedIndex") != 2) {
            phone.press(Phone.DOWN);
        }
        phone.press(Phone.RIGHT_SOFT);
        phone.waitFor(GameMenuCanvas.class);
        if (auto) {
            phone.press(Phone.DOWN);
        }
        phone.press(Phone.RIGHT_SOFT);
        BattleGameCanvas game = phone.waitFor(BattleGameCanvas.class);
        awaitState(phone, game, auto ? WAIT : TITLE);
        if (auto) {
            phone.press(Phone.RIGHT_SOFT);
            awaitState(phone, game, PLAY_OWN);
        }
        return game;
    }

    /** Shoots every cell from floor up but the ship cell nearest the top left, and returns that. */
    private static int[] sinkAllButOne(BattleshipGrid fleet, int floor) {
        // Keeps the ship cell, value 0 to 5, that comes first in nearest's diagonal order.
        int[] keep = nearest(fleet, 0, 5);
        for (int cell = 0; cell < 168; cell++) {
            // The cell number matches the 12-column layout that cellAt's row and column come from.
            if (fleet.cellAt(cell / 12, cell % 12) >= floor && cell != keep[0] * 12 + keep[1]) {
                fleet.shoot(cell / 12, cell % 12);
            }
        }
        return keep;
    }

    private static int[] nearest(BattleshipGrid fleet, int low, int high) {
        for (int sum = 0; ; sum++) {
            // Scans anti-diagonals where row + column equals sum, with rows capped at 13 and
            // columns at 11; sum 1 checks (0, 1) before (1, 0).
            for (int row = Math.max(0, sum - 11); row <= sum && row < 14; row++) {
                if (fleet.cellAt(row, sum - row) >= low && fleet.cellAt(row, sum - row) <= high) {
                    return new int[] {row, sum - row};
                }
            }
        }
    }

    private static void moveTo(Phone phone, BattleGameCanvas game, int row, int col) throws Exception {
        while (true) {
            // Waits until the cursor has finished moving, so the position read is where it has
            // come to rest.
            phone.until(() -> (Integer) Phone.field(game, "cursorMoveState") == 0);
            int r = (Integer) Phone.field(game, "cursorRow"), c = (Integer) Phone.field(game, "cursorCol");
            if (r == row && c == col) {
                return;
            }
            // Rows are fixed first with 8 and 2, then columns with 6 and 4, one cell a press.
            phone.press(r < row ? '8' : r > row ? '2' : c < col ? '6' : '4');
        }
    }

    private static void awaitState(Phone phone, BattleGameCanvas game, int state) throws Exception {
        phone.until(() -> (Integer) Phone.field(game, "gameState") == state);
    }

    /** Rank, Strength and Leadership. */
    private static int[] stats(Pet pet) throws Exception {
        return new int[] {(Integer) Phone.field(pet, "rank"), (Integer) Phone.field(pet, "strength"),
                (Integer) Phone.field(pet, "leadership")};
    }

    /** Each stat moved by its change, give or take the soldier's slow decay. */
    private static void assertChanged(int[] before, int[] after, int... change) {
        for (int i = 0; i < 3; i++) {
            // Accepts a change up to 999 below the expected one: for 100000, anything from 99001
            // to 100000.
            assertTrue("stat " + i, after[i] - before[i] <= change[i] && after[i] - before[i] > change[i] - 1000);
        }
    }
}
