/*
 * Runs a grid minesweeping mini-game on a full-screen MIDP canvas. A vehicle drives cell by cell
 * over a MinefieldBoard loaded from a randomly chosen level file, uncovering each cell it reaches,
 * and the player flags suspected mines on neighbouring cells. A thread started by startThread
 * loops over run, which advances the turn-then-slide animation and the camera scroll while in the
 * play state, then repaints and sleeps so each frame takes about 50 ms. keyPressed runs on the UI
 * thread and sets the movement fields that run consumes (targetDirection, turning, stepX/stepY,
 * moving), and it switches state among menu, play and result. paint and run read board and the
 * loaded images, so loadResources and startLevel have to run before the canvas is shown.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Implements Runnable so this object is itself the body of the animation thread; the thread field
 * decides whether that body keeps looping.
 */
public final class MinesweeperCanvas extends Canvas
  implements Runnable
{
  /**
   * Only used to leave the game through returnToMenu.
   */
  private MobilePet midlet = null;
  /**
   * Supplies the starting robot count and receives the robot count, money and result when the game
   * is left.
   */
  private Pet stats = null;
  /**
   * Provides image loading, fonts, sound, vibration, random numbers, soft-key labels and the
   * alt-control setting.
   */
  private GameContext host = null;

  /**
   * Acts as the loop token: run keeps looping only while this field refers to the thread executing
   * it, so setting it to null ends the loop after the current frame without interrupting it.
   */
  private Thread thread = null;

  /**
   * Frame for the loss and results panels; resourcesPurged also uses it to tell whether images are
   * loaded.
   */
  private Image gamePanelImage;

  /**
   * Up arrow on the results screen, shown for Strength and Morale and for Readiness on a win.
   */
  private Image upImage;

  private Image downImage;

  /**
   * Coin icon drawn next to the money amount in the results.
   */
  private Image moneyImage;

  /**
   * Drawn over the exit cell once it is revealed.
   */
  private Image endImage;

  private Image hiddenImage;

  private Image flagImage;

  /**
   * Drawn with its top-left corner one cell up and one cell left of the vehicle while flag mode is
   * on.
   */
  private Image numsImage;

  /**
   * Drawn on every exploded cell and under the vehicle after a hit.
   */
  private Image splatImage;

  private Image backgroundImage;

  private Image statusImage;

  /**
   * Sprite sheet of heading frames, each cellSize wide; used once no robots are left.
   */
  private Image jeepImage;

  private Image botImage;

  private Image tracksVImage;

  private Image tracksHImage;

  /**
   * Strip of 34-pixel frames played from the splashFrames countdown after a hit.
   */
  private Image explosionImage;

  /**
   * Wrapped to 130 pixels and shown in the menu panel before play starts.
   */
  private String instructions = "Clear the mines with your minesweeper squads, be careful out there! Use the numbers to find the mines. Press 5 to flag a square.\n\nPress any key to start";

  /**
   * Level timer origin; showNotify pushes it forward by the time spent hidden, and endTime minus
   * this gives the level time.
   */
  private long startTime = 0L;
  private long pausedAt = 0L;

  private int screenWidth;
  private int screenHeight;

  /**
   * States are plain distinct ints compared with ==; state holds the current one and resumeState
   * the one showNotify restores.
   */
  private int menuState = 0;
  private int playState = 1;
  private int resultState = 4;
  private int state = this.menuState;
  /**
   * Value state holds while the canvas is hidden during a game.
   */
  private int pausedState = 100;
  private int resumeState = this.menuState;
  /**
   * Set by showNotify and cleared by the resource methods, so hideNotify only records a pause when
   * the canvas has actually been shown.
   */
  private boolean running = false;

  /**
   * Pixel size of one board cell; movement, camera clamping and all drawing scale with it.
   */
  private int cellSize = 20;
  /**
   * Upper limit for topBoardY and also the extra vertical offset paint adds to the grid, so the
   * grid top is at most 40 pixels down.
   */
  private int maxBoardY = 20;
  /**
   * Strip at the bottom of the screen excluded when centring and clamping the board vertically.
   */
  private int menuHeight = 40;

  private boolean debugshowGrid = false;
  private int playerX = 0;
  private int playerY = 0;
  private int topBoardX = 0;
  private int topBoardY = 0;

  /**
   * Headings count twelfths of a full turn, 0 to 11, three steps per quarter turn, and double as
   * the frame index into the vehicle sprite sheets.
   */
  private int dirUp = 0;
  private int dirRight = 3;
  private int dirDown = 6;
  private int dirLeft = 9;
  /**
   * Pixels moved per frame by both the vehicle and the camera, so a 20-pixel cell takes 20 / 2 =
   * 10 frames.
   */
  private int speed = 2;
  /**
   * Per-frame pixel step of the current slide; its sign decides which neighbouring cell the
   * vehicle lands on.
   */
  private int stepX = 0;
  private int stepY = 0;
  private int direction = this.dirUp;
  private int targetDirection = this.dirUp;
  /**
   * +1 or -1 added to direction each frame until it equals targetDirection, with wraparound
   * between 11 and 0.
   */
  private int turning = 0;
  /**
   * Frames left in the current slide; any non-zero value makes keyPressed ignore new movement
   * keys.
   */
  private int moving = 0;
  /**
   * Pixel offset of the vehicle from its cell during a slide, reset to 0 on arrival.
   */
  private int offsetX = 0;
  private int offsetY = 0;
  /**
   * Cell and heading where the last turn finished; paint draws the track image there.
   */
  private int markerX = 0;
  private int markerY = 0;
  private int markerDir = this.dirUp;

  /**
   * Squads left; only respawnSquad lowers it, and only once robots are used up.
   */
  private int lives = 2;
  /**
   * Scout robots taken from the pet inventory; each hit spends a robot before it spends a squad.
   */
  private int robots = 0;
  /**
   * Countdown from 14 started on every arrival; paint plays the explosion from it only when the
   * arrival cell is a mine.
   */
  private int splashFrames = 0;

  /**
   * When true, the next direction or number key toggles a flag on a neighbouring cell instead of
   * moving.
   */
  public boolean flagMode = false;
  /**
   * True while the vehicle sits on a mine; movement input stays blocked until a key respawns the
   * squad or ends the game.
   */
  public boolean hit = false;

  private MinefieldBoard board = null;
  private boolean won = false;
  /**
   * Set by paintPanel on each results frame and paid out by keyPressed when the result is
   * confirmed.
   */
  private int moneyWon = 0;

  /**
   * Upper bound passed to randomInt when picking the level file.
   */
  private int levels = 4;
  private long endTime = 0L;
  private long levelTime = 0L;
  /**
   * Keeps endTime from being restamped on later frames once the level is over.
   */
  private boolean endTimeLogged = false;
  private int level = 0;
  /**
   * paint runs every frame, so this makes the hit sound and vibration happen once per hit.
   */
  private boolean hitLogged = false;

  /**
   * Stores collaborators and screen size and switches to full-screen mode; no images are loaded
   * here.
   */
  public MinesweeperCanvas(MobilePet midlet, Pet stats, GameContext host, int screenWidth, int screenHeight)
  {
    System.out.println("Constructing " + getClass().getName());
    setFullScreenMode(true);
    this.midlet = midlet;
    this.host = host;
    this.stats = stats;
    this.screenWidth = screenWidth;
    this.screenHeight = screenHeight;
  }

  /**
   * Loads the images paint and paintPanel draw through the host; this has to run before the canvas
   * is painted.
   */
  public final void loadResources() {
    this.host.log("Loading Mine Game Canvas resources: ", true);

    this.gamePanelImage = GameContext.loadImage("/game_panel.png");

    this.upImage = GameContext.loadImage("/games/green_up.png");
    GameContext.loadImage("/games/green_down.png");
    GameContext.loadImage("/games/red_up.png");
    this.downImage = GameContext.loadImage("/games/red_down.png");

    this.moneyImage = GameContext.loadImage("/money.png");

    GameContext.loadImage("/games/mine/mine.png");
    GameContext.loadImage("/games/mine/start.png");
    this.endImage = GameContext.loadImage("/games/mine/end.png");
    this.hiddenImage = GameContext.loadImage("/games/mine/hidden.png");
    GameContext.loadImage("/games/mine/player.png");
    this.flagImage = GameContext.loadImage("/games/mine/flag.png");
    this.numsImage = GameContext.loadImage("/games/mine/nums.png");
    this.splatImage = GameContext.loadImage("/games/mine/splat.png");

    this.jeepImage = GameContext.loadImage("/games/mine/jeep.png");
    this.botImage = GameContext.loadImage("/games/mine/bot.png");

    this.tracksVImage = GameContext.loadImage("/games/mine/tracks_v.png");
    this.tracksHImage = GameContext.loadImage("/games/mine/tracks_h.png");

    this.explosionImage = GameContext.loadImage("/games/mine/explosion.png");

    this.statusImage = GameContext.loadImage("/games/mine/status.png");
    this.backgroundImage = GameContext.loadImage("/games/mine/bg.jpg");

    this.host.log("Mine Game Canvas resources loaded: ", true);
    // Cleared so a hideNotify arriving before the next showNotify does not record a pause.
    this.running = false;
  }

  /**
   * Drops the thread token, which ends run after its current frame, and releases the image
   * references before asking for garbage collection.
   */
  public final void unloadResources() {
    this.host.log("Purgining Mine Game Canvas resources: ", true);

    this.thread = null;

    this.gamePanelImage = null;

    this.upImage = null;

    this.downImage = null;

    this.moneyImage = null;

    this.flagImage = null;

    this.hiddenImage = null;

    this.endImage = null;

    this.statusImage = null;

    this.explosionImage = null;

    this.botImage = null;

    this.jeepImage = null;

    this.backgroundImage = null;

    this.splatImage = null;

    this.numsImage = null;

    this.tracksVImage = null;

    this.tracksHImage = null;

    System.gc();

    this.host.log("Mine Game Canvas resources purged: ", true);
    this.running = false;
  }

  /**
   * gamePanelImage is set by loadResources and cleared by unloadResources, so its presence stands
   * for the whole image set.
   */
  public final boolean resourcesPurged() {
    if (this.gamePanelImage == null) {
      return true;
    }
    return false;
  }

  /**
   * Frame loop: in the play state it first finishes any turn, then slides the vehicle one step,
   * scrolls the camera, and on the last step lands on the new cell and checks for a mine or the
   * exit.
   */
  public final void run() {
    Thread currentThread = Thread.currentThread();
    // Loops only while this thread is still the one recorded in the thread field.
    while (this.thread == currentThread)
      try {
        if (this.state == this.playState)
        {
          if (this.moving > 0)
          {
            // A move turns first and slides only once aligned; from up to down, turning is +1 and
            // takes six frames (0 to 6), and moving is not decremented until the slide begins.
            if (this.direction != this.targetDirection)
            {
              this.direction += this.turning;
              if (this.direction == 12) {
                this.direction = 0;
              }
              if (this.direction == -1) {
                this.direction = 11;
              }
              // The marker is set only when a turn completes, so the tracks mark the cell where
              // the heading last changed.
              if (this.direction == this.targetDirection)
              {
                this.markerX = this.playerX;
                this.markerY = this.playerY;
                this.markerDir = this.targetDirection;
                System.out.println("Direction: " + this.direction);
              }
            }
            else
            {
              this.offsetX += this.stepX;
              this.offsetY += this.stepY;

              // The camera follows the vehicle by speed pixels per frame toward the centre of the
              // screen and of the area above the menu strip; as this equals the vehicle speed, the
              // camera keeps pace.
              if (this.topBoardX + this.offsetX + this.playerX * this.cellSize > this.screenWidth / 2) {
                this.topBoardX -= this.speed;
              }
              else if (this.topBoardX + this.offsetX + this.playerX * this.cellSize < this.screenWidth / 2) {
                this.topBoardX += this.speed;
              }
              if (this.topBoardY + this.offsetY + this.playerY * this.cellSize > (this.screenHeight - this.menuHeight) / 2) {
                this.topBoardY -= this.speed;
              }
              else if (this.topBoardY + this.offsetY + this.playerY * this.cellSize < (this.screenHeight - this.menuHeight) / 2) {
                this.topBoardY += this.speed;
              }

              // Clamps run in this order so the right and bottom clamps win: a 160-pixel-wide
              // board on a 176-pixel screen is first held at 0 and then set to 16, which
              // right-aligns it.
              if (this.topBoardX > 0) {
                this.topBoardX = 0;
              }
              if (this.topBoardX + this.board.width * this.cellSize < this.screenWidth) {
                this.topBoardX = (this.screenWidth - this.board.width * this.cellSize);
              }
              if (this.topBoardY > this.maxBoardY) {
                this.topBoardY = this.maxBoardY;
              }
              if (this.topBoardY + this.board.height * this.cellSize < this.screenHeight - this.menuHeight) {
                this.topBoardY = (this.screenHeight - this.board.height * this.cellSize - this.menuHeight);
              }

              // On the last slide frame the vehicle moves one whole cell in the sign of the step
              // and its offsets reset, so paint draws it exactly on the new cell.
              this.moving -= 1;
              if (this.moving == 0)
              {
                this.playerX += (this.stepX > 0 ? 1 : 0);
                this.playerX += (this.stepX < 0 ? -1 : 0);
                this.playerY += (this.stepY > 0 ? 1 : 0);
                this.playerY += (this.stepY < 0 ? -1 : 0);
                this.offsetY = 0;
                this.offsetX = 0;

                // A flag can be placed while a slide is under way, so any flag on the arrival cell
                // is cleared after the cell is uncovered.
                this.board.uncover(this.playerX, this.playerY, true);
                if (this.board.isFlagged(this.playerX, this.playerY)) {
                  this.board.toggleFlag(this.playerX, this.playerY);
                }
                this.hit = this.board.isMine(this.playerX, this.playerY);
                // The countdown starts on every arrival, but paint shows the explosion only while
                // hit is true.
                this.splashFrames = 14;
              }
            }

            // Reaching the exit cell ends the level as a win; endTime is stamped only once per
            // level.
            if ((this.playerX == this.board.exitX) && (this.playerY == this.board.exitY)) {
              this.state = this.resultState;
              this.won = true;
              if (!this.endTimeLogged) {
                if (this.state == this.resultState) {
                  this.endTime = System.currentTimeMillis();
                  System.out.println("End Time Logged");
                  this.endTimeLogged = true;
                }
              }

            }

          }

          // The explosion countdown keeps running on play frames even when nothing is moving.
          if (this.splashFrames > 0) {
            this.splashFrames -= 1;
          }
          // The state changed to result within this frame, and later frames skip the play block,
          // so the finale sound plays once per win.
          if (this.state == this.resultState) {
            this.host.playSound("finale");
          }
        }

        // Sleeps for whatever is left of 50 ms after painting; a frame that took 30 ms sleeps 20
        // ms, and a frame of 50 ms or more does not sleep at all.
        long frameStart = System.currentTimeMillis();
        repaint();
        serviceRepaints();

        long frameEnd;
        if ((frameEnd = System.currentTimeMillis()) - frameStart < 50L)
          Thread.sleep(50L - (frameEnd - frameStart));
      }
      catch (Exception e)
      {
      }
  }

  /**
   * Records when and from which state the game was hidden, unless it is already paused or was
   * never shown, and always stops the loop.
   */
  public final void hideNotify()
  {
    if ((this.state != this.pausedState) && 
      (this.running))
    {
      this.pausedAt = System.currentTimeMillis();
      this.resumeState = this.state;

      this.state = this.pausedState;
    }

    stopThread();
  }

  /**
   * Restores the saved state and restarts the loop; after startLevel the saved state is the menu,
   * so a first show opens on the instructions.
   */
  public final void showNotify() {
    this.running = true;
    // Time hidden during play does not count toward the level time.
    if (this.state == this.pausedState && this.resumeState == this.playState && !this.endTimeLogged) {
      this.startTime += System.currentTimeMillis() - this.pausedAt;
    }
    this.state = this.resumeState;
    startThread();
  }

  /**
   * Starts a new loop only when none is recorded, so repeated calls do not start a second loop.
   */
  public final void startThread() {
    if (this.thread == null) {
      this.thread = new Thread(this);
      this.thread.start();
    }
  }

  /**
   * Only clears the token; run exits at its next loop check.
   */
  private void stopThread() {
    this.thread = null;
  }

  /**
   * Prepares a new game: loads a random level, places the vehicle on the start cell, centres and
   * clamps the camera, resets timers, counters and flags, and returns to the menu state.
   */
  public final void startLevel()
  {
    this.board = new MinefieldBoard();

    this.level = this.host.randomInt(this.levels);
    System.out.println("Random level: " + this.level);
    this.hitLogged = false;
    // Level files are named by the random index, so the level text files have to exist for each
    // value randomInt can return.
    this.board.loadLevel("/games/mine/level" + Integer.toString(this.level) + ".txt");

    this.playerX = this.board.startX;
    this.playerY = this.board.startY;

    // Centres the start cell on the whole screen height, then applies the same clamps run uses.
    this.topBoardX = (this.screenWidth / 2 - this.playerX * this.cellSize);
    this.topBoardY = (this.screenHeight / 2 - this.playerY * this.cellSize);
    if (this.topBoardX > 0) {
      this.topBoardX = 0;
    }
    if (this.topBoardX + this.board.width * this.cellSize < this.screenWidth) {
      this.topBoardX = (this.screenWidth - this.board.width * this.cellSize);
    }
    if (this.topBoardY > this.maxBoardY) {
      this.topBoardY = this.maxBoardY;
    }
    if (this.topBoardY + this.board.height * this.cellSize < this.screenHeight - this.menuHeight) {
      this.topBoardY = (this.screenHeight - this.board.height * this.cellSize - this.menuHeight);
    }
    this.stepX = 0;
    this.stepY = 0;
    this.direction = this.dirUp;

    this.state = this.menuState;
    this.resumeState = this.menuState;
    // Stamped again when the player leaves the menu, so the level time counts only from then.
    this.startTime = System.currentTimeMillis();
    this.levelTime = 0L;
    this.endTime = 0L;
    this.endTimeLogged = false;
    System.out.println("startTime logged");
    // Clears the loop token, so a running loop stops and startThread or showNotify has to start it
    // again.
    this.thread = null;
    this.hit = false;
    this.lives = 2;
    this.won = false;
    // Copied from the pet inventory; keyPressed writes the remaining count back when the game is
    // left.
    this.robots = this.stats.getItemCountByName("robot");
    this.moneyWon = 0;
  }
  /**
   * After a hit, marks the mine as exploded so a splat stays drawn there, spends a robot or else a
   * squad, and sends the vehicle back to the start cell with the camera recentred; flags and
   * revealed cells stay as they are.
   */
  private void respawnSquad() {
    this.board.explodeMine(this.playerX, this.playerY);
    this.hit = false;
    this.moneyWon = 0;
    if (this.robots > 0) this.robots -= 1;
    else {
      this.lives -= 1;
    }
    this.playerX = this.board.startX;
    this.playerY = this.board.startY;
    this.stepX = 0;
    this.stepY = 0;
    this.direction = this.dirUp;
    this.topBoardX = (this.screenWidth / 2 - this.playerX * this.cellSize);
    this.topBoardY = (this.screenHeight / 2 - this.playerY * this.cellSize);
    if (this.topBoardX > 0) {
      this.topBoardX = 0;
    }
    if (this.topBoardX + this.board.width * this.cellSize < this.screenWidth) {
      this.topBoardX = (this.screenWidth - this.board.width * this.cellSize);
    }
    if (this.topBoardY > this.maxBoardY) {
      this.topBoardY = this.maxBoardY;
    }
    if (this.topBoardY + this.board.height * this.cellSize < this.screenHeight - this.menuHeight)
      this.topBoardY = (this.screenHeight - this.board.height * this.cellSize - this.menuHeight);
  }

  /**
   * Draws, in order, the background, splats, tracks and vehicle, cell covers, the explosion, the
   * flag overlay, the status bar and the loss panel, then the soft-key label and paintPanel on
   * top; cell covers come after the vehicle, so hidden and flag tiles cover it while it slides
   * onto an unrevealed cell.
   */
  public final void paint(Graphics graphics)
  {
    // The grid sits maxBoardY pixels below the background's top edge, and both scroll together.
    int gridY = this.maxBoardY + this.topBoardY;

    graphics.drawImage(this.backgroundImage, this.topBoardX, this.topBoardY, Graphics.TOP | Graphics.LEFT);

    if (this.state == this.playState)
    {
      int j = this.board.width;
      int k = this.board.height;

      for (int m = 0; m < k; m++) {
        for (int n = 0; n < j; n++) {
          if (this.board.isExploded(n, m)) {
            graphics.drawImage(this.splatImage, this.topBoardX + n * this.cellSize, 
              gridY + m * this.cellSize, Graphics.TOP | Graphics.LEFT);
          }
        }
      }
      Image tracksImage;
      // While hit, the tracks and vehicle are not drawn, only the splat and explosion.
      if (!this.hit) {
        if ((this.markerDir == this.dirDown) || (this.markerDir == this.dirUp)) {
          tracksImage = this.tracksVImage;
        }
        else {
          tracksImage = this.tracksHImage;
        }
        graphics.drawImage(tracksImage, this.topBoardX + this.markerX * this.cellSize, 
          gridY + this.markerY * this.cellSize, Graphics.TOP | Graphics.LEFT);

        // Clips to one cell so that only one frame of the sheet shows; for heading 3 (right) the
        // sheet shifts 60 pixels left, and for heading 9 (left) it shifts 60 pixels left and 20 up
        // into the second row.
        graphics.setClip(this.topBoardX + this.playerX * this.cellSize + this.offsetX, 
          gridY + this.playerY * this.cellSize + this.offsetY, 
          this.cellSize, this.cellSize);
        // The vehicle sheet holds 12 direction frames in two rows of six
        if (this.direction < this.dirRight * 2)
        {
          if (this.robots == 0) {
            graphics.drawImage(this.jeepImage, 
              this.topBoardX + this.playerX * this.cellSize - this.direction * this.cellSize + this.offsetX, 
              gridY + this.playerY * this.cellSize + this.offsetY, Graphics.TOP | Graphics.LEFT);
          }
          else {
            graphics.drawImage(this.botImage, 
              this.topBoardX + this.playerX * this.cellSize - this.direction * this.cellSize + this.offsetX, 
              gridY + this.playerY * this.cellSize + this.offsetY, Graphics.TOP | Graphics.LEFT);
          }
        }
        else
        {
          if (this.robots == 0) {
            graphics.drawImage(this.jeepImage, 
              this.topBoardX + this.playerX * this.cellSize - (this.direction - 6) * this.cellSize + this.offsetX, 
              gridY + this.playerY * this.cellSize - this.cellSize + this.offsetY, Graphics.TOP | Graphics.LEFT);
          }
          else {
            graphics.drawImage(this.botImage, 
              this.topBoardX + this.playerX * this.cellSize - (this.direction - 6) * this.cellSize + this.offsetX, 
              gridY + this.playerY * this.cellSize - this.cellSize + this.offsetY, Graphics.TOP | Graphics.LEFT);
          }

        }

        // Restores the full-screen clip, which would otherwise limit every later drawing call to
        // the vehicle cell.
        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
      }

      // Sets the colour the debug grid lines are drawn in.
      graphics.setColor(9793860);
      for (int m = 0; m < k; m++) {
        for (int n = 0; n < j; n++) {
          // Unrevealed cells show a flag or hidden tile; a revealed exit shows the end image;
          // other revealed cells show their value as text 5 pixels in from the corner, and values
          // of 0 or less draw nothing.
          if (!this.board.isRevealed(n, m)) {
            if (this.board.isFlagged(n, m))
              graphics.drawImage(this.flagImage, this.topBoardX + n * this.cellSize, gridY + m * this.cellSize, Graphics.TOP | Graphics.LEFT);
            else
              graphics.drawImage(this.hiddenImage, this.topBoardX + n * this.cellSize, gridY + m * this.cellSize, Graphics.TOP | Graphics.LEFT);
          }
          else if (this.board.isExit(n, m)) {
            graphics.drawImage(this.endImage, this.topBoardX + n * this.cellSize, gridY + m * this.cellSize, Graphics.TOP | Graphics.LEFT);
          }
          else {
            if (this.board.getCellValue(n, m) <= 0) continue;
            this.host.textFont.drawString(graphics, Integer.toString(this.board.getCellValue(n, m)), 
              this.topBoardX + n * this.cellSize + 5, gridY + m * this.cellSize + 5);
          }
        }
      }

      if (this.debugshowGrid) {
        for (int m = 0; m <= k; m++) {
          graphics.drawLine(this.topBoardX, gridY + m * this.cellSize, this.screenWidth, gridY + m * this.cellSize);
        }

        for (int m = 0; m <= j; m++) {
          graphics.drawLine(this.topBoardX + m * this.cellSize, 0, this.topBoardX + m * this.cellSize, this.screenHeight);
        }

      }

      // lives drops only in respawnSquad, so endTime is stamped on the first hit that comes after
      // lives has already reached zero.
      if (this.hit) {
        if (!this.hitLogged)
        {
          this.host.playSound("hit");
          this.host.vibrate(100);
          this.hitLogged = true;
        }

        if (!this.endTimeLogged)
        {
          if (this.lives == 0) {
            this.endTime = System.currentTimeMillis();
            System.out.println("End Time Logged");
            this.endTimeLogged = true;
          }
        }

        graphics.drawImage(this.splatImage, this.topBoardX + this.playerX * this.cellSize, 
          gridY + this.playerY * this.cellSize, Graphics.TOP | Graphics.LEFT);

        // Explosion frames are 34 pixels wide, 7 pixels larger than the cell on each side; with
        // splashFrames at 10 the frame is 4 and the strip shifts 4 * 34 + 7 = 143 pixels left.
        if (this.splashFrames > 0)
        {
          int frame = 14 - this.splashFrames;
          graphics.setClip(this.topBoardX + this.playerX * this.cellSize - 7, 
            gridY + this.playerY * this.cellSize - 7, 34, 34);
          graphics.drawImage(this.explosionImage, 
            this.topBoardX + this.playerX * this.cellSize - frame * 34 - 7, gridY + this.playerY * this.cellSize - 7, Graphics.TOP | Graphics.LEFT);
        }
        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
      }

      if (this.flagMode) {
        graphics.drawImage(this.numsImage, this.topBoardX + (this.playerX - 1) * this.cellSize, 
          gridY + (this.playerY - 1) * this.cellSize, Graphics.TOP | Graphics.LEFT);
      }

      // The status bar is right-aligned and its three numbers are drawn at fixed offsets from its
      // left edge: flags placed of total mines, robots, and squads.
      int statusX = this.screenWidth - this.statusImage.getWidth();
      graphics.drawImage(this.statusImage, statusX, 0, Graphics.TOP | Graphics.LEFT);
      this.host.pixelOutlineFont.drawString(graphics, this.board.flagsPlaced + " of " + this.board.mineCount, 
        statusX + 44, 0);
      this.host.pixelOutlineFont.drawString(graphics, Integer.toString(this.robots), statusX + 148, 0);
      this.host.pixelOutlineFont.drawString(graphics, Integer.toString(this.lives), statusX + 226, 0);

      // The loss panel appears once the explosion has finished; robots and lives still hold their
      // values from before respawnSquad, so with one robot left the text reads "your last scout
      // robot" and adds the danger warning.
      if ((this.hit) && (this.splashFrames == 0)) {
        int m = (this.screenWidth - this.gamePanelImage.getWidth()) / 2;
        int n = (this.screenHeight - this.gamePanelImage.getHeight()) / 2;
        graphics.drawImage(this.gamePanelImage, m, n, Graphics.TOP | Graphics.LEFT);
        n += 15;
        String text;
        String message;
        if (this.robots > 0) {
          this.host.pixelOutlineFont.drawString(graphics, "Robot Lost!!", 
            (this.screenWidth - this.host.pixelOutlineFont.stringWidth("Robot Lost!!")) / 2, n);
          text = "You've lost " + (this.robots > 1 ? "a " : "your last ");
          text = text + "scout robot.";
          if (this.robots == 1) {
            text += " Your Squads are now in direct danger.";
          }
          message = text + " Be more cautious next time soldier!\n\n" + "Press Any Key";
        }
        else {
          this.host.pixelOutlineFont.drawString(graphics, "Squad Lost!!", 
            (this.screenWidth - this.host.pixelOutlineFont.stringWidth("Squad Lost!!")) / 2, n);
          if (this.lives > 0) {
            text = "You only have " + this.lives + " squad";
            if (this.lives > 1) text += "s";
            text += " remaining.";
          }
          else {
            text = "You have lost all your Squads. The minefield has not been cleared!";
          }
          message = text + " Be more cautious next time soldier!\n\n" + "Press Any Key";
        }
        n += this.host.pixelOutlineFont.lineHeight + 3;

        // Wraps the message to the panel width minus 20 pixels, splits it on newlines and centres
        // each line.
        String[] lines = StringUtil.split("\n", this.host.textFont.wrap(message, this.gamePanelImage.getWidth() - 20));
        for (int i = 0; i < lines.length; i++) {
          this.host.textFont.drawString(graphics, lines[i], (this.screenWidth - this.host.textFont.stringWidth(lines[i])) / 2, n);
          n += this.host.textFont.lineHeight;
        }
      }
    }
    // "Continue" is shown only on the result screen and "Menu" otherwise; paintPanel is drawn last
    // so its panel covers the board.
    if (this.state == this.resultState)
      this.host.drawRightText(graphics, this, "Continue");
    else {
      this.host.drawLeftText(graphics, this, "Menu");
    }
    paintPanel(graphics);
  }

  /**
   * In the menu state draws the title and instructions panel below the host's small panel; in the
   * result state draws the results, recomputing levelTime and moneyWon on every paint.
   */
  private void paintPanel(Graphics graphics) {
    int i = (getWidth() - this.host.smallPanelImage.getWidth() >> 1);
    int j = 0;

    if (this.state == this.menuState) {
      j += 2;
      j += this.host.smallPanelImage.getHeight() + 3;
      graphics.drawImage(this.gamePanelImage, i, j, Graphics.TOP | Graphics.LEFT);
      j += 10;
      this.host.pixelOutlineFont.drawString(graphics, "MINE SWEEPER", 
        (this.screenWidth >> 1) - 
        (this.host.pixelOutlineFont.stringWidth("MINE SWEEPER") >> 1), j);
      j += this.host.pixelOutlineFont.lineHeight + 7;

      String[] lines = StringUtil.split("\n", this.host.textFont.wrap(this.instructions, 130));
      for (int k = 0; k < lines.length; k++) {
        this.host.textFont.drawString(graphics, lines[k], getWidth() - this.host.textFont.stringWidth(lines[k]) >> 1, j);
        j += this.host.textFont.lineHeight + 2;
      }
    }
    else if (this.state == this.resultState) {
      j += 2;
      j += this.host.smallPanelImage.getHeight() + 3;
      graphics.drawImage(this.gamePanelImage, i, j, Graphics.TOP | Graphics.LEFT);
      j += 15;
      i += 15;
      // Whole seconds from when play started until endTime, by integer division.
      this.levelTime = ((this.endTime - this.startTime) / 1000L);

      this.host.textFont.drawString(graphics, "RESULTS", this.screenWidth - this.host.textFont.stringWidth("RESULTS") >> 1, j);
      j += this.host.textFont.lineHeight + 10;
      this.host.textFont.drawString(graphics, "Time Taken", i, j);
      this.host.textFont.drawString(graphics, Long.toString(this.levelTime) + " Secs", i + 60, j);
      j += this.host.textFont.lineHeight + 5;
      // Money is a time bonus of (timeLimit - seconds) / 6, floored at 0, plus 100 for a win and
      // another 100 if no squad was lost; with a limit of 300 and 120 s taken that is 30 + 100 +
      // 100 = 230, while any loss pays a flat 10.
      this.moneyWon = ((int)(this.board.timeLimit - this.levelTime) / 6);
      if (this.moneyWon < 0) this.moneyWon = 0;
      if (this.won) {
        this.moneyWon += 100;
        if (this.lives == 2) this.moneyWon += 100;
      }
      else {
        this.moneyWon = 10;
      }

      this.host.textFont.drawString(graphics, "Money", i, j);
      graphics.drawImage(this.moneyImage, i + 60, j, Graphics.TOP | Graphics.LEFT);
      this.host.textFont.drawString(graphics, Integer.toString(this.moneyWon), i + 60 + this.moneyImage.getWidth() + 3, j);
      j += this.host.textFont.lineHeight + 5;
      this.host.textFont.drawString(graphics, "Readiness", i, j);
      if (this.won) graphics.drawImage(this.upImage, i + 60, j, Graphics.TOP | Graphics.LEFT); else
        graphics.drawImage(this.downImage, i + 60, j, Graphics.TOP | Graphics.LEFT);
      j += this.host.textFont.lineHeight + 5;
      this.host.textFont.drawString(graphics, "Strength", i, j);
      graphics.drawImage(this.upImage, i + 60, j, Graphics.TOP | Graphics.LEFT);
      j += this.host.textFont.lineHeight + 5;
      this.host.textFont.drawString(graphics, "Morale", i, j);
      graphics.drawImage(this.upImage, i + 60, j, Graphics.TOP | Graphics.LEFT);
    }
  }

  /**
   * Checks keys in this order: the first soft-key codes leave to the menu, saving robots, unless
   * on the result screen; the second pay out on the result screen or else toggle flag mode; any
   * key leaves the menu; any key after a hit respawns or ends the game; otherwise the key moves or
   * flags.
   */
  public final void keyPressed(int keyCode)
  {
    if (((!this.host.useAltControls) && (keyCode == -6)) || ((this.host.useAltControls) && ((keyCode == -21) || (keyCode == 21))))
    {
      if (this.state != this.resultState)
      {
        // Robots spent this game are written back, so they are gone from the pet inventory even
        // without a result.
        this.stats.setItemCount("robot", this.robots);

        stopThread();

        this.midlet.returnToMenu(false);
      }
    } else if (((!this.host.useAltControls) && (keyCode == -7)) || ((this.host.useAltControls) && ((keyCode == -22) || (keyCode == 22))))
    {
      if (this.state == this.resultState)
      {
        this.stats.setItemCount("robot", this.robots);

        // Pays the moneyWon worked out by the last results paint and passes it with the win flag
        // to the pet.
        this.stats.addMoney(this.moneyWon);
        this.stats.applyMineSweeperResult(this.moneyWon, this.won);

        stopThread();

        this.midlet.returnToMenu(false);
      }
      else
      {
        this.flagMode = (!this.flagMode);
      }
    } else if (this.state == this.menuState)
    {
      this.state = this.playState;
      // The level time starts once the instructions are dismissed.
      this.startTime = System.currentTimeMillis();
    } else if (this.hit)
    {
      // With no squads left the game ends as a loss; otherwise hitLogged is cleared so the next
      // hit makes its sound again.
      if (this.lives == 0) {
        this.state = this.resultState;
        this.won = false;
      }
      else {
        this.hitLogged = false;
        respawnSquad();
      }
    } else {
      // In flag mode, keypad 1 to 9 (without 5) point at the eight neighbours and the arrow
      // actions match 2, 4, 6 and 8; only unrevealed cells toggle, and flag mode ends after any
      // key, even when nothing toggled.
      int gameAction = getGameAction(keyCode);
      if (this.flagMode)
      {
        // Each branch pairs two keys; the outer test accepts either, and the inner test repeats
        // the first so the right neighbour is toggled.
        if (((keyCode == Canvas.KEY_NUM1) && (!this.board.isRevealed(this.playerX - 1, this.playerY - 1))) || (((keyCode == Canvas.KEY_NUM2) || (gameAction == Canvas.UP)) && (!this.board.isRevealed(this.playerX, this.playerY - 1))))
        {
          if ((keyCode == Canvas.KEY_NUM1) && (!this.board.isRevealed(this.playerX - 1, this.playerY - 1))) this.board.toggleFlag(this.playerX - 1, this.playerY - 1); else {
            this.board.toggleFlag(this.playerX, this.playerY - 1);
          }
          this.host.playSound("click3a_flag");
        }
        else if (((keyCode == Canvas.KEY_NUM3) && (!this.board.isRevealed(this.playerX + 1, this.playerY - 1))) || (((keyCode == Canvas.KEY_NUM4) || (gameAction == Canvas.LEFT)) && (!this.board.isRevealed(this.playerX - 1, this.playerY))))
        {
          if ((keyCode == Canvas.KEY_NUM3) && (!this.board.isRevealed(this.playerX + 1, this.playerY - 1))) this.board.toggleFlag(this.playerX + 1, this.playerY - 1); else {
            this.board.toggleFlag(this.playerX - 1, this.playerY);
          }
          this.host.playSound("click3a_flag");
        }
        else if (((keyCode == Canvas.KEY_NUM6) || (gameAction == Canvas.RIGHT)) && (!this.board.isRevealed(this.playerX + 1, this.playerY)))
        {
          this.board.toggleFlag(this.playerX + 1, this.playerY);
          this.host.playSound("click3a_flag");
        }
        else if (((keyCode == Canvas.KEY_NUM7) && (!this.board.isRevealed(this.playerX - 1, this.playerY + 1))) || (((keyCode == Canvas.KEY_NUM8) || (gameAction == Canvas.DOWN)) && (!this.board.isRevealed(this.playerX, this.playerY + 1))))
        {
          if ((keyCode == Canvas.KEY_NUM7) && (!this.board.isRevealed(this.playerX - 1, this.playerY + 1))) this.board.toggleFlag(this.playerX - 1, this.playerY + 1); else {
            this.board.toggleFlag(this.playerX, this.playerY + 1);
          }
          this.host.playSound("click3a_flag");
        }
        else if ((keyCode == Canvas.KEY_NUM9) && (!this.board.isRevealed(this.playerX + 1, this.playerY + 1)))
        {
          this.board.toggleFlag(this.playerX + 1, this.playerY + 1);
          this.host.playSound("click3a_flag");
        }

        this.flagMode = false;
      }
      else {
        // moving is set at key press and held through the whole turn and slide, so movement keys
        // are ignored until arrival.
        if (this.moving != 0)
        {
          return;
        }
        // Each direction needs an in-bounds, unflagged target cell, so flags act as barriers;
        // turning is -1 only from the heading a quarter turn counter-clockwise (down to right
        // takes three frames: 6, 5, 4, 3), otherwise +1 (left to right takes six frames through
        // 0).
        if ((gameAction == Canvas.RIGHT) || (keyCode == Canvas.KEY_NUM6))
        {
          if ((this.playerX < this.board.width - 1) && (!this.board.isFlagged(this.playerX + 1, this.playerY)))
          {
            this.targetDirection = this.dirRight;
            this.turning = (this.direction == this.dirDown ? -1 : 1);
            this.stepX = this.speed;
            this.stepY = 0;
            // 20 / 2 gives 10 slide frames per cell; a cellSize not divisible by speed would end
            // the slide short of the cell edge.
            this.moving = (this.cellSize / this.speed);
            this.offsetY = 0;
            this.offsetX = 0;
          }
          return;
        }if ((gameAction == Canvas.LEFT) || (keyCode == Canvas.KEY_NUM4))
        {
          if ((this.playerX > 0) && (!this.board.isFlagged(this.playerX - 1, this.playerY)))
          {
            this.targetDirection = this.dirLeft;
            this.turning = (this.direction == this.dirUp ? -1 : 1);
            this.stepX = (-this.speed);
            this.stepY = 0;
            this.moving = (this.cellSize / this.speed);
            this.offsetY = 0;
            this.offsetX = 0;
          }
          return;
        }if ((gameAction == Canvas.UP) || (keyCode == Canvas.KEY_NUM2))
        {
          if ((this.playerY > 0) && (!this.board.isFlagged(this.playerX, this.playerY - 1)))
          {
            this.targetDirection = this.dirUp;
            this.turning = (this.direction == this.dirRight ? -1 : 1);
            this.stepX = 0;
            this.stepY = (-this.speed);
            this.moving = (this.cellSize / this.speed);
            this.offsetY = 0;
            this.offsetX = 0;
          }
          return;
        }if ((gameAction == Canvas.DOWN) || (keyCode == Canvas.KEY_NUM8))
        {
          if ((this.playerY < this.board.height - 1) && (!this.board.isFlagged(this.playerX, this.playerY + 1)))
          {
            this.targetDirection = this.dirDown;
            this.turning = (this.direction == this.dirLeft ? -1 : 1);
            this.stepX = 0;
            this.stepY = this.speed;
            this.moving = (this.cellSize / this.speed);
            this.offsetY = 0;
            this.offsetX = 0;
          }
          return;
        }if ((gameAction == Canvas.FIRE) || (keyCode == Canvas.KEY_NUM5))
        {
          this.flagMode = (!this.flagMode);
          return;
        }
        return;
      }
    }
  }

  public final void keyReleased(int keyCode) {
    getGameAction(keyCode);
  }
}
