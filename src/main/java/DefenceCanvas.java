/*
 * Runs a turret shooting game on an MIDP Canvas: enemies fall toward a city, the player swings a
 * turret to fire missiles, and the result is written back to the pet's stats. A thread started
 * from showNotify loops in run, stepping turret, enemies and missiles under the canvas monitor,
 * then repainting about every frameDelay milliseconds. Key events go through handleKey, which
 * moves the state field between intro, playing, paused, retreat and end. Per-enemy and per-missile
 * data live in fixed-size parallel arrays indexed by slot, filled by resetGame and startWave and
 * read by both the update and draw methods.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds all game state itself, with the platform calling paint, key and show/hide callbacks, and
 * its own thread calling the update methods.
 */
public final class DefenceCanvas extends Canvas implements Runnable {
  private MobilePet mobilePet;

  private String introText = "The enemy has launched an attack on your base, shoot their paratroopers to defend it! If you have an Artillery Shell you can use it by pressing Down.\nPress any key to begin.";
  private String retreatText = "You have chosen to retreat.\nCowardice on the front line is a punishable offence, soldier!\nMajor Havoc will not receive any commendations!\n\nPress Continue";
  private String pauseText = "Game Paused\n\nPress 5 to continue";

  /**
   * Clamped to -10..10 by updateTurretAngle, so turretAngle + 10 always indexes one of the 21
   * entries of missileDriftTable and missileArcTable.
   */
  private int turretAngle = 0;
  /**
   * Set to -1, 0 or 1 by handleKey while left or right is held, and added to turretAngle once per
   * playing tick.
   */
  private int turretSpeed = 0;
  /**
   * Left edge of the 50 by 25 turret cell that drawTurret clips to.
   */
  private int turretX;
  private int turretY;
  private Image turretsImage;
  private Image turretUpImage;
  private Image missileImage;
  private Image scoreBarImage;
  private Image bombImage;
  private Image[] cityImages = new Image[7];
  private Image[] alienImages = new Image[3];
  private Image alienBeamImage;
  private Image explosionImage;
  private Image readyImage;

  private Image skyImage;
  private Image alienHitImage;

  private Image greenUpImage;

  private Image redDownImage;
  private Image moneyImage;

  private Image panelImage;

  private Thread thread;

  /**
   * Target milliseconds per tick in run; 70 ms gives roughly 14 ticks a second.
   */
  private int frameDelay = 70;
  private boolean debugLogging = true;
  private boolean randomizeHeights = false;
  /**
   * Countdown in ticks; while above zero run skips all game updates, paint shows the ready image
   * and handleKey refuses to fire.
   */
  private int reloadTimer;
  /**
   * Only the first enemyCount of the seven slots are used; enemyCount is 6, or 7 when readiness is
   * low, so it fits these arrays.
   */
  private int[] enemyX = new int[7];
  private int[] enemyY = new int[7];
  /**
   * Ticks between one sideways drift step, 1 plus randomInt(6).
   */
  private int[] enemyDriftPeriod = new int[7];
  /**
   * Number of ticks between the extra one-pixel drops an enemy gets on top of its steady fall.
   */
  private int[] enemyFallDelay = new int[7];
  /**
   * Reused by phase: while falling it counts ticks toward the next drift step, after a kill it is
   * the explosion countdown from 5, and after a landing it is the beam countdown from 20; the slot
   * respawns when it reaches zero in the latter two.
   */
  private int[] enemyStateTimer = new int[7];
  private int[] enemyFallCounter = new int[7];
  /**
   * Pixels moved sideways on each drift step, from -1 plus randomInt(2).
   */
  private int[] enemyDriftX = new int[7];
  private int[] enemyPrevX = new int[7];

  private int[] enemyPrevY = new int[7];

  /**
   * True once an enemy has reached the ground line; landed enemies cannot be hit and show the beam
   * image until their countdown ends.
   */
  private boolean[] enemyLanded = new boolean[7];
  /**
   * Starts at 1, 2 or 3 by enemyType; zero marks a destroyed enemy waiting out its explosion
   * before respawn.
   */
  private int[] enemyHealth = new int[7];
  /**
   * Index into alienImages, 0 to 2; also decides starting health.
   */
  private int[] enemyType = new int[7];
  /**
   * Frames left to show the hit overlay; drawEnemies counts it down, so its length depends on how
   * often paint runs.
   */
  private int[] enemyHitTimer = new int[7];

  /**
   * Static, so shared by every instance; resetGame sets it to 3, 4 or 5, and it must stay at or
   * below 6, the length the missile arrays were given when the fields were created.
   */
  private static int maxMissiles = 6;

  private int[] missileX = new int[maxMissiles];
  /**
   * A slot whose y is -1000 is parked; handleKey treats any y at or below -100 as free to fire.
   */
  private int[] missileY = new int[maxMissiles];
  // missile y position scaled by 10
  private int[] missileYFixed = new int[maxMissiles];
  /**
   * Ticks between sideways steps; firing sets it to 1, so drift is applied every tick.
   */
  private int[] missileMoveDelay = new int[maxMissiles];
  /**
   * Tenths of a pixel the missile rises per tick, 65 minus the absolute turret angle, so 5.5 to
   * 6.5 pixels.
   */
  private int[] missileSpeed = new int[maxMissiles];
  private int[] missileFrameCounter = new int[maxMissiles];
  private int[] missileDriftX = new int[maxMissiles];
  private int[] missilePrevX = new int[maxMissiles];
  private int[] missilePrevY = new int[maxMissiles];
  /**
   * Gains 10 per missile hit and per enemy cleared by an artillery shell.
   */
  private int score = 0;
  private int missilesFired = 0;
  private int hitCount = 0;
  private int currentWave = 0;
  /**
   * Kills in the current wave; updateEnemies compares it with enemiesPerWave to end the wave.
   */
  private int enemiesDestroyed = 0;
  /**
   * Index into cityImages from 0 to 6; each landing lowers it, a landing at 0 ends the game, and
   * clearing a wave or reaching a score multiple of 1000 raises it.
   */
  private int cityLevel = 6;
  private int artilleryShells = 0;
  private boolean won = false;
  /**
   * Advanced once per playing tick and used to pick enemy animation frames.
   */
  private int frameCounter = 0;
  private boolean isShowing = false;
  /**
   * Filled from the score in drawOverlayText when the end screen is painted, then credited by
   * handleKey on Continue.
   */
  private int moneyEarned = 0;

  private int missilesLaunched = 0;

  // per wave: enemy count, fall rate, enemies per wave, chance of tougher enemy, chance of toughest enemy
  private int[][] waveConfig = { { 6, 8, 40, 30, 50 } };
  // The toughest chance that each wave starts from.
  private int toughestChance = this.waveConfig[0][4];

  // per enemy art: animation cycle length and frame step
  private int[][] alienAnimTiming = { { 80, 20 }, { 140, 35 }, { 220, 55 }, { 180, 45 }, { 100, 25 }, { 400, 100 },
  { 600, 150 }, };

  /**
   * Row of alienAnimTiming for each enemy slot, giving each enemy its own animation speed; every value
   * must stay below alienAnimTiming.length.
   */
  private int[] enemyAnimIndex = { 1, 0, 3, 2, 4, 6, 5 };

  /**
   * Number of active enemy slots, set by resetGame.
   */
  private int enemyCount;

  /**
   * Copied into each enemy's enemyFallDelay by startWave.
   */
  private int enemyFallRate;

  /**
   * Kills needed to clear the wave, taken from column 2 of waveConfig.
   */
  private int enemiesPerWave;

  /**
   * When true the turret is raised 12 pixels to leave room for the soft key labels.
   */
  private boolean softkeysVisible = true;

  private int screenWidth;
  private int screenHeight;

  /**
   * Horizontal offset of a missile's launch point from screen centre, indexed by turretAngle + 10;
   * zero at the middle entry and mirrored in sign either side.
   */
  private int[] missileDriftTable = { -19, -19, -18, -17, -16, -14, -11, -8, -5, -3, 0, 3, 5, 8, 11, 14, 16, 17, 18, 19, 19 };
  /**
   * Downward offset added to a missile's launch y, indexed the same way; largest at the extreme
   * angles and zero straight up.
   */
  private int[] missileArcTable = { 17, 13, 10, 7, 5, 4, 3, 2, 2, 1, 0, 1, 2, 2, 3, 4, 5, 7, 10, 13, 17 };
  private GameContext resources;
  private Pet stats;

  private Random random = new Random();
  public int stateIntro = 0;
  public int statePlaying = 2;
  public int stateEnd = 3;
  public int stateRetreat = 4;
  public int statePaused = 5;
  /**
   * Written both from key callbacks and from the game thread.
   */
  private int state;
  /**
   * State saved by hideNotify so resumeGame can return to it.
   */
  private int resumeState;

  /**
   * Starts in the intro state; the turret is centred and sits 25 pixels above the bottom, another
   * 12 higher while soft keys show. For a 240 by 320 screen: turretX = 120 - 25 = 95, turretY =
   * 320 - 25 - 12 = 283.
   */
  public DefenceCanvas(MobilePet midlet, Pet pet, GameContext resources, int screenWidth, int screenHeight) {
    this.state = stateIntro;
    resumeState = stateIntro;
    setFullScreenMode(true);
    mobilePet = midlet;
    this.stats = pet;
    this.resources = resources;
    this.screenWidth = screenWidth;
    this.screenHeight = screenHeight;
    turretX = (this.screenWidth >> 1) - (50 >> 1);
    turretY = this.screenHeight - 25;
    if(softkeysVisible) {
      turretY -= 12;
    }
  }

  /**
   * Loads every image the game draws into its fields, and clears won and isShowing.
   */
  public final void loadImages() {
    this.panelImage = GameContext.loadImage("/game_panel.png");
    this.turretsImage = GameContext.loadImage("/games/defence/turrets.png");
    this.turretUpImage = GameContext.loadImage("/games/defence/turrent_up.png");
    this.readyImage = GameContext.loadImage("/games/defence/getready.png");
    this.scoreBarImage = GameContext.loadImage("/games/defence/scorebar.png");
    this.bombImage = GameContext.loadImage("/games/defence/bomb.png");
    for(int i = 0; i < this.alienImages.length; i++) {
      this.alienImages[i] = GameContext.loadImage("/games/defence/alien" + i + ".png");
    }
    this.alienBeamImage = GameContext.loadImage("/games/defence/alien0beam.png");
    this.alienHitImage = GameContext.loadImage("/games/defence/alien_hit.png");
    this.skyImage = GameContext.loadImage("/games/defence/sky.jpg");

    // The city images are stored in reverse, so city0.jpg lands in slot 6 and shows while
    // cityLevel is at its full value of 6.
    for(int i = 0; i < this.cityImages.length; i++) {
      System.out.println("here");
      this.cityImages[this.cityImages.length - 1 - i] = GameContext.loadImage("/games/defence/city" + i + ".jpg");
      if(this.cityImages[this.cityImages.length - 1 - i] == null) {
        System.out.println("buggered");
      }
    }
    this.explosionImage = GameContext.loadImage("/games/defence/explode.png");
    this.missileImage = GameContext.loadImage("/games/defence/missile.png");
    this.greenUpImage = GameContext.loadImage("/games/green_up.png");
    GameContext.loadImage("/games/green_down.png");
    GameContext.loadImage("/games/red_up.png");
    this.redDownImage = GameContext.loadImage("/games/red_down.png");
    this.moneyImage = GameContext.loadImage("/money.png");
    this.won = false;
    this.isShowing = false;
  }

  /**
   * Reports whether the sky image is unset, which is the case before loadImages, after
   * unloadImages, or if its load gave null.
   */
  public final boolean isSkyImageMissing() {
    if(this.skyImage == null)
      return true;
    return false;
  }

  /**
   * Drops the image references so the collector can reclaim them, then asks for a collection with
   * System.gc; isShowing is cleared so a later hideNotify will not switch to the paused state.
   */
  public final void unloadImages() {
    this.resources.log("Purging Defence Game Canvas resources: ", true);
    this.panelImage = null;
    this.turretsImage = null;
    this.turretUpImage = null;
    this.readyImage = null;
    this.scoreBarImage = null;
    this.bombImage = null;
    this.alienImages[0] = null;
    this.alienImages[1] = null;
    this.alienImages[2] = null;
    this.alienBeamImage = null;
    this.alienHitImage = null;
    this.skyImage = null;
    this.cityImages[6] = null;
    this.cityImages[5] = null;
    this.cityImages[4] = null;
    this.cityImages[3] = null;
    this.cityImages[2] = null;
    this.cityImages[1] = null;
    this.cityImages[0] = null;
    this.explosionImage = null;
    this.missileImage = null;
    this.greenUpImage = null;
    this.redDownImage = null;
    this.moneyImage = null;
    this.frameCounter = 0;
    System.gc();
    this.resources.log("Rescue Game Canvas resources purged: ", true);
    this.isShowing = false;
  }

  /**
   * Draws the panel and text for intro, end, retreat and paused; nothing is drawn while playing.
   * The panel sits just below the small panel height plus 5 pixels, and each text block is wrapped
   * to 130 pixels, split on newlines and centred line by line.
   */
  private void drawOverlayText(Graphics gg) {
    int startingX = (getWidth() - this.resources.smallPanelImage.getWidth()) >> 1;
    int startingY = 0;
    if(this.state == this.stateIntro) {
      startingY += 2 + (this.resources.smallPanelImage.getHeight() + 3);
      gg.drawImage(this.panelImage, startingX, startingY, gg.TOP | gg.LEFT);
      startingY += 10;
      this.resources.pixelOutlineFont.drawString(gg, "HQ ASSAULT",
        (this.screenWidth >> 1) - (this.resources.pixelOutlineFont.stringWidth("HQ ASSAULT") >> 1), startingY);
      startingY += this.resources.pixelOutlineFont.lineHeight + 3;
      String[] wrappedLines = StringUtil.split("\n", this.resources.textFont.wrap(this.introText, 130));
      for(int i = 0; i < wrappedLines.length; i++) {
        this.resources.textFont.drawString(gg, wrappedLines[i],
          (getWidth() - this.resources.textFont.stringWidth(wrappedLines[i])) >> 1, startingY);
        startingY += this.resources.textFont.lineHeight + 2;
      }
    } else if(this.state == this.stateEnd) {
      startingY += 2 + (this.resources.smallPanelImage.getHeight() + 3);
      gg.drawImage(this.panelImage, startingX, startingY, gg.TOP | gg.LEFT);
      startingY += 15;
      startingX += 15;
      if(this.won) {
        this.resources.textFont.drawString(gg, "VICTORIOUS!",
          (getWidth() - this.resources.textFont.stringWidth("VICTORIOUS!")) >> 1, startingY);
      } else {
        this.resources.textFont.drawString(gg, "DEFEATED", (getWidth() - this.resources.textFont.stringWidth("DEFEATED")) >> 1,
          startingY);
      }
      startingY += this.resources.textFont.lineHeight + 10;
      // moneyEarned is only set while the end screen paints, so the money credited on Continue
      // depends on this having run; a score of 250 gives 25.
      this.moneyEarned = this.score / 10;
      this.resources.textFont.drawString(gg, "Score", startingX, startingY);
      this.resources.textFont.drawString(gg, Integer.toString(this.score), startingX + 60, startingY);
      startingY += this.resources.textFont.lineHeight + 5;
      this.resources.textFont.drawString(gg, "Money", startingX, startingY);
      gg.drawImage(this.moneyImage, startingX + 60, startingY, gg.TOP | gg.LEFT);
      this.resources.textFont.drawString(gg, Integer.toString(this.moneyEarned),
        startingX + 60 + this.moneyImage.getWidth() + 3, startingY);
      startingY += this.resources.textFont.lineHeight + 5;
      this.resources.textFont.drawString(gg, "Strength", startingX, startingY);
      gg.drawImage(this.greenUpImage, startingX + 60, startingY, gg.TOP | gg.LEFT);
      startingY += this.resources.textFont.lineHeight + 5;
      this.resources.textFont.drawString(gg, "Leadership", startingX, startingY);
      if(this.won) {
        gg.drawImage(this.greenUpImage, startingX + 60, startingY, gg.TOP | gg.LEFT);
      } else {
        gg.drawImage(this.redDownImage, startingX + 60, startingY, gg.TOP | gg.LEFT);
      }
      startingY += this.resources.textFont.lineHeight + 5;
      this.resources.textFont.drawString(gg, "Readiness", startingX, startingY);
      gg.drawImage(this.greenUpImage, startingX + 60, startingY, gg.TOP | gg.LEFT);
    } else if(this.state == this.stateRetreat) {
      startingY += 2 + (this.resources.smallPanelImage.getHeight() + 3);
      gg.drawImage(this.panelImage, startingX, startingY, gg.TOP | gg.LEFT);
      startingY += 15;
      String[] wrappedLines = StringUtil.split("\n", this.resources.textFont.wrap(this.retreatText, 130));
      for(int i = 0; i < wrappedLines.length; i++) {
        this.resources.textFont.drawString(gg, wrappedLines[i],
          (getWidth() - this.resources.textFont.stringWidth(wrappedLines[i])) >> 1, startingY);
        startingY += this.resources.textFont.lineHeight + 2;
      }
    } else if(this.state == this.statePaused) {
      startingY += 2 + (this.resources.smallPanelImage.getHeight() + 3);
      gg.drawImage(this.panelImage, startingX, startingY, gg.TOP | gg.LEFT);
      startingY += 15;
      String[] wrappedLines = StringUtil.split("\n", this.resources.textFont.wrap(this.pauseText, 130));
      for(int i = 0; i < wrappedLines.length; i++) {
        this.resources.textFont.drawString(gg, wrappedLines[i],
          (getWidth() - this.resources.textFont.stringWidth(wrappedLines[i])) >> 1, startingY);
        startingY += this.resources.textFont.lineHeight + 2;
      }
    }
  }

  /**
   * Paints back to front: black fill, sky anchored to the bottom edge, the city image for the
   * current cityLevel 12 pixels above the bottom, game objects while playing, then the overlay,
   * HUD and soft key label.
   */
  public final void paint(Graphics gg) {
    try {
      gg.setColor(0x000000);
      gg.fillRect(0, 0, getWidth(), getHeight());
      gg.drawImage(this.skyImage, 0, this.screenHeight, gg.BOTTOM | gg.LEFT);
      // cityLevel must be 0 to 6 here; drawing uses getHeight of the chosen image, so a null image
      // throws and the catch below ends the frame early.
      gg.drawImage(this.cityImages[this.cityLevel], 0, getHeight() - this.cityImages[this.cityLevel].getHeight() - 12,
        gg.TOP | gg.LEFT);
      if(this.state == this.statePlaying) {
        drawMissiles(gg);
        drawTurret(gg);
        drawEnemies(gg);
        if(this.reloadTimer > 0) {
          gg.drawImage(this.readyImage, (this.screenWidth >> 1) - (this.readyImage.getWidth() >> 1),
            (this.screenHeight >> 1) - (this.readyImage.getHeight() >> 1), gg.TOP | gg.LEFT);
        }
      }
      this.drawOverlayText(gg);
      drawHud(gg);
      // Labels match handleKey: the left soft key retreats from intro and play, and Continue is
      // offered on the end and retreat screens.
      if((this.state == this.statePlaying) || (this.state == this.stateIntro)) {
        this.resources.drawLeftText(gg, this, "Retreat");
      } else if((this.state == this.stateEnd) || (this.state == this.stateRetreat)) {
        this.resources.drawRightText(gg, this, "Continue");
      }
    } catch(Exception e) {
    }
  }

  public final void keyReleased(int k) {
    handleKey(getGameAction(k), k, true);
  }

  public final void keyPressed(int k) {
    handleKey(getGameAction(k), k, false);
  }

  /**
   * Handles both presses and releases. The left soft key, or 21 and -21 with alt controls,
   * retreats from any state but end and paused; the right soft key, or 22 and -22 with alt
   * controls, applies the results only on the end screen. Any other key then acts by state.
   */
  private void handleKey(int gameAction, int keyCode, boolean keyReleased) {
    // left soft key: retreat
    if((!this.resources.useAltControls && (keyCode == -6)) ||
            (this.resources.useAltControls && ((keyCode == -21) || (keyCode == 21)))) {
      if((this.state != this.stateEnd) && (this.state != this.statePaused)) {
        this.state = this.stateRetreat;
        return;
      }
    // right soft key: leave the results screen
    } else if((!this.resources.useAltControls && (keyCode == -7)) ||
            (this.resources.useAltControls && ((keyCode == -22) || (keyCode == 22))
            )) {
      if(this.state == this.stateEnd) {
        // Results are applied before the thread is stopped and control returns to the menu, so the
        // stats see the final score and won flag.
        this.stats.applyDefenceResult(this.score, this.won);
        this.stats.addMoney(this.moneyEarned);
        System.out.println("@@ update sime stats and money");
        stopThread();
        this.mobilePet.returnToMenu(false);
        return;
      }
    }
    // In the paused state only key 5 resumes; in the retreat state any key, press or release,
    // leaves the game; in intro any key starts play.
    if(this.state == this.statePaused) {
      if(keyCode == KEY_NUM5) {
        resumeGame();
      }
      return;
    } else if(this.state == this.stateRetreat) {
      stopThread();
      this.mobilePet.returnToMenu(false);
      return;
    } else if(this.state == this.stateIntro) {
      this.state = this.statePlaying;
      return;
    } else if(this.state == this.statePlaying) {
      // Release of left or right stops the turret; a press sets it turning one step per tick.
      if(keyReleased && (gameAction == LEFT || gameAction == RIGHT)) {
        this.turretSpeed = 0;
        return;
      } else if(gameAction == LEFT) {
        this.turretSpeed = -1;
        return;
      } else if(gameAction == RIGHT) {
        this.turretSpeed = 1;
        return;
      } else if((this.reloadTimer == 0) && !keyReleased && ((gameAction == FIRE) || (gameAction == UP))) {
        if(missilesLaunched < maxMissiles) {
          missilesLaunched++;
          System.out.println("MissilesLaunched: " + missilesLaunched);
        }
        // fire the first free missile slot
        for(int i = 0; i < maxMissiles; i++) {
          if(this.missileY[i] <= -100) {
            this.missilesFired++;
            // Worked example at turretAngle -10: angleIdx 0, so the missile starts at x = width/2
            // - 19 and y = height - 37 + 17, drifts -10 pixels a tick and rises at speed 55, 5.5
            // pixels a tick.
            int angleIdx = this.turretAngle + 10;
            this.missileY[i] = this.screenHeight - 12 - 25;
            this.missileY[i] += this.missileArcTable[angleIdx];
            // The fixed-point copy holds y times 10 so speeds below a whole pixel per tick add up
            // correctly in updateMissiles.
            this.missileYFixed[i] = this.missileY[i] * 10;
            this.missileX[i] = this.screenWidth >> 1;
            this.missileX[i] += this.missileDriftTable[angleIdx];
            System.out.println(this.turretAngle + ": " + this.missileDriftTable[angleIdx]);
            this.missilePrevX[i] = this.missileX[i];
            this.missilePrevY[i] = this.missileY[i];
            if(this.turretAngle < 0) {
              this.missileDriftX[i] = this.turretAngle;
            } else if(this.turretAngle > 0) {
              this.missileDriftX[i] = this.turretAngle;
            } else {
              this.missileDriftX[i] = 0;
            }
            this.missileFrameCounter[i] = 0;
            this.missileMoveDelay[i] = 1;
            this.missileSpeed[i] = 65 - Math.abs(this.turretAngle);
            // Keeps the speed at least 1 so a fired missile always rises.
            if(this.missileSpeed[i] <= 0) {
              this.missileSpeed[i] = 1;
            }
            return;
          }
        }
      }
      // artillery shell destroys every enemy on screen
      else if((!keyReleased && (gameAction == DOWN) && this.artilleryShells > 0)) {
        if(this.artilleryShells > 0) {
          this.resources.playSound("explosion");
        }
        this.artilleryShells--;
        this.randomizeHeights = true;
        for(int i = this.enemyCount - 1; i >= 0; i--) {
          // Enemies already down or landed are not hit again.
          if(this.enemyHealth[i] == 0 || this.enemyLanded[i]) continue;
          this.enemyHealth[i] = 0;
          this.enemyStateTimer[i] = 5;
          this.score += 10;
          this.enemiesDestroyed++;
        }
        return;
      }
    }
  }

  /**
   * Readiness below 30 percent adds a seventh enemy and raises the fall rate by one. With rate 8
   * an enemy falls 2 pixels a tick plus 1 every 8th tick, 17 pixels per 8 ticks; with 9 it is 19
   * pixels per 9 ticks.
   */
  public final void resetGame() {
    this.score = 0;
    this.missilesFired = 0;
    this.hitCount = 0;
    this.turretAngle = 0;
    this.cityLevel = 6;
    this.enemyCount = this.waveConfig[0][0];
    this.enemyFallRate = this.waveConfig[0][1];
    if(this.stats.getReadinessPercent(100) < 30) {
      System.out.println("@@@ Readiness is LOW so we add an extra enemy");
      this.enemyCount++;
      this.enemyFallRate++;
    }
    startWave(0);
    this.state = this.stateIntro;
    this.frameCounter = 0;
    this.won = false;
    // Strength sets how many missile slots are in play: 3 below 30 percent, 4 below 50, otherwise
    // 5.
    if(this.stats.getStrengthPercent(100) < 30) {
      maxMissiles = 3;
    } else if(this.stats.getStrengthPercent(100) < 50) {
      maxMissiles = 4;
    } else {
      maxMissiles = 5;
    }
    // One shell if the pet owns any artillery shell item, regardless of how many.
    this.artilleryShells = (this.stats.getItemCountByName("artillery shell") > 0) ? 1 : 0;
    this.moneyEarned = 0;
  }

  /**
   * Restores the toughest-enemy chance raised near the end of the previous wave, then fills each
   * enemy slot. Slot i starts at y = -96 * i, so slot 3 sits 288 pixels above the screen and
   * enemies arrive one after another.
   */
  private void startWave(int n) {
    this.waveConfig[0][4] = this.toughestChance;
    this.currentWave = n;
    this.enemiesDestroyed = 0;
    this.enemiesPerWave = this.waveConfig[this.currentWave][2];
    for(int i = 0; i < this.enemyCount; i++) {
      this.enemyX[i] = 20 + this.resources.randomInt(this.screenWidth - 40);
      this.enemyY[i] = -(i * 96);
      this.enemyDriftPeriod[i] = 1 + this.resources.randomInt(6);
      this.enemyDriftX[i] = -1 + this.resources.randomInt(2);
      this.enemyStateTimer[i] = 0;
      this.enemyFallCounter[i] = 0;
      this.enemyFallDelay[i] = this.enemyFallRate;
      this.enemyPrevX[i] = this.enemyX[i];
      this.enemyPrevY[i] = this.enemyY[i];
      this.enemyLanded[i] = false;
      this.enemyHitTimer[i] = 0;
      // The toughest roll is made first; the tougher-enemy roll is a second, separate draw made
      // only if the first fails, and otherwise the enemy is basic.
      if(this.resources.randomInt(100) < this.waveConfig[this.currentWave][4]) {
        this.enemyType[i] = 2;
        this.enemyHealth[i] = 3;
      } else if(this.resources.randomInt(100) < this.waveConfig[this.currentWave][3]) {
        this.enemyType[i] = 1;
        this.enemyHealth[i] = 2;
      } else {
        this.enemyType[i] = 0;
        this.enemyHealth[i] = 1;
      }
    }
    // Parks every missile slot at y -1000, the value updateMissiles and handleKey treat as not in
    // flight.
    for(int i = 0; i < maxMissiles; i++) {
      this.missileX[i] = this.screenWidth >> 1;
      this.missileY[i] = -1000;
      this.missileYFixed[i] = -1000;
      this.missileMoveDelay[i] = 0;
      this.missileDriftX[i] = 0;
      this.missileFrameCounter[i] = 0;
      this.missilePrevX[i] = this.missileX[i];
      this.missilePrevY[i] = this.missileY[i];
    }
    // 40 ticks of get-ready, about 2.8 seconds at 70 ms per tick.
    this.reloadTimer = 40;
    if(this.artilleryShells > 2) {
      this.artilleryShells = 2;
    }
    this.turretSpeed = 0;
  }

  /**
   * Draws each enemy by phase, clipping to its cell so only one frame of an image strip shows. The
   * catch ends the whole pass on any exception.
   */
  private void drawEnemies(Graphics gg) {
    try {
      gg.setColor(0x000000);
      for(int i = this.enemyCount - 1; i >= 0; i--) {
        if(this.enemyHealth[i] == 0) {
          gg.setClip(this.enemyX[i], this.enemyY[i] - 11, 23, 24);
          if(this.enemyStateTimer[i] > 1) {
            if(this.explosionImage != null) {
              // The explosion strip is 23 pixels per frame; timer 5 shows frame 0 and timer 2
              // shifts the strip 69 pixels for frame 3. At timer 1 or below the sky is redrawn
              // into the cell instead.
              gg.drawImage(this.explosionImage, this.enemyX[i] - 23 * (5 - enemyStateTimer[i]), enemyY[i] - 11,
                gg.TOP | gg.LEFT);
            }
          } else {
            if(this.skyImage != null)
              gg.drawImage(this.skyImage, 0, 0, gg.TOP | gg.LEFT);
          }
          gg.setClip(0, 0, this.screenWidth, this.screenHeight);
        } else if(this.enemyLanded[i]) {
          if(this.alienBeamImage != null) {
            gg.drawImage(this.alienBeamImage, this.enemyX[i], this.enemyY[i], gg.TOP | gg.LEFT);
          }
        } else if((this.enemyX[i] + 33 >= 0) && (this.enemyX[i] < this.screenWidth) && (this.enemyY[i] + 48 >= 15) &&
                (this.enemyY[i] < this.screenHeight)) {
          int animIndex = this.enemyAnimIndex[i];
          int cycle = this.alienAnimTiming[animIndex][0];
          int step = this.alienAnimTiming[animIndex][1];
          // Every alienAnimTiming row has cycle = 4 * step, so frame is 0 to 3. For row {80, 20} and
          // frameCounter 45: 45 % 80 = 45, and 45 / 20 = 2, so the strip is shifted 33 px left.
          int frame = (frameCounter % cycle) / step;
          // Enemies higher than 50 pixels above the city top animate; lower ones show the strip
          // unshifted, its leftmost frame.
          if(this.enemyY[i] < this.screenHeight - this.cityImages[0].getHeight() - 50) {
            gg.setClip(this.enemyX[i], this.enemyY[i], 33, 48);
            if(this.alienImages[this.enemyType[i]] != null) {
              gg.drawImage(this.alienImages[this.enemyType[i]], this.enemyX[i] - 33 * (3 - frame), this.enemyY[i],
                gg.TOP | gg.LEFT);
            }
            gg.setClip(0, 0, this.screenWidth, this.screenHeight);
          } else {
            gg.setClip(this.enemyX[i], this.enemyY[i], 33, 48);
            if(this.alienImages[this.enemyType[i]] != null) {
              gg.drawImage(this.alienImages[this.enemyType[i]], this.enemyX[i], this.enemyY[i], gg.TOP | gg.LEFT);
            }
            gg.setClip(0, 0, this.screenWidth, this.screenHeight);
          }
          if(this.enemyHitTimer[i] > 0) {
            if(this.alienImages[this.enemyType[i]] != null) {
              gg.drawImage(this.alienHitImage, this.enemyX[i] - 2, this.enemyY[i] + 26, gg.TOP | gg.LEFT);
            }
            this.enemyHitTimer[i]--;
          }
        }
      }
    } catch(Exception e) {
    }
  }

  /**
   * Draws every slot, including parked ones at y -1000, which fall off screen; x is offset by 3 to
   * centre the sprite.
   */
  private void drawMissiles(Graphics gg) {
    for(int i = maxMissiles - 1; i >= 0; i--) {
      if(this.missileImage != null) {
        gg.drawImage(this.missileImage, this.missileX[i] - 3, this.missileY[i], gg.TOP | gg.LEFT);
      }
    }
  }

  /**
   * The turret strip holds 50 by 25 frames in four rows: angles 1 to 5 use row 0, 6 to 10 row 1,
   * -1 to -5 row 2 and -6 to -10 row 3, with the column set by the magnitude. For angle -7 the
   * strip shifts (7 - 1 - 5) * 50 = 50 pixels left and 75 up, showing column 1 of row 3. Angle 0
   * uses a separate upright image.
   */
  private void drawTurret(Graphics gg) {
    gg.setClip(this.turretX, this.turretY, 50, 25);
    if(this.turretAngle == 0) {
      if(this.turretUpImage != null) {
        gg.drawImage(this.turretUpImage, this.turretX, this.turretY, gg.TOP | gg.LEFT);
      }
    } else if(this.turretAngle < 0) {
      if(this.turretAngle < -5) {
        if(this.turretsImage != null) {
          gg.drawImage(this.turretsImage, this.turretX - (Math.abs(this.turretAngle) - 1 - 5) * 50, this.turretY - 75,
            gg.TOP | gg.LEFT);
        }
      } else {
        if(this.turretsImage != null) {
          gg.drawImage(this.turretsImage, this.turretX - (Math.abs(this.turretAngle) - 1) * 50, this.turretY - 50,
            gg.TOP | gg.LEFT);
        }
      }
    } else {
      if(this.turretAngle > 5) {
        if(this.turretsImage != null) {
          gg.drawImage(this.turretsImage, this.turretX - (Math.abs(this.turretAngle) - 1 - 5) * 50, this.turretY - 25,
            gg.TOP | gg.LEFT);
        }
      } else {
        if(this.turretsImage != null) {
          gg.drawImage(this.turretsImage, this.turretX - (Math.abs(this.turretAngle) - 1) * 50, this.turretY,
            gg.TOP | gg.LEFT);
        }
      }
    }
    gg.setClip(0, 0, this.screenWidth, this.screenHeight);
  }

  /**
   * Draws the score bar with the score at x 42, and a bomb icon at the right while a shell
   * remains.
   */
  private void drawHud(Graphics gg) {
    if(this.scoreBarImage != null) {
      gg.drawImage(this.scoreBarImage, 0, 0, gg.TOP | gg.LEFT);
    }
    gg.setColor(0xffffff);
    this.resources.normalFont.drawString(gg, ("" + this.score), 42, 1);
    if(this.artilleryShells > 0) {
      if(this.bombImage != null) {
        gg.drawImage(this.bombImage, this.screenWidth - this.bombImage.getWidth() - 10, 0, gg.TOP | gg.LEFT);
      }
    }
  }

  /**
   * Advances each active enemy slot one tick: falling enemies move and may land, while destroyed
   * or landed ones count down and then respawn. Respawn is also where the wave end is checked. The
   * catch ends the whole pass on any exception.
   */
  private void updateEnemies() {
    try {
      for(int i = this.enemyCount - 1; i >= 0; i--) {
        if(this.enemyLanded[i] || (this.enemyHealth[i] == 0)) {
          this.enemyStateTimer[i]--;
          if(this.enemyStateTimer[i] == 0) {
            // waveConfig has one row, so finishing wave 0 moves currentWave to 1, past the end,
            // which wraps it to 0, sets won and ends the game; startWave still runs, but the end
            // state stops further updates.
            if(this.enemiesDestroyed >= this.enemiesPerWave) {
              currentWave++;
              if(currentWave >= this.waveConfig.length) {
                currentWave = 0;
                won = true;
                state = stateEnd;
              }
              if(this.cityLevel < 6) {
                this.cityLevel++;
              }
              startWave(this.currentWave);
              return;
            }
            // Both checks use equality, so they take effect only when the kill count is exactly
            // that value at the moment a slot respawns; with 40 per wave they trigger at 30 and 35
            // kills.
            if(this.enemiesDestroyed == this.enemiesPerWave - 10) {
              System.out.println("only 10 enemies left till end, bumping up speed of enemies");
              this.waveConfig[0][1] += 2;
            }
            if(this.enemiesDestroyed == this.enemiesPerWave - 5) {
              System.out.println("only 5 enemies left till end, bumping up chance of killer enemy");
              // Raises the toughest chance to the base plus 20, 70 with the current table, for
              // respawns until startWave restores it.
              this.waveConfig[0][4] = this.toughestChance + 20;
            }
            this.enemyAnimIndex[i] = this.resources.randomInt(this.enemyCount - 1);
            System.out.println("@@Creating new enemy, enemySeed[" + i + "]-> " + this.enemyAnimIndex[i]);
            this.enemyX[i] = 20 + this.resources.randomInt(this.screenWidth - 40);
            // After an artillery shell, respawns start at a random height above the screen instead
            // of just above it.
            if(this.randomizeHeights) {
              this.enemyY[i] = -this.resources.randomInt(this.screenHeight);
            } else {
              this.enemyY[i] = -33;
            }
            this.enemyDriftPeriod[i] = 1 + this.resources.randomInt(6);
            this.enemyDriftX[i] = -1 + this.resources.randomInt(2);
            this.enemyStateTimer[i] = 0;
            this.enemyFallCounter[i] = 0;
            this.enemyHitTimer[i] = 0;
            this.enemyLanded[i] = false;
            if(this.resources.randomInt(100) < this.waveConfig[this.currentWave][4]) {
              this.enemyType[i] = 2;
              this.enemyHealth[i] = 3;
            } else if(this.resources.randomInt(100) < this.waveConfig[this.currentWave][3]) {
              this.enemyType[i] = 1;
              this.enemyHealth[i] = 2;
            } else {
              this.enemyType[i] = 0;
              this.enemyHealth[i] = 1;
            }
          }
        } else {
          // An enemy lands once its 48-pixel-tall box reaches 12 pixels above the screen bottom;
          // it then shows the beam for 20 ticks. Landing with cityLevel already at 0 ends the game
          // with won still false.
          if((this.enemyY[i] + 48) >= (this.screenHeight - 12)) {
            this.enemyPrevX[i] = this.enemyX[i];
            this.enemyPrevY[i] = this.enemyY[i];
            this.enemyLanded[i] = true;
            this.enemyStateTimer[i] = 20;
            if(this.cityLevel == 0) {
              this.state = this.stateEnd;
              return;
            }
            this.cityLevel--;
            if(this.score < 0) this.score = 0;
          } else {
            this.enemyPrevX[i] = this.enemyX[i];
            this.enemyPrevY[i] = this.enemyY[i];
            // Steady fall of 2 pixels a tick, plus 1 more whenever the fall counter reaches the
            // enemy's fall delay.
            this.enemyY[i] += 2;
            this.enemyFallCounter[i]++;
            if(this.enemyFallCounter[i] >= this.enemyFallDelay[i]) {
              this.enemyY[i]++;
              this.enemyFallCounter[i] = 0;
            }
            this.enemyStateTimer[i]++;
            if(this.enemyStateTimer[i] == this.enemyDriftPeriod[i]) {
              this.enemyX[i] += this.enemyDriftX[i];
              this.enemyStateTimer[i] = 0;
            }
            // An enemy drifting off either side is respawned at the top with a new type; it does
            // not count as destroyed.
            if((this.enemyX[i] < -33) || (this.enemyX[i] > this.screenWidth)) {
              this.enemyX[i] = 20 + resources.randomInt(this.screenWidth - 40);
              this.enemyY[i] = -33;
              this.enemyDriftPeriod[i] = 1 + this.resources.randomInt(6);
              this.enemyDriftX[i] = -1 + this.resources.randomInt(2);
              this.enemyStateTimer[i] = 0;
              this.enemyFallCounter[i] = 0;
              this.enemyHitTimer[i] = 0;
              this.enemyLanded[i] = false;
              if(this.resources.randomInt(100) < this.waveConfig[this.currentWave][4]) {
                this.enemyType[i] = 2;
                this.enemyHealth[i] = 3;
              } else if(this.resources.randomInt(100) < this.waveConfig[this.currentWave][3]) {
                this.enemyType[i] = 1;
                this.enemyHealth[i] = 2;
              } else {
                this.enemyType[i] = 0;
                this.enemyHealth[i] = 1;
              }
            }
          }
        }
      }
      // randomizeHeights stays on until the end of the first pass in which slot 0 has health
      // again, so it covers the respawns that follow an artillery shell.
      if(this.enemyHealth[0] > 0) {
        if(this.randomizeHeights) {
          this.randomizeHeights = false;
          if(this.debugLogging) {
            System.out.println("Cancelling randomized heights");
          }
        }
      }
    } catch(Exception ex) {
    }
  }

  /**
   * Moves each missile in flight and tests it against enemies. A missile is parked once its fixed
   * y drops below -30 (y above -3) or its x leaves the screen sides.
   */
  private void updateMissiles() {
    for(int i = maxMissiles - 1; i >= 0; i--) {
      if((this.missileYFixed[i] > -1000) &&
              ((this.missileYFixed[i] < -30) || (this.missileX[i] < -3) || (this.missileX[i] > this.screenWidth))) {
        this.missileYFixed[i] = -1000;
        this.missileY[i] = -1000;
        this.missilesLaunched--;
        System.out.println("missiles Launched: " + missilesLaunched);
      } else if(this.missileY[i] > -1000) {
        this.missilePrevX[i] = this.missileX[i];
        this.missilePrevY[i] = this.missileY[i];
        this.missileYFixed[i] -= this.missileSpeed[i];
        // Worked example: fixed y 2400 with speed 60 becomes 2340, giving y 234.
        this.missileY[i] = this.missileYFixed[i] / 10;
        this.missileFrameCounter[i]++;
        if(this.missileFrameCounter[i] == this.missileMoveDelay[i]) {
          this.missileX[i] += this.missileDriftX[i];
          this.missileFrameCounter[i] = 0;
        }
        // A hit needs the missile point inside an unlanded enemy's 33 by 48 box; slots are scanned
        // from the highest index and the missile stops at the first hit, so one missile damages
        // one enemy.
        for(int t = this.enemyCount - 1; t >= 0; t--) {
          if(this.enemyHealth[t] > 0) {
            if((!this.enemyLanded[t]) && (this.missileX[i] >= this.enemyX[t]) &&
                    (this.missileX[i] < this.enemyX[t] + 33) && (this.missileY[i] >= this.enemyY[t]) &&
                    (this.missileY[i] < this.enemyY[t] + 48)) {
              this.missileY[i] = -1000;
              this.missileYFixed[i] = -1000;
              this.enemyHealth[t]--;
              this.score += 10;
              this.hitCount++;
              if(this.cityLevel < 6) {
                // The city is repaired one level when a hit leaves the score at an exact multiple
                // of 1000.
                if((this.score % 1000) == 0) {
                  this.cityLevel++;
                }
              }
              if(this.enemyHealth[t] == 0) {
                System.out.println("KABOOM");
                // A kill starts the 5-tick explosion countdown that updateEnemies uses before
                // respawning the slot.
                this.enemyStateTimer[t] = 5;
                this.enemiesDestroyed++;
                this.resources.vibrate(70);
                this.resources.playSound("fireball3");
                break;
              }
              // A hit that does not kill shows the hit overlay for 3 frames.
              this.enemyHitTimer[t] = 3;
              break;
            }
          }
        }
      }
    }
  }

  /**
   * Clamps to -10..10, which keeps turretAngle + 10 a valid index into the 21-entry missile
   * tables.
   */
  private void updateTurretAngle() {
    this.turretAngle += this.turretSpeed;
    if(this.turretAngle < -10) {
      this.turretAngle = -10;
    }
    if(this.turretAngle > 10) {
      this.turretAngle = 10;
    }
  }

  /**
   * Starts the game thread only if none is set, so repeated showNotify calls do not start a second
   * loop.
   */
  public final void start() {
    if(this.thread == null) {
      this.thread = new Thread(this);
      this.thread.start();
    }
  }

  /**
   * Clearing the field ends the loop in run at its next check, because the running thread no
   * longer matches it.
   */
  private void stopThread() {
    this.thread = null;
  }

  /**
   * Each pass holds the canvas monitor, which wait requires, so an update and the repaint that
   * follows are not interleaved with another pass. Updates only run while playing with the reload
   * countdown finished; otherwise, while playing, the countdown ticks down.
   */
  public final void run() {
    try {
      Thread thisThread = Thread.currentThread();
      while(thisThread == this.thread) {
        synchronized(this) {
          try {
            if((this.state == this.statePlaying) && (this.reloadTimer == 0)) {
              updateTurretAngle();
              updateEnemies();
              updateMissiles();
              frameCounter++;
              // The finale sound plays on the tick in which the update ended the game.
              if(this.state == this.stateEnd) {
                this.resources.playSound("finale");
              }
            } else if((this.state == this.statePlaying) && (this.reloadTimer > 0)) {
              this.reloadTimer--;
              // Plays the reload sound 15 ticks into the 40-tick countdown.
              if(this.reloadTimer == 25) {
                this.resources.playSound("reload_buy_use");
              }
            }
            // wait out the rest of the frame
            long start = System.currentTimeMillis(), end;
            repaint();
            serviceRepaints();
            // Waits out the rest of the frame; if update and paint took 30 ms with a 70 ms delay,
            // it waits 40 ms, and a slow frame does not wait at all.
            if(((end = System.currentTimeMillis()) - start) < this.frameDelay) {
              wait(this.frameDelay - (end - start));
            }
          } catch(InterruptedException ex) {
            ex.printStackTrace();
          }
        }
      }
    } catch(Exception e) {
    }
  }

  /**
   * Marks the canvas shown and starts the game thread.
   */
  public final void showNotify() {
    isShowing = true;
    start();
  }

  /**
   * Returns to the state hideNotify saved, which may be any state that was active when the canvas
   * was hidden.
   */
  private void resumeGame() {
    state = resumeState;
  }

  /**
   * Hiding a shown canvas saves the current state and switches to paused, unless already paused,
   * so a later showNotify resumes at the pause screen until key 5 is pressed; the game thread is
   * stopped either way.
   */
  public final void hideNotify() {
    if(state != statePaused) {
      if(isShowing) {
        resumeState = state;
        state = statePaused;
      }
    }
    stopThread();
  }
}
