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
	private int STAGE_MAIN_MENU = 1;
	private int STAGE_TRAIN = 2;
	private int STAGE_CLEAN = 12;
	private int STAGE_PLAY = 5;
	private int STAGE_OPTIONS = 6;
	private int STAGE_BATTLE = 8;
	private int STAGE_PET_MENU = 9;
	private int STAGE_HELP = 10;
	private int STAGE_NETWORK = 13;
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
	private PetCanvas mainMenu;
	private ArmouryCanvas petMenu;
	private PetMenuCanvas battleScreen;
	private ShopCanvas optionsScreen;
	private HelpCanvas helpScreen;
	private SoundPromptCanvas promptScreen;
	private DefenceCanvas playScreen;
	private MinesweeperCanvas trainScreen;
	private RescueGameCanvas cleanScreen;

	public BluetoothManager soundController;
	private GameMenuCanvas multiplayerScreen;
	private BattleGameCanvas networkScreen;

	public boolean soundEnabled = true;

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
				this.soundController = new BluetoothManager(this);
				this.soundController.showFriendlyNames = false;
				// This flag holds the result of enableBluetooth(). The user's answer to the sound
				// prompt is kept separately in gameContext.soundEnabled.
				this.soundEnabled = this.soundController.enableBluetooth();

				// Width and height are read from the loading screen, which is the current canvas
				// at this point.
				this.multiplayerScreen = new GameMenuCanvas(this, this.gameContext, loadingScreen.getWidth(), loadingScreen.getHeight());
				this.networkScreen = new BattleGameCanvas(this, this.gameContext, this.gameData, loadingScreen.getWidth(), loadingScreen.getHeight());
			
				// Create all the game's screens
				this.petMenu = new ArmouryCanvas(this, this.gameData, this.gameContext);
				this.battleScreen = new PetMenuCanvas(this, this.gameData, this.gameContext);
				this.mainMenu = new PetCanvas(this, this.gameData, this.gameContext, loadingScreen.getWidth(), loadingScreen.getHeight());
				this.trainScreen = new MinesweeperCanvas(this, this.gameData, this.gameContext, loadingScreen.getWidth(), loadingScreen.getHeight());
				this.cleanScreen = new RescueGameCanvas(this, this.gameData, this.gameContext, loadingScreen.getWidth(), loadingScreen.getHeight());
				this.playScreen = new DefenceCanvas(this, this.gameData, this.gameContext, loadingScreen.getWidth(), loadingScreen.getHeight());
				this.optionsScreen = new ShopCanvas(this, this.gameData, this.gameContext);
				this.helpScreen = new HelpCanvas(this, this.gameData, this.gameContext);
				
				// Only the main menu loads its resources now. Every other screen loads through its
				// own stage when it is first shown.
				this.mainMenu.loadResources();
				this.mainMenu.resumeAnimation();
				// Start this timer for the main screen
				this.mainMenu.startLoop();
				this.gameContext.display.setCurrent(this.mainMenu);
			} else if (this.currentStage == this.STAGE_MAIN_MENU) {
				// Each branch frees the screens other than its target before loading the target,
				// so their images are not held together. releaseScreens() handles the four game
				// screens.
				this.battleScreen.purgeResources();
				this.petMenu.purgeResources();
				this.multiplayerScreen.releaseImages();
				this.optionsScreen.unloadImages();

				this.releaseScreens(this.currentStage);
				
				this.helpScreen.purgeResources();
				this.mainMenu.loadResources();
				this.mainMenu.resumeAnimation();
				// Start this timer for the main screen
				this.mainMenu.startLoop();
				this.gameContext.display.setCurrent(this.mainMenu);
			} else if (this.currentStage == this.STAGE_PLAY || this.currentStage == this.STAGE_TRAIN || this.currentStage == this.STAGE_CLEAN || this.currentStage == this.STAGE_NETWORK) {
				this.battleScreen.purgeResources();
				this.petMenu.purgeResources();
				this.multiplayerScreen.releaseImages();
				this.optionsScreen.unloadImages();
				this.mainMenu.purgeResources();
				
				this.helpScreen.purgeResources();

				this.releaseScreens(this.currentStage);

				if (this.currentStage == this.STAGE_PLAY) {
					this.playScreen.loadImages();
					this.playScreen.resetGame();
					this.playScreen.start();
					this.gameContext.display.setCurrent(this.playScreen);
				} else if (this.currentStage == this.STAGE_TRAIN) {
					this.trainScreen.loadResources();
					this.trainScreen.startLevel();
					this.trainScreen.startThread();
					this.gameContext.display.setCurrent(this.trainScreen);
				} else if (this.currentStage == this.STAGE_CLEAN) {
					this.cleanScreen.loadResources();
					this.cleanScreen.startMission();
					this.cleanScreen.startThread();
					this.gameContext.display.setCurrent(this.cleanScreen);
				} else if (this.currentStage == this.STAGE_NETWORK) {
					this.networkScreen.loadResources();
					this.networkScreen.startThread();
					this.gameContext.display.setCurrent(this.networkScreen);
				}
			} else if (this.currentStage == this.STAGE_OPTIONS) {
				this.battleScreen.purgeResources();
				this.petMenu.purgeResources();
				this.mainMenu.purgeResources();
				this.multiplayerScreen.releaseImages();
				
				this.releaseScreens(this.currentStage);
				this.helpScreen.purgeResources();
				this.multiplayerScreen.releaseImages();
				this.optionsScreen.loadImages();
				this.gameContext.display.setCurrent(this.optionsScreen);
			} else if (this.currentStage == this.STAGE_BATTLE) {
 
			    this.mainMenu.purgeResources();
				this.optionsScreen.unloadImages();
				
				this.releaseScreens(this.currentStage);
				this.helpScreen.purgeResources();
				this.multiplayerScreen.releaseImages();
				
				// Entering this stage always resets battleScreen to its menu state.
				this.battleScreen.loadResources();
				this.battleScreen.state = PetMenuCanvas.STATE_MENU;
				this.gameContext.display.setCurrent(this.battleScreen);
			} else if (this.currentStage == this.STAGE_PET_MENU) {
 
				this.mainMenu.purgeResources();
				this.optionsScreen.unloadImages();
				
				this.releaseScreens(this.currentStage);
				this.helpScreen.purgeResources();
				this.multiplayerScreen.releaseImages();
				
				// The pet menu stage also loads battleScreen's resources, so both are held while
				// petMenu is shown.
				this.battleScreen.loadResources();
				this.petMenu.loadResources();				
				this.gameContext.display.setCurrent(this.petMenu);
			} else if (this.currentStage == this.STAGE_HELP) {
 
				this.mainMenu.purgeResources();
				this.optionsScreen.unloadImages();
				
				this.releaseScreens(this.currentStage);
				this.battleScreen.purgeResources();
				this.multiplayerScreen.releaseImages();

				this.petMenu.purgeResources();
				this.helpScreen.loadResources();				
				// Help always reopens at its first entry.
				this.helpScreen.selectedIndex = 0;
				this.gameContext.display.setCurrent(this.helpScreen);
			} else if (this.currentStage == this.STAGE_MULTIPLAYER) {
 
				this.mainMenu.purgeResources();
				this.optionsScreen.unloadImages();
				
				this.releaseScreens(this.currentStage);
				this.battleScreen.purgeResources();
				this.helpScreen.purgeResources();

				this.petMenu.purgeResources();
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
		if (nextStage != STAGE_PLAY) {
			this.playScreen.unloadImages();
		}
		if (nextStage != STAGE_TRAIN) {
			this.trainScreen.unloadResources();
		}
		if (nextStage != STAGE_CLEAN) {
			this.cleanScreen.purgeResources();
		}
		if (nextStage != STAGE_NETWORK) {
			this.networkScreen.unloadResources();
		}
	}

	/**
	 * Called when the battle game is finished.
	 * 
	 * @param won Indicates if the player won the battle or not
	 */
	public final void resetBattle(boolean won) {
		// The battle result decides whether an attack is possible, and the network game is
		// restarted for its next use.
		this.gameData.setAttackPossible(won);
		this.networkScreen.restartGame();

		System.out.println("#############BATTLE RESET");
		// A purged battle screen goes through a loader stage. Otherwise it is shown at once, with
		// its state set back to the menu.
		if (this.battleScreen.isResourcesPurged()) {
			this.loadStage(STAGE_BATTLE);
		} else {
			this.battleScreen.state = PetMenuCanvas.STATE_MENU;
			this.gameContext.display.setCurrent(this.battleScreen);
		}
	}

	/**
	 * Disconnects and recreates the Bluetooth manager.
	 */
	public final void restartSound() {
		// This only recreates a manager that already exists, so it does nothing before
		// STAGE_LOAD_GAME has run. The old manager is disconnected and dropped before the new one
		// is built, and unlike at first creation, friendly names are shown.
		if (this.soundController != null) {
			this.soundController.disconnect();
			this.soundController = null;
			System.gc();
			this.soundController = new BluetoothManager(this);
			this.soundController.enableBluetooth();
			this.soundController.showFriendlyNames = true;
		}
	}

	/**
	 * Sets the game menu as the displayed game screen.
	 */
	public final void openMultiplayer() {
		this.gameData.setAttackPossible(false);
		// Every entry to multiplayer rebuilds the Bluetooth manager, which drops any earlier
		// connection.
		this.restartSound();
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
	public final void pauseSound() {
		this.soundController.startServer();
	}

	/**
	 * Starts searching for Bluetooth games.
	 */
	public final void resumeSound() {
		this.soundController.startSearch();
	}

	/**
	 * Cancels the current Bluetooth operation.
	 */
	public final void stopSound() {
		this.soundController.cancelOperation();
	}

	/**
	 * Sets the main menu as the displayed game screen.
	 */
	public final void showMainMenu() {
		// The show methods share one pattern. If the target screen's resources are gone, they go
		// through loadStage(); otherwise they switch to the screen directly.
		if (this.mainMenu.resourcesPurged()) {
			this.loadStage(this.STAGE_MAIN_MENU);
		} else {
			this.gameContext.display.setCurrent(this.mainMenu);
		}
	}

	/**
	 * Sets the pet menu as the displayed game screen.
	 */
	public final void showPetMenu() {
		if (this.petMenu.isPurged()) {
			this.loadStage(STAGE_PET_MENU);
		} else {
			this.gameContext.display.setCurrent(this.petMenu);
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
	 * Sets the network game as the displayed game screen.
	 */
	public final void showNetwork(boolean useTimer) {
		this.gameData.setAttackPossible(false);
		this.networkScreen.restartGame();
		if (useTimer) {
			// restartGame() always runs first, so beginDeployment() applies to a freshly restarted
			// game.
			this.networkScreen.beginDeployment();
		}
		if (this.networkScreen.isResourcesMissing()) {
			this.loadStage(STAGE_NETWORK);
		} else {
			System.out.println("@@@@not purged, DISPLAY");
			this.gameContext.display.setCurrent(this.networkScreen);
		}
	}

	/**
	 * Shows the network game screen for a Bluetooth game.
	 */
	public final void showNetworkState(boolean host, boolean auto) {
		this.gameData.setAttackPossible(false);
		this.networkScreen.startMultiplayer(host, auto);
		if (this.networkScreen.isResourcesMissing()) {
			this.loadStage(this.STAGE_NETWORK);
		} else {
			this.gameContext.display.setCurrent(this.networkScreen);
		}
		// This runs as soon as the switch or the loader thread has been started. loadStage()
		// returns without waiting for loading to finish.
		this.soundController.waitForData2();
	}

	/**
	 * Sets the game training game as the current screen.
	 */
	public final void showTrain() {
		this.gameData.setAttackPossible(false);
		if (this.trainScreen.resourcesPurged()) {
			this.loadStage(STAGE_TRAIN);
		} else {
			// A warm start still begins a new level and a new thread, as the loader branch does.
			this.trainScreen.startLevel();
			this.trainScreen.startThread();
			this.gameContext.display.setCurrent(this.trainScreen);
		}
	}

	/**
	 * Sets the clean mission game as the current screen.
	 */
	public final void showClean() {
		this.gameData.setAttackPossible(false);
		if (this.cleanScreen.imagesUnloaded()) {
			this.loadStage(STAGE_CLEAN);
		} else {
			// Unlike the loader branch, a warm start here does not call startMission().
			this.cleanScreen.startThread();
			this.gameContext.display.setCurrent(this.cleanScreen);
		}
	}

	/**
	 * Sets the play game as the current screen.
	 */
	public final void showPlay() {
		this.gameData.setAttackPossible(false);
		if (this.playScreen.isSkyImageMissing()) {
			this.loadStage(this.STAGE_PLAY);
		} else {
			this.playScreen.resetGame();
			this.playScreen.start();
			this.gameContext.display.setCurrent(this.playScreen);
		}
	}

	/**
	 * Sets the options screen as the current screen.
	 */
	public final void showOptions() {
		this.gameData.setAttackPossible(false);
		if (this.optionsScreen.isUnloaded()) {
			this.loadStage(this.STAGE_OPTIONS);
		} else {
			this.gameContext.display.setCurrent(this.optionsScreen);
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
	public void destroyApp(boolean arg0) throws MIDletStateChangeException {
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
			this.mainMenu.stopLoop();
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
		case 0:
			this.multiplayerScreen.setState(GameMenuCanvas.STATE_DEVICE_LIST);
			gameContext.playSound("reload_buy_use");
			gameContext.display.vibrate(300);
			break;

		case 1:
			this.soundController.connectToServices();
			break;

		case 2:
			this.multiplayerScreen.setState(GameMenuCanvas.STATE_ERROR);
			break;

		case 3:
			this.multiplayerScreen.setState(GameMenuCanvas.STATE_ERROR);
			break;

		case 4:
			this.multiplayerScreen.statusMessage = "BLUETOOTH ERROR\n\n" +
					"THE SELECTED DEVICE IS NOT HOSTING A GAME. PRESS " +
					"'DEVICES' TO SELECT ANOTHER HANDSET.";
			this.multiplayerScreen.setState(GameMenuCanvas.STATE_MESSAGE);
			this.multiplayerScreen.markDirty();
			break;

		case 5:
			this.multiplayerScreen.setState(GameMenuCanvas.STATE_ERROR);
			break;

		case 6:
			this.multiplayerScreen.statusMessage = "UNABLE TO CONNECT\n\n" +
					"A CONNECTION COULD NOT BE MADE TO THE SELECTED HANDSET. " +
					"PRESS 'DEVICES' TO SELECT ANOTHER HANDSET.";
			this.multiplayerScreen.setState(GameMenuCanvas.STATE_MESSAGE);
			this.multiplayerScreen.markDirty();
			break;

		case 7:
			this.multiplayerScreen.setState(GameMenuCanvas.STATE_ERROR);
			break;

		case 101:
			this.multiplayerScreen.statusMessage = "NO DEVICES FOUND!\n\n" +
					"UNABLE TO FIND ANY HANDSETS THAT HAVE STARTED A BLUETOOTH " +
					"GAME.";
			this.multiplayerScreen.setState(GameMenuCanvas.STATE_MESSAGE);
			break;

		case 102:
			this.multiplayerScreen.setState(GameMenuCanvas.STATE_MANUAL_SETUP);
			break;
		case 103:
			this.networkScreen.onDisconnect();
			break;
		case 104:
			this.multiplayerScreen.setState(GameMenuCanvas.STATE_AUTO_SETUP);
			break;
		case 105:
			this.networkScreen.onDisconnect();
			break;
		case 106:
			this.networkScreen.onDisconnect();
			break;
		case 107:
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
		this.networkScreen.onDataReceived(data);
	}

	/**
	 * Called when a bluetooth error occurs. The exception's class name is
	 * checked to choose the message that should be shown.
	 * 
	 * @param ex The exception that occured
	 */
	public final void onBluetoothError(Exception ex) {
		// The manager is disconnected first, so the same reset happens whichever message is shown.
		this.soundController.disconnect();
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
