/*
 * Runs a Battleship-style minigame on a full-screen canvas. The player deploys six ships on a
 * 12-column by 14-row grid of 20-pixel cells, then trades shots with a computer opponent steered
 * by ShotTargeter or with a second device over Bluetooth. A background thread ticks every 50 ms,
 * advancing the fade, banner, hit-flash and cursor animations and repainting. Key presses and
 * incoming messages change gameState, but most turn changes wait for the action number carried by
 * a banner or fade, which run() applies when that animation finishes. Results are paid into the
 * Pet profile, and loadResources must have run before paint, which draws and measures the images
 * directly.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Battleship minigame for the pet application.
 */
public final class BattleGameCanvas extends Canvas implements Runnable {

	// ===== instance fields =====

	private MobilePet midlet;

	/**
	 * Shared helpers for logging, sounds, vibration, fonts, soft-key labels and the small panel
	 * image used to place the results panel.
	 */
	private GameContext resources;
	/**
	 * Player profile: asked at game start whether the intel item is owned, and credited with money
	 * and the battle result when the results or disconnect screen is left.
	 */
	private Pet progress;

	// ===== strings =====

	private String[] shipDescriptions = new String[] {

		"This Invincible-class aircraft carrier is the main base and largest " +
		"vessel of your fleet. Typically less agile than the others.\n",

		"This Type 42 destroyer class vessel is the most powerful ship in " +
		"your fleet designed to deliver significant firepower & endurance " +
		"for long term battles at sea.\n",

		"This Type 23 Duke class frigate is your standard warship designed " +
		"for surface based attack. Whilst not as powerful as the Destroyer " +
		"class it still poses a serious threat to the enemy.\n",

		"This Trafalgar-class submarine lets you take command of the " +
		"battle from below seas. A silent and deadly nuclear powered vessel.\n",

		"Mobilise and deploy your forces out to battle with this " +
		"lightly armoured and highly versatile troop carrier.",

		"Note. This unit must be placed on land.\n\n" +
		"This Apache-class helicopter has been upgraded for amphibious " +
		"aerial-attack missions. Wreak havoc on the enemy with this " +
		"veritable flying tank."

	};

	/**
	 * One of these is picked at random after a player hit that does not sink a ship, using an
	 * index from playerFleet.randomBelow over the array length.
	 */
	private static final String[] hitMessages = new String[] {
		"Direct Hit!",
		"Good Shot!",
		"Good Shooting Commander!!",
		"Nice One Commander!!",
		"Enemy Hit!",
		"Enemy Damaged Commander!!"
	};

	/**
	 * One of these is picked at random after each player miss, in the same way as the hit
	 * messages.
	 */
	private static final String[] missMessages = new String[] {
		"Missed!! Keep it together!",
		"Missed!! Take action Now!!",
		"Bad Luck you missed!!",
		"You Missed!! Be careful Sir!",
		"Target Missed!",
		"Direct Miss!! Come on Sir!!",
		"Target Missed!!",
		"Shot Off Target Commander!"
	};

	/**
	 * Index of the ship being deployed, 0 to 5, shared by the ship sprite, header and description
	 * arrays. Reset to 0 when the instructions are dismissed and advanced by banner action 1 after
	 * each placement.
	 */
	private int deployIndex = 0;
	// deployment orientation: false=vertical, true=horizontal
	private boolean deployHorizontal = true;

	/**
	 * Shown in STATE_PAUSE, which only the multiplayer left-key handler enters; the right key
	 * answers Yes and the left key No.
	 */
	private String quitPrompt = "LEAVE BLUETOOTH GAME?\n\nTHIS WILL END YOUR CURRENT MULTIPLAYER GAME, ARE YOU SURE YOU WANT TO LEAVE THE GAME NOW?";
	/**
	 * Shown in STATE_DISCONNECTED after onDisconnect.
	 */
	private String opponentLeftMessage = "PLAYER 2 HAS LEFT THE GAME.";
	/**
	 * Intro text for the enemy intel page, drawn below enemyStatsImg.
	 */
	private String intelIntroMessage = "HERE IS THE INTELLIGENCE GATHERED ON THE STATUS OF THE ENEMY FLEET.";
	/**
	 * Intro text for the player's own damage page, drawn below yourStatsImg.
	 */
	private String damageIntroMessage = "HERE IS THE DAMAGE REPORT FOR YOUR FLEET.";

	/**
	 * Names for states 0 to 9, used in log output. Its length also bounds the state numbers
	 * accepted from the opponent, so states 10 to 13 are never taken from a message.
	 */
	private static final String[] stateNames = new String[] {
		"GAME_INSTRUCTIONS", "GAME_DEPLOYMENT_INFO", "GAME_DEPLOYMENT_POSITION",
		"GAME_DEPLOYED", "GAME_PLAY_P1_TARGET", "GAME_PLAY_P1_FIRE",
		"GAME_PLAY_P1_WIN", "GAME_PLAY_P2_TARGET", "GAME_PLAY_P2_FIRE", "GAME_PLAY_P2_WIN"
	};

	/**
	 * State numbers travel as ints in type 1 messages, so both devices must use the same numbering
	 * for states 0 to 9.
	 */
	private int STATE_TITLE = 0;
	private int STATE_DEPLOY = 1;
	private int STATE_DEPLOY_ORIENT = 2;
	private int STATE_WAIT = 3;
	private int STATE_PLAY_OWN = 4;
	private int STATE_PLAY_FIRED = 5;
	private int STATE_WON = 6;
	private int STATE_OPPONENT_TURN = 7;
	private int STATE_OPPONENT_FIRED = 8;
	private int STATE_LOST = 9;
	/**
	 * The results panel, reached from the won or lost screen by the right key; its number comes
	 * after the pause, disconnect and intel states.
	 */
	private int STATE_RESULTS = 13;
	private int STATE_PAUSE = 10;
	private int STATE_DISCONNECTED = 11;
	private int STATE_INTEL = 12;

	/**
	 * Set while painting the won or lost overlay, then read by the results panel and passed to
	 * applyBattleResult when the game is left.
	 */
	private boolean playerVictoryFlag = false;
	/**
	 * Current screen or phase. paint, the key handlers, run() and the network handlers all branch
	 * on it.
	 */
	private int gameState = STATE_TITLE;
	/**
	 * State to return to when the pause prompt is cancelled or the intel view is closed.
	 * onDisconnect also stores the state in play here, and paint checks it to label the left key
	 * Ok after the results panel.
	 */
	private int previousState = STATE_TITLE;

	// true = enemy stats, false = my stats
	private boolean showEnemyIntel = true;

	/**
	 * Set when a move key starts the cursor and cleared by keyReleased or by any other key.
	 * updateAnimation stops after the current cell once it is false, so holding a key keeps
	 * stepping cell by cell.
	 */
	public boolean moveKeyHeld = false;

	// ===== sprites =====

	private Image islandImg;
	/**
	 * Second island image, drawn 60 pixels right and 180 pixels down from the board origin.
	 */
	private Image island2Img;
	private Image coastImg;
	/**
	 * Score bar shown while the player's board or the enemy board is being aimed at; enemyBarImg
	 * replaces it during the opponent's states.
	 */
	private Image playerBarImg;
	private Image enemyBarImg;

	/**
	 * Tile repeated over the whole screen behind the info panel.
	 */
	private Image meshImg;
	private Image targetImg;
	/**
	 * Hit-flash strip of 35-pixel frames, used when the struck cell holds neither miss value.
	 */
	private Image explosionImg;
	private Image splashImg;
	private Image groundSplashImg;

	/**
	 * Fade strip whose 4-pixel rows are sampled by drawFade, one row band per fade step.
	 */
	private Image fadeImg;

	private Image statsImg;
	/**
	 * Intel health bar, clipped to the intact share of each ship.
	 */
	private Image statsBarImg;
	private Image statsBarDestroyedImg;

	/**
	 * Placement cursor drawn when canPlaceShip allows the ghost ship at the cursor; cursorErrorImg
	 * is drawn otherwise.
	 */
	private Image cursorOkImg;
	private Image cursorErrorImg;

	/**
	 * Per-cell boxes for the ghost ship while placing. boxErrorImg and boxClearedImg also mark
	 * shot cells on the boards.
	 */
	private Image boxOkImg;
	private Image boxErrorImg;
	private Image boxClearedImg;

	private Image deployMsgImg;
	private Image deployEndMsgImg;

	private Image victoryImg;
	private Image defeatedImg;

	private Image enemyStatsImg;
	private Image yourStatsImg;

	// ship sprites indexed by ship type
	private Image[] shipImgs = new Image[6];  // vertical sprites
	private Image[] shipHorzImgs = new Image[6];  // horizontal sprites
	private Image[] shipHeaderImgs = new Image[6];  // large header sprites

	/**
	 * Identity of the loop thread. run() keeps looping only while this still refers to it, so
	 * setting it to null ends the loop after the current tick.
	 */
	private Thread gameThread = null;

	private int screenWidth;
	private int screenHeight;

	/**
	 * Set by drawWrappedText when the last text drawn ran past the bottom limit; down-scrolling on
	 * the instructions is allowed only while it is true.
	 */
	private boolean moreTextAvailable = false;
	/**
	 * Number of wrapped lines skipped at the top of panel text.
	 */
	private int textScrollOffset = 0;

	/**
	 * Board origin inset from the screen edge. The scroll clamp also keeps this margin on the far
	 * side.
	 */
	private int boardMarginX = 5;
	private int boardMarginY = 22;

	/**
	 * The player's ships. fireAtTarget resolves incoming shots against it, and ShotTargeter is
	 * built over it.
	 */
	public BattleshipGrid playerFleet;  // player board
	/**
	 * The opponent's ships, filled randomly in single player or from the opponent's type 2
	 * message. The player's shots are resolved against it.
	 */
	public BattleshipGrid enemyFleet;  // opponent board

	// cursor movement state: 0=idle, 1=player moving, 2=AI moving
	private int cursorMoveState = 0;
	/**
	 * Cell under the player's cursor, rows 0 to 13 and columns 0 to 11. cursorPixelX and
	 * cursorPixelY trail it by up to one cell while moving.
	 */
	private int cursorRow = 0;
	private int cursorCol = 0;
	private int moveDistance = 0;  // pixels moved so far
	private int cursorPixelX = 0;
	private int cursorPixelY = 0;
	/**
	 * Pixels per tick, ±5 on one axis, so one 20-pixel cell takes four 50 ms ticks.
	 */
	private int moveDeltaX = 0;
	private int moveDeltaY = 0;
	/**
	 * Scroll added to the board origin to keep the player's cursor in view. It is recomputed in
	 * updateAnimation and cleared by resetTurnState.
	 */
	private int boardOffsetX = 0;
	private int boardOffsetY = 0;

	/**
	 * Cell under the opponent's cursor. The computer steps it toward ShotTargeter's target; in
	 * multiplayer, type 3 messages set it directly. fireAtTarget shoots this cell.
	 */
	private int targetRow = 0;  // AI target row
	private int targetCol = 0;  // AI target col
	/**
	 * Pixels the opponent cursor has moved in its current step. A value of 20 or more means the
	 * step is done and the next may begin.
	 */
	private int enemyMoveProgress = 0;
	private int enemyPixelX = 0;
	private int enemyPixelY = 0;
	private int enemyDeltaX = 0;
	private int enemyDeltaY = 0;
	/**
	 * Scroll used in place of boardOffsetX/Y while the opponent's turn is shown.
	 */
	private int enemyBoardOffsetX = 0;
	private int enemyBoardOffsetY = 0;

	// banner animation state: 0=hidden, 1=sliding in, 2=displaying, 3=sliding out
	private int bannerState = 0;
	/**
	 * Left edge of the banner, set by showBanner from the screen width and bannerTravel.
	 */
	private int bannerX = 0;
	private int bannerY = 0;
	/**
	 * Pixels per tick the banner rises or sinks.
	 */
	private int bannerSpeed = 6;
	/**
	 * Ticks left while the banner is held in view; set to 30, which is 1.5 seconds at 50 ms a
	 * tick.
	 */
	private int bannerPause = 0;
	private int bannerMaxY = 30;  // target Y position
	/**
	 * Subtracted from the screen width to place the banner; a 240-pixel screen puts it at x 90.
	 */
	private int bannerTravel = 150;
	private String bannerText = "";
	/**
	 * Cell of the last shot, where the hit flash is drawn.
	 */
	private int hitRow = 0;
	private int hitCol = 0;
	private int hitFlashTime = 0;  // countdown for hit flash
	/**
	 * Ticks left in the fade. It starts at 14; the state change happens at 7 and the closing
	 * action at 0.
	 */
	private int fadeTime = 0;
	/**
	 * Repaints of board shake left. paint decrements it, so it counts paints rather than ticks.
	 */
	private int shakeTime = 0;

	// game statistics
	private int playerShots = 0;
	private int playerHits = 0;
	private int enemyShots = 0;
	private int enemyHits = 0;

	// switches to the fixed ship layout and start shot instead of random ones
	private boolean fixedSetup = false;

	/**
	 * Picks the computer's next target cell. It is only used in single player and is reset when
	 * the computer sinks a ship.
	 */
	public ShotTargeter shotSelector;  // hunt/target AI

	// multiplayer state
	private boolean multiplayer = false;
	/**
	 * Decides, once both sides have deployed, whether this device takes the first turn.
	 */
	private boolean startsFirst = false;
	/**
	 * Last state number the opponent reported. Move Out is offered only when it equals STATE_WAIT.
	 */
	private int opponentState = STATE_TITLE;  // last state from opponent

	// panel size and results
	private int panelWidth = 230;
	/**
	 * Panel size, also used by drawBanner, which draws a panel of this size with only its top edge
	 * raised above the screen bottom.
	 */
	private int panelHeight = 288;
	/**
	 * Computed by drawOverlay on the results panel as rank times 10 and paid out when that panel
	 * is left.
	 */
	private int moneyEarned = 0;
	/**
	 * Percent of all enemy ship cells hit, computed on the results panel.
	 */
	private int rank = 0;
	private boolean hasIntel = false;  // owns the Joint Network Management System

	// results screen assets
	private Image greenUpImg;
	private Image redDownImg;
	private Image moneyImg;
	/**
	 * Background for the results panel.
	 */
	private Image gamePanelImg;

	// action run when the banner has slid out
	private int bannerAction = -1;
	// action run by the fade transition
	private int pendingAction = 0;

	// ===== construction =====

	public BattleGameCanvas(MobilePet midlet, GameContext resources, Pet progress, int screenWidth, int screenHeight) {
		// Full-screen mode lets the canvas cover the whole display and draw its own soft-key
		// labels.
		this.setFullScreenMode(true);
		this.midlet = midlet;
		this.resources = resources;
		this.progress = progress;
		this.screenWidth = screenWidth;
		this.screenHeight = screenHeight;
		this.playerFleet = new BattleshipGrid();
		this.enemyFleet = new BattleshipGrid();
		// The targeter is built over the player's fleet, since that is what the computer shoots
		// at.
		this.shotSelector = new ShotTargeter(playerFleet);

		// With fixedSetup false, the targeter starts its search without the fixed opening shot.
		shotSelector.useFixedStart = fixedSetup;
	}

	/**
	 * Re-initialises the battle but do not start the turn.
	 */
	public final void restartGame() {
		// Single-player restart: false makes startGame place the enemy fleet randomly and reset
		// the targeter.
		startGame(false);
	}

	private void startGame(boolean multiplayer) {

		// The intel item is checked once per game start, so gaining it mid-game only takes effect
		// at the next start.
		boolean hasIntel = progress.getItemCountByName("Joint Network Management System") > 0;
		this.hasIntel = hasIntel;

		this.multiplayer = multiplayer;
		// Clears any banner left from the last game; action 0 matches no case in handleAction.
		this.bannerState = 0;
		this.bannerAction = 0;
		this.bannerPause = 0;
		this.bannerY = 0;
		this.bannerX = 0;

		// Both the player's cursor (side 1) and the opponent's cursor (side 2) return to cell 0,0
		// with no scroll.
		this.resetTurnState(1);
		this.resetTurnState(2);
		this.gameState = STATE_TITLE;

		this.playerFleet.resetBoard();
		this.enemyFleet.resetBoard();

		this.playerHits = 0;
		this.playerShots = 0;
		this.enemyHits = 0;
		this.enemyShots = 0;

		// In multiplayer the enemy fleet stays empty until the opponent's type 2 message arrives.
		if (!multiplayer) {
			this.enemyFleet.placeShipsRandomly();
			this.shotSelector.reset();
		}

		this.moneyEarned = 0;
		this.rank = 0;
		this.playerVictoryFlag = false;
		// Lets the next game use the targeter's fixed start again if it is enabled.
		this.shotSelector.fixedStartUsed = false;
	}

	/**
	 * Places the player's fleet and moves to the deployed state.
	 */
	public final void autoDeploy() {
		// Skips manual deployment: the whole fleet is placed at once and the game goes straight to
		// the waiting screen.
		this.moneyEarned = 0;
		// Reseeds the fleet's random source before a random layout is drawn.
		this.playerFleet.reseedRandom();
		if (this.fixedSetup) {
			this.playerFleet.placeShipsFixed();
		} else {
			this.playerFleet.placeShipsRandomly();
		}
		this.gameState = STATE_WAIT;
		if (this.multiplayer) {
			// The opponent needs this layout to resolve its own shots, so it is sent as soon as
			// placement is done.
			this.sendShipPositions();
		}
	}

	/**
	 * Reset per-turn cursor/move state for the given side.
	 */
	private void resetTurnState(int side) {
		// Side 2 is the opponent's cursor; any other value resets the player's cursor and its
		// held-key flag.
		if (side == 2) {
			this.targetCol = 0;
			this.targetRow = 0;
			this.enemyPixelX = this.targetCol * 20;
			this.enemyPixelY = this.targetRow * 20;
			this.enemyMoveProgress = 0;
			this.enemyDeltaY = 0;
			this.enemyDeltaX = 0;
			this.enemyBoardOffsetX = 0;
			this.enemyBoardOffsetY = 0;
		} else {
			this.cursorCol = 0;
			this.cursorRow = 0;
			this.cursorPixelX = this.cursorCol * 20;
			this.cursorPixelY = this.cursorRow * 20;
			this.moveDistance = 0;
			this.moveDeltaY = 0;
			this.moveDeltaX = 0;
			this.boardOffsetX = 0;
			this.boardOffsetY = 0;
			this.moveKeyHeld = false;
		}
		// Both branches stop cursor animation, whichever cursor was moving.
		this.cursorMoveState = 0;
	}

	// ===== loadResources/unloadResources/isResourcesMissing =====

	public final void loadResources() {
		// Any exception ends loading at the failing image. Later images stay null, and the catch
		// returns without logging the loaded message.
		this.resources.log("Loading Battleships Game Canvas resources: ", true);
		try {
			coastImg = GameContext.loadImage("/games/battle/coast.png");
			islandImg = GameContext.loadImage("/games/battle/island.png");
			island2Img = GameContext.loadImage("/games/battle/island2.png");

			playerBarImg = GameContext.loadImage("/games/battle/bar.png");
			enemyBarImg = GameContext.loadImage("/games/battle/enemy_bar.png");

			// Ship sprites are found by lower-cased ship name, with _horz and _header suffixes for
			// the horizontal and header variants.
			for (int t = 0; t < 6; t++) {
				shipImgs[t] = GameContext.loadImage("/games/battle/" + BattleshipGrid.shipNames[t].toLowerCase() + ".png");
				shipHorzImgs[t] = GameContext.loadImage("/games/battle/" + BattleshipGrid.shipNames[t].toLowerCase() + "_horz.png");
				shipHeaderImgs[t] = GameContext.loadImage("/games/battle/" + BattleshipGrid.shipNames[t].toLowerCase() + "_header.png");
			}

			meshImg = GameContext.loadImage("/games/battle/mesh.png");
			explosionImg = GameContext.loadImage("/games/battle/explosion2.png");
			splashImg = GameContext.loadImage("/games/battle/explosion_splash.png");
			groundSplashImg = GameContext.loadImage("/games/battle/explosion_splash_ground.png");

			cursorOkImg = GameContext.loadImage("/games/battle/cursor_ok.png");
			cursorErrorImg = GameContext.loadImage("/games/battle/cursor_error.png");

			boxOkImg = GameContext.loadImage("/games/battle/box_ok.png");
			boxErrorImg = GameContext.loadImage("/games/battle/box_error.png");
			boxClearedImg = GameContext.loadImage("/games/battle/box_cleared.png");

			fadeImg = GameContext.loadImage("/games/battle/fade.png");
			targetImg = GameContext.loadImage("/games/battle/target.png");
			enemyStatsImg = GameContext.loadImage("/games/battle/enemy_stats.png");
			yourStatsImg = GameContext.loadImage("/games/battle/your_stats.png");

			statsImg = GameContext.loadImage("/games/battle/stats.png");
			statsBarImg = GameContext.loadImage("/games/battle/stats_bar.png");
			statsBarDestroyedImg = GameContext.loadImage("/games/battle/stats_bar_destroyed.png");

			victoryImg = GameContext.loadImage("/games/battle/victory.png");
			defeatedImg = GameContext.loadImage("/games/battle/defeated.png");

			deployMsgImg = GameContext.loadImage("/games/battle/deploy_msg.png");
			deployEndMsgImg = GameContext.loadImage("/games/battle/deploy_end_msg.png");

			moneyImg = GameContext.loadImage("/money.png");
			greenUpImg = GameContext.loadImage("/games/green_up.png");
			redDownImg = GameContext.loadImage("/games/red_down.png");
			gamePanelImg = GameContext.loadImage("/game_panel.png");

			this.resources.log("Battleships Game Canvas resources loaded: ", true);
		} catch (Exception e) {
			return;
		}
	}

	/**
	 * True when coastImg is null, as before loadResources or after unloadResources. coastImg is
	 * the first image loaded.
	 */
	public final boolean isResourcesMissing() {
		if (this.coastImg == null) {
			return true;
		}
		return false;
	}

	public final void unloadResources() {
		this.resources.log("Purging Battleships Game Canvas resources: ", true);

		this.enemyBarImg = null;
		this.playerBarImg = null;
		this.island2Img = null;
		this.islandImg = null;
		this.coastImg = null;
		this.explosionImg = null;
		this.meshImg = null;
		this.boxClearedImg = null;
		this.boxErrorImg = null;
		this.boxOkImg = null;
		this.cursorErrorImg = null;
		this.cursorOkImg = null;
		this.statsBarDestroyedImg = null;
		this.statsBarImg = null;
		this.statsImg = null;
		this.targetImg = null;
		this.fadeImg = null;
		this.splashImg = null;
		this.groundSplashImg = null;
		this.defeatedImg = null;
		this.victoryImg = null;
		this.deployEndMsgImg = null;
		this.deployMsgImg = null;
		this.yourStatsImg = null;
		this.enemyStatsImg = null;
		this.gamePanelImg = null;
		this.moneyImg = null;
		this.redDownImg = null;
		this.greenUpImg = null;

		// Drops the ship sprites of all six types. playerFleet is set in the constructor, so the
		// loop runs.
		if (this.playerFleet != null) {
			for (int i = 0; i < 6; i++) {
				this.shipImgs[i] = null;
				this.shipHorzImgs[i] = null;
				this.shipHeaderImgs[i] = null;
			}
		}

		// Asks the VM to reclaim the dropped images now rather than later.
		System.gc();
		this.resources.log("Battleships Game Canvas resources purged: ", true);
	}

	// =======================================================================
	//  Rendering
	// =======================================================================

	public final void paint(Graphics g) {

		// Origin of the 240 by 280 pixel board: the margin plus the scroll that follows the
		// player's cursor.
		int originX = this.boardMarginX + this.boardOffsetX;
		int originY = this.boardMarginY + this.boardOffsetY;

		// during the opponent's turn the view follows the opponent's cursor
		if (this.gameState == STATE_OPPONENT_TURN || this.gameState == STATE_OPPONENT_FIRED) {
			// During the opponent's turn the scroll that follows the opponent's cursor is used
			// instead.
			originX = this.boardMarginX + this.enemyBoardOffsetX;
			originY = this.boardMarginY + this.enemyBoardOffsetY;
		}

		// board shake effect after being hit
		if (this.shakeTime > 0) {
			// Alternates ±2 pixels each repaint; a shakeTime of 8 gives eight shaken repaints.
			if (this.shakeTime % 2 == 0) {
				originX += 2;
			} else {
				originX -= 2;
			}
			--this.shakeTime;
		}

		// clear background
		g.setColor(0x66BBCC);
		g.fillRect(0, 0, this.screenWidth, this.screenHeight);

		// draw island background
		g.drawImage(this.coastImg, originX + 240 - this.coastImg.getWidth(), originY, Graphics.TOP | Graphics.LEFT);
		// The island and coast images are drawn relative to the scrolled origin, so they move with
		// the grid.
		g.drawImage(this.islandImg, originX, originY, Graphics.TOP | Graphics.LEFT);
		g.drawImage(this.island2Img, originX + 60, originY + 180, Graphics.TOP | Graphics.LEFT);

		// player's own fleet while the opponent shoots, sunk enemy ships while the player shoots
		if (this.gameState != STATE_PLAY_FIRED && this.gameState != STATE_PLAY_OWN) {
			// In the opponent's states the player's whole fleet is shown, since that is the board
			// being shot at.
			if (this.gameState == STATE_OPPONENT_FIRED || this.gameState == STATE_OPPONENT_TURN) {
				for (int ship = 0; ship < 6; ++ship) {
					// Ship state entry 1 is the column and entry 0 the row, each times 20 pixels;
					// an entry 2 of 0 selects the vertical sprites.
					int shipX = this.playerFleet.getShipState(ship, 1) * 20;
					int shipY = this.playerFleet.getShipState(ship, 0) * 20;
					Image[] sprites;
					if (this.playerFleet.getShipState(ship, 2) == 0) {
						sprites = this.shipImgs;
					} else {
						sprites = this.shipHorzImgs;
					}
					g.drawImage(sprites[ship], originX + shipX, originY + shipY, Graphics.TOP | Graphics.LEFT);
				}

				// Markers: cells at or below -1000 get the cleared box, cells from -999 to -100
				// the error box, and cells above -100 nothing.
				for (int row = 0; row < 14; ++row) {
					for (int col = 0; col < 12; ++col) {
						Image marker;
						if (this.playerFleet.cellAt(row, col) <= -1000) {
							marker = this.boxClearedImg;
						} else if (this.playerFleet.cellAt(row, col) > -100) {
							continue;
						} else {
							marker = this.boxErrorImg;
						}
						g.drawImage(marker, originX + col * 20, originY + row * 20, Graphics.TOP | Graphics.LEFT);
					}
				}
			}
		} else {
			// While the player is shooting, only sunk enemy ships are shown, so intact ships stay
			// hidden.
			for (int ship = 0; ship < 6; ++ship) {
				if (this.enemyFleet.isShipSunk(ship)) {
					int shipX = this.enemyFleet.getShipState(ship, 1) * 20;
					int shipY = this.enemyFleet.getShipState(ship, 0) * 20;
					Image[] sprites;
					if (this.enemyFleet.getShipState(ship, 2) == 0) {
						sprites = this.shipImgs;
					} else {
						sprites = this.shipHorzImgs;
					}
					g.drawImage(sprites[ship], originX + shipX, originY + shipY, Graphics.TOP | Graphics.LEFT);
				}
			}

			// The same marker rules as for the player's board, applied to the enemy board.
			for (int row = 0; row < 14; ++row) {
				for (int col = 0; col < 12; ++col) {
					Image marker;
					if (this.enemyFleet.cellAt(row, col) <= -1000) {
						marker = this.boxClearedImg;
					} else if (this.enemyFleet.cellAt(row, col) > -100) {
						continue;
					} else {
						marker = this.boxErrorImg;
					}
					g.drawImage(marker, originX + col * 20, originY + row * 20, Graphics.TOP | Graphics.LEFT);
				}
			}
		}

		// draw grid
		g.setColor(0x82D9E7);

		// 13 vertical and 15 horizontal lines outline 12 columns by 14 rows of 20 pixels.
		for (int lineX = 0; lineX <= 240; lineX += 20) {
			g.drawLine(originX + lineX, originY, originX + lineX, originY + 280);
		}

		for (int lineY = 0; lineY <= 280; lineY += 20) {
			g.drawLine(originX, originY + lineY, originX + 240, originY + lineY);
		}

		// draw UI overlays based on state
		if (this.gameState == STATE_TITLE) {
			// Instruction screen: the mesh and deploy message cover the board, with Continue on
			// the right key.
			this.drawHud(g);
			this.drawOverlay(g);
			this.resources.drawRightText(g, this, "Continue");
		} else if (this.gameState == STATE_PAUSE) {
			this.drawHud(g);
			this.drawOverlay(g);
			this.resources.drawLeftText(g, this, "No");
			this.resources.drawRightText(g, this, "Yes");
		} else if (this.gameState == STATE_DISCONNECTED) {
			this.drawHud(g);
			this.drawOverlay(g);
		} else if (this.gameState == STATE_WON || this.gameState == STATE_LOST) {
			this.drawHud(g);
			this.drawOverlay(g);
		} else if (this.gameState != STATE_DEPLOY && this.gameState != STATE_DEPLOY_ORIENT) {
			// Aiming and firing states draw nothing in this chain; their cursor and HUD come from
			// the block after it.
			if (this.gameState == STATE_WAIT) {
				this.drawHud(g);
				this.drawOverlay(g);
				// Move Out is offered at once in single player, and in multiplayer only after the
				// opponent has also reached the waiting state.
				if (!this.multiplayer || this.opponentState == STATE_WAIT) {
					this.resources.drawRightText(g, this, "Move Out!");
				}
			} else if (this.gameState == STATE_INTEL) {
				this.drawHud(g);
				this.drawOverlay(g);
				this.resources.drawRightText(g, this, "Hide Intel");
			}
		} else {
			// Deployment shows the ships placed so far; in STATE_DEPLOY the ship description panel
			// covers them.
			this.drawPlacedShips(g, originX, originY);
			if (this.gameState == STATE_DEPLOY) {
				this.drawHud(g);
				this.drawOverlay(g);
				this.resources.drawRightText(g, this, "Deploy");
			} else if (this.bannerState != 0) {
				this.drawHud(g);
			} else {
				// draw ship being placed under cursor
				boolean placeable = this.playerFleet.canPlaceShip(this.deployIndex, this.cursorRow, this.cursorCol, this.deployHorizontal);
				// The ghost ship and one box per covered cell are drawn at the cursor.
				// shipSizesRotated gives columns then rows for horizontal placement, and shipSizes
				// for vertical.
				if (this.deployHorizontal) {
					g.drawImage(this.shipHorzImgs[this.deployIndex], originX + this.cursorPixelX, originY + this.cursorPixelY, Graphics.TOP | Graphics.LEFT);

					for (int cellX = 0; cellX < BattleshipGrid.shipSizesRotated[this.deployIndex][0]; ++cellX) {
						for (int cellY = 0; cellY < BattleshipGrid.shipSizesRotated[this.deployIndex][1]; ++cellY) {
							g.drawImage(placeable ? this.boxOkImg : this.boxErrorImg, originX + this.cursorPixelX + cellX * 20, originY + this.cursorPixelY + cellY * 20, Graphics.TOP | Graphics.LEFT);
						}
					}
				} else {
					g.drawImage(this.shipImgs[this.deployIndex], originX + this.cursorPixelX, originY + this.cursorPixelY, Graphics.TOP | Graphics.LEFT);

					for (int cellX = 0; cellX < BattleshipGrid.shipSizes[this.deployIndex][0]; ++cellX) {
						for (int cellY = 0; cellY < BattleshipGrid.shipSizes[this.deployIndex][1]; ++cellY) {
							g.drawImage(placeable ? this.boxOkImg : this.boxErrorImg, originX + this.cursorPixelX + cellX * 20, originY + this.cursorPixelY + cellY * 20, Graphics.TOP | Graphics.LEFT);
						}
					}
				}

				// The cursor image sits 2 pixels outside the cell on each side.
				g.drawImage(placeable ? this.cursorOkImg : this.cursorErrorImg, originX + this.cursorPixelX - 2, originY + this.cursorPixelY - 2, Graphics.TOP | Graphics.LEFT);
				this.drawHud(g);
				this.resources.drawRightText(g, this, "Ok");
			}
		}

		if (this.gameState == STATE_PLAY_OWN || this.gameState == STATE_OPPONENT_TURN) {
			if (this.gameState == STATE_PLAY_OWN) {
				// The target marker follows the player's pixel position, so it glides between
				// cells during moves.
				g.drawImage(this.targetImg, originX + this.cursorPixelX - 2, originY + this.cursorPixelY - 2, Graphics.TOP | Graphics.LEFT);
			} else {
				g.drawImage(this.targetImg, originX + this.enemyPixelX - 2, originY + this.enemyPixelY - 2, Graphics.TOP | Graphics.LEFT);
			}
			this.drawHud(g);
		} else if (this.gameState == STATE_PLAY_FIRED || this.gameState == STATE_OPPONENT_FIRED) {
			// hit/miss animation, frames laid out horizontally in a strip
			if (this.hitFlashTime > 0) {
				// The flash is clipped to a 35-pixel square that starts 7 pixels before the cell
				// on each axis.
				int flashX = originX + this.hitCol * 20 - 7;
				int flashY = originY + this.hitRow * 20 - 7;
				g.setClip(flashX, flashY, 35, 35);

				Image flashImg;
				// A cell reading -1000 after the shot draws the water splash, -2000 the ground
				// splash, and any other value the explosion.
				if (this.gameState == STATE_PLAY_FIRED && this.enemyFleet.cellAt(this.hitRow, this.hitCol) == -1000 || this.gameState == STATE_OPPONENT_FIRED && this.playerFleet.cellAt(this.hitRow, this.hitCol) == -1000) {
					flashImg = this.splashImg;
				} else if (this.gameState == STATE_PLAY_FIRED && this.enemyFleet.cellAt(this.hitRow, this.hitCol) == -2000 || this.gameState == STATE_OPPONENT_FIRED && this.playerFleet.cellAt(this.hitRow, this.hitCol) == -2000) {
					flashImg = this.groundSplashImg;
				} else {
					flashImg = this.explosionImg;
				}

				// Frames are 35 pixels wide, and the frame number is (70 - hitFlashTime) / 10.
				// hitFlashTime starts at 70 and drops by 4 per tick, so 70 shows frame 0, 50 shows
				// frame 2, and the last positive value, 2, shows frame 6.
				g.drawImage(flashImg, flashX - (70 - this.hitFlashTime) / 10 * 35, flashY, Graphics.TOP | Graphics.LEFT);
				// Restores the full-screen clip so later drawing is not cut to the flash square.
				g.setClip(0, 0, this.screenWidth, this.screenHeight);
			}

			if (this.gameState == STATE_PLAY_FIRED) {
				g.drawImage(this.targetImg, originX + this.cursorPixelX - 2, originY + this.cursorPixelY - 2, Graphics.TOP | Graphics.LEFT);
			} else {
				g.drawImage(this.targetImg, originX + this.enemyPixelX - 2, originY + this.enemyPixelY - 2, Graphics.TOP | Graphics.LEFT);
			}

			this.drawHud(g);
		}

		// draw overlay if transitioning
		this.drawFade(g);

		// The left key is labelled Menu except on the pause, results, won and lost screens and in
		// intel. On a disconnect that followed the results panel it reads Ok instead.
		if (this.gameState != STATE_PAUSE && this.gameState != STATE_RESULTS && this.gameState != STATE_WON && this.gameState != STATE_LOST) {
			if (this.gameState == STATE_DISCONNECTED && this.previousState == STATE_RESULTS) {
				this.resources.drawLeftText(g, this, "Ok");
			} else if (this.gameState != STATE_INTEL) {
				this.resources.drawLeftText(g, this, "Menu");
			}
		}

		// The Intel label appears only while aiming and only if the intel item was owned at game
		// start.
		if (this.gameState == STATE_PLAY_OWN && this.hasIntel) {
			this.resources.drawRightText(g, this, "Intel");
		}

		// The results panel is drawn last, over the board and any fade.
		if (this.gameState == STATE_RESULTS) {
			this.drawOverlay(g);
		}

	}

	/**
	 * Draws the score bar (shots fired and hits) of the side whose
	 * board is shown, then the banner.
	 */
	private void drawHud(Graphics g) {
		// The opponent's counts are shown only during its turn, matching the board drawn at that
		// time.
		if (this.gameState != STATE_OPPONENT_TURN && this.gameState != STATE_OPPONENT_FIRED) {
			g.drawImage(this.playerBarImg, 0, 0, Graphics.TOP | Graphics.LEFT);
			// Shots are drawn at x 30 and hits at x 104, on the bar image.
			this.resources.statusFont.drawString(g, Integer.toString(this.playerShots), 30, -1);
			this.resources.statusFont.drawString(g, Integer.toString(this.playerHits), 104, -1);

		} else {
			g.drawImage(this.enemyBarImg, 0, 0, Graphics.TOP | Graphics.LEFT);
			this.resources.statusFont.drawString(g, Integer.toString(this.enemyShots), 30, -1);
			this.resources.statusFont.drawString(g, Integer.toString(this.enemyHits), 104, -1);

		}

		// The banner is drawn after the bar so it sits on top.
		this.drawBanner(g);

	}

	// ========================================================================
	//  Drawing helpers
	// ========================================================================

	/**
	 * Draws the player's ships that have been placed.
	 */
	private void drawPlacedShips(Graphics g, int originX, int originY) {
		for (int s = 0; s < 6; ++s) {
			// Only ships with a column entry of zero or more are drawn.
			if (this.playerFleet.getShipState(s, 1) >= 0) {
				Image[] sprites;
				if (this.playerFleet.getShipState(s, 2) == 0) {
					sprites = this.shipImgs;
				} else {
					sprites = this.shipHorzImgs;
				}
				g.drawImage(sprites[s], originX + this.playerFleet.getShipState(s, 1) * 20, originY + this.playerFleet.getShipState(s, 0) * 20, Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	/**
	 * Draws the info panel of the current state (instructions, deploy info,
	 * intel, results).
	 */
	private void drawOverlay(Graphics g) {
		int panelX = 0;
		int panelY = 0;
		String msg = null;
		if (this.gameState != STATE_RESULTS) {
			// Centres the 230 by 288 panel; on a 240 by 320 screen that gives x 5 and y 16.
			panelX = (this.screenWidth - this.panelWidth) / 2;
			panelY = (this.screenHeight - this.panelHeight) / 2;

			// draw full-screen mesh background
			for (int meshX = 0; meshX <= this.screenWidth; meshX += this.meshImg.getWidth()) {
				for (int meshY = 0; meshY <= this.screenHeight; meshY += this.meshImg.getHeight()) {
					g.drawImage(this.meshImg, meshX, meshY, Graphics.TOP | Graphics.LEFT);
				}
			}

			// dark border rectangle
			g.setColor(0x000000);
			g.fillRect(panelX - 3, panelY - 3, this.panelWidth + 6, this.panelHeight + 6);
			// filled panel
			g.setColor(0xA59579);
			g.fillRect(panelX, panelY, this.panelWidth, this.panelHeight);
		} else {
			// The minus binds before the shift, so this centres the small panel: (screenWidth -
			// width) / 2.
			panelX = this.screenWidth - this.resources.smallPanelImage.getWidth() >> 1;
			panelY = 2 + (this.resources.smallPanelImage.getHeight() + 3);
			g.drawImage(this.gamePanelImg, panelX, panelY, Graphics.TOP | Graphics.LEFT);
		}

		int msgX = panelX + 25;
		int msgY = panelY + 25;
		// Text stops two text-font lines above the panel's bottom.
		int maxTextY = panelY + this.panelHeight - this.resources.textFont.lineHeight * 2;

		if (this.gameState == STATE_INTEL && this.hasIntel) {
			// show stats images
			int imgY;
			if (this.showEnemyIntel) {
				g.drawImage(this.enemyStatsImg, (this.screenWidth - this.enemyStatsImg.getWidth()) / 2, msgY, Graphics.TOP | Graphics.LEFT);
				imgY = msgY + (this.enemyStatsImg.getHeight() + 20);
				this.drawWrappedText(g, this.intelIntroMessage, msgX, imgY, maxTextY);
			} else {
				g.drawImage(this.yourStatsImg, (this.screenWidth - this.yourStatsImg.getWidth()) / 2, msgY, Graphics.TOP | Graphics.LEFT);
				imgY = msgY + (this.yourStatsImg.getHeight() + 20);
				this.drawWrappedText(g, this.damageIntroMessage, msgX, imgY, maxTextY);
			}

			// draw ship health bars
			int barX = panelX + 25;
			// The health bars start 142 pixels below the panel top, with one row every 16 pixels.
			int barY = panelY + 142;
			g.drawImage(this.statsImg, barX, barY, Graphics.TOP | Graphics.LEFT);

			for (int ship = 0; ship < 6; ++ship) {
				// Ship state entry 4 is read as hits taken and entry 3 as ship size; the player's
				// fleet replaces both when the own-damage page is shown.
				int hits = this.enemyFleet.getShipState(ship, 4);
				int size = this.enemyFleet.getShipState(ship, 3);
				if (!this.showEnemyIntel) {
					hits = this.playerFleet.getShipState(ship, 4);
					size = this.playerFleet.getShipState(ship, 3);
				}

				int intactPercent;
				// Equal hits and size, including both zero, shows the destroyed bar, so the
				// division below never sees a zero size.
				if (hits == size) {
					g.drawImage(this.statsBarDestroyedImg, barX + 82, barY + 3 + ship * 16, Graphics.TOP | Graphics.LEFT);
				} else {
					// Intact share as a pixel width: size 4 with 1 hit gives 3 * 100 / 4 = 75
					// pixels of the bar shown.
					intactPercent = (size - hits) * 100 / size;
					g.setClip(barX + 82, barY + 3 + ship * 16, intactPercent, this.statsBarImg.getHeight());
					g.drawImage(this.statsBarImg, barX + 82, barY + 3 + ship * 16, Graphics.TOP | Graphics.LEFT);
					g.setClip(0, 0, this.screenWidth, this.screenHeight);
				}
			}

		} else {
			// The instruction screen shows only the deploy message image, with no text.
			if (this.gameState == STATE_TITLE) {
				g.drawImage(this.deployMsgImg, (this.screenWidth - this.deployMsgImg.getWidth()) / 2, (this.screenHeight - this.deployMsgImg.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
				return;
			}

			if (this.gameState == STATE_PAUSE) {
				this.drawWrappedText(g, this.quitPrompt, msgX, msgY, maxTextY);
				return;
			}

			if (this.gameState == STATE_DISCONNECTED) {
				this.drawWrappedText(g, this.opponentLeftMessage, msgX, msgY, maxTextY);
				return;
			}

			// Ship header image, then that ship's description starting 10 pixels below it.
			if (this.gameState == STATE_DEPLOY || this.gameState == STATE_DEPLOY_ORIENT) {
				// description of the ship being deployed
				g.drawImage(this.shipHeaderImgs[this.deployIndex], (this.screenWidth - this.shipHeaderImgs[this.deployIndex].getWidth()) / 2, msgY, Graphics.TOP | Graphics.LEFT);
				int textY = msgY + (this.shipHeaderImgs[this.deployIndex].getHeight() + 10);
				this.drawWrappedText(g, this.shipDescriptions[this.deployIndex], msgX, textY, maxTextY);
				return;
			}

			if (this.gameState == STATE_WAIT) {
				g.drawImage(this.deployEndMsgImg, (this.screenWidth - this.deployEndMsgImg.getWidth()) / 2, panelY + 80, Graphics.TOP | Graphics.LEFT);
				// In single player, or once the opponent is also waiting, no waiting line is
				// shown.
				if (!this.multiplayer || this.opponentState == STATE_WAIT) {
					return;
				}

				this.resources.textFont.drawString(g, "WAITING FOR OPPONENT...", (this.screenWidth - this.resources.textFont.stringWidth("WAITING FOR OPPONENT...")) / 2, panelY + 100 + this.deployEndMsgImg.getHeight());
			} else {
				if (this.gameState == STATE_WON) {
					g.drawImage(this.victoryImg, (this.screenWidth - this.victoryImg.getWidth()) / 2, (this.screenHeight - this.victoryImg.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
					// Painting the won screen records the win; the results panel and the payout
					// read this flag.
					playerVictoryFlag = true;
				} else if (this.gameState == STATE_LOST) {
					g.drawImage(this.defeatedImg, (this.screenWidth - this.defeatedImg.getWidth()) / 2, (this.screenHeight - this.defeatedImg.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
					playerVictoryFlag = false;
				} else {
					if (this.gameState != STATE_RESULTS) {
						return;
					}

					panelY += 15;
					panelX += 15;
					this.resources.textFont.drawString(g, "RESULTS", this.screenWidth - this.resources.textFont.stringWidth("RESULTS") >> 1, panelY);
					int rowY = panelY + (this.resources.textFont.lineHeight + 10);
					this.resources.textFont.drawString(g, "Outcome", panelX, rowY);
					msg = "Defeated";
					if (this.playerVictoryFlag) {
						msg = "Victorious";
					}

					this.resources.textFont.drawString(g, msg, panelX + 60, rowY);
					rowY += this.resources.textFont.lineHeight + 5;

					int damageTotal = 0;
					int sizeTotal = 0;
					this.rank = 0;

					// rank is the percent of all enemy ship cells hit, whatever the outcome. For
					// instance, 15 hits over ships totalling 20 cells gives 15 * 100 / 20 = 75,
					// and moneyEarned becomes 750.
					for (int ship = 0; ship < 6; ++ship) {
						damageTotal += this.enemyFleet.getShipState(ship, 4);
						sizeTotal += this.enemyFleet.getShipState(ship, 3);
					}

					this.rank = damageTotal * 100 / sizeTotal;
					// moneyEarned and rank are set here during painting, and keyPressed pays them
					// out when the panel is left, so they hold the last painted results.
					this.moneyEarned = this.rank * 10;
					this.resources.textFont.drawString(g, "Money", panelX, rowY);
					g.drawImage(this.moneyImg, panelX + 60, rowY, Graphics.TOP | Graphics.LEFT);
					this.resources.textFont.drawString(g, Integer.toString(this.moneyEarned), panelX + 60 + this.moneyImg.getWidth() + 3, rowY);
					rowY += this.resources.textFont.lineHeight + 5;
					this.resources.textFont.drawString(g, "Rank", panelX, rowY);
					g.drawImage(this.playerVictoryFlag ? this.greenUpImg : this.redDownImg, panelX + 60, rowY, Graphics.TOP | Graphics.LEFT);

					rowY += this.resources.textFont.lineHeight + 5;
					this.resources.textFont.drawString(g, "Leadership", panelX, rowY);
					// The Leadership row shows the up arrow whether the game was won or lost.
					g.drawImage(this.greenUpImg, panelX + 60, rowY, Graphics.TOP | Graphics.LEFT);

					rowY += this.resources.textFont.lineHeight + 5;
					this.resources.textFont.drawString(g, "Strength", panelX, rowY);
					g.drawImage(this.playerVictoryFlag ? this.greenUpImg : this.redDownImg, panelX + 60, rowY, Graphics.TOP | Graphics.LEFT);
				}

				// Continue is drawn for the won, lost and results screens alike.
				this.resources.drawRightText(g, this, "Continue");
			}
		}
	}

	/**
	 * Word-wraps text within the panel, respecting scroll offset.
	 * Sets moreTextAvailable if text was clipped at maxY.
	 */
	private void drawWrappedText(Graphics g, String text, int x, int y, int maxY) {
		// Wraps to the panel width less 25 pixels of margin on each side, which is 180 pixels for
		// a 230-pixel panel.
		String wrapped = this.resources.statusFont.wrap(text, this.panelWidth - 50);
		String[] lines = StringUtil.split("\n", wrapped);
		// Cleared on every call, so the flag reflects only the most recent text drawn.
		this.moreTextAvailable = false;

		for (int i = 0; i < lines.length; i++) {
			// Lines before textScrollOffset are skipped without moving y, so the first shown line
			// sits at the given y.
			if (i >= this.textScrollOffset) {
				this.resources.statusFont.drawString(g, lines[i], x, y);
				y = y + this.resources.statusFont.lineHeight;
				// The line that crosses maxY is still drawn before the flag is set and the loop
				// stops.
				if (y > maxY) {
					this.moreTextAvailable = true;
					break;
				}
			}
		}
	}

	// ========================================================================
	//  Banner / action system
	// ========================================================================

	/**
	 * Show an in-game status banner.
	 *
	 * @param text   the message
	 * @param action action run once the banner has slid out
	 */
	private void showBanner(String text, int action) {
		// A 240-pixel screen with bannerTravel 150 puts the banner at x 90.
		this.bannerX = this.screenWidth - this.bannerTravel;
		this.bannerSpeed = 6;
		this.bannerText = text;
		// State 1 starts the slide in. run() raises bannerY by 6 per tick to 30 (5 ticks), holds
		// it for 30 ticks, slides it out in 5 ticks, then runs the action: about 2 seconds in all.
		this.bannerState = 1;
		this.bannerPause = 0;
		this.bannerAction = action;
	}

	/**
	 * Runs the action of a banner once it has slid out.
	 */
	private void handleAction(int action) {
		// Once disconnected, finished banners no longer change the state.
		if (this.gameState == STATE_DISCONNECTED) {
			return;
		}

		switch (action) {
		// After a ship is placed: back to deployment with the next ship, and the cursor returns to
		// 0,0.
		case 1:
			this.resetTurnState(1);
			this.gameState = STATE_DEPLOY;
			++this.deployIndex;
			break;
		// After the last ship: wait for Move Out, and in multiplayer send the layout.
		case 2:
			this.resetTurnState(1);
			this.gameState = STATE_WAIT;
			if (this.multiplayer) {
				this.sendShipPositions();
			}
			break;
		// After a player hit: check for victory; otherwise the player keeps the turn.
		case 3:
			if (this.enemyFleet.allShipsSunk()) {
				this.gameState = STATE_WON;
				this.resources.playSound("finale");
			} else {
				this.gameState = STATE_PLAY_OWN;
			}

			if (this.multiplayer) {
				this.sendStateChange(this.gameState);
			}
			break;
		// After a player miss: fade over to the opponent's turn.
		case 4:
			this.scheduleTransition(2);
			break;
		// After the opponent hits, or misses with fixedSetup on: check for defeat; otherwise the
		// opponent shoots again.
		case 5:
			if (this.playerFleet.allShipsSunk()) {
				this.gameState = STATE_LOST;
				this.resources.playSound("finale");
			} else {
				this.gameState = STATE_OPPONENT_TURN;
				// Only the computer needs a new target; in multiplayer, targetRow and targetCol
				// come from the opponent's type 3 messages.
				if (!this.multiplayer) {
					this.shotSelector.chooseTarget();
				}

				// An enemyMoveProgress of 20 marks the previous step as finished, so the next
				// updateAnimation tick picks a direction, or fires at once if already on target.
				this.cursorMoveState = 2;
				this.enemyMoveProgress = 20;
			}
			break;
		// After the opponent misses: fade back to the player's turn.
		case 6:
			this.scheduleTransition(1);
			break;
		}

	}

	/**
	 * Draws the sliding notification banner.
	 */
	private void drawBanner(Graphics g) {
		if (this.bannerState != 0) {
			// draw banner background
			g.setColor(0x000000);
			// Drawn at screenHeight - bannerY, so it rises from the bottom; with bannerY at most
			// 30, only the top 30 pixels of the tall panel show.
			g.fillRect(this.bannerX - 2, this.screenHeight - this.bannerY - 2, this.panelWidth + 4, this.panelHeight + 4);
			g.setColor(0xA59579);
			g.fillRect(this.bannerX, this.screenHeight - this.bannerY, this.panelWidth, this.panelHeight);

			// draw banner text
			this.resources.textFont.drawString(g, this.bannerText, this.bannerX + 18, this.screenHeight - this.bannerY + 10);
		}
	}

	/**
	 * Starts the fade transition; its action runs at the midpoint and at the end.
	 */
	private void scheduleTransition(int action) {
		// 14 ticks of 50 ms. run() applies the state change when the count reaches 7 and the
		// closing action when it reaches 0.
		this.fadeTime = 14;
		this.pendingAction = action;
	}

	/**
	 * Performs the transition action: the state change at the midpoint
	 * (fadeDone false), the start of the AI cursor at the end (fadeDone true).
	 */
	private void applyDelayedTransition(int action, boolean fadeDone) {
		if (this.gameState == STATE_DISCONNECTED) {
			return;
		}

		// Midpoint: action 1 hands the turn to the player and action 2 to the opponent, and in
		// multiplayer the new state is sent.
		if (!fadeDone) {
			switch (action) {
			case 1:
				this.gameState = STATE_PLAY_OWN;
				if (this.multiplayer) {
					this.sendStateChange(this.gameState);
				}
				break;
			case 2:
				this.gameState = STATE_OPPONENT_TURN;
				if (this.multiplayer) {
					this.sendStateChange(this.gameState);
				}
				break;
			default:
				return;
			}

		} else {
			switch (action) {
			// End of the fade into the opponent's turn: start the computer's cursor the same way
			// as banner action 5.
			case 2:
				if (!this.multiplayer) {
					this.shotSelector.chooseTarget();
				}

				this.cursorMoveState = 2;
				this.enemyMoveProgress = 20;
				break;
			default:
				break;
			}
		}

	}

	/**
	 * Draws the transition screen as horizontal stripes of fadeImg.
	 */
	private void drawFade(Graphics g) {
		if (this.fadeTime > 0) {
			// Each 4-pixel stripe shows rows (fadeTime - 1) * 4 to (fadeTime - 1) * 4 + 3 of
			// fadeImg. Since run() decrements before painting, the first frame uses fadeTime 13
			// and shows rows 48 to 51, and fadeTime 1 shows rows 0 to 3.
			for (int stripeY = 0; stripeY < this.screenHeight; stripeY += 4) {
				g.setClip(0, stripeY, this.screenWidth, 4);
				g.drawImage(this.fadeImg, 0, stripeY - (this.fadeTime - 1) * 4, Graphics.TOP | Graphics.LEFT);
			}
			// Restores the full-screen clip after the stripes.
			g.setClip(0, 0, this.screenWidth, this.screenHeight);
		}
	}

	// ========================================================================
	//  Game loop
	// ========================================================================

	/**
	 * Main game loop, one tick every 50ms: runs the fade and banner
	 * animations, moves the cursors and repaints.
	 */
	public final void run() {
		try {
			Thread curThread = Thread.currentThread();

			// The loop ends once stopThread clears gameThread or startThread replaces it.
			while (this.gameThread == curThread) {
				if (this.fadeTime > 0) {
					--this.fadeTime;
					// The midpoint action runs at 7 and the closing action at 0, each exactly once
					// per fade.
					if (this.fadeTime == 7) {
						this.applyDelayedTransition(this.pendingAction, false);
					} else if (this.fadeTime == 0) {
						this.applyDelayedTransition(this.pendingAction, true);
					}
				}

				if (this.hitFlashTime > 0) {
					// Drops by 4 a tick, so a 70 flash stays positive for 18 ticks.
					this.hitFlashTime -= 4;
				}

				if (this.bannerState != 0) {
					if (this.bannerState == 1) {
						// sliding in
						this.bannerY += this.bannerSpeed;
						// Held at 30 pixels for 30 ticks before sliding out.
						if (this.bannerY >= this.bannerMaxY) {
							this.bannerY = this.bannerMaxY;
							this.bannerState = 2;
							this.bannerPause = 30;
						}
					} else if (this.bannerState == 3) {
						// sliding out
						this.bannerY -= this.bannerSpeed;
						if (this.bannerY <= 0) {
							// The action runs on the tick the banner is fully retracted, then the
							// banner is hidden.
							this.handleAction(this.bannerAction);
							this.bannerState = 0;
						}
					} else if (this.bannerState == 2) {
						// displayed, waiting to dismiss
						this.bannerPause--;
						if (this.bannerPause <= 0) {
							this.bannerState = 3;
						}
					}
				}

				// Cursor animation runs only while placing a ship, aiming, firing, or during the
				// opponent's turn.
				if (this.gameState == STATE_PLAY_OWN || this.gameState == STATE_PLAY_FIRED || this.gameState == STATE_OPPONENT_TURN || this.gameState == STATE_OPPONENT_FIRED || this.gameState == STATE_DEPLOY_ORIENT) {
					this.updateAnimation();
				}

				this.repaint();
				// Waits for the pending paint to finish, so painting and the next tick's updates
				// do not overlap.
				this.serviceRepaints();

				try {
					// One tick every 50 ms plus the time the work takes, roughly 20 ticks a
					// second.
					Thread.sleep(50L);
				} catch (Exception e) {
				}
			}
		} catch (Exception e) {
		}

	}

	// ========================================================================
	//  Animation / movement
	// ========================================================================

	/**
	 * Updates cursor and AI movement animation.  Pressing the arrow keys
	 * starts the animation.  Continues until complete.
	 */
	private void updateAnimation() {
		// The screen centre is where the scroll tries to keep the moving cursor.
		int centerX = this.screenWidth / 2;
		int centerY = this.screenHeight / 2;

		// The computer closes the row gap first, then the column gap, one cell per step. Going
		// from 0,0 to a target at row 2, column 1, the cursor moves down twice and then right once
		// before firing.
		if (this.cursorMoveState == 2 && !this.multiplayer && this.enemyMoveProgress >= 20) {
			// when AI done moving, check if arrived at hunt target
			if (this.targetRow == this.shotSelector.targetRow && this.targetCol == this.shotSelector.targetCol) {
				// On arrival the shot is resolved, and fireAtTarget sets cursorMoveState to 0,
				// which ends the walk.
				this.fireAtTarget();
			} else {
				// take another step toward target
				if (this.targetRow < this.shotSelector.targetRow) {
					this.enemyDeltaY = 5;
					this.enemyDeltaX = 0;
				} else if (this.targetRow > this.shotSelector.targetRow) {
					this.enemyDeltaY = -5;
					this.enemyDeltaX = 0;
				} else if (this.targetCol < this.shotSelector.targetCol) {
					this.enemyDeltaX = 5;
					this.enemyDeltaY = 0;
				} else if (this.targetCol > this.shotSelector.targetCol) {
					this.enemyDeltaX = -5;
					this.enemyDeltaY = 0;
				}

				// Resetting progress to 0 starts a new 20-pixel step, which the block below
				// advances in this same tick.
				this.enemyMoveProgress = 0;
			}
		}

		if (this.cursorMoveState == 1) {
			this.cursorPixelX += this.moveDeltaX;
			this.cursorPixelY += this.moveDeltaY;
			// Only one delta is nonzero, so this adds 5 per tick.
			this.moveDistance += Math.abs(this.moveDeltaX) + Math.abs(this.moveDeltaY);

			// while deploying the view starts scrolling one cell from the edge
			if (this.gameState == STATE_DEPLOY || this.gameState == STATE_DEPLOY_ORIENT) {
				// While deploying, the view starts scrolling once the cursor leaves column or row
				// 0. The cursor then stays one cell in from the top-left edge. Example:
				// cursorPixelX 60 gives boardOffsetX 20 - 60 = -40.
				centerX = this.boardMarginX + 20;
				centerY = this.boardMarginY + 20;
			}

			// The offset is recomputed only while the cursor is at or past the centre line; nearer
			// the origin it keeps its last value.
			if (this.cursorPixelX + this.boardMarginX >= centerX) {
				// The offset keeps the cursor at the screen centre, but the clamp stops the 240
				// pixel board from moving past the right margin. Example: a screen width of 240
				// with cursorPixelX 200 gives -85, which is clamped to -10.
				this.boardOffsetX = -this.cursorPixelX + centerX - this.boardMarginX;
				if (this.boardOffsetX + 240 < this.screenWidth - this.boardMarginX * 2) {
					this.boardOffsetX = -240 + this.screenWidth - this.boardMarginX * 2;
				}
			}

			// The same rule applies to rows against the 280-pixel board height. On a 320-pixel
			// screen, cursorPixelY 260 gives -122, which is clamped to -280 + 320 - 44 = -4.
			if (this.cursorPixelY + this.boardMarginY >= centerY) {
				this.boardOffsetY = -this.cursorPixelY + centerY - this.boardMarginY;
				if (this.boardOffsetY + 280 < this.screenHeight - this.boardMarginY * 2) {
					this.boardOffsetY = -280 + this.screenHeight - this.boardMarginY * 2;
				}
			}

			// After 20 pixels, one cell, the cell index moves, and the pixel position snaps back
			// to cell * 20.
			if (this.moveDistance >= 20) {
				if (this.moveDeltaY > 0) {
					++this.cursorRow;
				} else if (this.moveDeltaY < 0) {
					--this.cursorRow;
				}

				if (this.moveDeltaX > 0) {
					++this.cursorCol;
				} else if (this.moveDeltaX < 0) {
					--this.cursorCol;
				}

				// Each finished cell is sent while aiming, so the opponent's targetRow and
				// targetCol follow this cursor; orientation-screen moves are not sent.
				if (this.multiplayer && this.gameState != STATE_DEPLOY_ORIENT) {
					this.sendCursorPosition();
				}

				this.cursorPixelX = cursorCol * 20;
				this.cursorPixelY = cursorRow * 20;
				// stop at the board edge or when the key is released, else keep moving
				if (moveDeltaX > 0 && cursorCol == 11 || moveDeltaX < 0 && cursorCol == 0 || moveDeltaY > 0 && cursorRow == 13 || moveDeltaY < 0 && cursorRow == 0 || !this.moveKeyHeld) {
					this.cursorMoveState = 0;
				} else {
					this.moveDistance = 0;
				}
			}
			// A player move takes the whole tick, so the opponent cursor is not advanced in the
			// same tick.
			return;
		}

		if (this.cursorMoveState == 2 && !this.multiplayer) {
			this.enemyPixelX += this.enemyDeltaX;
			this.enemyPixelY += this.enemyDeltaY;
			this.enemyMoveProgress += Math.abs(this.enemyDeltaX) + Math.abs(this.enemyDeltaY);

			// The same scroll and clamp as for the player's cursor, applied to the opponent's
			// view.
			if (this.enemyPixelX + this.boardMarginX >= centerX) {
				this.enemyBoardOffsetX = -this.enemyPixelX + centerX - this.boardMarginX;
				if (this.enemyBoardOffsetX + 240 < this.screenWidth - this.boardMarginX * 2) {
					this.enemyBoardOffsetX = -240 + this.screenWidth - this.boardMarginX * 2;
				}
			}

			if (this.enemyPixelY + this.boardMarginY >= centerY) {
				this.enemyBoardOffsetY = -this.enemyPixelY + centerY - this.boardMarginY;
				if (this.enemyBoardOffsetY + 280 < this.screenHeight - this.boardMarginY * 2) {
					this.enemyBoardOffsetY = -280 + this.screenHeight - this.boardMarginY * 2;
				}
			}

			// Progress stays at 20 or more, which the block at the top reads on the next tick as a
			// finished step.
			if (this.enemyMoveProgress >= 20) {
				if (this.enemyDeltaY > 0) {
					++this.targetRow;
				} else if (this.enemyDeltaY < 0) {
					--this.targetRow;
				}

				if (this.enemyDeltaX > 0) {
					++this.targetCol;
				} else if (this.enemyDeltaX < 0) {
					--this.targetCol;
				}

				this.enemyPixelX = this.targetCol * 20;
				this.enemyPixelY = this.targetRow * 20;
			}
		}

	}

	// ========================================================================
	//  Input
	// ========================================================================

	public final void keyPressed(int keyCode) {
		// -6 is handled as the key behind the left-hand label: Menu, No or Ok.
		if (keyCode == -6) {
			if (this.multiplayer) {
				// No on the leave prompt returns to the state that was paused.
				if (this.gameState == STATE_PAUSE) {
					this.gameState = this.previousState;
					return;
				}

				// In intel, the multiplayer left key does nothing: neither the state nor its
				// stored return state changes.
				if (this.gameState != STATE_INTEL) {
					this.previousState = this.gameState;
				}

				// Leaving after a disconnect pays out whatever results were last computed, then
				// returns to the menu.
				if (this.gameState == STATE_DISCONNECTED) {
					this.progress.addMoney(this.moneyEarned);
					this.progress.applyBattleResult(this.rank, this.playerVictoryFlag);

				} else {
					if (this.gameState != STATE_INTEL) {
						this.gameState = STATE_PAUSE;
					}
					return;
				}

			} else {
				// In single player the left key is ignored on the won, lost and results screens;
				// elsewhere it ends the loop and returns to the menu.
				if (this.gameState == STATE_LOST) {
					return;
				}

				if (this.gameState == STATE_WON) {
					return;
				}

				if (this.gameState == STATE_RESULTS) {
					return;
				}

				this.stopThread();
			}

			this.midlet.returnToMenu(false);
			return;
		}


		// -7 is handled as the key behind the right-hand label.
		if (keyCode == -7) {
			if (this.gameState == STATE_INTEL) {
				this.gameState = this.previousState;
				return;
			}

			if (this.gameState == STATE_PLAY_OWN) {
				// Intel opens on the enemy page, remembering the aiming state to return to.
				if (this.hasIntel) {
					this.showEnemyIntel = true;
					this.previousState = this.gameState;
					this.gameState = STATE_INTEL;
				}
				return;
			}

			if (this.gameState == STATE_PAUSE) {
				// Yes on the leave prompt ends the Bluetooth session before returning to the menu.
				this.midlet.bluetooth.disconnect();
				this.midlet.returnToMenu(false);
				return;
			}

			if (this.gameState == STATE_TITLE) {
				// Dismissing the instructions starts deployment with the first ship.
				this.gameState = STATE_DEPLOY;
				this.deployIndex = 0;
				return;
			}

			if (this.gameState != STATE_DEPLOY_ORIENT && this.gameState != STATE_DEPLOY) {
				if (this.gameState == STATE_WAIT) {
					// Acts only once both sides are waiting. The side with startsFirst takes the
					// turn and reports it, and the other device's onRemoteState moves it to the
					// opposite turn.
					if (this.multiplayer && this.opponentState == STATE_WAIT) {
						if (this.startsFirst) {
							this.resetTurnState(1);
							this.gameState = STATE_PLAY_OWN;
							this.opponentState = STATE_OPPONENT_TURN;
							this.sendStateChange(this.gameState);
						} else {
							this.gameState = STATE_OPPONENT_TURN;
							this.opponentState = STATE_PLAY_OWN;
							this.sendStateChange(this.gameState);
						}
						return;
					}

					// In single player, Move Out goes straight to aiming with the cursor at 0,0;
					// in multiplayer, pressing it before the opponent is ready does nothing.
					if (!this.multiplayer) {
						this.resetTurnState(1);
						this.gameState = STATE_PLAY_OWN;
					}
					return;
				}


				// Continue on the won or lost screen shows the results.
				if (this.gameState == STATE_LOST || this.gameState == STATE_WON) {
					this.gameState = STATE_RESULTS;
					return;
				}

				if (this.gameState != STATE_RESULTS) {
					return;
				}

				// Leaving the results pays the money and rank computed when the panel was painted.
				progress.addMoney(moneyEarned);

				progress.applyBattleResult(rank, playerVictoryFlag);

				if (this.multiplayer) {
					this.midlet.bluetooth.disconnect();
				}
				this.midlet.returnToMenu(false);
			} else {

				// The first press hides the description panel and shows the ghost ship for
				// placing.
				if (this.gameState == STATE_DEPLOY) {
					this.gameState = STATE_DEPLOY_ORIENT;
					return;
				}

				// Placement is attempted only where canPlaceShip allows; otherwise the key is
				// ignored.
				if (this.playerFleet.canPlaceShip(this.deployIndex, this.cursorRow, this.cursorCol, this.deployHorizontal)) {

					this.playerFleet.placeShip(this.deployIndex, this.cursorRow, this.cursorCol, this.deployHorizontal);

					// deployIndex 5 is the last of six ships and finishes with action 2; earlier
					// ships use action 1, which advances deployIndex.
					if (this.deployIndex + 1 == 6) {
						this.showBanner("Unit Deployed", 2);
						return;
					}

					this.showBanner("Ship Deployed", 1);
					return;
				}

				return;
			}

		} else {
			// Other keys are ignored on the deploy panel, while waiting, and while a placement
			// banner runs. By precedence, the banner test applies only to the orientation state.
			if (this.gameState == STATE_DEPLOY || this.gameState == STATE_WAIT || this.gameState == STATE_DEPLOY_ORIENT && this.bannerState != 0) {
				return;
			}

			// Keys are matched both by number-key code and by game action, so a keypad and a
			// navigation pad both work.
			int gameAction = this.getGameAction(keyCode);


			if (this.gameState == STATE_INTEL) {
				// 4 / left or 6 / right switches between the enemy and own reports
				if (keyCode == Canvas.KEY_NUM4 || gameAction == Canvas.LEFT || keyCode == Canvas.KEY_NUM6 || gameAction == Canvas.RIGHT) {
					// Left and right both toggle between the two pages.
					this.showEnemyIntel = !this.showEnemyIntel;
					this.repaint();
				}
				return;
			}

			// 2 / up and 8 / down scroll the instructions
			if (this.gameState == STATE_TITLE) {
				if (keyCode == Canvas.KEY_NUM2 || gameAction == Canvas.UP) {
					// Scrolling up stops at the first line.
					if (this.textScrollOffset > 0) {
						--this.textScrollOffset;
					}
					return;
				} else if (keyCode == Canvas.KEY_NUM8 || gameAction == Canvas.DOWN) {
					// Scrolling down is allowed only while the last drawn text reported more lines
					// past the bottom.
					if (this.moreTextAvailable) {
						++this.textScrollOffset;
					}
					return;
				}
				return;
			}


			// Movement and fire work while placing a ship, while aiming, and just after a hit
			// while its action-3 banner still runs, so the player can keep firing without waiting.
			if (this.gameState == STATE_DEPLOY_ORIENT || this.gameState == STATE_PLAY_OWN || this.gameState == STATE_PLAY_FIRED && this.bannerAction == 3) {
				if (keyCode == Canvas.KEY_NUM2 || gameAction == Canvas.UP) {
					// A move starts only when the cursor is idle and not already at that edge.
					if (this.cursorMoveState == 0 && this.cursorRow > 0) {
						this.moveDeltaX = 0;
						this.moveDeltaY = -5;
						this.moveDistance = 0;
						this.cursorMoveState = 1;
						this.moveKeyHeld = true;
					}

				} else if (keyCode == Canvas.KEY_NUM8 || gameAction == Canvas.DOWN) {
					if (this.cursorMoveState == 0 && this.cursorRow < 13) {
						this.moveDeltaX = 0;
						this.moveDeltaY = 5;
						this.moveDistance = 0;
						this.cursorMoveState = 1;
						this.moveKeyHeld = true;
					}

				} else if (keyCode == Canvas.KEY_NUM4 || gameAction == Canvas.LEFT) {
					if (this.cursorMoveState == 0 && this.cursorCol > 0) {
						this.moveDeltaX = -5;
						this.moveDeltaY = 0;
						this.moveDistance = 0;
						this.cursorMoveState = 1;
						this.moveKeyHeld = true;
					}

				} else if (keyCode == Canvas.KEY_NUM6 || gameAction == Canvas.RIGHT) {
					if (this.cursorMoveState == 0 && this.cursorCol < 11) {
						this.moveDeltaX = 5;
						this.moveDeltaY = 0;
						this.moveDistance = 0;
						this.cursorMoveState = 1;
						this.moveKeyHeld = true;
					}

				} else if (keyCode == Canvas.KEY_NUM5 || gameAction == Canvas.FIRE) {
					if (this.gameState == STATE_DEPLOY_ORIENT) {
						// rotate the ship being deployed
						this.deployHorizontal = !this.deployHorizontal;
						return;
					}

					// only fire on cells not yet shot at
					if (this.gameState != STATE_PLAY_OWN && (this.gameState != STATE_PLAY_FIRED || this.bannerAction != 3) || this.enemyFleet.cellAt(this.cursorRow, this.cursorCol) < -2) {
						return;
					}

					this.playerShots++;
					// shoot returns the struck ship's index, or a negative value on a miss.
					int ship = this.enemyFleet.shoot(this.cursorRow, this.cursorCol);

					String message;
					int action;
					if (ship >= 0) {
						this.playerHits++;
						System.out.println("HIT!! Hit a " + BattleshipGrid.shipNames[ship]);
						// A hit shakes the board for 8 repaints and vibrates for 400 ms.
						this.shakeTime = 8;
						this.resources.vibrate(400);

						if (this.enemyFleet.isShipSunk(ship)) {
							this.resources.playSound("explosion");
							System.out.println("Yay! " + BattleshipGrid.shipNames[ship] + " destroyed!!");
							message = BattleshipGrid.shipLabels[ship] + " Destroyed!!";
							action = 3;
						} else {
							this.resources.playSound("hit");
							// A plain hit keeps the turn through action 3, as a sink does.
							message = hitMessages[this.playerFleet.randomBelow(hitMessages.length)];
							action = 3;
						}

					} else {
						if (this.enemyFleet.cellAt(this.cursorRow, this.cursorCol) == -2000) {
							this.resources.playSound("thump");
						} else {
							this.resources.playSound("splash");
						}

						System.out.println("MISS!");
						message = missMessages[this.playerFleet.randomBelow(missMessages.length)];
						// A miss uses action 4, which hands the turn to the opponent through the
						// fade.
						action = 4;
					}

					this.showBanner(message, action);
					// Records the flash position before entering the fired state that draws it.
					this.hitRow = this.cursorRow;
					this.hitCol = this.cursorCol;
					// 70 is the flash start value that paint turns into frame numbers.
					this.hitFlashTime = 70;
					this.gameState = STATE_PLAY_FIRED;
					// In multiplayer, the opponent resolves this shot on its own side when it
					// receives state 5, at the last cursor cell this device sent.
					this.sendStateChange(this.gameState);
					return;

				} else {
					// Any other key stops a held move at the end of the current cell.
					this.moveKeyHeld = false;
				}
			}
		}
	}

	public final void keyReleased(int keyCode) {
		// Stops a move once the current cell is reached.
		this.moveKeyHeld = false;
	}

	/**
	 * Starts a multiplayer game.
	 *
	 * @param startsFirst whether this side takes the first turn
	 * @param beginNow    whether the fleet is placed right away
	 */
	public final void startMultiplayer(boolean startsFirst, boolean beginNow) {
			this.startsFirst = startsFirst;
			// startGame(true) leaves the enemy fleet empty until the opponent's layout arrives.
			this.startGame(true);
			if (beginNow) {
				// autoDeploy also sends this side's layout, since multiplayer is now set.
				this.autoDeploy();
			}
	}


	/**
	 * Called when the connection to the opponent is lost; remembers the
	 * current state and shows the disconnect message.
	 */
	public final void onDisconnect() {
		// Keeps the interrupted state so paint can tell whether the results had already been
		// shown.
		this.previousState = this.gameState;
		System.out.println("@@@####disconnect called, stored prev game state: " + this.previousState);
		// From here, handleAction and applyDelayedTransition do nothing, so pending banners and
		// fades no longer change state.
		this.gameState = STATE_DISCONNECTED;
	}


	// ========================================================================
	//  Multiplayer networking
	// ========================================================================

	private void sendStateChange(int newState) {
		if (!this.multiplayer) {
			return;
		}

		// stateNames is indexed with both the new state and this side's current state for logging.
		System.out.println("\nbtSendStateChange(" + stateNames[newState] + ")");
		System.out.println("      My State=" + stateNames[this.gameState]);
		System.out.println("Opponent State=" + stateNames[this.opponentState]);

		ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
		DataOutputStream dataStream = new DataOutputStream(byteStream);
		try {
			// Message type 1, followed by the state, each written as a 4-byte big-endian int by
			// DataOutputStream.
			dataStream.writeInt(1);
			dataStream.writeInt(newState);
		} catch (Exception e) {
			System.out.println("btSendStateChange: " + e.toString());
		}

		this.sendBytes(byteStream.toByteArray());
	}

	private void sendShipPositions() {
		if (!this.multiplayer) {
			return;
		}

		System.out.println("btSendShipPositions()");
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
		DataOutputStream dataStream = new DataOutputStream(byteStream);
		try {
			// Message type 2, followed by the layout's byte count and then the bytes from
			// toByteArray, which the receiver passes to fromByteArray.
			dataStream.writeInt(2);
			byte[] shipData = this.playerFleet.toByteArray();
			dataStream.writeInt(shipData.length);
			dataStream.write(shipData);
		} catch (Exception e) {
			System.out.println("btSendShipPositions: " + e.toString());
		}

		this.sendBytes(byteStream.toByteArray());
	}

	private void sendCursorPosition() {
		if (!this.multiplayer) {
			return;
		}

		System.out.println("btSendCursorPosition(" + this.cursorRow + "," + this.cursorCol + ")");
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
		DataOutputStream dataStream = new DataOutputStream(byteStream);
		try {
			// Message type 3, followed by row and column as ints; the receiver discards values off
			// the 14 by 12 board.
			dataStream.writeInt(3);
			dataStream.writeInt(this.cursorRow);
			dataStream.writeInt(this.cursorCol);
		} catch (Exception e) {
			System.out.println("btSendCursorPosition: " + e.toString());
		}

		this.sendBytes(byteStream.toByteArray());
	}

	private void sendBytes(byte[] data) {
		if (!this.multiplayer) {
			return;
		}

		// Every outgoing message goes through the application's Bluetooth link.
		this.midlet.bluetooth.sendData(data);
	}

	/**
	 * Parses a message from the opponent: 1 = state change,
	 * 2 = ship positions, 3 = cursor position.
	 */
	public final void onDataReceived(byte[] data) {

		DataInputStream input = new DataInputStream(new ByteArrayInputStream(data));
		// remaining counts unread bytes, so several messages packed into one array are read in
		// turn until it reaches zero.
		int remaining = data.length;

		try {
			while (remaining > 0) {
				int messageType = input.readInt();
				remaining -= 4;
				switch (messageType) {
				case 1: {
					int newState = input.readInt();
					remaining -= 4;
					// States outside 0 to 9 are dropped, but the value's 4 bytes have still been
					// consumed.
					if (newState < 0 || newState >= stateNames.length) {
						break;
					}
					this.onRemoteState(newState);
					break;
				}
				case 2: {
					// Receiving a layout counts as the opponent reaching the waiting state, which
					// Move Out and the first-turn choice depend on.
					this.onRemoteState(STATE_WAIT);
					this.enemyFleet.resetBoard();
					int shipDataLength = input.readInt();
					remaining -= 4;
					// A length beyond the bytes left ends parsing through the catch below.
					if (shipDataLength < 0 || shipDataLength > remaining) {
						throw new IOException("invalid ship data length " + shipDataLength);
					}
					byte[] shipData = new byte[shipDataLength];
					remaining -= input.read(shipData);
					// The opponent's layout replaces the just-cleared enemy board; this side's
					// shots are checked against it.
					this.enemyFleet.fromByteArray(shipData);
					break;
				}
				case 3: {
					int newRow = input.readInt();
					remaining -= 4;
					int newCol = input.readInt();
					remaining -= 4;
					// A cell off the 14-row, 12-column board is ignored.
					if (newRow < 0 || newRow > 13 || newCol < 0 || newCol > 11) {
						break;
					}
					this.targetRow = newRow;
					this.targetCol = newCol;
					// The opponent cursor jumps straight to the reported cell with no animation.
					this.enemyPixelX = this.targetCol * 20;
					this.enemyPixelY = this.targetRow * 20;
					int centerX = this.screenWidth / 2;
					int centerY = this.screenHeight / 2;
					if (this.enemyPixelX + this.boardMarginX >= centerX) {
						this.enemyBoardOffsetX = -this.enemyPixelX + centerX - this.boardMarginX;
						if (this.enemyBoardOffsetX + 240 < this.screenWidth - this.boardMarginX * 2) {
							this.enemyBoardOffsetX = -240 + this.screenWidth - this.boardMarginX * 2;
						}
					}

					if (this.enemyPixelY + this.boardMarginY >= centerY) {
						this.enemyBoardOffsetY = -this.enemyPixelY + centerY - this.boardMarginY;
						if (this.enemyBoardOffsetY + 280 < this.screenHeight - this.boardMarginY * 2) {
							this.enemyBoardOffsetY = -280 + this.screenHeight - this.boardMarginY * 2;
						}
					}

					// Near the origin the view is reset to unscrolled, since a single message can
					// move the cursor back toward 0,0.
					if (this.enemyPixelX < centerX) {
						this.enemyBoardOffsetX = 0;
					}

					if (this.enemyPixelY < centerY) {
						this.enemyBoardOffsetY = 0;
					}
					break;
				}
				default:
					break;
				}
			}

		} catch (Exception e) {
			System.out.println("btGotData: " + e.toString());
		}
	}

	/**
	 * Handles state-change messages from the opponent's device.
	 *
	 * While waiting after deployment, the opponent taking its turn or
	 * handing it over decides which side plays. When the opponent has
	 * fired, the shot is resolved on the player's fleet.
	 */
	private void onRemoteState(int newState) {
		// Stored before the checks below, which compare against the new value.
		this.opponentState = newState;
		System.out.println("\nbtGotStateChange(" + stateNames[newState] + ")");
		// The leave prompt, the intel view and the end screens are states past 9 with no name.
		System.out.println("      My State=" + (this.gameState < stateNames.length ? stateNames[this.gameState] : Integer.toString(this.gameState)));
		System.out.println("Opponent State=" + stateNames[this.opponentState]);
		// While this side waits, the opponent's PLAY_OWN means it shoots first, and its
		// OPPONENT_TURN means it handed the first turn over.
		if (this.gameState == STATE_WAIT) {
			if (this.opponentState == STATE_PLAY_OWN) {
				this.gameState = STATE_OPPONENT_TURN;
			} else if (this.opponentState == STATE_OPPONENT_TURN) {
				this.gameState = STATE_PLAY_OWN;
			}
		}

		// PLAY_FIRED means the opponent pressed fire; the shot lands at the last cell it sent.
		if (this.opponentState == STATE_PLAY_FIRED) {
			this.fireAtTarget();
		}
	}

	/**
	 * Fires the opponent's shot at the current target cell of the player's fleet.
	 */
	private void fireAtTarget() {
		System.out.println("Target Locked");
		// Stops the computer's cursor walk so updateAnimation does not fire again.
		this.cursorMoveState = 0;
		++this.enemyShots;
		String message;
		int action;
		int ship;
		// if the shot hits a ship
		if ((ship = this.playerFleet.shoot(this.targetRow, this.targetCol)) >= 0) {
			System.out.println("+ Hit Ship!!!");
			this.enemyHits++;
			this.shakeTime = 8;
			this.resources.vibrate(400);
			if (this.playerFleet.isShipSunk(ship)) {
				System.out.println("+ Destroyed " + BattleshipGrid.shipLabels[ship]);
				// After a sink the targeter is reset, so the computer starts a fresh search.
				this.shotSelector.reset();

				this.resources.playSound("explosion");
				// The helicopter type gets the Unit wording; every hit outcome continues with
				// action 5.
				if (ship == BattleshipGrid.CHOPPER) {
					message = "Unit Destroyed!!";
					action = 5;
				} else {
					message = "Ship Destroyed!!";
					action = 5;
				}
			} else {
				this.resources.playSound("hit");
				message = "Ship Hit!!";
				action = 5;
			}
		} else {
			System.out.println("+ Missed");
			if (this.playerFleet.cellAt(this.targetRow, this.targetCol) == -2000) {
				this.resources.playSound("thump");
			} else {
				this.resources.playSound("splash");
			}

			// Action 5 leaves the turn with the opponent, so with fixedSetup set a miss lets the
			// same side shoot again. Action 6 fades back to the player's turn.
			if (this.fixedSetup) {
				message = "Enemy Missed";
				action = 5;
			} else {
				message = "Enemy Missed";
				action = 6;
			}
		}

		// hitRow, hitCol and hitFlashTime drive the flash in paint, and STATE_OPPONENT_FIRED keeps
		// the player's board shown during it.
		this.showBanner(message, action);
		this.hitRow = this.targetRow;
		this.hitCol = this.targetCol;
		this.hitFlashTime = 70;
		this.gameState = STATE_OPPONENT_FIRED;
	}

	public final void startThread() {
		// A second call while the loop thread is set starts nothing.
		if (this.gameThread == null) {
			this.gameThread = new Thread(this);
			this.gameThread.start();
		}

	}

	private void stopThread() {
		// The running loop sees the change on its next check and ends.
		this.gameThread = null;
	}

	public final void showNotify() {
		// The loop runs only while the canvas is visible; showing it starts a new thread when none
		// is set.
		this.startThread();
	}

	public final void hideNotify() {
		// Hiding the canvas ends the loop, and showNotify starts a fresh thread later.
		this.stopThread();
	}

}
