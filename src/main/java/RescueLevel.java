import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The descent screen of the desert rescue game. The chopper starts at the top, flies down to the
 * trooper on the ground through missiles crossing the screen and climbs back to the top with him.
 * The result is handed back to the map canvas once the loop thread has ended.
 */
public final class RescueLevel extends Canvas implements Runnable
{

  static final int NONE = 0, RESCUED = 1, CRASHED = 2;

  private Thread thread = null;
  private int frameDelay = 50;
  private RescueGameCanvas map;
  private GameContext resources;
  private int screenWidth;
  private int screenHeight;

  private Image manImage, explosionImage;

  // pixels the chopper moves per frame while a direction key is held
  private int step = 4;
  int round;
  int shields;
  int chopperX, chopperY;
  boolean upHeld, downHeld, leftHeld, rightHeld;
  int manX, manY, manWidth, manHeight;
  boolean carrying;
  boolean crashed;
  int explosionFrame, explosionFrames, explosionSize;
  int[] missileX = new int[8], missileY = new int[8], missileDx = new int[8];
  int missileCount, missileWidth, missileHeight;
  boolean paused;
  /**
   * NONE while the descent is on. RESCUED or CRASHED ends the loop, which then calls onRescue or
   * onCrash on the map canvas.
   */
  int outcome = NONE;

  public RescueLevel(RescueGameCanvas map, MobilePet midlet, GameContext resources, int screenWidth, int screenHeight)
  {
    this.setFullScreenMode(true);
    this.map = map;
    this.resources = resources;
    this.screenWidth = screenWidth;
    this.screenHeight = screenHeight;
  }

  /**
   * Called at the end of the map canvas's loadResources, so its missile image is already loaded.
   * The explosion strip holds square frames side by side.
   */
  public final void loadResources()
  {
    manImage = GameContext.loadImage("/games/rescue/man.png");
    explosionImage = GameContext.loadImage("/games/rescue/explosion.png");
    manWidth = manImage.getWidth();
    manHeight = manImage.getHeight();
    explosionSize = explosionImage.getHeight();
    explosionFrames = explosionImage.getWidth() / explosionSize;
    missileWidth = map.missileImage.getWidth();
    missileHeight = map.missileImage.getHeight();
  }

  public final void purgeResources()
  {
    manImage = null;
    explosionImage = null;
  }

  /**
   * A fresh chopper with one shield. Shields carry over from one descent to the next until the
   * chopper is lost.
   */
  public final void prepare(int round)
  {
    this.round = round;
    shields = 1;
  }

  /**
   * Chopper at the top centre, trooper on the ground at a random x. 1 + round / 2 missiles fly,
   * at most 8.
   */
  public final void start(int round)
  {
    this.round = round;
    chopperX = (screenWidth - 50) >> 1;
    chopperY = 0;
    manX = resources.randomInt(screenWidth - manWidth);
    manY = screenHeight - manHeight;
    carrying = crashed = paused = false;
    upHeld = downHeld = leftHeld = rightHeld = false;
    explosionFrame = 0;
    outcome = NONE;
    missileCount = 1 + (round >> 1);
    if (missileCount > missileX.length)
    {
      missileCount = missileX.length;
    }
    for (int i = 0; i < missileCount; i++)
    {
      launch(i);
    }
  }

  /**
   * Starts the loop thread unless one is running or the descent is already over.
   */
  public final void resume()
  {
    if (thread == null && outcome == NONE)
    {
      thread = new Thread(this);
      thread.start();
    }
  }

  /**
   * Sends a missile in from off screen, left or right, at a random height below the top 50 px.
   * The random start distance spreads the missiles out. Speed is 2 + round / 2 + 0..2 px a frame.
   */
  private void launch(int i)
  {
    int speed = 2 + (round >> 1) + resources.randomInt(3);
    missileY[i] = 50 + resources.randomInt(screenHeight - 50 - missileHeight);
    if (resources.randomInt(2) == 0)
    {
      missileX[i] = -missileWidth - resources.randomInt(screenWidth);
      missileDx[i] = speed;
    } else
    {
      missileX[i] = screenWidth + resources.randomInt(screenWidth);
      missileDx[i] = -speed;
    }
  }

  private static boolean overlaps(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2)
  {
    return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
  }

  /**
   * One frame. The chopper's hit box is its 50 px frame inset by 2 px. A hit takes a shield; a hit
   * with no shield left blows the chopper up, and once the explosion strip has played the
   * descent ends as CRASHED. Touching the trooper picks him up and adds a shield up to the map
   * canvas's strength. Back at the top with him the descent ends as RESCUED.
   */
  void tick()
  {
    if (outcome != NONE)
    {
      return;
    }
    if (crashed)
    {
      explosionFrame++;
      if (explosionFrame >= explosionFrames)
      {
        outcome = CRASHED;
      }
      return;
    }
    if (upHeld)
    {
      chopperY -= step;
    }
    if (downHeld)
    {
      chopperY += step;
    }
    if (leftHeld)
    {
      chopperX -= step;
    }
    if (rightHeld)
    {
      chopperX += step;
    }
    chopperX = Math.max(0, Math.min(chopperX, screenWidth - 50));
    chopperY = Math.max(0, Math.min(chopperY, screenHeight - 50));
    for (int i = 0; i < missileCount; i++)
    {
      missileX[i] += missileDx[i];
      if ((missileDx[i] > 0 && missileX[i] > screenWidth) || (missileDx[i] < 0 && missileX[i] + missileWidth < 0))
      {
        launch(i);
      } else if (!crashed && overlaps(chopperX + 2, chopperY + 2, 46, 46, missileX[i], missileY[i], missileWidth, missileHeight))
      {
        launch(i);
        if (shields == 0)
        {
          crashed = true;
          explosionFrame = 0;
          resources.playSound("explosion");
        } else
        {
          shields--;
          resources.playSound("hit");
        }
      }
    }
    if (crashed)
    {
      return;
    }
    if (!carrying && overlaps(chopperX + 2, chopperY + 2, 46, 46, manX, manY, manWidth, manHeight))
    {
      carrying = true;
      if (shields < map.strength)
      {
        shields++;
      }
    }
    if (carrying && chopperY == 0)
    {
      outcome = RESCUED;
    }
  }

  /**
   * Runs until another thread takes over or the descent is over. Only the thread that saw the
   * end hands back to the map canvas, which then shows itself again.
   */
  public final void run()
  {
    Thread thisThread = Thread.currentThread();
    try
    {
      while (thisThread == thread && outcome == NONE)
      {
        synchronized (this)
        {
          if (!paused)
          {
            tick();
          }
          repaint();
          serviceRepaints();
          wait(frameDelay);
        }
      }
    } catch (InterruptedException ie)
    {
    }
    if (thisThread == thread)
    {
      thread = null;
      if (outcome == RESCUED)
      {
        map.onRescue();
      } else if (outcome == CRASHED)
      {
        map.onCrash();
      }
    }
  }

  /**
   * The chopper sheet holds 50 px frames in four columns. Heading 8 (column 1, row 3) faces down
   * for the descent and heading 0 (column 0, row 0) faces up for the climb.
   */
  public final void paint(Graphics g)
  {
    g.setClip(0, 0, screenWidth, screenHeight);
    g.setColor(0x00DBC86D);
    g.fillRect(0, 0, screenWidth, screenHeight);
    for (int y = 0; y < screenHeight; y += map.sandImage.getHeight())
    {
      for (int x = 0; x < screenWidth; x += map.sandImage.getWidth())
      {
        g.drawImage(map.sandImage, x, y, Graphics.TOP | Graphics.LEFT);
      }
    }
    if (!carrying)
    {
      g.drawImage(manImage, manX, manY, Graphics.TOP | Graphics.LEFT);
    }
    for (int i = 0; i < missileCount; i++)
    {
      g.drawImage(map.missileImage, missileX[i], missileY[i], Graphics.TOP | Graphics.LEFT);
    }
    if (crashed)
    {
      if (explosionFrame < explosionFrames)
      {
        int x = chopperX + 25 - (explosionSize >> 1), y = chopperY + 25 - (explosionSize >> 1);
        g.setClip(x, y, explosionSize, explosionSize);
        g.drawImage(explosionImage, x - (explosionFrame * explosionSize), y, Graphics.TOP | Graphics.LEFT);
      }
    } else
    {
      if (carrying)
      {
        // the trooper hangs under the chopper on the way up
        g.drawImage(manImage, chopperX + 25 - (manWidth >> 1), chopperY + 40, Graphics.TOP | Graphics.LEFT);
      }
      g.setClip(chopperX, chopperY, 50, 50);
      if (carrying)
      {
        g.drawImage(map.chopperImage, chopperX, chopperY, Graphics.TOP | Graphics.LEFT);
      } else
      {
        g.drawImage(map.chopperImage, chopperX - 50, chopperY - 150, Graphics.TOP | Graphics.LEFT);
      }
    }
    g.setClip(0, 0, screenWidth, screenHeight);
    g.setColor(0x000080FF);
    for (int i = 0; i < shields; i++)
    {
      g.fillRoundRect(3 + i * 12, 3, 9, 11, 4, 4);
    }
    String status = carrying ? "CLIMB!" : "DESCEND";
    resources.textFont.drawString(g, status, screenWidth - 3 - resources.textFont.stringWidth(status), 3);
    if (paused)
    {
      int y = (screenHeight - map.panelImage.getHeight()) >> 1;
      g.drawImage(map.panelImage, (screenWidth - map.panelImage.getWidth()) >> 1, y, Graphics.TOP | Graphics.LEFT);
      y += 20;
      resources.pixelOutlineFont.drawString(g, "PAUSED", (screenWidth - resources.pixelOutlineFont.stringWidth("PAUSED")) >> 1, y);
      y += resources.pixelOutlineFont.lineHeight + 10;
      resources.textFont.drawString(g, "Press 5 to continue", (screenWidth - resources.textFont.stringWidth("Press 5 to continue")) >> 1, y);
    }
  }

  public final void keyPressed(int keyCode)
  {
    if (paused)
    {
      if (keyCode == KEY_NUM5)
      {
        paused = false;
      }
      return;
    }
    setKey(keyCode, true);
  }

  public final void keyReleased(int keyCode)
  {
    setKey(keyCode, false);
  }

  private void setKey(int keyCode, boolean held)
  {
    int action = getGameAction(keyCode);
    if (keyCode == KEY_NUM2 || action == UP)
    {
      upHeld = held;
    } else if (keyCode == KEY_NUM8 || action == DOWN)
    {
      downHeld = held;
    } else if (keyCode == KEY_NUM4 || action == LEFT)
    {
      leftHeld = held;
    } else if (keyCode == KEY_NUM6 || action == RIGHT)
    {
      rightHeld = held;
    }
  }

  public final void showNotify()
  {
    resume();
  }

  /**
   * Leaving the screen mid-descent pauses it until 5 is pressed, and stops the loop; showNotify
   * starts a new one. Once the descent is over the ending loop is left to hand back.
   */
  public final void hideNotify()
  {
    if (outcome == NONE)
    {
      paused = true;
      thread = null;
    }
  }
}
