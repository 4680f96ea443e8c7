/*
 * Draws a full-screen menu and handles its keys for a main menu, a multiplayer menu, two setup
 * screens and several Bluetooth connection screens, all chosen by the int field state. keyPressed
 * changes state and calls the game object to start battles, host, search, cancel or return to its
 * menu. paint reads the same state to pick the body text and soft-key labels. showNotify starts a
 * thread that repaints every 100 ms and advances the counters that make the search text blink, and
 * hideNotify ends it. loadImages has to run before the first paint, because paint reads the sizes
 * of all three images.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameMenuCanvas extends Canvas implements Runnable {
  private MobilePet game = null;
  private GameContext ui = null;
  private int width;
  private int height;
  private Image backgroundImage;
  private Image titleImage;
  private Image panelImage;
  /**
   * Either 0 or 1, indexing setupItems. The setup screens pass setupIndex == 1, meaning "Auto
   * Setup", as the second argument to showBluetoothBattle.
   */
  private int setupIndex;
  private String[] mainMenuItems;
  private String[] multiplayerItems;
  private String[] setupItems;
  /**
   * Drawn as the body text while in STATE_MESSAGE. It starts out empty.
   */
  public String statusMessage;
  /**
   * Shows the "Devices" right soft key in the ERROR and MESSAGE states. In those states the right
   * key then opens the device list.
   */
  private boolean devicesKeyShown;
  /**
   * Holds one of the STATE_* values and decides both what paint draws and how keyPressed reacts.
   */
  private int state;
  /**
   * These values are not final. The static block at the end of the class assigns them 0 through 9.
   */
  public static int STATE_HOSTING;
  public static int STATE_SEARCHING;
  public static int STATE_DEVICE_LIST;
  public static int STATE_JOINING;
  public static int STATE_CLIENT_SETUP;
  public static int STATE_HOST_SETUP;
  public static int STATE_ERROR;
  public static int STATE_MESSAGE;
  public static int STATE_MAIN_MENU;
  public static int STATE_MULTIPLAYER_MENU;
  /**
   * Page size of the device list. Number keys 6 to 9 map to slots 5 to 8, which are past a page of
   * 5, so selectDevice ignores them.
   */
  private int visibleDeviceCount;
  /**
   * Index of the first device shown on the current page. It is always a multiple of
   * visibleDeviceCount.
   */
  private int deviceScroll;
  /**
   * Also serves as the run flag for the repaint loop. When it is set to null, or replaced by
   * another thread, the running loop ends.
   */
  private Thread refreshThread;
  private String selectedDevice;
  private int mainMenuIndex;
  private int multiplayerIndex;
  private boolean popupVisible;
  private String popupMessage;
  /**
   * Only incremented, by the repaint loop, and reset on load and release.
   */
  private int ticks;
  /**
   * Y position just below the "SEARCHING" heading. drawWrappedText stores it, and the blinking
   * "PLEASE WAIT..." is drawn there.
   */
  private int searchTextY;
  /**
   * Counts repaint ticks. In STATE_SEARCHING the wait text is hidden on every frame that is a
   * multiple of 6.
   */
  private int frameCount;

  /**
   * The initial state is STATE_HOSTING (0). width and height are the values passed in and are used
   * for centring, not getWidth or getHeight.
   */
  public GameMenuCanvas(final MobilePet game, final GameContext ui, final int width, final int height) {
    this.mainMenuItems = new String[]{"Manual Setup", "Auto Setup", "Multiplayer"};
    this.multiplayerItems = new String[]{"Start a Game", "Connect to a Game"};
    this.setupItems = new String[]{"Manual Setup", "Auto Setup"};
    this.statusMessage = "";
    this.state = GameMenuCanvas.STATE_HOSTING;
    this.visibleDeviceCount = 5;
    this.selectedDevice = "";
    this.popupMessage = "";
    this.setFullScreenMode(true);
    this.game = game;
    this.ui = ui;
    this.width = width;
    this.height = height;
  }

  /**
   * If one image fails to load, the exception is swallowed: the images before it stay loaded and
   * the rest stay null. The animation counters are reset either way.
   */
  public final void loadImages() {
    try {
      this.backgroundImage = GameContext.loadImage("/default_bg.jpg");
      this.titleImage = GameContext.loadImage("/battleships_title.png");
      this.panelImage = GameContext.loadImage("/game_panel.png");
    } catch (Exception ex) {
    }
    this.ticks = 0;
    this.frameCount = 0;
    this.searchTextY = 0;
  }

  /**
   * Only backgroundImage is checked, so a true result means loadImages has not run or failed at
   * its first image.
   */
  public final boolean imagesUnloaded() {
    if (this.backgroundImage == null) {
      return true;
    }
    return false;
  }

  /**
   * Clearing refreshThread also ends any running repaint loop at its next check. System.gc asks
   * the VM to reclaim the released images.
   */
  public final void releaseImages() {
    this.panelImage = null;
    this.titleImage = null;
    this.backgroundImage = null;
    this.refreshThread = null;
    this.mainMenuIndex = 0;
    this.multiplayerIndex = 0;
    System.gc();
    this.ticks = 0;
    this.frameCount = 0;
    this.searchTextY = 0;
  }

  /**
   * Clears devicesKeyShown, so the "Devices" soft key stays hidden until showDevicesKey is called
   * again.
   * Entering the device list always restarts at the first page. serviceRepaints makes the new
   * screen paint before this returns.
   */
  public final void setState(final int state) {
    this.state = state;
    this.devicesKeyShown = false;
    if (this.state == GameMenuCanvas.STATE_DEVICE_LIST) {
      this.deviceScroll = 0;
    }
    this.repaint();
    this.serviceRepaints();
  }

  /**
   * setState clears the flag, so this has to be called after the state change it goes with.
   */
  public final void showDevicesKey() {
    this.devicesKeyShown = true;
    this.repaint();
  }

  /**
   * Draws in layers: black fill, centred background, centred panel (ui.panelImage), title, then
   * the state's text and soft keys, and last the popup if it is showing.
   */
  public final void paint(final Graphics graphics) {
    graphics.setColor(0);
    graphics.fillRect(0, 0, this.width, this.height);
    final int bgX = (this.width - this.backgroundImage.getWidth()) / 2;
    final int bgY = (this.height - this.backgroundImage.getHeight()) / 2;
    final int panelX = (this.width - this.ui.panelImage.getWidth()) / 2;
    final int panelY = (this.height - this.ui.panelImage.getHeight()) / 2;
    graphics.drawImage(this.backgroundImage, bgX, bgY, Graphics.TOP | Graphics.LEFT);
    graphics.drawImage(this.ui.panelImage, panelX, panelY, Graphics.TOP | Graphics.LEFT);
    int titleY;
    // The title is centred on the panel's top edge, but never higher than y = 2. For example,
    // panelY 40 with a 30 px title gives 25, and panelY 10 gives -5, which is clamped to 2.
    if ((titleY = panelY - this.titleImage.getHeight() / 2) < 2) {
      titleY = 2;
    }
    graphics.drawImage(this.titleImage, (this.getWidth() - this.titleImage.getWidth()) / 2, titleY, Graphics.TOP | Graphics.LEFT);
    // Body text starts 12 px below the lower half of the title.
    int textY = panelY + (this.titleImage.getHeight() / 2 + 12);
    // The labelled block lets an unknown state skip the menu drawing and the Back/Select labels,
    // while the popup below is still drawn.
    drawMenu:
    {
      if (this.state == GameMenuCanvas.STATE_HOSTING) {
        this.drawWrappedText(graphics, "WAITING FOR PLAYERS TO JOIN YOUR GAME. YOUR OPPONENT SHOULD LOOK FOR THE HANDSET NAMED:\n\n" + '\'' + this.game.bluetooth.getFriendlyName().toUpperCase() + '\'' + "\n\n" + "PLEASE WAIT...", textY);
        this.ui.drawLeftText(graphics, this, "Cancel");
      }
      else if (this.state == GameMenuCanvas.STATE_SEARCHING) {
        this.drawWrappedText(graphics, "SEARCHING FOR BLUETOOTH GAMES\n\n", textY);
        // The drawWrappedText call just above set searchTextY to the line after the heading. That
        // line is skipped when frameCount is a multiple of 6, which gives a short blink every 600
        // ms.
        if (this.frameCount % 6 != 0) {
          this.drawWrappedText(graphics, "PLEASE WAIT...", this.searchTextY);
        }
        this.ui.drawLeftText(graphics, this, "Cancel");
      }
      else if (this.state == GameMenuCanvas.STATE_ERROR) {
        this.drawWrappedText(graphics, "BLUETOOTH ERROR\n\nSORRY AN ERROR HAS OCCURRED TRYING TO ESTABLISH A BLUETOOTH CONNECTION.\n\nPLEASE CHECK THAT YOU HAVE TURNED ON BLUETOOTH ON YOUR HANDSET.", textY);
        this.ui.drawLeftText(graphics, this, "Menu");
        if (this.devicesKeyShown) {
          this.ui.drawRightText(graphics, this, "Devices");
        }
      }
      else if (this.state == GameMenuCanvas.STATE_MESSAGE) {
        this.drawWrappedText(graphics, this.statusMessage, textY);
        this.ui.drawLeftText(graphics, this, "Menu");
        if (this.devicesKeyShown) {
          this.ui.drawRightText(graphics, this, "Devices");
        }
      }
      else if (this.state == GameMenuCanvas.STATE_DEVICE_LIST) {
        // Only devices from deviceScroll up to the end of the page are listed, numbered from 1.
        // For example, scroll 5 with 12 devices lists devices 5 to 9 as "1." to "5.".
        String wrappedText = "PRESS THE CORRESPONDING KEYPAD NUMBER TO SELECT THE GAME YOU WISH TO JOIN:\n\n";
        int itemNumber = 1;
        for (int i = 0; i < this.game.bluetooth.getDeviceCount(); ++i) {
          if (i >= this.deviceScroll && i < this.deviceScroll + this.visibleDeviceCount) {
            wrappedText = new StringBuffer().append(wrappedText).append(itemNumber).append(". ").append(this.game.bluetooth.getDeviceName(i).toUpperCase()).append("\n").toString();
            ++itemNumber;
          }
        }
        // "More Devices" appears when the list is longer than one page, or when a later page is
        // showing, so the 0 key can wrap back.
        if (this.game.bluetooth.getDeviceCount() > this.visibleDeviceCount || this.deviceScroll > 0) {
          wrappedText = new StringBuffer().append(wrappedText).append("\n0. More Devices\n").toString();
        }
        this.drawWrappedText(graphics, wrappedText, textY);
        this.ui.drawLeftText(graphics, this, "Cancel");
      }
      else if (this.state == GameMenuCanvas.STATE_JOINING) {
        this.drawWrappedText(graphics, "JOINING GAME...\n\nATTEMPTING TO CONNECT TO '" + this.selectedDevice + "'.\n\nPLEASE WAIT...", textY);
        this.ui.drawLeftText(graphics, this, "Cancel");
      }
      else if (this.state == GameMenuCanvas.STATE_HOST_SETUP || this.state == GameMenuCanvas.STATE_CLIENT_SETUP) {
        // The selected entry is drawn in statusFont and raised 4 px. Rows are 17 px apart.
        for (int j = 0; j < this.setupItems.length; ++j) {
          if (this.setupIndex == j) {
            this.ui.statusFont.drawString(graphics, this.setupItems[j], (this.width - this.ui.statusFont.stringWidth(this.setupItems[j])) / 2, textY - 4);
          }
          else {
            this.ui.textFont.drawString(graphics, this.setupItems[j], (this.width - this.ui.textFont.stringWidth(this.setupItems[j])) / 2, textY);
          }
          textY += 17;
        }
        this.ui.drawLeftText(graphics, this, "Cancel");
        this.ui.drawRightText(graphics, this, "Start");
      }
      else {
        if (this.state == GameMenuCanvas.STATE_MAIN_MENU) {
          for (int k = 0; k < this.mainMenuItems.length; ++k) {
            if (this.mainMenuIndex == k) {
              this.ui.statusFont.drawString(graphics, this.mainMenuItems[k], (this.width - this.ui.statusFont.stringWidth(this.mainMenuItems[k])) / 2, textY - 4);
            }
            else {
              this.ui.textFont.drawString(graphics, this.mainMenuItems[k], (this.width - this.ui.textFont.stringWidth(this.mainMenuItems[k])) / 2, textY);
            }
            textY += 17;
          }
        }
        else {
          if (this.state != GameMenuCanvas.STATE_MULTIPLAYER_MENU) {
            break drawMenu;
          }
          for (int k = 0; k < this.multiplayerItems.length; ++k) {
            if (this.multiplayerIndex == k) {
              this.ui.statusFont.drawString(graphics, this.multiplayerItems[k], (this.width - this.ui.statusFont.stringWidth(this.multiplayerItems[k])) / 2, textY - 4);
            }
            else {
              this.ui.textFont.drawString(graphics, this.multiplayerItems[k], (this.width - this.ui.textFont.stringWidth(this.multiplayerItems[k])) / 2, textY);
            }
            textY += 17;
          }
        }
        this.ui.drawLeftText(graphics, this, "Back");
        this.ui.drawRightText(graphics, this, "Select");
      }
    }
    // The popup is drawn over any state, using this.panelImage. Its text is wrapped to 130 px and
    // centred vertically with lineHeight + 3 spacing. For example, 3 lines with lineHeight 12 on a
    // 320 px screen start at (320 - 45) / 2 = 137.
    if (this.popupVisible) {
      final int popupX = (this.width - this.panelImage.getWidth()) / 2;
      final int popupY = (this.height - this.panelImage.getHeight()) / 2;
      graphics.drawImage(this.panelImage, popupX, popupY, Graphics.TOP | Graphics.LEFT);
      final String[] split = StringUtil.split("\n", this.ui.textFont.wrap(this.popupMessage, 130));
      int lineY = (this.getHeight() - split.length * (this.ui.textFont.lineHeight + 3)) / 2;
      for (int l = 0; l < split.length; ++l) {
        this.ui.textFont.drawString(graphics, split[l], (this.getWidth() - this.ui.textFont.stringWidth(split[l])) / 2, lineY);
        lineY += this.ui.textFont.lineHeight + 3;
      }
      this.ui.drawRightText(graphics, this, "OK");
    }
  }

  /**
   * Wraps the text to the panel width minus 30, splits it on newlines, and centres each line
   * horizontally, advancing y by one lineHeight per line.
   */
  private void drawWrappedText(final Graphics graphics, final String text, int y) {
    final String[] split = StringUtil.split("\n", this.ui.textFont.wrap(text, this.ui.panelImage.getWidth() - 30));
    for (int i = 0; i < split.length; ++i) {
      this.ui.textFont.drawString(graphics, split[i], (this.width - this.ui.textFont.stringWidth(split[i])) / 2, y);
      y += this.ui.textFont.lineHeight;
    }
    // Storing the end position only while searching lets paint place "PLEASE WAIT..." straight
    // after the heading.
    if (this.state == GameMenuCanvas.STATE_SEARCHING) {
      this.searchTextY = y;
    }
  }

  /**
   * slot is the 0-based position on the current page. A slot past the page, or an index at or
   * past the device count, does nothing and leaves the state unchanged.
   */
  private void selectDevice(final int slot) {
    final int index = this.deviceScroll + slot;
    // For example, with scroll 5, key 2 gives slot 1 and index 6. It acts only if at least 7
    // devices are known.
    if (slot < this.visibleDeviceCount && this.game.bluetooth.getDeviceCount() > index) {
      this.selectedDevice = this.game.bluetooth.getDeviceName(index).toUpperCase();
      this.game.bluetooth.searchServicesFor(index);
      this.setState(GameMenuCanvas.STATE_JOINING);
    }
  }

  /**
   * -6 and -7 are handled as the left and right soft keys, matching the labels drawn by
   * drawLeftText and drawRightText. After that handling, control falls through to the navigation
   * section below, which uses the possibly changed state.
   */
  public final void keyPressed(final int keyCode) {
    if (keyCode == -6) {
      // Here state is assigned directly rather than through setState, so devicesKeyShown and
      // deviceScroll keep their values. The refresh thread repaints within 100 ms.
      if (this.state == GameMenuCanvas.STATE_MAIN_MENU) {
        this.mainMenuIndex = 0;
        // In the main menu, the left key leaves through returnToMenu without changing state.
        this.game.returnToMenu(false);
      }
      else if (this.state == GameMenuCanvas.STATE_MULTIPLAYER_MENU) {
        this.multiplayerIndex = 0;
        this.state = GameMenuCanvas.STATE_MAIN_MENU;
      }
      else if (this.state == GameMenuCanvas.STATE_ERROR || this.state == GameMenuCanvas.STATE_MESSAGE || this.state == GameMenuCanvas.STATE_DEVICE_LIST) {
        // Screens reached after a connection attempt call bluetooth.disconnect. The searching and
        // joining screens below call cancelBluetooth instead, and hosting calls neither.
        this.game.bluetooth.disconnect();
        this.mainMenuIndex = 0;
        this.multiplayerIndex = 0;
        this.state = GameMenuCanvas.STATE_MAIN_MENU;
        this.game.returnToMenu(false);
      }
      else if (this.state == GameMenuCanvas.STATE_SEARCHING || this.state == GameMenuCanvas.STATE_JOINING) {
        this.game.cancelBluetooth();
        this.mainMenuIndex = 0;
        this.multiplayerIndex = 0;
        this.state = GameMenuCanvas.STATE_MAIN_MENU;
        this.game.returnToMenu(false);
      }
      else if (this.state == GameMenuCanvas.STATE_HOSTING) {
        this.mainMenuIndex = 0;
        this.multiplayerIndex = 0;
        this.state = GameMenuCanvas.STATE_MAIN_MENU;
        this.game.returnToMenu(false);
      }
      else if (this.state == GameMenuCanvas.STATE_HOST_SETUP || this.state == GameMenuCanvas.STATE_CLIENT_SETUP) {
        this.game.bluetooth.disconnect();
        this.mainMenuIndex = 0;
        this.multiplayerIndex = 0;
        this.state = GameMenuCanvas.STATE_MAIN_MENU;
        this.game.returnToMenu(false);
      }
    }
    else if (keyCode == -7) {
      // While the popup is showing, the right key only dismisses it. The return also skips the
      // navigation section.
      if (this.popupVisible) {
        this.popupVisible = false;
        return;
      }
      // The device list opens only if showDevicesKey has been called since the last setState.
      if ((this.state == GameMenuCanvas.STATE_ERROR || this.state == GameMenuCanvas.STATE_MESSAGE) && this.devicesKeyShown) {
        this.setState(GameMenuCanvas.STATE_DEVICE_LIST);
      }
      else if (this.state == GameMenuCanvas.STATE_CLIENT_SETUP) {
        // Index 1 of setupItems is "Auto Setup", so the boolean is true for auto setup.
        this.game.showBluetoothBattle(false, this.setupIndex == 1);
      }
      else if (this.state == GameMenuCanvas.STATE_HOST_SETUP) {
        this.game.showBluetoothBattle(true, this.setupIndex == 1);
      }
      else if (this.state == GameMenuCanvas.STATE_MAIN_MENU) {
        // Unlike the fire-key path below, this path opens the multiplayer menu without checking
        // bluetoothEnabled.
        switch (this.mainMenuIndex) {
          case 0: {
            this.game.showBattle(false);
            System.out.println("Normal game");
            break;
          }
          case 1: {
            this.game.showBattle(true);
            System.out.println("Instant action");
            break;
          }
          case 2: {
            System.out.println("Bluetooth multiplayer");
            this.setState(GameMenuCanvas.STATE_MULTIPLAYER_MENU);
            break;
          }
        }
      }
      else if (this.state == GameMenuCanvas.STATE_MULTIPLAYER_MENU) {
        switch (this.multiplayerIndex) {
          case 0: {
            this.setState(GameMenuCanvas.STATE_HOSTING);
            logDebug("Starting server, waiting for clients");
            this.game.hostGame();
            break;
          }
          case 1: {
            this.setState(GameMenuCanvas.STATE_SEARCHING);
            logDebug("Starting device search, please wait....");
            this.game.searchGames();
            break;
          }
        }
      }
    }
    // Up (or 2) and down (or 8) move the highlight with wraparound. For example, with 3 items, up
    // from 0 goes to 2 and down from 2 goes to 0.
    if (this.state == GameMenuCanvas.STATE_MAIN_MENU) {
      final int gameAction;
      if ((gameAction = this.getGameAction(keyCode)) == Canvas.UP || keyCode == Canvas.KEY_NUM2) {
        if (this.mainMenuIndex == 0) {
          this.mainMenuIndex = this.mainMenuItems.length - 1;
        }
        else {
          --this.mainMenuIndex;
        }
      }
      else if (gameAction == Canvas.DOWN || keyCode == Canvas.KEY_NUM8) {
        if (this.mainMenuIndex == this.mainMenuItems.length - 1) {
          this.mainMenuIndex = 0;
        }
        else {
          ++this.mainMenuIndex;
        }
      }
      else if (gameAction == Canvas.FIRE) {
        switch (this.mainMenuIndex) {
          case 0: {
            this.game.showBattle(false);
            System.out.println("Normal game");
            break;
          }
          case 1: {
            this.game.showBattle(true);
            System.out.println("Instant action");
            break;
          }
          case 2: {
            System.out.println("Bluetooth multiplayer");
            // Multiplayer opens only when bluetoothEnabled is set. Otherwise the popup is shown and
            // the state is unchanged.
            if (this.game.bluetoothEnabled) {
              this.setState(GameMenuCanvas.STATE_MULTIPLAYER_MENU);
              break;
            }
            this.popupVisible = true;
            this.popupMessage = "Please ensure the Bluetooth is turned on your handset before starting Multiplayer.";
            break;
          }
        }
      }
    }
    else if (this.state == GameMenuCanvas.STATE_MULTIPLAYER_MENU) {
      final int gameAction;
      if ((gameAction = this.getGameAction(keyCode)) == Canvas.UP || keyCode == Canvas.KEY_NUM2) {
        // There are two entries, so moving up from the first wraps straight to index 1.
        if (this.multiplayerIndex == 0) {
          this.multiplayerIndex = 1;
        }
        else {
          --this.multiplayerIndex;
        }
      }
      else if (gameAction == Canvas.DOWN || keyCode == Canvas.KEY_NUM8) {
        if (this.multiplayerIndex == this.multiplayerItems.length - 1) {
          this.multiplayerIndex = 0;
        }
        else {
          ++this.multiplayerIndex;
        }
      }
      else if (gameAction == Canvas.FIRE) {
        switch (this.multiplayerIndex) {
          case 0: {
            this.setState(GameMenuCanvas.STATE_HOSTING);
            logDebug("Starting server, waiting for clients");
            this.game.hostGame();
            break;
          }
          case 1: {
            this.setState(GameMenuCanvas.STATE_SEARCHING);
            logDebug("Starting device search, please wait....");
            this.game.searchGames();
            break;
          }
        }
      }
    }
    else if (this.state == GameMenuCanvas.STATE_HOST_SETUP || this.state == GameMenuCanvas.STATE_CLIENT_SETUP) {
      final int gameAction;
      // There are only two setup entries, so up and down both just toggle between 0 and 1.
      if ((gameAction = this.getGameAction(keyCode)) == Canvas.UP || keyCode == Canvas.KEY_NUM2 || gameAction == Canvas.DOWN || keyCode == Canvas.KEY_NUM8) {
        if (this.setupIndex == 0) {
          this.setupIndex = 1;
        }
        else {
          this.setupIndex = 0;
        }
      }
      else if (gameAction == Canvas.FIRE) {
        if (this.state == GameMenuCanvas.STATE_CLIENT_SETUP) {
          this.game.showBluetoothBattle(false, this.setupIndex == 1);
        }
        else if (this.state == GameMenuCanvas.STATE_HOST_SETUP) {
          this.game.showBluetoothBattle(true, this.setupIndex == 1);
        }
      }
      // This state has no other repaint trigger in this method, so it repaints here instead of
      // waiting for the refresh thread.
      this.repaint();
    }
    else if (this.state == GameMenuCanvas.STATE_DEVICE_LIST) {
      // Keys 1 to 9 map to page slots 0 to 8. Only slots below visibleDeviceCount, which is 5, can
      // select a device.
      switch (keyCode) {
        case Canvas.KEY_NUM1: {
          this.selectDevice(0);
          break;
        }
        case Canvas.KEY_NUM2: {
          this.selectDevice(1);
          break;
        }
        case Canvas.KEY_NUM3: {
          this.selectDevice(2);
          break;
        }
        case Canvas.KEY_NUM4: {
          this.selectDevice(3);
          break;
        }
        case Canvas.KEY_NUM5: {
          this.selectDevice(4);
          break;
        }
        case Canvas.KEY_NUM6: {
          this.selectDevice(5);
          break;
        }
        case Canvas.KEY_NUM7: {
          this.selectDevice(6);
          break;
        }
        case Canvas.KEY_NUM8: {
          this.selectDevice(7);
          break;
        }
        case Canvas.KEY_NUM9: {
          this.selectDevice(8);
          break;
        }
        // If the current page reaches the end, paging wraps to 0. If devices remain after this
        // page, it advances one page. Example with 12 devices: 0 -> 5 -> 10 -> 0. With exactly 10
        // devices, scroll 5 leaves 0 remaining, so it wraps to 0.
        case Canvas.KEY_NUM0: {
          if (this.game.bluetooth.getDeviceCount() - this.deviceScroll - this.visibleDeviceCount <= 0) {
            this.deviceScroll = 0;
          }
          else if (this.game.bluetooth.getDeviceCount() - this.deviceScroll - this.visibleDeviceCount > 0) {
            this.deviceScroll += this.visibleDeviceCount;
          }
          this.repaint();
          break;
        }
      }
    }
  }

  /**
   * The repaint loop runs only while the canvas is shown. Showing it starts the loop, and hiding
   * it ends the loop.
   */
  public final void showNotify() {
    this.startThread();
  }

  public final void hideNotify() {
    this.stopThread();
  }

  /**
   * A new thread starts only when none is recorded, so repeated showNotify calls never start a
   * second loop.
   */
  public final void startThread() {
    if (this.refreshThread == null) {
      (this.refreshThread = new Thread(this)).start();
    }
  }

  /**
   * The loop sees the null at its next check and exits after at most one more 100 ms sleep.
   */
  private void stopThread() {
    this.refreshThread = null;
  }

  public final void run() {
    try {
      final Thread currentThread = Thread.currentThread();
      // The loop compares against its own thread, so a thread that has been replaced or cleared
      // exits on its own.
      while (currentThread == this.refreshThread) {
        try {
          ++this.ticks;
          ++this.frameCount;
          this.repaint();
          // serviceRepaints makes each tick's paint finish before the sleep.
          this.serviceRepaints();
          Thread.sleep(100L);
        }
        catch (Exception ex) {}
      }
    }
    catch (Exception ex) {}
  }

  private static void logDebug(final String s) {
    System.out.println(new StringBuffer().append("BT Canvas: ").append(s).toString());
  }

  static {
    // State numbers used by paint and keyPressed. Any other value draws only the background, title
    // and popup.
    GameMenuCanvas.STATE_HOSTING = 0;
    GameMenuCanvas.STATE_SEARCHING = 1;
    GameMenuCanvas.STATE_DEVICE_LIST = 2;
    GameMenuCanvas.STATE_JOINING = 3;
    GameMenuCanvas.STATE_CLIENT_SETUP = 4;
    GameMenuCanvas.STATE_HOST_SETUP = 5;
    GameMenuCanvas.STATE_ERROR = 6;
    GameMenuCanvas.STATE_MESSAGE = 7;
    GameMenuCanvas.STATE_MAIN_MENU = 8;
    GameMenuCanvas.STATE_MULTIPLAYER_MENU = 9;
  }
}
