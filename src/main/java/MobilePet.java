import javax.bluetooth.DiscoveryListener;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * Main MIDlet that controls all loading and display of screens.
 * It also creates and manages the game data, bluetooth manager and a
 * thread for loading resources.
 */
public class MobilePet extends MIDlet implements Runnable {

	// Loading stage values
	private int STAGE_SPLASH = 0;	// Show initial splash screen
	/**
	 * Stage values are only compared for equality in run() and releaseScreens(). They just have to
	 * be distinct, and the gaps between them carry no meaning here.
	 */
	private int STAGE_LOAD_GAME = 15;		// Finish loading game data
	// game screens that are loaded when they are transitioned to
	private int STAGE_PET = 1;
	private int STAGE_MINESWEEPER = 2;
	private int STAGE_RESCUE = 12;
	private int STAGE_DEFENCE = 5;
	private int STAGE_SHOP = 6;
	private int STAGE_MENU = 8;
	private int STAGE_ARMOURY = 9;
	private int STAGE_HELP = 10;
	private int STAGE_BATTLE = 13;
	private int STAGE_MULTIPLAYER = 14;
	/**
	 * Set by loadStage() just before a loader thread starts. run() branches on whatever value it
	 * reads at that moment.
	 */
	private int currentStage = 0;

	private GameContext gameContext;
	private ImageCanvas splashScreen;
	
	// Loading screen shown while resources
	// for next screen are loaded
	public ImageCanvas loadingScreen;

	private Pet gameData;

	// All the game screens
	private PetCanvas petScreen;
	private ArmouryCanvas armouryScreen;
	private PetMenuCanvas menuScreen;
	private ShopCanvas shopScreen;
	private HelpCanvas helpScreen;
	private SoundPromptCanvas promptScreen;
	private DefenceCanvas defenceScreen;
	private MinesweeperCanvas minesweeperScreen;
	private RescueGameCanvas rescueScreen;

	public BluetoothManager bluetooth;
	private GameMenuCanvas multiplayerScreen;
	private BattleGameCanvas battleScreen;

	public boolean bluetoothEnabled = true;

	/**
	 * The constructor leaves currentStage at STAGE_SPLASH, so the first loader run always takes
	 * the splash branch.
	 */
	public MobilePet() {
		// Create the game context
		this.gameContext = new GameContext();
		this.gameContext.display = Display.getDisplay(this);

		// Install the loading screen
		this.loadingScreen = new ImageCanvas("/timer/0.png", this, true);
		this.loadingScreen.backgroundColor = 0xFFFFFF;
		this.gameContext.display.setCurrent(this.loadingScreen);
		this.currentStage = this.STAGE_SPLASH;
		Thread loaderThread = new Thread(this);
		loaderThread.start();
	}

	public void run() {
		try {
			// Wait until the loading screen is shown
			while (this.gameContext.display.getCurrent() != this.loadingScreen) {
				try {
					Thread.sleep(100L);
				} catch (Exception e) {
				}
			}

			// Shared resources are loaded before the prompt is built. The splash canvas is created
			// here but is shown only by showFinale(), after the user answers the sound prompt.
			if (this.currentStage == this.STAGE_SPLASH) {
				// Load the game context resources
				this.gameContext.loadResources();

				// Create the splash screen and show the sound prompt
				this.splashScreen = new ImageCanvas("/splash.png", this, true);
				this.splashScreen.backgroundColor = 0;
				this.promptScreen = new SoundPromptCanvas(this, this.gameContext);
				this.promptScreen.loadImage();
				this.promptScreen.backgroundColor = 0;
				this.gameContext.display.setCurrent(this.promptScreen);
			} else if (this.currentStage == this.STAGE_LOAD_GAME) {
				// The splash and prompt are freed only once, and the null check makes a later
				// STAGE_LOAD_GAME run skip this. promptScreen must be non-null whenever
				// splashScreen is.
				if (this.splashScreen != null) {
					this.splashScreen.release();
					this.promptScreen.releaseImage();
					this.splashScreen = null;
					this.promptScreen = null;
					if (this.gameContext.collectGarbage) {
						System.gc();
					}
				}

				// Create the game data
				this.gameData = new Pet(this.gameContext);
				this.gameData.load();
				this.gameData.start();

				// Create the bluetooth manager
				this.bluetooth = new BluetoothManager(this);
				this.bluetooth.showFriendlyNames = false;
				// This flag holds the result of enableBluetooth(). The user's answer to the sound
				// prompt is kept separately in gameContext.soundEnabled.
				this.bluetoothEnabled = this.bluetooth.enableBluetooth();

				// Width and height are read from the loading screen, which is the current canvas
				// at this point.
				this.multiplayerScreen = new GameMenuCanvas(this, this.gameContext, loadingScreen.getWidth(), loadingScreen.getHeight());
				this.battleScreen = new BattleGameCanvas(this, this.gameContext, this.gameData, loadingScreen.getWidth(), loadingScreen.getHeight());
			
				// Create all the game's screens
				this.armouryScreen = new ArmouryCanvas(this, this.gameData, this.gameContext);
				this.menuScreen = new PetMenuCanvas(this, this.gameData, this.gameContext);
				this.petScreen = new PetCanvas(this, this.gameData, this.gameContext, loadingScreen.getWidth(), loadingScreen.getHeight());
				this.minesweeperScreen = new MinesweeperCanvas(this, this.gameData, this.gameContext, loadingScreen.getWidth(), loadingScreen.getHeight());
				this.rescueScreen = new RescueGameCanvas(this, this.gameData, this.gameContext, loadingScreen.getWidth(), loadingScreen.getHeight());
				this.defenceScreen = new DefenceCanvas(this, this.gameData, this.gameContext, loadingScreen.getWidth(), loadingScreen.getHeight());
				this.shopScreen = new ShopCanvas(this, this.gameData, this.gameContext);
				this.helpScreen = new HelpCanvas(this, this.gameData, this.gameContext);
				
				// Only the main menu loads its resources now. Every other screen loads through its
				// own stage when it is first shown.
				this.petScreen.loadResources();
				this.petScreen.rewindAnimation();
				// Start this timer for the main screen
				this.petScreen.startLoop();
				this.gameContext.display.setCurrent(this.petScreen);
			} else if (this.currentStage == this.STAGE_PET) {
				// Each branch frees the screens other than its target before loading the target,
				// so their images are not held together. releaseScreens() handles the four game
				// screens.
				this.menuScreen.purgeResources();
				this.armouryScreen.purgeResources();
				this.multiplayerScreen.releaseImages();
				this.shopScreen.unloadImages();

				this.releaseScreens(this.currentStage);
				
				this.helpScreen.purgeResources();
				this.petScreen.loadResources();
				this.petScreen.rewindAnimation();
				// Start this timer for the main screen
				this.petScreen.startLoop();
				this.gameContext.display.setCurrent(this.petScreen);
			} else if (this.currentStage == this.STAGE_DEFENCE || this.currentStage == this.STAGE_MINESWEEPER || this.currentStage == this.STAGE_RESCUE || this.currentStage == this.STAGE_BATTLE) {
				this.menuScreen.purgeResources();
				this.armouryScreen.purgeResources();
				this.multiplayerScreen.releaseImages();
				this.shopScreen.unloadImages();
				this.petScreen.purgeResources();
				
				this.helpScreen.purgeResources();

				this.releaseScreens(this.currentStage);

				if (this.currentStage == this.STAGE_DEFENCE) {
					this.defenceScreen.loadImages();
					this.defenceScreen.resetGame();
					this.defenceScreen.start();
					this.gameContext.display.setCurrent(this.defenceScreen);
				} else if (this.currentStage == this.STAGE_MINESWEEPER) {
					this.minesweeperScreen.loadResources();
					this.minesweeperScreen.startLevel();
					this.minesweeperScreen.startThread();
					this.gameContext.display.setCurrent(this.minesweeperScreen);
				} else if (this.currentStage == this.STAGE_RESCUE) {
					this.rescueScreen.loadResources();
					this.rescueScreen.startMission();
					this.rescueScreen.startThread();
					this.gameContext.display.setCurrent(this.rescueScreen);
				} else if (this.currentStage == this.STAGE_BATTLE) {
					this.battleScreen.loadResources();
					this.battleScreen.startThread();
					this.gameContext.display.setCurrent(this.battleScreen);
				}
			} else if (this.currentStage == this.STAGE_SHOP) {
				this.menuScreen.purgeResources();
				this.armouryScreen.purgeResources();
				this.petScreen.purgeResources();
				this.multiplayerScreen.releaseImages();
				
				this.releaseScreens(this.currentStage);
				this.helpScreen.purgeResources();
				this.multiplayerScreen.releaseImages();
				this.shopScreen.loadImages();
				this.gameContext.display.setCurrent(this.shopScreen);
			} else if (this.currentStage == this.STAGE_MENU) {
 
			    this.petScreen.purgeResources();
				this.shopScreen.unloadImages();
				
				this.releaseScreens(this.currentStage);
				this.helpScreen.purgeResources();
				this.multiplayerScreen.releaseImages();
				
				// Entering this stage always resets menuScreen to its menu state.
				this.menuScreen.loadResources();
				this.menuScreen.state = PetMenuCanvas.STATE_MENU;
				this.gameContext.display.setCurrent(this.menuScreen);
			} else if (this.currentStage == this.STAGE_ARMOURY) {
 
				this.petScreen.purgeResources();
				this.shopScreen.unloadImages();
				
				this.releaseScreens(this.currentStage);
				this.helpScreen.purgeResources();
				this.multiplayerScreen.releaseImages();
				
				// The armoury stage also loads menuScreen's resources, so both are held while
				// armouryScreen is shown.
				this.menuScreen.loadResources();
				this.armouryScreen.loadResources();				
				this.gameContext.display.setCurrent(this.armouryScreen);
			} else if (this.currentStage == this.STAGE_HELP) {
 
				this.petScreen.purgeResources();
				this.shopScreen.unloadImages();
				
				this.releaseScreens(this.currentStage);
				this.menuScreen.purgeResources();
				this.multiplayerScreen.releaseImages();

				this.armouryScreen.purgeResources();
				this.helpScreen.loadResources();				
				// Help always reopens at its first entry.
				this.helpScreen.selectedIndex = 0;
				this.gameContext.display.setCurrent(this.helpScreen);
			} else if (this.currentStage == this.STAGE_MULTIPLAYER) {
 
				this.petScreen.purgeResources();
				this.shopScreen.unloadImages();
				
				this.releaseScreens(this.currentStage);
				this.menuScreen.purgeResources();
				this.helpScreen.purgeResources();

				this.armouryScreen.purgeResources();
				this.multiplayerScreen.loadImages();
				this.multiplayerScreen.startThread();
				this.gameContext.display.setCurrent(this.multiplayerScreen);
			}
		} catch (Exception e) {

		}
	}

	/**
	 * Starts the thread that loads resources for the next stage.
	 * 
	 * @param stage The next stage
	 */
	public final void loadStage(int stage) {
		System.out.println("Starting loading stage: " + stage);
		// currentStage is set before the thread starts so the new run() sees it. The loading
		// screen is made current so that run()'s wait loop can end.
		this.currentStage = stage;
		this.gameContext.display.setCurrent(this.loadingScreen);
		Thread loaderThread = new Thread(this);
		loaderThread.start();
	}

	/**
	 * Releases all screens except the next stage.
	 * 
	 * @param nextStage The game screen that is about to be shown.
	 */
	public final void releaseScreens(int nextStage) {
		// For any stage other than these four (menus, help, options), all four game screens are
		// unloaded.
		if (nextStage != STAGE_DEFENCE) {
			this.defenceScreen.unloadImages();
		}
		if (nextStage != STAGE_MINESWEEPER) {
			this.minesweeperScreen.unloadResources();
		}
		if (nextStage != STAGE_RESCUE) {
			this.rescueScreen.purgeResources();
		}
		if (nextStage != STAGE_BATTLE) {
			this.battleScreen.unloadResources();
		}
	}

	/**
	 * Called when a game or screen returns to the main menu.
	 * 
	 * @param won Indicates if the player won the battle or not
	 */
	public final void returnToMenu(boolean won) {
		// The battle result decides whether an attack is possible, and the network game is
		// restarted for its next use.
		this.gameData.setAttackPossible(won);
		this.battleScreen.restartGame();

		System.out.println("#############BATTLE RESET");
		// A purged menu screen goes through a loader stage. Otherwise it is shown at once, with
		// its state set back to the menu.
		if (this.menuScreen.isResourcesPurged()) {
			this.loadStage(STAGE_MENU);
		} else {
			this.menuScreen.state = PetMenuCanvas.STATE_MENU;
			this.gameContext.display.setCurrent(this.menuScreen);
		}
	}

	/**
	 * Disconnects and recreates the Bluetooth manager.
	 */
	public final void restartBluetooth() {
		// This only recreates a manager that already exists, so it does nothing before
		// STAGE_LOAD_GAME has run. The old manager is disconnected and dropped before the new one
		// is built, and unlike at first creation, friendly names are shown.
		if (this.bluetooth != null) {
			this.bluetooth.disconnect();
			this.bluetooth = null;
			System.gc();
			this.bluetooth = new BluetoothManager(this);
			this.bluetooth.enableBluetooth();
			this.bluetooth.showFriendlyNames = true;
		}
	}

	/**
	 * Sets the game menu as the displayed game screen.
	 */
	public final void openMultiplayer() {
		this.gameData.setAttackPossible(false);
		// Every entry to multiplayer rebuilds the Bluetooth manager, which drops any earlier
		// connection.
		this.restartBluetooth();
		this.multiplayerScreen.setState(GameMenuCanvas.STATE_MAIN_MENU);
		if (this.multiplayerScreen.imagesUnloaded()) {
			this.loadStage(STAGE_MULTIPLAYER);
		} else {
			this.gameContext.display.setCurrent(this.multiplayerScreen);
		}
	}

	/**
	 * Starts hosting a Bluetooth game.
	 */
	public final void hostGame() {
		this.bluetooth.startServer();
	}

	/**
	 * Starts searching for Bluetooth games.
	 */
	public final void searchGames() {
		this.bluetooth.startSearch();
	}

	/**
	 * Cancels the current Bluetooth operation.
	 */
	public final void cancelBluetooth() {
		this.bluetooth.cancelOperation();
	}

	/**
	 * Sets the soldier screen as the displayed game screen.
	 */
	public final void showPetScreen() {
		// The show methods share one pattern. If the target screen's resources are gone, they go
		// through loadStage(); otherwise they switch to the screen directly.
		if (this.petScreen.resourcesPurged()) {
			this.loadStage(this.STAGE_PET);
		} else {
			this.gameContext.display.setCurrent(this.petScreen);
		}
	}

	/**
	 * Sets the armoury as the displayed game screen.
	 */
	public final void showArmoury() {
		if (this.armouryScreen.isPurged()) {
			this.loadStage(STAGE_ARMOURY);
		} else {
			this.gameContext.display.setCurrent(this.armouryScreen);
		}
	}

	/**
	 * Sets the help menu as the displayed game screen.
	 */
	public final void showHelp() {
		this.gameData.setAttackPossible(false);
		if (this.helpScreen.isPurged()) {
			this.loadStage(STAGE_HELP);
		} else {
			this.gameContext.display.setCurrent(this.helpScreen);
		}
	}

	/**
	 * Sets the battle game as the displayed game screen.
	 */
	public final void showBattle(boolean useTimer) {
		this.gameData.setAttackPossible(false);
		this.battleScreen.restartGame();
		if (useTimer) {
			// restartGame() always runs first, so autoDeploy() applies to a freshly restarted
			// game.
			this.battleScreen.autoDeploy();
		}
		if (this.battleScreen.isResourcesMissing()) {
			this.loadStage(STAGE_BATTLE);
		} else {
			System.out.println("@@@@not purged, DISPLAY");
			this.gameContext.display.setCurrent(this.battleScreen);
		}
	}

	/**
	 * Shows the network game screen for a Bluetooth game.
	 */
	public final void showBluetoothBattle(boolean host, boolean auto) {
		this.gameData.setAttackPossible(false);
		this.battleScreen.startMultiplayer(host, auto);
		if (this.battleScreen.isResourcesMissing()) {
			this.loadStage(this.STAGE_BATTLE);
		} else {
			this.gameContext.display.setCurrent(this.battleScreen);
		}
		// This runs as soon as the switch or the loader thread has been started. loadStage()
		// returns without waiting for loading to finish.
		this.bluetooth.waitForData();
	}

	/**
	 * Sets the Mine Sweeper game as the current screen.
	 */
	public final void showMinesweeper() {
		this.gameData.setAttackPossible(false);
		if (this.minesweeperScreen.resourcesPurged()) {
			this.loadStage(STAGE_MINESWEEPER);
		} else {
			// A warm start still begins a new level and a new thread, as the loader branch does.
			this.minesweeperScreen.startLevel();
			this.minesweeperScreen.startThread();
			this.gameContext.display.setCurrent(this.minesweeperScreen);
		}
	}

	/**
	 * Sets the Desert Rescue game as the current screen.
	 */
	public final void showRescue() {
		this.gameData.setAttackPossible(false);
		if (this.rescueScreen.imagesUnloaded()) {
			this.loadStage(STAGE_RESCUE);
		} else {
			// Unlike the loader branch, a warm start here does not call startMission().
			this.rescueScreen.startThread();
			this.gameContext.display.setCurrent(this.rescueScreen);
		}
	}

	/**
	 * Sets the HQ Assault game as the current screen.
	 */
	public final void showDefence() {
		this.gameData.setAttackPossible(false);
		if (this.defenceScreen.isSkyImageMissing()) {
			this.loadStage(this.STAGE_DEFENCE);
		} else {
			this.defenceScreen.resetGame();
			this.defenceScreen.start();
			this.gameContext.display.setCurrent(this.defenceScreen);
		}
	}

	/**
	 * Sets the Logistics shop as the current screen.
	 */
	public final void showShop() {
		this.gameData.setAttackPossible(false);
		if (this.shopScreen.isUnloaded()) {
			this.loadStage(this.STAGE_SHOP);
		} else {
			this.gameContext.display.setCurrent(this.shopScreen);
		}
	}

	/**
	 * Pauses the game data and shuts the game down.
	 */
	public final void pauseGame() {
		this.gameData.pause();
		this.shutdown();
	}

	/**
	 * Called when the MIDlet is destroyed.
	 */
	public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
		this.shutdown();
	}

	/**
	 * Stops the game, saves the game data and exits.
	 */
	public final void shutdown() {
		// Order matters: the game data and the main-menu loop are stopped, then the data is saved,
		// and notifyDestroyed() comes last.
		// Before the game has loaded there is no soldier to stop or save.
		if (this.gameData != null) {
			this.gameData.stop();
			this.petScreen.stopLoop();
			this.gameData.save();
		}
		this.notifyDestroyed();
	}

	/**
	 * Starts loading the game once the splash screen is dismissed.
	 * 
	 * @param screen The current screen the user sees
	 */
	public final void dismissSplash(Canvas screen) {
		// Acts only when the given canvas is the splash screen; calls from any other canvas are
		// ignored.
		if (screen == this.splashScreen) {
			this.loadStage(this.STAGE_LOAD_GAME);
		}
	}

	/**
	 * Plays the finale sound and shows the splash screen.
	 */
	public final void showFinale() {
		this.gameContext.playSound("finale");
		this.gameContext.display.setCurrent(this.splashScreen);
	}

	public void startApp() {

	}

	public void pauseApp() {

	}

	/**
	 * Called when a bluetooth event occurs.
	 * 
	 * @param type The type of event that occured
	 */
	public final void onBluetoothEvent(int type) {
		System.out.println("BluetoothEvent: " + type);
		// Codes 0 to 7 and 101 to 107 are handled here. Any other code shows the error state, and
		// 103, 105 and 106 all disconnect the network game.
		switch (type) {
		case DiscoveryListener.INQUIRY_COMPLETED:
			this.multiplayerScreen.setState(GameMenuCanvas.STATE_DEVICE_LIST);
			gameContext.playSound("reload_buy_use");
			gameContext.display.vibrate(300);
			break;

		case DiscoveryListener.SERVICE_SEARCH_COMPLETED:
			this.bluetooth.connectToServices();
			break;

		case DiscoveryListener.SERVICE_SEARCH_TERMINATED:
			this.multiplayerScreen.setState(GameMenuCanvas.STATE_ERROR);
			break;

		case BluetoothManager.SERVICE_SEARCH_ERROR:
			this.multiplayerScreen.setState(GameMenuCanvas.STATE_ERROR);
			break;

		case BluetoothManager.SERVICE_SEARCH_NO_RECORDS:
			this.multiplayerScreen.statusMessage = "BLUETOOTH ERROR\n\n" +
					"THE SELECTED DEVICE IS NOT HOSTING A GAME. PRESS " +
					"'DEVICES' TO SELECT ANOTHER HANDSET.";
			this.multiplayerScreen.setState(GameMenuCanvas.STATE_MESSAGE);
			this.multiplayerScreen.showDevicesKey();
			break;

		case DiscoveryListener.INQUIRY_TERMINATED:
			this.multiplayerScreen.setState(GameMenuCanvas.STATE_ERROR);
			break;

		case DiscoveryListener.SERVICE_SEARCH_DEVICE_NOT_REACHABLE:
			this.multiplayerScreen.statusMessage = "UNABLE TO CONNECT\n\n" +
					"A CONNECTION COULD NOT BE MADE TO THE SELECTED HANDSET. " +
					"PRESS 'DEVICES' TO SELECT ANOTHER HANDSET.";
			this.multiplayerScreen.setState(GameMenuCanvas.STATE_MESSAGE);
			this.multiplayerScreen.showDevicesKey();
			break;

		case DiscoveryListener.INQUIRY_ERROR:
			this.multiplayerScreen.setState(GameMenuCanvas.STATE_ERROR);
			break;

		case BluetoothManager.NO_DEVICES_FOUND:
			this.multiplayerScreen.statusMessage = "NO DEVICES FOUND!\n\n" +
					"UNABLE TO FIND ANY HANDSETS THAT HAVE STARTED A BLUETOOTH " +
					"GAME.";
			this.multiplayerScreen.setState(GameMenuCanvas.STATE_MESSAGE);
			break;

		case BluetoothManager.CONNECTED:
			this.multiplayerScreen.setState(GameMenuCanvas.STATE_CLIENT_SETUP);
			break;
		case BluetoothManager.DISCONNECTED:
			this.battleScreen.onDisconnect();
			break;
		case BluetoothManager.SERVER_START:
			this.multiplayerScreen.setState(GameMenuCanvas.STATE_HOST_SETUP);
			break;
		case BluetoothManager.DISCONNECTED_HOSTING:
			this.battleScreen.onDisconnect();
			break;
		case 106:
			this.battleScreen.onDisconnect();
			break;
		case BluetoothManager.CONNECTION_FAILED:
			this.multiplayerScreen.setState(GameMenuCanvas.STATE_ERROR);
			break;
		default:
			this.multiplayerScreen.setState(GameMenuCanvas.STATE_ERROR);
			break;
		}
	}

	/**
	 * Called when data is received during a bluetooth connection.
	 * 
	 * @param data The data received
	 */
	public final void onDataReceived(byte[] data) {
		this.battleScreen.onDataReceived(data);
	}

	/**
	 * Called when a bluetooth error occurs. The exception's class name is
	 * checked to choose the message that should be shown.
	 * 
	 * @param ex The exception that occured
	 */
	public final void onBluetoothError(Exception ex) {
		// The manager is disconnected first, so the same reset happens whichever message is shown.
		this.bluetooth.disconnect();
		// The exact class name is compared, so a subclass of SecurityException gets the generic
		// error state.
		if (ex.getClass().getName().equals("java.lang.SecurityException")) {
			this.multiplayerScreen.statusMessage = "BLUETOOTH ERROR\n\n" +
					"YOU MUST ALLOW YOU HANDSET TO USE BLUETOOTH IF YOU WANT " +
					"TO PLAY A MULTIPLAYER GAME.";
			this.multiplayerScreen.setState(GameMenuCanvas.STATE_MESSAGE);
		} else {
			this.multiplayerScreen.setState(GameMenuCanvas.STATE_ERROR);	
		}
	}
}
