/*
 * Tests MinefieldBoard level loading on the bundled levels and on text written to the test
 * classpath. It also tests neighbour counts, the empty area opened from the start, mine explosions
 * and flags. In the level text, lines starting with # are skipped and header names match in any
 * case. In the rows, s marks the start, e the exit, and x or X a mine.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MinefieldBoardTest {

    // Mines at (2,2) and (4,3); the start's empty area reaches every cell but (2,3) and (3,3).
    private static final String FIELD = "# practice field\nGridWidth=5\ngridheight=4\ntime=30\n"
            + "s....\n.....\n..x..\n# between rows\ne...X\n";

    @Test
    public void parsesTheLevelsAndRejectsARowBeforeTheHeaders() throws Exception {
        // Each of the bundled levels 0 to 3 loads, with its start revealed and its exit free of a
        // mine.
        for (int i = 0; i < 4; i++) {
            MinefieldBoard board = new MinefieldBoard();
            assertTrue(board.loadLevel("/games/mine/level" + i + ".txt"));
            assertTrue(board.isRevealed(board.startX, board.startY));
            assertFalse(board.isMine(board.exitX, board.exitY));
        }
        MinefieldBoard board = new MinefieldBoard();
        board.loadLevel("/games/mine/level0.txt");
        assertEquals(14, board.width);
        assertEquals(16, board.height);
        assertEquals(180L, board.timeLimit);
        assertEquals(8, board.startX);
        assertEquals(14, board.startY);
        assertTrue(board.isExit(3, 1));
        assertEquals(27, board.mineCount);

        board = field();
        assertEquals(5, board.width);
        assertEquals(4, board.height);
        assertEquals(30L, board.timeLimit);
        assertEquals(2, board.mineCount);
        assertTrue(board.isMine(4, 3));
        assertTrue(board.isExit(0, 3));

        // A row placed before the height header makes loading fail.
        assertFalse(new MinefieldBoard().loadLevel(level("gridwidth=2\n..\ngridheight=1\ntime=5\n")));
        assertFalse("no such level", new MinefieldBoard().loadLevel("/games/mine/level9.txt"));
        // Text without an s start cell is rejected.
        assertFalse("no start", new MinefieldBoard().loadLevel(level("gridwidth=2\ngridheight=1\ntime=5\n.e\n")));
    }

    @Test
    public void countsNeighboursFloodsEmptyAreasAndExplodes() throws Exception {
        MinefieldBoard board = field();
        // The counts are indexed [y][x], with -1 for a mine. For example, (3,2) touches both mines
        // and so counts 2.
        int[][] counts = {{0, 0, 0, 0, 0}, {0, 1, 1, 1, 0}, {0, 1, -1, 2, 1}, {0, 1, 1, 2, -1}};
        for (int y = 0; y < 4; y++) {
            for (int x = 0; x < 5; x++) {
                assertEquals(x + "," + y, counts[y][x], board.getCellValue(x, y));
                // The cells (2,3) and (3,3) have nonzero counts and no zero neighbour, so the
                // opening from the start never reaches them.
                boolean hidden = board.isMine(x, y) || (y == 3 && (x == 2 || x == 3));
                assertEquals(x + "," + y, !hidden, board.isRevealed(x, y));
            }
        }

        board.explodeMine(2, 2);
        assertTrue(board.isExploded(2, 2));
        assertFalse(board.isMine(2, 2));
        assertTrue(board.isRevealed(2, 2));
        // Once exploded, (2,2) stops counting as a mine. (1,1) drops to 0 and (3,3) to 1, while
        // mineCount stays at 2.
        assertEquals(0, board.getCellValue(1, 1));
        assertEquals(1, board.getCellValue(3, 3));
        assertEquals(2, board.mineCount);
    }

    @Test
    public void togglesFlagsAndUncoveringDropsThem() throws Exception {
        MinefieldBoard board = field();
        board.toggleFlag(2, 3);
        board.toggleFlag(3, 3);
        assertTrue(board.isFlagged(2, 3));
        assertEquals(2, board.flagsPlaced);
        board.toggleFlag(2, 3);
        assertFalse(board.isFlagged(2, 3));
        assertEquals(1, board.flagsPlaced);
        // The coordinates (-1,0) and (5,0) are off the board, so toggling them leaves the flag
        // count unchanged.
        board.toggleFlag(-1, 0);
        board.toggleFlag(5, 0);
        assertEquals(1, board.flagsPlaced);

        // Uncovering a flagged cell removes its flag. Because (3,3) counts 2, it opens nothing
        // around it.
        board.uncover(3, 3, true);
        assertTrue(board.isRevealed(3, 3));
        assertFalse(board.isFlagged(3, 3));
        assertEquals(0, board.flagsPlaced);
        assertFalse(board.isRevealed(2, 3));
    }

    private static MinefieldBoard field() throws Exception {
        MinefieldBoard board = new MinefieldBoard();
        assertTrue(board.loadLevel(level(FIELD)));
        return board;
    }

    /** Writes the level text to a resource of the test classpath and returns its path. */
    private static String level(String text) throws Exception {
        return Phone.resourceFolder("level.txt", text) + "/level.txt";
    }
}
