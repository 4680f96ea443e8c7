/*
 * Runs a top-down helicopter rescue game on an 800 by 800 pixel map, drawn on a full-screen MIDP
 * Canvas and driven by its own thread. startMission sets the chopper's stats from the player's
 * profile, scatters trees, ground objects and troop flares, respawns the tanks and starts run.
 * Each frame, run recentres the camera, updates chopper, missiles and tanks during unpaused play,
 * repaints and waits frameDelay ms. Hovering over a flare long enough sets rescueReady, which ends
 * the loop and hands the display to the RescueLevel; onRescue and onCrash take the display back
 * and restart the loop. Key handlers move the game through title, ready, play, pause, mission-over
 * and results, and share the state fields with the loop thread.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The canvas is its own Runnable: run is the game loop, and startThread launches it on gameThread.
 */
public final class RescueGameCanvas extends Canvas implements Runnable
{

  /**
   * Non-null while a loop thread exists; startThread creates one only when this is null, and run
   * clears it after the loop ends so a later startThread can launch a fresh thread.
   */
  public Thread gameThread = null;
  /**
   * Milliseconds passed to wait after each frame, so a frame takes at least 50 ms plus update and
   * paint time; timeLimit and the countdowns below are counted in these frames.
   */
  private int frameDelay = 50;
  private MobilePet midlet;
  private int screenWidth;
  private int screenHeight;

  /**
   * Filled by loadResources and nulled by purgeResources. chopperImage, chopperAltImage,
   * tankImage, explosionSheet and flareImage are sheets of frames that the draw methods cut out by
   * clipping and offsetting.
   */
  public Image treeImage, chopperImage, chopperAltImage, topImage, tankImage, fuelBarImage, explosionSheet, panelImage, fuelImage;
  public Image arrowUpImage, arrowDownImage, arrowLeftImage, arrowRightImage;
  public Image sandImage;
  public Image flareImage, missileImage;
  public Image score200Image, score500Image, score1000Image;
  private Image greenUpImage, redDownImage, moneyImage;
  
  /**
   * Chopper step per frame for each of the 16 headings, indexed [speed - 1][heading]. Heading 0
   * points up and the index turns clockwise: 4 is right, 8 is down, 12 is left. Speed must be 1 to
   * 4; speed 2 reads row 1, where heading 3 gives dx 5.
   */
  private static final int[][] levelDirectionTableDx =
    {
      {
        0, 2, 3, 4, 4, 4, 3, 2, 0, -2, -3, -4, -4, -4, -3, -2
      },
      {
        0, 2, 4, 5, 5, 5, 4, 2, 0, -2, -4, -5, -5, -5, -4, -2
      },
      {
        0, 2, 4, 6, 6, 6, 4, 2, 0, -2, -4, -6, -6, -6, -4, -2
      },
      {
        0, 3, 5, 6, 7, 6, 5, 3, 0, -3, -5, -6, -7, -6, -5, -3
      }
    };

  /**
   * Y half of the same table, negative meaning up. Speed 2, heading 3 gives dy -2, so with the row
   * above the chopper moves (5, -2) per frame.
   */
  private static final int[][] levelDirectionTableDy =
    {
      {
        -4, -4, -3, -2, 0, 2, 3, 4, 4, 4, 3, 2, 0, -2, -3, -4
      },
      {
        -5, -5, -4, -2, 0, 2, 4, 5, 5, 5, 4, 2, 0, -2, -4, -5
      },
      {
        -6, -6, -4, -2, 0, 2, 4, 6, 6, 6, 4, 2, 0, -2, -4, -6
      },
      {
        -7, -6, -5, -3, 0, 3, 5, 6, 7, 6, 5, 3, 0, -3, -5, -6
      }
    };
  /**
   * Tank step per frame for each heading, on the same clockwise 16-step scale; updateEnemies also
   * marches the line-of-fire trace with it. Every heading has a nonzero x or y step.
   */
  private static final int[] dirDx =
    {
      0, 1, 1, 2, 2, 2, 1, 1, 0, -1, -1, -2, -2, -2, -1, -1
    };
  private static final int[] dirDy =
    {
      -2, -2, -1, -1, 0, 1, 1, 2, 2, 2, 1, 1, 0, -1, -1, -2
    };

  /**
   * Missile limit: keyPressed lets slot i fire only while i is at most firepower, so 3 allows
   * slots 0 to 3 and 5 allows all five.
   */
  public int firepower = 5;
  public int strength = 0;
  /**
   * Each point adds 120 frames of fuel to timeLimit in startMission.
   */
  public int stamina = 0;
  /**
   * Picks the row of the direction tables as speed - 1, so it must stay between 1 and 4.
   */
  public int speed = 0;
  /**
   * 15, the highest heading index; headings wrap from it to 0.
   */
  private static final int lastAngleIndex = levelDirectionTableDx[0].length - 1;

  // width, height and count of each ground object type (crater, hut, hut2)
  public int[][] groundSizes =
    {
      {
        19, 19, 8
      },
      {
        32, 32, 25
      },
      {
        26, 21, 25
      }
    };
  /**
   * One slot per ground object; 58 equals the 8 + 25 + 25 counts in groundSizes, which placeGround
   * relies on. groundType holds 0, 1 or 2 and indexes both groundSizes and groundImages.
   */
  private int[] groundX = new int[58], groundY = new int[58], groundType = new int[58];
  private Image[] groundImages = new Image[3];
  /**
   * Used only to cull off-screen trees in drawTrees.
   */
  private int treeWidth = 13, treeHeight = 13;

  private int treeCount = 40;
  private int[] treeX = new int[treeCount];
  private int[] treeY = new int[treeCount];

  /**
   * Player missiles in map coordinates; bulletX of -10 marks a free slot.
   */
  private int[] bulletX = new int[5], bulletY = new int[5], bulletVx = new int[5], bulletVy = new int[5];
  /**
   * Troop flares in map coordinates, each point being the bottom centre of its sprite; flareX of
   * -100 marks an empty or rescued slot.
   */
  private int[] flareX = new int[50], flareY = new int[50];
  /**
   * Tank state in map coordinates for the first enemyCount slots. enemyDir is the heading the tank
   * faces and is drawn with; enemyBaseDir is the heading it turns toward; enemyDx and enemyDy are
   * its step, updated when a turn finishes.
   */
  private int[] enemyX = new int[10], enemyY = new int[10], enemyDir = new int[10], enemyBaseDir = new int[10], enemyDx = new int[10], enemyDy = new int[10];
  /**
   * enemyTimer counts frames of straight driving left. Each tank owns the shot slot at its own
   * index, and enemyShotX of -100 means it is free, so a tank has at most one shot in flight.
   */
  private int[] enemyTimer = new int[10], enemyShotX = new int[10], enemyShotY = new int[10], enemyShotDx = new int[10], enemyShotDy = new int[10];
  private boolean[] enemyDestroyed = new boolean[10];
  /**
   * enemyDeathFrame counts frames since the tank was hit: explosion frames 0 to 6 are drawn, 7 to
   * 9 show nothing, and at 10 the tank respawns. enemyDeathType 0, 1 or 2 selects the 200, 500 or
   * 1000 point award and label.
   */
  private int[] enemyDeathFrame = new int[10], enemyDeathType = new int[10];

  public int lives, score, rescuedCount, enemyCount, troopCount;
  public int roundNumber;
  public boolean missionOver, paused, readyPhase, menuShown;
  /**
   * Values for gameState. The readyPhase, paused and missionOver flags refine STATE_PLAYING, and
   * paint shows a panel in every state but unpaused play.
   */
  public static int STATE_TITLE = 0, STATE_PLAYING = 2, STATE_RESULTS = 4;
  public int gameState = STATE_TITLE;
  public String introText = "Get your men out of the battlefield. Fly your chopper to the red flares to rescue them and avoid the enemy fire while picking them up.\nAvoid or destroy the enemy tanks.\nPress any key to begin.";

  /**
   * Screen offset of the map's top-left corner, added to every map coordinate when drawing.
   * updateCamera sets it; the extra 15 px in y keeps the map below the HUD bar.
   */
  private int mapOffsetX, mapOffsetY;
  /**
   * heloX and heloY are the map position of the top-left corner of the chopper's 50 by 50 px box.
   * heliAngle is its heading, 0 to 15; vx and vy are the step applied each frame.
   */
  private int heloX, heloY, heliAngle = 0, vx, vy;
  /**
   * forwardHeld and reverseHeld mirror UP and DOWN being held. turnKeyUsed becomes true at the
   * first LEFT or RIGHT press and is cleared only by resetRound.
   */
  private boolean forwardHeld, reverseHeld, turnKeyUsed;
  private int turnDirection;
  private boolean animPhase = false;
  /**
   * Fuel in frames: the chopper crashes when elapsedTime reaches timeLimit, and paint draws the
   * gauge from their ratio.
   */
  private int timeLimit = 0, elapsedTime = 0;
  private int frameCounter = 0;
  /**
   * targetIndex is the flare slot under the chopper, or -1; etaCountdown counts the frames left
   * before that rescue starts.
   */
  private int targetIndex = -1, etaCountdown = 0;
  /**
   * Set once the chopper has hovered over one flare long enough; run ends its loop on it and hands
   * over to the rescue level.
   */
  private boolean rescueReady = false;
  /**
   * explosionFrame counts frames since the chopper crashed; flareFrame runs 0 to 17 and shows six
   * flare frames for 3 paints each; blinkFrame runs 0 to 10 and times the low-fuel blink.
   */
  private int explosionFrame = 0, flareFrame = 0, blinkFrame = 0;
  private boolean crashed = false;
  private RescueLevel level;
  private boolean running = false;
  /**
   * When true, tanks still stop and aim but launch no shot.
   */
  private boolean enemyFireDisabled = false;
  private Pet profile;
  private GameContext resources;
  private boolean missionWon = false;
  /**
   * Set to score / 20 while paint draws the results panel; keyPressed credits it to the profile.
   */
  private int moneyEarned = 0;

  /**
   * Stores its collaborators and builds the RescueLevel around the same context; images come later
   * from loadResources, and startMission must run before play.
   */
  public RescueGameCanvas(MobilePet midlet, Pet profile, GameContext resources, int screenWidth, int screenHeight)
  {
    this.setFullScreenMode(true);
    this.midlet = midlet;
    this.profile = profile;
    this.screenWidth = screenWidth;
    this.screenHeight = screenHeight;
    this.resources = resources;
    System.out.println("this far");
    level = new RescueLevel(this, this.midlet, this.resources, screenWidth, screenHeight);
  }

  /**
   * Loads the canvas images, then the rescue level's. An exception ends the sequence and is
   * printed, so images after the failing one keep their previous values. Some calls keep no
   * reference to the image they load.
   */
  public final void loadResources()
  {
    this.resources.log("Loading Rescue Game Canvas resources: ", true);
    try
    {
      this.treeImage = GameContext.loadImage("/games/rescue/tree.png");
      this.groundImages[0] = GameContext.loadImage("/games/rescue/crater.png");
      this.groundImages[1] = GameContext.loadImage("/games/rescue/hut.png");
      this.groundImages[2] = GameContext.loadImage("/games/rescue/hut2.png");
      this.chopperImage = GameContext.loadImage("/games/rescue/chopper.png");
      this.chopperAltImage = GameContext.loadImage("/games/rescue/chopper2.png");
      this.topImage = GameContext.loadImage("/games/rescue/top.png");
      GameContext.loadImage("/games/rescue/man.png");
      this.tankImage = GameContext.loadImage("/games/rescue/tank.png");
      this.fuelBarImage = GameContext.loadImage("/games/rescue/fuelbar.png");
      GameContext.loadImage("/games/rescue/explosion.png");
      this.explosionSheet = GameContext.loadImage("/games/rescue/explosion2.png");

      this.panelImage = GameContext.loadImage("/game_panel.png");
      this.fuelImage = GameContext.loadImage("/games/rescue/fuel.png");
      this.arrowUpImage = GameContext.loadImage("/games/rescue/arrow_up.png");
      this.arrowDownImage = GameContext.loadImage("/games/rescue/arrow_down.png");
      this.arrowLeftImage = GameContext.loadImage("/games/rescue/arrow_left.png");
      this.arrowRightImage = GameContext.loadImage("/games/rescue/arrow_right.png");
      this.missileImage = GameContext.loadImage("/games/rescue/lander/missile.png");

      this.flareImage = GameContext.loadImage("/games/rescue/flare.png");
      this.sandImage = GameContext.loadImage("/games/rescue/sand.jpg");
      this.score200Image = GameContext.loadImage("/games/rescue/200pts.png");
      this.score500Image = GameContext.loadImage("/games/rescue/500pts.png");
      this.score1000Image = GameContext.loadImage("/games/rescue/1000pts.png");

      this.greenUpImage = GameContext.loadImage("/games/green_up.png");
      GameContext.loadImage("/games/green_down.png");
      GameContext.loadImage("/games/red_up.png");
      this.redDownImage = GameContext.loadImage("/games/red_down.png");
      this.moneyImage = GameContext.loadImage("/money.png");
      this.resources.log("Rescue Game Resources loaded: ", true);
      level.loadResources();
    } catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Drops the image references and the level's resources, then asks for garbage collection.
   * loadResources must run again before paint, which dereferences these images without checks.
   */
  public final void purgeResources()
  {
    this.resources.log("Purging Rescue Game Canvas resources: ", true);
    groundImages[0] = null;
    groundImages[1] = null;
    groundImages[2] = null;
    chopperImage = null;
    chopperAltImage = null;
    topImage = null;
    tankImage = null;
    fuelBarImage = null;
    explosionSheet = null;
    panelImage = null;
    greenUpImage = null;
    redDownImage = null;
    moneyImage = null;
    fuelImage = null;
    arrowUpImage = null;
    arrowDownImage = null;
    arrowLeftImage = null;
    arrowRightImage = null;
    missileImage = null;
    flareImage = null;
    sandImage = null;
    score200Image = null;
    score500Image = null;
    score1000Image = null;
    if (level != null)
    {
      level.purgeResources();
    }
    System.gc();
    this.resources.log("Rescue Game Canvas resources purged: ", true);
  }

  /**
   * Uses sandImage alone as the marker for the whole set: true before loading and after
   * purgeResources.
   */
  public final boolean imagesUnloaded()
  {
    if (sandImage == null)
    {
      return true;
    } else
    {
      return false;
    }
  }

  private static boolean overlaps(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2)
  {
    // True when the boxes' x spans meet and their y spans meet, bounds included, so a box that
    // spans the other counts too. Boxes that only touch count: (0,0,10,10) against (10,0,5,5)
    // overlaps.
    if (x1 <= x2 + w2 && x2 <= x1 + w1 && y1 <= y2 + h2 && y2 <= y1 + h1)
    {
      return true;
    }
    return false;
  }

  /**
   * The order of steps matters: stamina must be set before timeLimit is derived from it, flares
   * are cleared before the first troopCount are placed, and resetRound needs enemyCount. The
   * mission opens on the title panel with paused set.
   */
  public final void startMission()
  {
    // An owned Apache chopper gives speed 4, firepower 5 and stamina 4; otherwise speed 2,
    // firepower 3 and stamina 2.
    if (this.profile.getItemCountByName("apache chopper") > 0)
    {
      System.out.println("@@@Apache Chopper");
      speed = 4;
      firepower = 5;
      stamina = 4;
      strength = 5;
    } else
    {
      System.out.println("@@@Default Chopper");
      speed = 2;
      firepower = 3;
      stamina = 2;
      strength = 1;
    }
    System.out.println("Stamina: " + stamina);
    System.out.println("Firepower: " + firepower);
    System.out.println("Speed: " + speed);
    System.out.println("Strength: " + strength);
    moneyEarned = 0;
    lives = 3;
    score = 0;
    rescuedCount = 0;
    // Default stamina 2 gives 1500 + 240 = 1740 frames; stamina 4 gives 1980.
    timeLimit = 1500 + (stamina * 120);
    elapsedTime = 0;

    missionOver = false;
    readyPhase = false;
    // The first key press on the title screen clears this and switches gameState to STATE_PLAYING.
    paused = true;

    enemyCount = 3;
    // This many flares are placed below, and rescuing that many wins the mission.
    troopCount = 9;

    // Passed to level.prepare and level.start for every round.
    roundNumber = 5;

    // Trees get no overlap test against each other or the ground objects.
    for (int i = 0; i < treeCount; i++)
    {
      treeX[i] = resources.randomInt(800);
      treeY[i] = resources.randomInt(800);
    }
    placeGround();
    // Every slot is emptied first, so only the first troopCount slots hold flares and the rest
    // stay hidden.
    for (int i = 0; i < 50; i++)
    {
      flareX[i] = -100;
    }
    for (int i = 0; i < troopCount; i++)
    {
      // The fixed offsets keep flares away from the map's left and top edges.
      flareX[i] = 27 + resources.randomInt(746);
      flareY[i] = 45 + resources.randomInt(710);
    }
    level.prepare(roundNumber);
    rescueReady = false;
    resetRound();
    gameState = STATE_TITLE;
    missionWon = false;
    // The loop runs from here, but no updates happen until gameState leaves STATE_TITLE.
    startThread();
  }

  /**
   * Fills the 58 slots in order with 8 craters, 25 huts and 25 hut2, taking the counts from
   * groundSizes[type][2]. Those counts must total groundX.length, or type runs past the table. Each
   * slot retries random spots until it overlaps no other slot. Slots not yet placed sit at (0,0)
   * as type 0, so a spot touching that 19 px corner box is refused too.
   */
  private void placeGround()
  {
    for (int i = 0; i < groundX.length; i++)
    {
      groundX[i] = 0;
      groundY[i] = 0;
      groundType[i] = 0;
    }
    int type = 0, count = 0;
    for (int i = 0; i < groundX.length;)
    {
      boolean placed = false;
      // There is no retry limit: the loop ends only once a spot clear of all 58 boxes is found.
      while (!placed)
      {
        groundX[i] = resources.randomInt(800);
        groundY[i] = resources.randomInt(800);
        groundType[i] = type;
        boolean valid = true;
        for (int j = 0; j < groundX.length; j++)
        {
          if (j != i && overlaps(groundX[i], groundY[i], groundSizes[type][0], groundSizes[type][1],
              groundX[j], groundY[j], groundSizes[groundType[j]][0], groundSizes[groundType[j]][1]))
          {
            valid = false;
            break;
          }
        }
        if (valid)
        {
          placed = true;
        }
      }
      count++;
      // Example: after the 8th crater, count equals groundSizes[0][2], so type moves to 1 and the
      // next 25 slots are huts.
      if (groundSizes[type][2] == count)
      {
        type++;
        count = 0;
      }
      i++;
    }
  }

  /**
   * Starts a life: the chopper goes to (screenWidth / 2, screenHeight / 2) on the map, at rest
   * facing up, any pending rescue is dropped, missiles and tank shots are cleared and each tank
   * respawns. Flares, score and fuel are left alone; callers reset elapsedTime.
   */
  private void resetRound()
  {
    heloX = screenWidth >> 1;
    heloY = screenHeight >> 1;
    heliAngle = vx = vy = 0;
    forwardHeld = reverseHeld = turnKeyUsed = false;
    turnDirection = 0;
    crashed = false;
    explosionFrame = 0;
    targetIndex = -1;
    etaCountdown = 0;
    rescueReady = false;

    for (int i = 0; i < 5; i++)
    {
      bulletX[i] = -10;
      bulletY[i] = 0;
      bulletVx[i] = 0;
      bulletVy[i] = 0;
    }
    for (int i = 0; i < enemyCount; i++)
    {
      // Picks a side of the map: 0 places the tank left of it facing right (4), 1 right of it
      // facing left (12), 2 above it facing down (8), 3 below it facing up (0). 752 is 800 less
      // the 48 px tank size.
      switch (resources.randomInt(4))
      {
        case 0:
          enemyX[i] = -70 - resources.randomInt(70);
          enemyY[i] = resources.randomInt(752);
          enemyDir[i] = 4;
          break;
        case 1:
          enemyX[i] = 870 + resources.randomInt(70);
          enemyY[i] = resources.randomInt(752);
          enemyDir[i] = 12;
          break;
        case 2:
          enemyX[i] = resources.randomInt(752);
          enemyY[i] = -70 - resources.randomInt(70);
          enemyDir[i] = 8;
          break;
        case 3:
          enemyX[i] = resources.randomInt(752);
          enemyY[i] = 870 + resources.randomInt(70);
          enemyDir[i] = 0;
          break;
      }
      enemyBaseDir[i] = enemyDir[i];
      enemyDx[i] = dirDx[enemyDir[i]];
      enemyDy[i] = dirDy[enemyDir[i]];
      // Frames of straight driving before the tank picks a new heading.
      enemyTimer[i] = 50 + resources.randomInt(50);
      enemyDestroyed[i] = false;
      enemyDeathFrame[i] = 0;
      enemyDeathType[i] = 0;
    }
    // All 10 shot slots are cleared, not only the first enemyCount.
    for (int i = 0; i < 10; i++)
    {
      enemyShotX[i] = -100;
      enemyShotY[i] = 0;
      enemyShotDx[i] = 0;
      enemyShotDy[i] = 0;
    }
  }

  /**
   * Sets running even when a thread exists, so a loop still going keeps running; a new thread
   * starts only when gameThread is null.
   */
  public final void startThread()
  {
    running = true;
    if (gameThread == null)
    {
      gameThread = new Thread(this);
      gameThread.start();
    }
  }

  /**
   * Ends the current life. Lives start at 3 and the mission fails only on a crash at 0, so the
   * player gets four choppers: 3 to 2 to 1 to 0, then failure. Otherwise fuel is refilled, the
   * round resets and the ready panel waits for 5.
   */
  private void loseLife()
  {
    paused = true;
    level.prepare(roundNumber);
    if (lives == 0)
    {
      readyPhase = false;
      missionOver = true;
    } else
    {
      lives--;
      elapsedTime = 0;
      readyPhase = true;
      resetRound();
    }
    startThread();
  }

  /**
   * Draws back to front: sand, trees, ground objects, missiles and shots, tanks, chopper, flares,
   * HUD, then the rescue label, fuel gauge, flare arrows, the state panel and soft-key labels.
   * Positions are map coordinates plus the camera offset.
   */
  public final void paint(Graphics g)
  {
    g.setColor(0x00DBC86D);
    g.fillRect(0, 0, screenWidth, screenHeight);
    // Tiles are taken as square. x and y are screen positions starting at the map's top-left, and
    // tiles fully off screen are skipped.
    int tw = sandImage.getWidth(), th = tw;
    for (int y = mapOffsetY; y < 800; y += th)
    {
      for (int x = mapOffsetX; x < 800; x += tw)
      {
        if (x >= -tw && x <= screenWidth && y >= -th && y <= screenHeight)
        {
          g.drawImage(sandImage, x, y, Graphics.TOP | Graphics.LEFT);
        }
      }
    }
    drawTrees(g, mapOffsetX, mapOffsetY);
    drawGround(g, mapOffsetX, mapOffsetY);
    drawBullets(g, mapOffsetX, mapOffsetY);
    drawEnemies(g, mapOffsetX, mapOffsetY);
    drawHelicopter(g, mapOffsetX, mapOffsetY);
    drawFlares(g, mapOffsetX, mapOffsetY);
    drawHud(g);
    if (targetIndex >= 0)
    {
      int width = resources.microFont.stringWidth("Rescue");
      // heloX is a map coordinate here, so the label moves to the right of the 50 px chopper only
      // near the map's left edge. Each line is drawn in black 1 px down and right first, as a
      // shadow under the coloured text.
      if (heloX - width <= 0)
      {
        resources.microFontBlack.drawString(g, "Rescue", heloX + 50 + 2 + mapOffsetX + 1, heloY + mapOffsetY + 1);
        resources.microFontBlack.drawString(g, "ETA " + etaCountdown, heloX + 50 + 2 + mapOffsetX + 1, heloY + mapOffsetY + resources.microFont.lineHeight + 3);
        resources.microFont.drawString(g, "Rescue", heloX + 50 + 2 + mapOffsetX, heloY + mapOffsetY);
        resources.microFont.drawString(g, "ETA " + etaCountdown, heloX + 50 + 2 + mapOffsetX, heloY + mapOffsetY + resources.microFont.lineHeight + 2);
      } else
      {
        resources.microFontBlack.drawString(g, "Rescue", heloX - width - 2 + mapOffsetX + 1, heloY + mapOffsetY + 1);
        resources.microFontBlack.drawString(g, "ETA " + etaCountdown, heloX - width - 2 + mapOffsetX + 1, heloY + mapOffsetY + resources.microFont.lineHeight + 3);
        resources.microFont.drawString(g, "Rescue", heloX - width - 2 + mapOffsetX, heloY + mapOffsetY);
        resources.microFont.drawString(g, "ETA " + etaCountdown, heloX - width - 2 + mapOffsetX, heloY + mapOffsetY + resources.microFont.lineHeight + 2);
      }
    }
    g.setClip(0, 0, screenWidth, screenHeight);
    g.setColor(0);
    // The value is the number of pixels hidden from the top of the 99 px bar. With the default
    // timeLimit of 1740, after 870 frames fuel is 49 and at the limit it is 99.
    int fuel = elapsedTime * 99 / timeLimit;
    // Near the map's left edge the gauge moves to the right side of the screen; both branches draw
    // the same 99 px bar.
    if (heloX < 10)
    {
      g.drawImage(fuelImage, screenWidth - 5 - 5 - 2, 124, Graphics.TOP | Graphics.LEFT);
      g.drawRect(screenWidth - 5 - 5, 20, 4, 99);
      // The clip hides the top fuel pixels, so the bar empties from the top down as elapsedTime
      // grows.
      g.setClip(screenWidth - 5 - 5 + 1, 21 + fuel, 3, 99 - fuel);
      g.drawImage(fuelBarImage, screenWidth - 5 - 5 + 1, 21, Graphics.TOP | Graphics.LEFT);
    } else
    {
      g.drawImage(fuelImage, 3, 124, Graphics.TOP | Graphics.LEFT);
      g.drawRect(5, 20, 4, 99);
      g.setClip(6, 21 + fuel, 3, 99 - fuel);
      g.drawImage(fuelBarImage, 6, 21, Graphics.TOP | Graphics.LEFT);
    }
    g.setClip(0, 0, screenWidth, screenHeight);
    // Only the first live flare in slot order is tracked. below is set when that flare lies below
    // the chopper and shows the down arrow at the bottom edge. above likewise shows the up arrow.
    boolean below = false, right = false, above = false, left = false;
    for (int i = 0; i < 50; i++)
    {
      if (flareX[i] == -100)
      {
        continue;
      }
      int fx = flareX[i], fy = flareY[i];
      if (fx < heloX)
      {
        left = true;
      }
      if (fx > heloX)
      {
        right = true;
      }
      if (fy > heloY)
      {
        below = true;
      }
      if (fy < heloY)
      {
        above = true;
      }
      break;
    }
    // A flare level with the chopper on one axis shows no arrow for that axis.
    if (left)
    {
      g.drawImage(arrowLeftImage, 2, (screenHeight >> 1) - (arrowLeftImage.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
    }
    if (right)
    {
      g.drawImage(arrowRightImage, screenWidth - arrowRightImage.getWidth() - 2, (screenHeight >> 1) - (arrowRightImage.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
    }
    if (below)
    {
      g.drawImage(arrowDownImage, (screenWidth >> 1) - (arrowDownImage.getWidth() >> 1), screenHeight - 2 - arrowDownImage.getHeight(), Graphics.TOP | Graphics.LEFT);
    }
    if (above)
    {
      g.drawImage(arrowUpImage, (screenWidth >> 1) - (arrowUpImage.getWidth() >> 1), 17, Graphics.TOP | Graphics.LEFT);
    }
    // Any state other than unpaused play draws the panel and one of the messages below, chosen in
    // this order of priority.
    if (paused || missionOver || readyPhase || gameState == STATE_TITLE || gameState == STATE_RESULTS)
    {
      g.setClip(0, 0, screenWidth, screenHeight);
      int x = (screenWidth >> 1) - (panelImage.getWidth() >> 1), y = 2 + (resources.smallPanelImage.getHeight() + 3);
      g.drawImage(panelImage, x, y, Graphics.TOP | Graphics.LEFT);
      String message = "";
      if (readyPhase)
      {
        y += 20;
        resources.pixelOutlineFont.drawString(g, "GET READY!", (screenWidth >> 1) - (resources.pixelOutlineFont.stringWidth("GET READY!") >> 1), y);
        y += resources.pixelOutlineFont.lineHeight + 20;
        message = "Press 5 to begin your mission, soldier!";
      } else if (gameState == STATE_RESULTS)
      {
        y += 10;
        x = (this.getWidth() - resources.smallPanelImage.getWidth()) >> 1;
        x += 15;
        resources.pixelOutlineFont.drawString(g, "RESULTS", (screenWidth - resources.pixelOutlineFont.stringWidth("RESULTS")) >> 1, y);
        y += resources.pixelOutlineFont.lineHeight + 10;
        // keyPressed credits this value, so the results panel must have been painted before the
        // key that leaves it. Example: score 3400 gives 170.
        moneyEarned = score / 20;
        resources.textFont.drawString(g, "Troops Rescued ", x, y);
        resources.textFont.drawString(g, rescuedCount + " of " + troopCount, x + 90, y);
        y += resources.textFont.lineHeight + 5;
        resources.textFont.drawString(g, "Money", x, y);
        g.drawImage(moneyImage, x + 90, y, Graphics.TOP | Graphics.LEFT);
        resources.textFont.drawString(g, Integer.toString(moneyEarned), x + 90 + moneyImage.getWidth() + 3, y);
        y += resources.textFont.lineHeight + 5;
        resources.textFont.drawString(g, "Leadership", x, y);
        if (missionWon)
        {
          g.drawImage(greenUpImage, x + 90, y, Graphics.TOP | Graphics.LEFT);
        } else
        {
          g.drawImage(redDownImage, x + 90, y, Graphics.TOP | Graphics.LEFT);
        }
        y += resources.textFont.lineHeight + 5;
        resources.textFont.drawString(g, "Rank", x, y);
        if (missionWon)
        {
          g.drawImage(greenUpImage, x + 90, y, Graphics.TOP | Graphics.LEFT);
        } else
        {
          g.drawImage(redDownImage, x + 90, y, Graphics.TOP | Graphics.LEFT);
        }
        y += resources.textFont.lineHeight + 5;
        resources.textFont.drawString(g, "Morale", x, y);
        if (missionWon)
        {
          g.drawImage(greenUpImage, x + 90, y, Graphics.TOP | Graphics.LEFT);
        } else
        {
          g.drawImage(redDownImage, x + 90, y, Graphics.TOP | Graphics.LEFT);
        }
        y += resources.textFont.lineHeight + 5;
      } else if (missionOver)
      {
        y += 20;
        if (missionWon)
        {
          resources.pixelOutlineFont.drawString(g, "MISSION COMPLETED!", (screenWidth >> 1) - (resources.pixelOutlineFont.stringWidth("MISSION COMPLETED!") >> 1), y);
          y += resources.pixelOutlineFont.lineHeight + 3;
          message = "Well done soldier! You have rescued your troops from the enemy!\n\n Press 5 to be debriefed.";
        } else
        {
          resources.pixelOutlineFont.drawString(g, "MISSION FAILED!", (screenWidth >> 1) - (resources.pixelOutlineFont.stringWidth("MISSION FAILED!") >> 1), y);
          y += resources.pixelOutlineFont.lineHeight + 3;
          message = "You have failed your mission soldier. Your troops are now in enemy hands!\n\n Press 5 to be debriefed.";
        }
      } else if (gameState == STATE_TITLE)
      {
        y += 8;
        resources.pixelOutlineFont.drawString(g, "DESERT RESCUE", (screenWidth >> 1) - (resources.pixelOutlineFont.stringWidth("DESERT RESCUE") >> 1), y);
        y += resources.pixelOutlineFont.lineHeight + 6;
        message = introText;
      } else if (paused)
      {
        resources.lcdFont.drawString(g, "PAUSED", (screenWidth >> 1) - (resources.lcdFont.stringWidth("PAUSED") >> 1), (screenHeight >> 1) - (resources.lcdFont.lineHeight >> 1));
      }
      // Wrapped to the panel width less 20 px, then split at line breaks, each line centred.
      String[] lines = StringUtil.split("\n", resources.textFont.wrap(message, panelImage.getWidth() - 20));
      for (int j = 0; j < lines.length; j++)
      {
        resources.textFont.drawString(g, lines[j], (screenWidth - resources.textFont.stringWidth(lines[j])) / 2, y);
        y += resources.textFont.lineHeight;
      }
    }
    // Shown under the same conditions in which keyPressed acts on key -6.
    if (!readyPhase && !menuShown && !missionOver && gameState != STATE_RESULTS)
    {
      resources.drawLeftText(g, this, "Menu");
    }
    if (gameState == STATE_RESULTS)
    {
      resources.drawRightText(g, this, "Continue");
    }
  }

  /**
   * Draws the top bar image and writes score, rescued count and lives at fixed x positions along
   * it.
   */
  public final void drawHud(Graphics g)
  {
    g.setClip(0, 0, screenWidth, screenHeight);
    g.drawImage(topImage, 0, 0, Graphics.TOP | Graphics.LEFT);
    resources.normalFont.drawString(g, Integer.toString(score), 43, 1);
    resources.normalFont.drawString(g, Integer.toString(rescuedCount) + " of " + Integer.toString(troopCount), 95, 1);
    resources.normalFont.drawString(g, Integer.toString(lives), 158, 1);
  }

  /**
   * Centres the chopper's top-left corner on screen, then stops the map scrolling past its edges.
   * Example with a 176 px wide screen: heloX 300 gives mapOffsetX -212; heloX 740 would give -652,
   * leaving the map's right edge at 148, so it is clamped to -624.
   */
  private void updateCamera()
  {
    mapOffsetX = 0;
    mapOffsetY = 15;
    if (heloX > (screenWidth >> 1))
    {
      mapOffsetX = -(heloX - (screenWidth >> 1));
    }
    if (heloY > (screenHeight >> 1))
    {
      mapOffsetY = -(heloY - (screenHeight >> 1)) + 15;
    }
    if ((800 + mapOffsetX) < screenWidth)
    {
      mapOffsetX = -(800 - screenWidth);
    }
    if ((800 + mapOffsetY) < screenHeight)
    {
      mapOffsetY = -(800 - screenHeight);
    }
  }

  /**
   * Sheets hold 50 px frames: headings 0 to 4 in column 0, 5 to 8 in column 1, 9 to 12 in column 2
   * and 13 to 15 in column 3, one row per heading. Heading 7 draws column 1, row 2. animPhase
   * swaps the two sheets every update. A crash shows frames 0 to 6 of a 45 px explosion strip
   * instead.
   */
  private void drawHelicopter(Graphics g, int mapX, int mapY)
  {
    if (crashed)
    {
      if (explosionFrame < 7)
      {
        if (explosionFrame == 0)
        {
          this.resources.playSound("explosion");
        }
        g.setClip(mapX + heloX, mapY + heloY, 45, 45);
        g.drawImage(explosionSheet, (mapX + heloX) - (explosionFrame * 45), mapY + heloY, Graphics.TOP | Graphics.LEFT);
      }
    } else
    {
      g.setClip(mapX + heloX, mapY + heloY, 50, 50);
      if (heliAngle < 5)
      {
        if (animPhase)
        {
          g.drawImage(chopperAltImage, mapX + heloX, (mapY + heloY) - (heliAngle * 50), Graphics.TOP | Graphics.LEFT);
        } else
        {
          g.drawImage(chopperImage, mapX + heloX, (mapY + heloY) - (heliAngle * 50), Graphics.TOP | Graphics.LEFT);
        }
      } else if (heliAngle < 9)
      {
        if (animPhase)
        {
          g.drawImage(chopperAltImage, mapX + heloX - 50, (mapY + heloY) - ((heliAngle - 5) * 50), Graphics.TOP | Graphics.LEFT);
        } else
        {
          g.drawImage(chopperImage, mapX + heloX - 50, (mapY + heloY) - ((heliAngle - 5) * 50), Graphics.TOP | Graphics.LEFT);
        }
      } else if (heliAngle < 13)
      {
        if (animPhase)
        {
          g.drawImage(chopperAltImage, mapX + heloX - 100, (mapY + heloY) - ((heliAngle - 9) * 50), Graphics.TOP | Graphics.LEFT);
        } else
        {
          g.drawImage(chopperImage, mapX + heloX - 100, (mapY + heloY) - ((heliAngle - 9) * 50), Graphics.TOP | Graphics.LEFT);
        }
      } else
      {
        if (animPhase)
        {
          g.drawImage(chopperAltImage, mapX + heloX - 100 - 50, (mapY + heloY) - ((heliAngle - 13) * 50), Graphics.TOP | Graphics.LEFT);
        } else
        {
          g.drawImage(chopperImage, mapX + heloX - 100 - 50, (mapY + heloY) - ((heliAngle - 13) * 50), Graphics.TOP | Graphics.LEFT);
        }
      }

    }
    g.setClip(0, 0, screenWidth, screenHeight);
    // Under 200 frames of fuel, the icon at the chopper's lower-right corner blinks: shown for
    // blinkFrame 0 to 6, hidden for 7 to 10.
    if ((timeLimit - elapsedTime) < 200 && blinkFrame < 7)
    {
      g.drawImage(fuelImage, heloX + mapX + 50 - fuelImage.getWidth() + 2, heloY + mapY + 50 - fuelImage.getHeight() + 2, Graphics.TOP | Graphics.LEFT);
    }
  }

  /**
   * Draws player missiles from missileImage and tank shots as 2 by 2 black squares, skipping free
   * slots and those off screen.
   */
  private void drawBullets(Graphics g, int mapX, int mapY)
  {
    g.setColor(0x00CA0000);
    g.setClip(0, 0, screenWidth, screenHeight);
    for (int i = 0; i < 5; i++)
    {
      int sx = bulletX[i] + mapX, sy = bulletY[i] + mapY;
      if (bulletX[i] != -10 && (sx + 2 > 0) && sx < screenWidth && (sy + 2 > 0) && sy < screenHeight)
      {
        g.drawImage(missileImage, sx - 2, sy, Graphics.TOP | Graphics.LEFT);
      }
    }
    g.setColor(0);
    for (int i = 0; i < 10; i++)
    {
      int sx = enemyShotX[i] + mapX, sy = enemyShotY[i] + mapY;
      if (enemyShotX[i] != -100 && (sx + 2 > 0) && sx < screenWidth && (sy + 2 > 0) && sy < screenHeight)
      {
        g.fillRect(sx, sy, 2, 2);
      }
    }
  }

  /**
   * flareFrame advances once per paint rather than per update, so flares keep animating while
   * paused; flareFrame / 3 maps 0 to 17 onto frames 0 to 5.
   */
  private void drawFlares(Graphics g, int mapX, int mapY)
  {
    // the flare sheet holds 6 frames side by side
    int n = 6, w = flareImage.getWidth() / n, h = flareImage.getHeight();
    for (int i = 0; i < 50; i++)
    {
      if (flareX[i] == -100)
      {
        continue;
      }
      int sx = flareX[i] + mapX, sy = flareY[i] + mapY, fx = sx - (w / 2), fy = sy - h;
      if ((fx + w > 0) && fx < screenWidth && (fy + h > 0) && fy < screenHeight)
      {
        g.setClip(fx, fy, w, h);
        g.drawImage(flareImage, fx - (flareFrame / 3) * w, fy, Graphics.TOP | Graphics.LEFT);
      }
    }
    flareFrame++;
    if (flareFrame >= 18)
    {
      flareFrame = 0;
    }
  }

  /**
   * The tank sheet uses the chopper's column and row layout with 48 px frames. A destroyed tank
   * shows explosion frames 0 to 6, plays the hit sound at frame 6 and raises its point label 1 px
   * per frame; from frame 7 nothing is drawn until updateEnemies respawns it.
   */
  private void drawEnemies(Graphics g, int mapX, int mapY)
  {
    for (int i = 0; i < enemyCount; i++)
    {
      int fx = enemyX[i] + mapX, fy = enemyY[i] + mapY;
      if ((fx + 48 > 0) && fx < screenWidth && (fy + 48 > 0) && fy < screenHeight)
      {
        if (enemyDestroyed[i])
        {
          if (enemyDeathFrame[i] >= 7)
          {
            continue;
          }
          g.setClip(fx, fy, 45, 45);
          g.drawImage(explosionSheet, fx - (enemyDeathFrame[i] * 45), fy, Graphics.TOP | Graphics.LEFT);
          if (enemyDeathFrame[i] == 6)
          {
            System.out.println("BANG");
            this.resources.playSound("hit");
          }
          g.setClip(0, 0, getWidth(), getHeight());
          // the score label rises as the explosion plays
          if (enemyDeathType[i] == 0)
          {
            g.drawImage(score200Image, fx + 22 - (score200Image.getWidth() / 2), fy + 22 - enemyDeathFrame[i], Graphics.TOP | Graphics.LEFT);
          } else if (enemyDeathType[i] == 1)
          {
            g.drawImage(score500Image, fx + 22 - (score500Image.getWidth() / 2), fy + 22 - enemyDeathFrame[i], Graphics.TOP | Graphics.LEFT);
          } else if (enemyDeathType[i] == 2)
          {
            g.drawImage(score1000Image, fx + 22 - (score1000Image.getWidth() / 2), fy + 22 - enemyDeathFrame[i], Graphics.TOP | Graphics.LEFT);
          } else
          {
            continue;
          }
        } else
        {
          g.setClip(fx, fy, 48, 48);
          if (enemyDir[i] < 5)
          {
            g.drawImage(tankImage, fx, fy - (enemyDir[i] * 48), Graphics.TOP | Graphics.LEFT);
          } else
          if (enemyDir[i] < 9)
          {
            g.drawImage(tankImage, fx - 48, fy - ((enemyDir[i] - 5) * 48), Graphics.TOP | Graphics.LEFT);
          } else
          if (enemyDir[i] < 13)
          {
            g.drawImage(tankImage, fx - 96, fy - ((enemyDir[i] - 9) * 48), Graphics.TOP | Graphics.LEFT);
          } else
          {
            g.drawImage(tankImage, fx - 96 - 48, fy - ((enemyDir[i] - 13) * 48), Graphics.TOP | Graphics.LEFT);
          }
        }
      }
    }
  }

  /**
   * Skips any tree whose 13 by 13 box is off screen.
   */
  private void drawTrees(Graphics g, int mapX, int mapY)
  {
    g.setClip(0, 0, screenWidth, screenHeight);
    for (int i = 0; i < treeCount; i++)
    {
      int fx = treeX[i] + mapX, fy = treeY[i] + mapY;
      if ((fx + treeWidth > 0) && fx < screenWidth && (fy + treeHeight > 0) && fy < screenHeight)
      {
        g.drawImage(treeImage, fx, fy, Graphics.TOP | Graphics.LEFT);
      }
    }
  }

  /**
   * Same culling as drawTrees, using each type's size from groundSizes.
   */
  private void drawGround(Graphics g, int mapX, int mapY)
  {
    g.setClip(0, 0, screenWidth, screenHeight);
    for (int i = 0; i < groundX.length; i++)
    {
      int fx = groundX[i] + mapX, fy = groundY[i] + mapY, ty = groundType[i];
      if ((fx + groundSizes[ty][0] > 0) && fx < screenWidth && (fy + groundSizes[ty][1] > 0) && fy < screenHeight)
      {
        g.drawImage(groundImages[ty], fx, fy, Graphics.TOP | Graphics.LEFT);
      }
    }
  }

  /**
   * A destroyed tank only counts frames until it respawns. A tank on screen traces its line of
   * fire: with the chopper on it, the tank holds course and fires; without, it keeps turning.
   * Tanks outside the map drive straight in; others finish any turn, drive until enemyTimer runs
   * out, then pick a random heading.
   */
  private void updateEnemies()
  {
    for (int i = 0; i < enemyCount; i++)
    {
      if (enemyDestroyed[i])
      {
        enemyDeathFrame[i]++;
        // Respawns at frame 10, exactly as resetRound spawns a tank.
        if (enemyDeathFrame[i] == 10)
        {
          switch (resources.randomInt(4))
          {
            case 0:
              enemyX[i] = -70 - resources.randomInt(70);
              enemyY[i] = resources.randomInt(752);
              enemyDir[i] = 4;
              break;
            case 1:
              enemyX[i] = 870 + resources.randomInt(70);
              enemyY[i] = resources.randomInt(752);
              enemyDir[i] = 12;
              break;
            case 2:
              enemyX[i] = resources.randomInt(752);
              enemyY[i] = -70 - resources.randomInt(70);
              enemyDir[i] = 8;
              break;
            case 3:
              enemyX[i] = resources.randomInt(752);
              enemyY[i] = 870 + resources.randomInt(70);
              enemyDir[i] = 0;
              break;
          }
          enemyBaseDir[i] = enemyDir[i];
          enemyDx[i] = dirDx[enemyDir[i]];
          enemyDy[i] = dirDy[enemyDir[i]];
          enemyTimer[i] = 50 + resources.randomInt(50);
          enemyDestroyed[i] = false;
          enemyDeathFrame[i] = 0;
          enemyDeathType[i] = 0;
        }
        continue;
      }
      // Only tanks whose top-left corner is on screen aim.
      if (enemyX[i] + mapOffsetX < screenWidth && enemyX[i] + mapOffsetX >= 0 && enemyY[i] + mapOffsetY < screenHeight && enemyY[i] + mapOffsetY >= 0)
      {
        // trace the tank's heading across the screen to see if the chopper is in its line of fire
        boolean ok = true, hit = false;
        int x = enemyX[i], y = enemyY[i];
        // Marches from the tank's corner one dirDx/dirDy step at a time until past the screen
        // edge, testing a box 25 px wider than the chopper on every side, heloX - 25 to heloX +
        // 75. The point that leaves the screen is still tested, and since every heading has a
        // nonzero step the march always ends.
        while (ok)
        {
          x += dirDx[enemyDir[i]];
          y += dirDy[enemyDir[i]];
          if (x + mapOffsetX < 0 || x + mapOffsetX > screenWidth || y + mapOffsetY < 0 || y + mapOffsetY > screenHeight)
          {
            ok = false;
          }
          if (x >= heloX - 25 && x <= heloX + 50 + 25 && y >= heloY - 25 && y <= heloY + 50 + 25)
          {
            hit = true;
            break;
          }
        }
        // Cancels any turn in progress, sets the timer to 100 and fires if the tank's shot slot is
        // free. The shot leaves the tank's centre at three times its step: a step of (2, 0) gives
        // a shot moving 6 px per frame.
        if (hit)
        {
          enemyDir[i] = enemyBaseDir[i];
          enemyDx[i] = dirDx[enemyDir[i]];
          enemyDy[i] = dirDy[enemyDir[i]];
          enemyTimer[i] = 100;
          if (enemyShotX[i] == -100 && !enemyFireDisabled)
          {
            enemyShotX[i] = enemyX[i] + 24;
            enemyShotY[i] = enemyY[i] + 24;
            enemyShotDx[i] = enemyDx[i] + (enemyDx[i] << 1);
            enemyShotDy[i] = enemyDy[i] + (enemyDy[i] << 1);
          }
        } else
        {
          enemyTimer[i] = 0;
          enemyBaseDir[i]++;
          if (enemyBaseDir[i] >= lastAngleIndex)
          {
            enemyBaseDir[i] = 0;
          }
        }
      }
      // A tank outside 0 to 752 on either axis skips turning and timing and keeps driving, so
      // spawned tanks roll onto the map.
      if (enemyX[i] < 0 || enemyX[i] > (800 - 48) || enemyY[i] < 0 || enemyY[i] > (800 - 48))
      {
        enemyX[i] += enemyDx[i];
        enemyY[i] += enemyDy[i];
        continue;
      }
      // Turns one heading clockwise per frame without moving, wrapping 15 to 0. Facing 14 toward 2
      // takes four frames: 15, 0, 1, 2. Only on arrival are the step and a new timer of 50 plus a
      // random count set.
      if (enemyDir[i] != enemyBaseDir[i])
      {
        enemyDir[i]++;
        if (enemyDir[i] > lastAngleIndex)
        {
          enemyDir[i] = 0;
        }
        if (enemyDir[i] != enemyBaseDir[i])
        {
          continue;
        }
        enemyTimer[i] = 50 + resources.randomInt(50);
        enemyDx[i] = dirDx[enemyDir[i]];
        enemyDy[i] = dirDy[enemyDir[i]];
        continue;
      }
      // When the timer runs out a random target heading is drawn and the turn starts next frame; a
      // draw equal to the current heading is repeated next frame because the timer stays 0.
      if (enemyTimer[i] > 0)
      {
        enemyTimer[i]--;
      } else
      {
        enemyBaseDir[i] = resources.randomInt(16);
        continue;
      }
      // A step that would leave the 800 px map is refused and a new heading drawn instead.
      int x = enemyX[i] + enemyDx[i], y = enemyY[i] + enemyDy[i];
      if (x < 0 || (x + 48) > 800 || y < 0 || (y + 48) > 800)
      {
        enemyBaseDir[i] = resources.randomInt(16);
        enemyTimer[i] = 0;
        continue;
      }
      enemyX[i] = x;
      enemyY[i] = y;
    }
  }

  /**
   * Moves each live missile, frees it once it leaves the map, then tests its point against every
   * live tank's 48 px box inset by 2 px. The first tank hit is destroyed with a random award of
   * 200, 500 or 1000 points, and the missile is freed.
   */
  private void updateBullets()
  {
    for (int i = 0; i < 5; i++)
    {
      if (bulletX[i] != -10)
      {
        bulletX[i] += bulletVx[i];
        bulletY[i] += bulletVy[i];
        if (bulletX[i] < -2 || bulletX[i] > 800 || bulletY[i] < -2 || bulletY[i] > 800)
        {
          bulletX[i] = -10;
        }
        for (int j = 0; j < enemyCount; j++)
        {
          if (bulletX[i] > (enemyX[j] + 2) && bulletX[i] < ((enemyX[j] + 48) - 2)
              && bulletY[i] > (enemyY[j] + 2) && bulletY[i] < ((enemyY[j] + 48) - 2)
              && !enemyDestroyed[j])
          {
            enemyDestroyed[j] = true;
            enemyDeathFrame[j] = 0;
            enemyDeathType[j] = resources.randomInt(3);
            bulletX[i] = -10;
            if (enemyDeathType[j] == 0)
            {
              score += 200;
            } else if (enemyDeathType[j] == 1)
            {
              score += 500;
            } else if (enemyDeathType[j] == 2)
            {
              score += 1000;
            }
            break;
          }
        }
      }
    }
    // Moves each tank shot and, while the chopper is not already crashed, tests it against the
    // chopper's 50 px box inset by 2 px; a hit starts the crash. Shots leaving the map are freed.
    for (int i = 0; i < 10; i++)
    {
      if (enemyShotX[i] != -100)
      {
        enemyShotX[i] += enemyShotDx[i];
        enemyShotY[i] += enemyShotDy[i];
        if (enemyShotX[i] > (heloX + 2) && enemyShotX[i] < ((heloX + 50) - 2) && enemyShotY[i] > (heloY + 2) && enemyShotY[i] < ((heloY + 50) - 2) && !crashed)
        {
          crashed = true;
          explosionFrame = 0;
          enemyShotX[i] = -100;
        }
        if (enemyShotX[i] < -2 || enemyShotX[i] > 800 || enemyShotY[i] < -2 || enemyShotY[i] > 800)
        {
          enemyShotX[i] = -100;
        }
      }
    }
  }

  /**
   * One game tick. UP sets the velocity straight to the heading step and DOWN to its reverse. With
   * neither held, each axis eases 1 px per frame toward 0. LEFT and RIGHT turn the heading by
   * turnDirection, which the key handlers keep at -1, 0 or +1.
   */
  private void updateHelicopter()
  {
    // Once any turn key has been pressed, the heading moves by turnDirection each frame; 15 + 1
    // wraps to 0 and 0 - 1 to 15.
    if (turnKeyUsed)
    {
      heliAngle += turnDirection;
      if (heliAngle < 0)
      {
        heliAngle = lastAngleIndex;
      }
      if (heliAngle > lastAngleIndex)
      {
        heliAngle = 0;
      }
    }
    if (forwardHeld)
    {
      // Example: speed 2, heading 3 gives vx 5 and vy -2 at once, with no acceleration.
      vx = levelDirectionTableDx[speed - 1][heliAngle];
      vy = levelDirectionTableDy[speed - 1][heliAngle];
    } else
    {
      if (reverseHeld)
      {
        vx = -levelDirectionTableDx[speed - 1][heliAngle];
        vy = -levelDirectionTableDy[speed - 1][heliAngle];
      } else
      {
        // Coasting from vx 5 takes five frames: 4, 3, 2, 1, 0.
        if (vx < 0)
        {
          vx++;
        }
        if (vx > 0)
        {
          vx--;
        }
        if (vy < 0)
        {
          vy++;
        }
        if (vy > 0)
        {
          vy--;
        }
      }
    }
    // A crashed chopper stays put. Otherwise it is clamped to 0 to 750 on each axis so its 50 px
    // box stays on the map.
    if (!crashed)
    {
      heloX += vx;
      heloY += vy;
      if (heloX < 0)
      {
        heloX = 0;
      }
      if (heloY < 0)
      {
        heloY = 0;
      }
      if (heloX > (800 - 50))
      {
        heloX = 800 - 50;
      }
      if (heloY > (800 - 50))
      {
        heloY = 800 - 50;
      }
    }
    // Fuel burns every updated frame, including during the crash. A crash, from fuel or a tank
    // shot, runs 10 update frames, the last 3 after the drawn explosion, before loseLife.
    elapsedTime++;
    if (((!crashed) && elapsedTime >= timeLimit))
    {
      crashed = true;
      explosionFrame = 0;
    } else
    if (crashed)
    {
      explosionFrame++;
      if (explosionFrame >= 10)
      {
        loseLife();
      }
    }
    // Picks the first flare slot whose point lies in the chopper's box grown by 2 px, x from heloX
    // - 2 to heloX + 51. Empty slots at -100 never match because heloX is at least 0, and a
    // crashed chopper picks none.
    int ti = -1;
    for (int i = 0; i < 50; i++)
    {
      if (flareX[i] >= heloX - 2 && flareX[i] < (heloX + 50 + 2) && flareY[i] >= heloY - 2 && flareY[i] < (heloY + 50 + 2) && !crashed)
      {
        ti = i;
        break;
      }
    }
    if (ti == -1)
    {
      rescueReady = false;
    }
    // Arriving over a flare, or moving to another, sets the countdown to 15; staying counts it
    // down and sets rescueReady at 0, so a rescue needs 16 consecutive frames over one flare.
    // Leaving clears targetIndex and rescueReady.
    if (targetIndex != ti)
    {
      etaCountdown = 15;
      targetIndex = ti;
    } else
    if (targetIndex >= 0)
    {
      etaCountdown--;
      if (etaCountdown == 0)
      {
        rescueReady = true;
      }
    }
    // animPhase flips every update and drives the rotor frames; blinkFrame cycles 0 to 10 for the
    // fuel blink.
    animPhase = !animPhase;
    frameCounter++;
    if (frameCounter > 5)
    {
      frameCounter = 0;
    }
    blinkFrame++;
    if (blinkFrame > 10)
    {
      blinkFrame = 0;
    }
  }

  /**
   * Completes the rescue of the flare at targetIndex, which must still hold the slot the hover
   * chose. It scores 200 points, wins the mission once rescuedCount reaches troopCount, and brings
   * the loop and the display back to this canvas.
   */
  public final void onRescue()
  {
    flareX[targetIndex] = -100;
    targetIndex = -1;
    rescuedCount++;
    score += 200;
    turnDirection = 0;
    // Key releases made while another screen is current are not delivered here, so held movement
    // keys are cleared.
    forwardHeld = reverseHeld = false;
    if (rescuedCount >= troopCount)
    {
      paused = true;
      menuShown = false;
      missionOver = true;
      missionWon = true;
    }
    startThread();
    resources.display.setCurrent(this);
  }

  /**
   * Counts as a lost chopper through loseLife, which also restarts the loop, then shows this
   * canvas again.
   */
  public final void onCrash()
  {
    loseLife();
    resources.display.setCurrent(this);
  }

  /**
   * Releasing LEFT or RIGHT cancels that key's turnDirection of -1 or +1, leaving 0 and stopping the
   * turn; a turnDirection the other key set stays. turnKeyUsed stays set.
   */
  public final void keyReleased(int keyCode)
  {
    switch (getGameAction(keyCode))
    {
      case UP:
        forwardHeld = false;
        break;
      case LEFT:
        if (turnDirection < 0) turnDirection = 0;
        break;
      case RIGHT:
        if (turnDirection > 0) turnDirection = 0;
        break;
      case DOWN:
        reverseHeld = false;
        break;
    }
  }

  /**
   * Checks run in order and most return: any key leaves the title, 5 ends the ready panel, any key
   * on the results panel commits score, outcome and money to the profile and returns to the menu,
   * and 5 moves the mission-over panel to results. Only then do game actions set movement, turning
   * or fire.
   */
  public final void keyPressed(int keyCode)
  {
    // Outside the ready, menu and mission-over states, this key toggles pause and calls
    // returnToMenu(false). Handling then carries on below.
    if (keyCode == -6)
    {
      if (!readyPhase && !menuShown && !missionOver)
      {
        togglePause();
        midlet.returnToMenu(false);
      }
    }
    // The key that leaves the title is consumed and not treated as a move.
    if (gameState == STATE_TITLE)
    {
      gameState = STATE_PLAYING;
      paused = false;
      readyPhase = false;
      return;
    }
    int action = getGameAction(keyCode);
    if (paused && readyPhase)
    {
      if (keyCode == KEY_NUM5)
      {
        paused = false;
        readyPhase = false;
      }
      return;
    } else if(gameState == STATE_RESULTS)
    {
      System.out.println("update money and sim data");
      profile.applyDesertRescueResult(score, missionWon);
      profile.addMoney(moneyEarned);
      midlet.returnToMenu(false);
      return;
    }
    if (paused && missionOver && gameState != STATE_RESULTS)
    {
      System.out.println("Key pressed");
      if (keyCode == KEY_NUM5)
      {
        System.out.println("5 key pressed now game state is RESULTS");
        gameState = STATE_RESULTS;
      }
      return;
    }
    switch (action)
    {
      case UP:
        forwardHeld = true;
        break;
      case DOWN:
        reverseHeld = true;
        break;
      case LEFT:
        turnKeyUsed = true;
        turnDirection = -1;
        break;
      case RIGHT:
        turnKeyUsed = true;
        turnDirection = 1;
        break;
      case FIRE:
        int fired = 0;
        for (int i = 0; i < 5; i++)
        {
          // fired rises on every pass, so it equals i when tested and firepower limits slot
          // indexes, not counts. One press launches at most one missile.
          if (bulletX[i] == -10 && fired < firepower + 1)
          {
            bulletX[i] = heloX + 25;
            bulletY[i] = heloY + 25;
            // The missile starts at the chopper's centre at 1.5 times the forward step, rounded by
            // the shift: speed 2, heading 4 gives 5 + 2 = 7 px per frame, whether or not the
            // chopper is moving.
            bulletVx[i] = levelDirectionTableDx[speed - 1][heliAngle] + (levelDirectionTableDx[speed - 1][heliAngle] >> 1);
            bulletVy[i] = levelDirectionTableDy[speed - 1][heliAngle] + (levelDirectionTableDy[speed - 1][heliAngle] >> 1);
            break;
          }
          fired++;
        }
        break;
    }
  }

  /**
   * The loop sees this after finishing the current frame.
   */
  private void stopRunning()
  {
    running = false;
  }

  private void togglePause()
  {
    paused = !paused;
  }

  /**
   * The loop holds the canvas monitor, which wait requires, and wait releases it during each
   * frameDelay pause. Updates run only in unpaused play, but the camera and repaint run every
   * frame.
   */
  public final void run()
  {
    try
    {
      synchronized (this)
      {
        try
        {
          while (running)
          {
            updateCamera();
            if (gameState == STATE_PLAYING && !paused)
            {
              updateHelicopter();
              updateBullets();
              updateEnemies();
            }
            this.repaint();
            // serviceRepaints blocks until pending paints are done, so each frame is drawn before
            // the wait.
            this.serviceRepaints();
            this.wait(frameDelay);
            // Tested after the frame is drawn, so the last hover frame is shown before the loop
            // stops.
            if (rescueReady)
            {
              stopRunning();
            }
          }
        } catch (InterruptedException ie)
        {
        }
        // Runs only when the loop stopped for a rescue: it starts the round, resumes the level,
        // clears the flag so a restarted loop does not stop at once, and makes the level the
        // current screen.
        if (rescueReady)
        {
          level.start(roundNumber);
          level.resume();
          rescueReady = false;
          resources.display.setCurrent(level);
        }
      }
      // Cleared so the next startThread launches a new thread.
      gameThread = null;
    } catch (Exception e)
    {
    }
  }
}
