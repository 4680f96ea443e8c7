import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * This class defines the Main Menu screen of the game.
 *
 */
public final class PetMenuCanvas extends Canvas implements Runnable {
	/** A reference to the main Java ME midlet application */
	private MobilePet midlet = null;
	/** A reference to the game's resources */
	private GameContext resources = null;
	/** A reference to the main player */
	private Pet player = null;

	/** This stores the menu title image */
	private Image titleImage = null;
	/** This stores the game panel screen background image */
	private Image panelImage = null;
	/** The image used to create the menu background */
   private Image backgroundImage = null;
	/** This indicates the currently selected menu option */
	private int selectedIndex = 0;
	/** The menu option names; their positions are used by activateSelected() */
   private String[] menuItems = {"Major's Stats", "Mine Sweeper",
   		   							  "Battleships", "Desert Rescue",
   		   							  "Logistics", "Sound: On", "Help", "Exit" };
	/** This indicates whether a message should be displayed to the player */
   private boolean showingMessage = false;
   /** This stores the message to display if the message screen is active */
   private String message = "";
   /** This indicates whether player Soldier is under attack */
   private boolean underAttack = false;

	/** The constant representing the main menu state type */
   public static int STATE_MENU = 0;
   /** The constant representing the loading state */
	public static int STATE_LOADING = 1;
   /** The current state of the player; defaults to the main menu state */
   public int state = PetMenuCanvas.STATE_MENU;
	private Image timerImage;

   /** This stores the thread controlling this game screen */
   public Thread thread = null;

   /**
    * Creates a new game event handler for the state associated with this class.
    *
    * @param midlet A reference to the main Java ME midlet application
    */
   public PetMenuCanvas(MobilePet midlet, Pet player, GameContext res)
   {
      // Sets the context of this instance
      setFullScreenMode(true);
      this.midlet = midlet;
      this.resources = res;
      this.player = player;

      // Check the current sound status and update the menu item accordingly
      if (resources.soundEnabled) {
         // Only 33 and 66 have their own labels; any other value while sound is enabled shows as
         // loud.
         if (resources.soundVolume == 33)
         	menuItems[5] = "Sound: On (quiet)";
         else if (resources.soundVolume == 66)
         	menuItems[5] = "Sound: On (medium)";
         else menuItems[5] = "Sound: On (loud)";
      } else {
      	menuItems[5] = "Sound: Off";
      }
   }

    /**
     * Lazily initializes the resources needed by the game screen.
     */
    public final void loadResources()
    {
        // Log this debugging message if necessary
        if (resources.debugLog) resources.log("PetMenuCanvas.loadResources()", true);

        // Initializes and loads the title image
        titleImage = GameContext.loadImage("/menu_title.png");
        backgroundImage = GameContext.loadImage("/default_bg.jpg");
        // Loads the game panel background image into memory
        panelImage = GameContext.loadImage("/game_panel.png");

        timerImage = GameContext.loadImage("/timer/0.png");

        // Log this debugging message if necessary
        if (resources.debugLog) resources.log("PetMenuCanvas.loadResources(): Resources loaded", true);
    }

    /**
     * De-initializes the heavy resources used by the game screen.
     */
    public final void purgeResources()
    {
        // Log this debugging message if necessary
        if (resources.debugLog) resources.log("PetMenuCanvas.purgeResources()", true);

        // Removes the reference to the screen thread
        thread = null;

        // Unloads the main image resources
        panelImage = null;
        // isResourcesPurged() tests titleImage, so nulling it is what marks the resources as
        // unloaded.
        titleImage = null;
        backgroundImage = null;
        timerImage = null;

        // Tells the garbage collector to clean-up resources if needed
        if (resources.collectGarbage) System.gc();

        // Log this debugging message if necessary
        if (resources.debugLog) resources.log("PetMenuCanvas.purgeResources(): Resources purged", true);
    }

    /**
    * Indicates whether this state's resources have already been loaded.
    *
    * @return true if the resources aren't loaded; false if they are
    */
   public final boolean isResourcesPurged()
   {
		// Checks whether the title image is still in memory
		if (titleImage == null) return true;

   	// Otherwise, the resources are assumed to be loaded
		return false;
   }

   /**
	 * Called by the runtime to paint this game state's graphics context.
	 *
	 * @param g The graphics context to draw to
	 */
	public final void paint(Graphics g)
	{
		int x, y;

		// Checks if the Game is in the main menu state
		if (state == STATE_MENU) {
			// Draws the menu background if it is loaded
			if (backgroundImage != null)
				g.drawImage(backgroundImage, 0, 0, Graphics.TOP|Graphics.LEFT);

			// Calculates the top-left corner to start the background image
			x = (getWidth() - resources.panelImage.getWidth()) / 2;
			y = (getHeight() - resources.panelImage.getHeight()) / 2;

			g.drawImage(resources.panelImage, x, y, Graphics.TOP|Graphics.LEFT);

			// titleImage is used without a null check, so loadResources() must run before the menu
			// state is painted.
			x = (getWidth() - titleImage.getWidth()) / 2;
			// The title is centred on the panel's top edge and kept at least 2 pixels from the top
			// before the 5-pixel lift. For example, a panel top at 10 and a 40-pixel title give
			// -10, clamped to 2 and drawn at -3.
			int titleY = y - (titleImage.getHeight() / 2);
			if (titleY < 2)
				titleY = 2;
			g.drawImage(titleImage, x, titleY - 5, Graphics.TOP|Graphics.LEFT);

			// The menu starts below the unclamped title position
			y = y + (titleImage.getHeight()/2) + 6;

			// Render the menu options
			for (int i=0; i<menuItems.length; i++) {
				// If this is the currently selected menu item, render it to
				// acknowledge the user's changes
				if (selectedIndex == i) {
					// The selected item uses statusFont and sits 4 pixels higher than the other
					// rows.
					resources.statusFont.drawString(g, menuItems[i],
							(getWidth() - resources.statusFont.stringWidth(menuItems[i])) / 2, y-4);
				} else {
					resources.textFont.drawString(g, menuItems[i],
									(getWidth() - resources.textFont.stringWidth(menuItems[i])) / 2, y);
				}
				// Rows are a fixed 17 pixels apart, so the 8 items take 136 pixels below the
				// title.
				y = y + 17;
			}

			if (!showingMessage) {
				resources.drawRightText(g, this, "Select");
				resources.drawLeftText(g, this, "Show Major");
			} else {
				// This uses the panel image from loadResources(), unlike the menu panel above,
				// which comes from resources.
				x = (getWidth() - panelImage.getWidth()) / 2;
				y = (getHeight() - panelImage.getHeight()) / 2;

				g.drawImage(panelImage, x, y, Graphics.TOP|Graphics.LEFT);

				// Text wraps at 130 pixels and is centred vertically at lineHeight + 3 per line.
				// For example, 5 lines of height 12 take 75 pixels, so on a 320-pixel screen they
				// start at y = 122.
				String[] lines = StringUtil.split("\n", resources.textFont.wrap(message, 130));
				y = (getHeight() - (lines.length *
						(resources.textFont.lineHeight + 3))) / 2;
				for (int i=0; i<lines.length; i++) {
					resources.textFont.drawString(g, lines[i], (getWidth() - resources.textFont.stringWidth(lines[i])) / 2, y);
					y = y + resources.textFont.lineHeight + 3;
				}
			}
		} else if (state == STATE_LOADING) {
			g.setColor(0xFFFFFF);
			g.fillRect(0, 0, getWidth(), getHeight());
			// Anchor 3 is HCENTER|VCENTER, so the timer image is centred on the screen.
			g.drawImage(timerImage, getWidth()/2, getHeight()/2, Graphics.HCENTER | Graphics.VCENTER);
		}
	}

	private void activateSelected()
	{
		// The case numbers are positions in menuItems; reordering that array needs matching
		// changes here and in the label updates for index 5.
		switch (selectedIndex)
		{
         // Shows the player's current Soldier stats
			case 0: state = STATE_LOADING; midlet.showArmoury();
               break;

			// Shows the Minesweeper training option
			case 1: if (!player.hasGender()) {
   						// Returning here leaves the state unchanged, so the menu stays up with the
   						// message overlay until any key dismisses it.
   						showingMessage = true;
	   					message = "You will need to name your Soldier before going to battle. To do this select " +
	   								"'Show Havoc' and enter his name.\n\nPress Any Key";
   						return;
   					}

					state = STATE_LOADING; midlet.showMinesweeper();
               break;

			// Shows the Multiplayer menu screen
			case 2: if (!player.hasGender()) {
   						showingMessage = true;
	   					message = "You will need to name your Soldier before going to battle. To do this select " +
	   								"'Show Havoc' and enter his name.\n\nPress Any Key";
   						return;
   					}

   					state = STATE_LOADING; midlet.openMultiplayer();
               break;

         // Shows the Desert Rescue option
         case 3: if (!player.hasGender()) {
   						showingMessage = true;
	   					message = "You will need to name your Soldier before going to battle. To do this select " +
	   								"'Show Havoc' and enter his name.\n\nPress Any Key";
   						return;
   					}

   					state = STATE_LOADING; midlet.showRescue();
               break;

			// Shows the Shopping menu screen
			case 4: if (!player.hasGender()) {
   						showingMessage = true;
	   					message = "You'll need to name your Soldier before you can buy weaponry. To do this " +
	   								"select 'Show Havoc' and enter his name.\n\nPress Any Key";
   						return;
   					}

   					state = STATE_LOADING; midlet.showShop();
               break;

			// Cycles the sound through quiet, medium, loud and off
			case 5: if (resources.soundEnabled) {
							// Quiet becomes medium
							if (resources.soundVolume == 33) resources.soundVolume = 66;
							// Medium becomes loud
							else if (resources.soundVolume == 66) resources.soundVolume = 100;
							// Otherwise, mutes the sound
							else resources.soundEnabled = false;
						} else {
							// Unmutes the sound
							resources.soundEnabled = true;
							// Unmuting always restarts at quiet, so the cycle runs 33, 66, 100,
							// then off.
							resources.soundVolume = 33;
						}

						// Check the current sound status and update the menu item accordingly
            	   if (resources.soundEnabled) {
                  	// This mapping must match the one in the constructor. Any enabled value other
                  	// than 33 or 66 is labelled loud.
                  	if (resources.soundVolume == 33)
                  		menuItems[5] = "Sound: On (quiet)";
                  	else if (resources.soundVolume == 66)
                  		menuItems[5] = "Sound: On (medium)";
                  	else menuItems[5] = "Sound: On (loud)";
            	   } else {
            	   	menuItems[5] = "Sound: Off";
            	   }

						// Enables and disables the sound
						resources.soundPlayer.useVolume = resources.soundEnabled;
						// The volume is set even when muted; useVolume carries the on/off choice.
						resources.soundPlayer.setVolume(resources.soundVolume);
						break;

         // Shows the Help screen on how to play the game
         case 6: state = STATE_LOADING; midlet.showHelp();
               break;

			// If Exit is pressed, issue the MIDlet destroyed method
			case 7:
				state = STATE_LOADING; midlet.shutdown();
		}
	}

	/**
    * Called by the main system thread to handle key events.
    *
    */
   public final void keyReleased(int keyCode) {}

   /**
    * Called by the main system thread to handle key events.
    *
    */
   public final void keyPressed(int keyCode)
   {
		// Checks if the user is currently viewing a message
		if (showingMessage) {
			// Removes the message text overlay and returns to standard game menu
			showingMessage = false;

			// Forces the menu to redraw
			repaint();

			// Switches to the play screen once if a Soldier is under attack
			if (underAttack) {
				// The flag is cleared first so the play screen is opened only once per attack.
				underAttack = false;
   			midlet.showDefence();
			}
			// Returning stops the dismissing key from also moving the selection or activating an
			// item.
			return;
		}

      // Left soft key pressed
      if ( (!resources.useAltControls && keyCode == -6) ||
      		(resources.useAltControls && (keyCode == -21 || keyCode == 21)) ) {
         // The left soft key is -6 normally, or -21 or 21 with the alternate controls.
         state = STATE_LOADING; midlet.showPetScreen();
         return;
      }
      // Right soft key selects the currently selected menu option
      else if ((!resources.useAltControls && keyCode == -7) ||
      					(resources.useAltControls && (keyCode == -22 || keyCode == 22))) {
			activateSelected();
			return;
      } else {
      	// Arrow and fire keys go through game actions, so the device decides which key codes
      	// count.
      	int action = this.getGameAction(keyCode);

      	if (action == Canvas.UP) {
      		// Moving up from the first item wraps to the last: 0 becomes 8 - 1 = 7 (Exit).
      		selectedIndex = (selectedIndex == 0 ? menuItems.length : selectedIndex) - 1;
      	} else if (action == Canvas.DOWN) {
         	// Moving down from the last item (7) wraps back to 0.
         	selectedIndex = selectedIndex == menuItems.length - 1 ? 0 : selectedIndex + 1;
      	} else if (action == Canvas.FIRE) {
				activateSelected();
      	}

			if (keyCode == Canvas.KEY_STAR && underAttack) {
				underAttack = false;
				System.out.println("display defense game");
			}
      }
      // Forces the client back into a thread and screen rendering mode
		if (thread == null) startThread();
   }

    /**
     * Creates and starts the menu refresh thread if it isn't running.
     *
     */
    private void startThread()
    {
        if (thread == null)
        {
            // Starting the thread also resets the state, so a screen left in STATE_LOADING shows
            // the menu again when it returns.
            thread = new Thread(this);
            thread.start();

				// Resets the temporary visualization state to normal
				state = STATE_MENU;
        }
    }

    /**
     * Stops and removes the thread.
     *
     */
    private void stopThread()
    {
        // Clearing the reference is the only stop signal; run() notices it after at most one more
        // repaint and sleep.
        thread = null;
    }

	/**
	 * The method to execute the thread event loop.
	 *
	 */
	public final void run()
	{
		// Any exception ends the refresh loop silently.
		try {
			// If a Soldier is under attack, disable the attack and display a message
			if (player.hasGender() && player.isUnderAttack()) {
				player.setAttackPossible(false);
				showingMessage = true;
				underAttack = true;
				message = "YOU ARE UNDER ATTACK\n\n Press any key";
			}

			// The loop runs only while the thread field still points at this thread. Clearing it
			// in stopThread() or purgeResources(), or replacing it, ends this loop after its
			// current pass.
			Thread currentThread = Thread.currentThread();

			// Only refresh the menu while this is the active thread
			while (thread == currentThread)
			{
			   // Updates the game menu screen
				repaint();
				// serviceRepaints() waits for the paint to finish. With the 50 ms sleep, this
				// gives at most about 20 refreshes per second.
				serviceRepaints();

				// Let the event handlers run without disruption
				try { Thread.sleep(50); }
				catch (Exception e) {}
			}
		} catch (Exception e) {}
	}

    /**
     * Called by the main system thread when showing this screen while switching
     * between different game states.
     *
     */
    public final void showNotify()
    {
        // The refresh thread lives only while the screen is visible.
        startThread();
    }

    /**
     * Called by the main system thread when hiding this screen while switching
     * between different game states.
     *
     */
    public final void hideNotify()
    {
        stopThread();
    }
}
