/*
 * Holds a grid loaded from a text resource and tracks which cells are revealed and flagged, with a
 * flood-fill uncover like minesweeper's. Cell values are -1 for a mine, -2 for an exploded mine,
 * and 0 or a positive count of adjacent mines otherwise. loadLevel parses header lines and grid
 * rows, computes neighbour counts with diagonals, and uncovers outward from the start cell.
 * explodeMine marks a mine as exploded and recomputes the counts. Until a grid row has been
 * loaded, the arrays are null and most queries return false or 0.
 */
import java.io.InputStream;

public final class MinefieldBoard
{
  /**
   * Indexed [x][y], that is [column][row], like the revealed and flagged arrays.
   */
  private int[][] cells;
  private boolean[][] revealed;
  private boolean[][] flagged;
  public int width;
  public int height;
  public long timeLimit;
  public int startX;
  public int startY;
  public int exitX;
  public int exitY;
  /**
   * Kept up to date by toggleFlag and reset to 0 by loadLevel.
   */
  public int flagsPlaced;
  /**
   * Counts the 'x' cells at load time. explodeMine does not reduce it.
   */
  public int mineCount;

  /**
   * -1 marks a value as not yet loaded. loadLevel fails while startX is still -1.
   */
  public MinefieldBoard() {
    this.width = -1;
    this.height = -1;
    this.timeLimit = -1L;
    this.startX = -1;
    this.startY = -1;
    this.exitX = -1;
    this.exitY = -1;
  }

  public final boolean isExit(final int x, final int y) {
    if (this.cells != null && this.exitX == x && this.exitY == y) {
      return true;
    }
    return false;
  }

  /**
   * Only an intact mine (-1) counts. An exploded cell (-2) returns false.
   */
  public final boolean isMine(final int x, final int y) {
    if (this.cells != null) {
      if (this.cells[x][y] == -1) {
        return true;
      }
      return false;
    }
    else {
      return false;
    }
  }

  /**
   * True only for cells set to -2 by explodeMine.
   */
  public final boolean isExploded(final int x, final int y) {
    if (this.cells != null) {
      if (this.cells[x][y] == -2) {
        return true;
      }
      return false;
    }
    else {
      return false;
    }
  }

  /** Out-of-range coordinates are swallowed, as in toggleFlag. */
  public final boolean isRevealed(final int x, final int y) {
    if (this.revealed != null) {
      try {
        return this.revealed[x][y];
      }
      catch (Exception ex) {}
    }
    return false;
  }

  public final boolean isFlagged(final int x, final int y) {
    if (this.flagged != null) {
      return this.flagged[x][y];
    }
    return false;
  }

  public final void toggleFlag(final int x, final int y) {
    if (this.flagged != null) {
      try {
        this.flagged[x][y] = !this.flagged[x][y];
        // Adds one when a flag is set and subtracts one when it is cleared, so flagsPlaced always
        // equals the number of flagged cells.
        this.flagsPlaced += (this.flagged[x][y] ? 1 : -1);
      }
      catch (Exception ex) {}
    }
  }

  /**
   * Reveals the cell and removes any flag on it, then spreads to unrevealed neighbours that are
   * neither mines nor exploded. A cell is marked revealed before recursing, so no cell is entered
   * twice. The recursion depth grows with the size of the open area.
   */
  public final void uncover(final int x, final int y, final boolean diagonal) {
    System.out.println(new StringBuffer().append("Uncovering: ").append(x).append(",").append(y).toString());
    this.revealed[x][y] = true;
    if (this.isFlagged(x, y)) {
      System.out.println(new StringBuffer().append("returning flag@ x:").append(x).append(", y:").append(y).toString());
      this.toggleFlag(x, y);
    }
    // A numbered cell is shown but stops the spread. For example, a cell with 2 adjacent mines is
    // revealed, but its neighbours are not.
    if (this.cells[x][y] > 0) {
      return;
    }
    if (x > 0 && this.cells[x - 1][y] >= 0 && !this.revealed[x - 1][y]) {
      this.uncover(x - 1, y, diagonal);
    }
    if (x < this.width - 1 && this.cells[x + 1][y] >= 0 && !this.revealed[x + 1][y]) {
      this.uncover(x + 1, y, diagonal);
    }
    if (y > 0 && this.cells[x][y - 1] >= 0 && !this.revealed[x][y - 1]) {
      this.uncover(x, y - 1, diagonal);
    }
    if (y < this.height - 1 && this.cells[x][y + 1] >= 0 && !this.revealed[x][y + 1]) {
      this.uncover(x, y + 1, diagonal);
    }
    if (diagonal) {
      if (x < this.width - 1 && y > 0 && this.cells[x + 1][y - 1] >= 0 && !this.revealed[x + 1][y - 1]) {
        this.uncover(x + 1, y - 1, diagonal);
      }
      if (x < this.width - 1 && y < this.height - 1 && this.cells[x + 1][y + 1] >= 0 && !this.revealed[x + 1][y + 1]) {
        this.uncover(x + 1, y + 1, diagonal);
      }
      if (x > 0 && y > 0 && this.cells[x - 1][y - 1] >= 0 && !this.revealed[x - 1][y - 1]) {
        this.uncover(x - 1, y - 1, diagonal);
      }
      if (x > 0 && y < this.height - 1 && this.cells[x - 1][y + 1] >= 0 && !this.revealed[x - 1][y + 1]) {
        this.uncover(x - 1, y + 1, diagonal);
      }
    }
  }

  /**
   * -2 no longer matches the -1 test, so the recount drops this mine from its neighbours. For
   * example, a cell next to only this mine goes from 1 to 0.
   */
  public final void explodeMine(final int x, final int y) {
    System.out.println(new StringBuffer().append("Clearing mine ").append(x).append(",").append(y).toString());
    this.revealed[x][y] = true;
    this.cells[x][y] = -2;
    this.computeNeighbourCounts(true);
  }

  public final int getCellValue(final int x, final int y) {
    if (this.cells != null) {
      return this.cells[x][y];
    }
    return 0;
  }

  /**
   * Old positive counts are first reset to 0, so the second pass recounts every non-mine cell.
   * Mines and exploded cells are skipped. For example, with diagonal true, a cell with one mine to
   * its left and one above-right gets 2.
   */
  private void computeNeighbourCounts(final boolean diagonal) {
    for (int i = 0; i < this.height; ++i) {
      for (int j = 0; j < this.width; ++j) {
        if (this.cells[j][i] > 0) {
          this.cells[j][i] = 0;
        }
      }
    }
    for (int k = 0; k < this.height; ++k) {
      for (int l = 0; l < this.width; ++l) {
        int count = 0;
        if (this.cells[l][k] == 0) {
          if (l > 0 && this.cells[l - 1][k] == -1) {
            ++count;
          }
          if (k > 0 && this.cells[l][k - 1] == -1) {
            ++count;
          }
          if (l < this.width - 1 && this.cells[l + 1][k] == -1) {
            ++count;
          }
          if (k < this.height - 1 && this.cells[l][k + 1] == -1) {
            ++count;
          }
          if (diagonal) {
            if (l < this.width - 1 && k > 0 && this.cells[l + 1][k - 1] == -1) {
              ++count;
            }
            if (l < this.width - 1 && k < this.height - 1 && this.cells[l + 1][k + 1] == -1) {
              ++count;
            }
            if (l > 0 && k > 0 && this.cells[l - 1][k - 1] == -1) {
              ++count;
            }
            if (l > 0 && k < this.height - 1 && this.cells[l - 1][k + 1] == -1) {
              ++count;
            }
          }
          this.cells[l][k] = count;
        }
      }
    }
  }

  /**
   * Reads the resource byte by byte. '#' starts a comment that runs to the end of the line. Each
   * line is trimmed and lowercased before it is matched. All three headers must come before the
   * first grid row, or the load fails. Only text followed by '\n' is processed, so a last line
   * without a newline is ignored.
   */
  public final boolean loadLevel(final String path) {
    boolean inComment = false;
    boolean hasWidth = false;
    boolean hasHeight = false;
    boolean hasTime = false;
    int row = 0;
    this.cells = null;
    this.startX = -1;
    // width, height, timeLimit and the exit cell are not reset here. A level that omits the exit
    // keeps the previous level's exit.
    this.flagsPlaced = 0;
    this.mineCount = 0;
    System.gc();
    InputStream inputStream = null;
    try {
      if ((inputStream = this.getClass().getResourceAsStream(path)) != null) {
        final StringBuffer buffer = new StringBuffer();
        int read;
        while ((read = inputStream.read()) != -1) {
          if (read == '#') {
            inComment = true;
          }
          else if (read == '\n') {
            if (!inComment) {
              String line;
              if ((line = buffer.toString().trim().toLowerCase()).startsWith("gridwidth=")) {
                // 10 is the length of "gridwidth=". In the same way, 11 is the length of
                // "gridheight=" and 5 is the length of "time=".
                this.width = Integer.parseInt(line.substring(10, line.length()));
                hasWidth = true;
              }
              else if (line.startsWith("gridheight=")) {
                this.height = Integer.parseInt(line.substring(11, line.length()));
                hasHeight = true;
              }
              else if (line.startsWith("time=")) {
                System.out.println(new StringBuffer().append("@@@").append(line.substring(5, line.length())).toString());
                this.timeLimit = Long.parseLong(line.substring(5, line.length()));
                hasTime = true;
              }
              else if (line.length() > 0) {
                // The arrays are allocated once, on the first grid row. After that, later rows
                // fill them.
                if (hasWidth && hasHeight && hasTime && this.cells == null) {
                  this.cells = new int[this.width][this.height];
                  this.revealed = new boolean[this.width][this.height];
                  this.flagged = new boolean[this.width][this.height];
                }
                else if (this.cells == null) {
                  System.out.println(new StringBuffer().append("Parser error loading ").append(path).toString());
                  return false;
                }
                // '.' and unknown characters leave 0. 's' and 'e' record positions and also stay
                // 0, so the start and exit cells are never mines. A row longer than width, or more
                // rows than height, throws an exception, and the catch below turns that into a
                // failed load.
                int column = 0;
                for (int j = 0; j < line.length(); ++j) {
                  final char ch;
                  if ((ch = line.charAt(j)) == '.') {
                    this.cells[column][row] = 0;
                  }
                  else if (ch == 'x') {
                    this.cells[column][row] = -1;
                    ++this.mineCount;
                  }
                  else if (ch == 's') {
                    this.startX = column;
                    this.startY = row;
                  }
                  else if (ch == 'e') {
                    this.exitX = column;
                    this.exitY = row;
                  }
                  ++column;
                }
                ++row;
              }
            }
            buffer.delete(0, buffer.length());
            // The comment state ends at each newline, and the buffer is cleared whether or not the
            // line was used.
            inComment = false;
          }
          else {
            // Characters inside a comment are dropped. A '\r' is kept but removed later by trim.
            if (inComment) {
              continue;
            }
            buffer.append((char)read);
          }
        }
      }
    }
    catch (Exception ex) {
      // Parse and read errors are printed and fail the load.
      System.out.println(ex.toString());
      return false;
    }
    finally {
      try {
        if (inputStream != null) {
          inputStream.close();
        }
      }
      catch (Exception ex) {}
    }
    // A missing level, or one without a grid or a start cell, fails the load.
    if (this.cells == null || this.startX < 0) {
      return false;
    }
    // Counts include diagonals, and the start cell is uncovered with diagonal spread, so the
    // player begins on an open area.
    this.computeNeighbourCounts(true);
    this.uncover(this.startX, this.startY, true);
    return true;
  }
}
