/*
 * Checks the grid's placement rules, random fleets, shot results, byte round trips and both
 * targeters, reading cells through cellAt: zero and up is an unshot ship index, -1 water, -2
 * ground, -1000 and -2000 water and ground already missed, and -100 minus the ship index a hit.
 * Every board scan walks 168 cells as row cell / 12 and column cell % 12, so 14 rows of 12
 * columns.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class BattleshipGridTest {

    @Test
    public void shipsGoOnlyWhereTheyFit() {
        BattleshipGrid grid = new BattleshipGrid();
        // The same four-argument call tests the island, the grid edge, the coast, a chopper over
        // water and, after the carrier is placed, a clash with it.
        assertFalse("island", grid.canPlaceShip(BattleshipGrid.CARRIER, 0, 0, false));
        assertFalse("off the grid", grid.canPlaceShip(BattleshipGrid.CARRIER, 8, 5, false));
        assertTrue(grid.canPlaceShip(BattleshipGrid.DESTROYER, 0, 3, true));
        assertFalse("coast", grid.canPlaceShip(BattleshipGrid.DESTROYER, 0, 4, true));
        assertFalse("chopper on water", grid.canPlaceShip(BattleshipGrid.CHOPPER, 5, 5, false));
        assertTrue(grid.canPlaceShip(BattleshipGrid.CHOPPER, 9, 3, false));
        assertTrue(grid.canPlaceShip(BattleshipGrid.SUB, 5, 1, true));
        grid.placeShip(BattleshipGrid.CARRIER, 2, 2, false);
        // After the carrier goes in at (2, 2), cell (8, 3) holds it and (9, 2) stays water, and
        // the sub that fitted at (5, 1) no longer does.
        assertEquals(BattleshipGrid.CARRIER, grid.cellAt(8, 3));
        assertEquals(-1, grid.cellAt(9, 2));
        assertFalse("overlap", grid.canPlaceShip(BattleshipGrid.SUB, 5, 1, true));

        for (int board = 0; board < 20; board++) {
            grid.resetBoard();
            grid.placeShipsRandomly();
            int[] cells = new int[6];
            for (int cell = 0; cell < 168; cell++) {
                // Counts the cells each ship index fills; the count must equal the ship's state
                // value 3 on every one of the 20 random boards.
                if (grid.cellAt(cell / 12, cell % 12) >= 0) {
                    cells[grid.cellAt(cell / 12, cell % 12)]++;
                }
            }
            for (int ship = 0; ship < 6; ship++) {
                assertEquals(grid.getShipState(ship, 3), cells[ship]);
            }
            // A fresh grid has no ships, so the cell at the chopper's first two state values shows
            // the bare terrain, which must be ground.
            assertEquals("chopper on ground", -2, new BattleshipGrid().cellAt(grid.getShipState(5, 0), grid.getShipState(5, 1)));
        }
    }

    @Test
    public void shotsSinkShipsAndTheFleetTravelsAsBytes() {
        BattleshipGrid grid = new BattleshipGrid();
        grid.placeShipsFixed();
        // A miss returns -1 and leaves -1000 on water but -2000 on ground, so later shots can tell
        // the two apart.
        assertEquals(-1, grid.shoot(5, 5));
        assertEquals(-1000, grid.cellAt(5, 5));
        assertEquals(-1, grid.shoot(5, 10));
        assertEquals(-2000, grid.cellAt(5, 10));
        // The sub lies at x 11..13, y 8; a second shot at a hit adds no hit.
        assertEquals(BattleshipGrid.SUB, grid.shoot(11, 8));
        assertEquals(-103, grid.cellAt(11, 8));
        assertEquals(-1, grid.shoot(11, 8));
        assertEquals(BattleshipGrid.SUB, grid.shoot(12, 8));
        assertFalse(grid.isShipSunk(BattleshipGrid.SUB));
        assertEquals(BattleshipGrid.SUB, grid.shoot(13, 8));
        assertTrue(grid.isShipSunk(BattleshipGrid.SUB));

        // Y, X, rotation, size, hits per ship; the copy gets the same ships on its board.
        byte[] bytes = grid.toByteArray();
        // Six ships with five values each give 30 bytes; bytes 15 to 19 are ship 3, the sub, with
        // all 3 of its cells hit.
        assertEquals(30, bytes.length);
        assertArrayEquals(new byte[] {8, 11, 0, 3, 3}, Arrays.copyOfRange(bytes, 15, 20));
        BattleshipGrid copy = new BattleshipGrid();
        copy.fromByteArray(bytes);
        for (int i = 0; i < 30; i++) {
            assertEquals(grid.getShipState(i / 5, i % 5), copy.getShipState(i / 5, i % 5));
        }
        assertEquals(BattleshipGrid.SUB, copy.cellAt(11, 8));
        assertEquals(BattleshipGrid.TRANSPORT, copy.cellAt(10, 9));
        // Reading a fresh grid's bytes overwrites the copy, so the carrier's first value goes back
        // to -1, unplaced.
        copy.fromByteArray(new BattleshipGrid().toByteArray());
        assertEquals(-1, copy.getShipState(BattleshipGrid.CARRIER, 0));

        for (int cell = 0; cell < 168; cell++) {
            // A cell already hit has dropped below zero and is skipped, so each ship cell is shot
            // once and the fleet only counts as sunk after the last.
            if (grid.cellAt(cell / 12, cell % 12) >= 0) {
                assertFalse(grid.allShipsSunk());
                grid.shoot(cell / 12, cell % 12);
            }
        }
        assertTrue(grid.allShipsSunk());
    }

    @Test
    public void phoneHuntsAlongTheShipItHitAndNeverShootsTwice() {
        // The fixed start (4,2) hits the destroyer, lying at x 4, y 0..6 (up to the edge) or at
        // x 1..7, y 2. The hunt may miss twice around the hit and once past an end, then turns
        // back, so ten shots sink it.
        BattleshipGrid grid = new BattleshipGrid();
        ShotTargeter targeter = new ShotTargeter(grid);
        for (int hunt = 0; hunt < 20; hunt++) {
            grid.resetBoard();
            // Even hunts lay the destroyer with the last argument true at (4, 0), odd ones with it
            // false at (1, 2); the other five ships are fixed so the fixed start (4, 2) lands on
            // it.
            grid.placeShip(BattleshipGrid.DESTROYER, hunt % 2 == 0 ? 4 : 1, hunt % 2 == 0 ? 0 : 2, hunt % 2 == 0);
            grid.placeShip(BattleshipGrid.CARRIER, 0, 8, false);
            grid.placeShip(BattleshipGrid.FRIGATE, 9, 5, false);
            grid.placeShip(BattleshipGrid.SUB, 10, 7, false);
            grid.placeShip(BattleshipGrid.TRANSPORT, 12, 0, false);
            grid.placeShip(BattleshipGrid.CHOPPER, 0, 0, false);
            targeter.reset();
            targeter.useFixedStart = true;
            targeter.fixedStartUsed = false;
            for (int shots = 0; !grid.isShipSunk(BattleshipGrid.DESTROYER); shots++) {
                assertTrue("sunk in ten shots", shots < 10);
                targeter.chooseTarget();
                int x = targeter.targetRow, y = targeter.targetCol;
                // Every shot after the first must touch a destroyer cell already hit, on any of
                // its four sides.
                assertTrue(shots == 0 ? x == 4 && y == 2 : isHit(grid, x - 1, y) || isHit(grid, x + 1, y)
                        || isHit(grid, x, y - 1) || isHit(grid, x, y + 1));
                grid.shoot(x, y);
            }
        }

        // Whole games on random boards: no cell is shot twice.
        targeter.useFixedStart = false;
        for (int board = 0; board < 20; board++) {
            grid.resetBoard();
            grid.placeShipsRandomly();
            targeter.reset();
            while (!grid.allShipsSunk()) {
                targeter.chooseTarget();
                // Only values -2 and up are unshot cells, so this fails once the targeter picks a
                // cell it has shot.
                assertTrue(grid.cellAt(targeter.targetRow, targeter.targetCol) >= -2);
                int ship = grid.shoot(targeter.targetRow, targeter.targetCol);
                if (ship >= 0 && grid.isShipSunk(ship)) {
                    // The targeter is reset after each sinking so its next hunt starts fresh.
                    targeter.reset();
                }
            }
        }

        // Random shots skip ground once the chopper is sunk, and keep to it when only it is left.
        int[] target = new int[2];
        for (int left = 0; left < 2; left++) {
            grid.resetBoard();
            grid.placeShipsFixed();
            for (int cell = 0; cell < 168; cell++) {
                int ship = grid.cellAt(cell / 12, cell % 12);
                // Pass 0 shoots only the chopper, pass 1 every ship but the chopper.
                if (ship >= 0 && (ship == BattleshipGrid.CHOPPER) == (left == 0)) {
                    grid.shoot(cell / 12, cell % 12);
                }
            }
            for (int i = 0; i < 50; i++) {
                grid.chooseShot(target);
                int cell = grid.cellAt(target[0], target[1]);
                assertTrue(left == 0 ? cell >= -1 : cell == -2 || cell == BattleshipGrid.CHOPPER);
            }
        }
    }

    private static boolean isHit(BattleshipGrid grid, int x, int y) {
        // Guards the 14 by 12 bounds before reading, so a neighbour off the board never counts as
        // a hit.
        return x >= 0 && x < 14 && y >= 0 && y < 12 && grid.cellAt(x, y) == -100 - BattleshipGrid.DESTROYER;
    }
}
