/*
 * Runs a full-screen help screen with a main topic list, a two-item Battleships submenu,
 * scrollable pages of wrapped text, and Yes/No dialogs for resetting or hibernating the pet.
 * keyPressed changes only the state fields (section, selectedIndex, the
 * showing/resetting/hibernating flags and scrollOffset), and paint redraws everything from those
 * fields. A thread started in showNotify calls repaint about every 50 ms until hideNotify clears
 * repaintThread, so key changes appear on the next frame. loadResources must run before the canvas
 * is shown, because paint uses titleImage and arrowsImage without null checks.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class HelpCanvas extends Canvas implements Runnable
{

    /**
     * Used to leave help through returnToMenu(true) and to pause the game after hibernation is
     * confirmed.
     */
    private MobilePet midlet = null;

    /**
     * Supplies the shared menu panel image, the fonts, the soft-key label drawing, and the
     * debugLog, collectGarbage and useAltControls flags.
     */
    private GameContext shared = null;
    /**
     * The pet that is reset when the reset dialog is confirmed.
     */
    private Pet pet = null;

    /**
     * The four images below belong to this canvas and are set or cleared together by loadResources
     * and purgeResources; panelImage is drawn only behind dialogs, while the menu panel comes from
     * shared.
     */
    private Image titleImage = null;
    private Image panelImage = null;
    private Image arrowsImage = null;
    private Image bgImage = null;

    /**
     * True once pet.reset() has run and the "has been reset" message is up; it stays set until the
     * right soft key (OK) is pressed, and the left soft key does nothing while it is set.
     */
    private boolean resetting = false;
    /**
     * True after Yes in the hibernate dialog; the right soft key (Exit) then calls
     * midlet.pauseGame(), and the left soft key clears it along with the dialog.
     */
    private boolean hibernating = false;
	
	/**
	 * While either dialog flag is set, the dialog is drawn over the menu and only the two soft
	 * keys are handled.
	 */
	private boolean showingReset = false;
	private boolean showingHibernate = false;
	/**
	 * True while a topic's text page is shown instead of the list; it is opened only by selectItem
	 * and closed by the left soft key.
	 */
	private boolean showingDetail = false;

    /**
     * Index of the first wrapped line drawn on a detail page; selectItem sets it to 0 and the UP
     * action keeps it at 0 or above.
     */
    private int scrollOffset = 0;
    /**
     * Written by paint and read by the DOWN action, so a page scrolls down only if the last frame
     * had to stop drawing before the end of the text.
     */
    private boolean hasMoreText = false;
    /**
     * 0 is the main help menu and 1 is the Battleships submenu. selectedIndex indexes
     * mainMenuItems or battleshipsMenuItems to match.
     */
    private int section = 0;
    /**
     * Shown when section is 1; backing out of this submenu returns to the main list with
     * Battleships (index 3) selected.
     */
    private String[] battleshipsMenuItems = new String[]{"How To Play", "About Multiplayer"};
    /**
     * Entries line up by index with battleshipsMenuItems.
     */
    private String[] battleshipsDetails = new String[]{
 	"How To Play\n" +
	"\n" +
	"This game effects Rank, Leadership and Strength.\n\n" +
        "Battleships is a game of skill and cunning. It is your mission to destroy your opponent’s fleet of ships before they can do the same to yours. Before play begins, each player arranges their fleet on the battle map, which takes the form of a grid. Each ship occupies a number of squares on the grid, the number of squares it takes up is determined by the type of the ship. The ships cannot overlap and the type and number of ships are the same for each player.\n" +
        "\n" +
        "After each player has positioned their ships the game proceeds in a number of rounds. In each round each player has a turn, during a turn the player targets a square on the battle map using the joystick or the 2, 4, 6, 8 keys and pressing fire or 5 to attack. If a ship occupies that square then it takes a hit and is highlighted in red. The player is then given another go and once all the squares of a ship have been hit it will be sunk. When it is your turn the number of ships you have destroyed or shots fired is visible at the top of the screen. If a player misses a ship on his turn then it is the other player’s turn and you will see their crosshair as they take their shot. Once all of one player’s ships have been sunk the game ends and the other player wins.\n" +
        "There are three game modes available:\n" +
        "\n" +
        "-Manual Setup\n" +
        "Select this to start a 1-player game against a computer-controlled opponent. In a normal game you deploy your ships manually before you start. Ships are deployed one at a time, from the largest to the smallest. You will be shown the ship you are about to deploy with some background information. Select the ‘deploy’ button to position it.\n" +
        "Once you have selected deploy you are taken to the battle area, use the joystick or keys 2, 4, 6 and 8 to move the ship around and press the joystick or the 5 button to rotate the ship, when you are happy with the positioning of the ship hit ‘ok’ to deploy it. If the ship is red then you cannot deploy it in that position, if the ship is green then it is ok to deploy it there.\n" +
        "There are 5 ships and a helicopter to deploy in total. The ships have to be deployed on water and the helicopter has to be deployed on land. The ships cannot overlap.\n" +
	"\n" +
        "-Auto Setup\n" +
        "If you want to jump straight into the game without having to deploy the ships yourself select ‘Auto Setup’. The computer will deploy the ships randomly on the battle map for you and you will be able to begin playing immediately.\n" +
        "\n" +
        "-Multiplayer\n" +
        "Battleships also allows you to play against other human players via Bluetooth. This is only supported by the following handsets:\n" +
        "\n" +
        "Sony Ericsson K750, D750, W800, K600, V600, W550, W900, K800, K610\n" +
        "\n" +
        "Nokia 3230, 3250, 6260, 6600, 6620, 6630, 6670, 6680, 6681, 6682, 7610, N70\n" +
        "\n" +
        "Press back and select “About Multiplayer” to view more detailed information.\n" +
        "\n" +
        "If you have bought the Joint Network Management System from the Logistics, you will be given Intel on the the enemy's fleet status at all times (Look for the “Intel.” label in the bottom right and press the right soft key to access it). Remember, the outcome of both single play and multiplayer games will effect your soldiers' stats.",

	"About Multiplayer\n" +
        "\n" +
        "-Start a Game\n" +
        "Select this if you want to host a Bluetooth multiplayer game. Once you have selected this option you will be asked to wait for other players to join your game.\n" +
        "\n" +
        "-Connect to a Game\n" +
        "Select this to join a Bluetooth multiplayer game if your opponent has selected ‘Start a Game’. You will be shown a list of available Bluetooth handsets in range, you will need to select the name of the phone that is hosting the game.\n" +
        "\n" +
        "Once the phones are connected you will be asked if you want to deploy your ships manually or if you want the computer to deploy them for you. Select ‘Deploy Manually’ to deploy them yourself or ‘Instant Action’ for the computer to do it. The user who has started the game on their phone has the first turn.\n" +
        "\n" +
        "-Troubleshooting\n" +
        "If you are having trouble make sure that your handset’s Bluetooth is switched on, and set to discoverable (see your handset instructions for more details on this) If there problems while you are playing make sure that you are within suitable range of the opponent or try reversing roles i.e. if you were joining your opponent’s game, try hosting and have your opponent join you instead."
    };

    /**
     * Row highlighted in the current list; it wraps at both ends of that list and also picks the
     * text shown on a detail page.
     */
    public int selectedIndex = 0;
    /**
     * selectItem matches Reset, Hibernate and Battleships by their text, so renaming those entries
     * changes what selecting them does.
     */
    private String[] mainMenuItems = new String[]{"About Your Soldier", "Major's Stats", "Mine Sweeper", "Battleships", "Desert Rescue", "HQ Assault", "Logistics", "Hibernate", "Reset"};
    /**
     * Lines up by index with the first seven entries of mainMenuItems; Hibernate and Reset
     * (indices 7 and 8) open dialogs in selectItem and are never used to index this array.
     */
    private String[] menuDetails = new String[]{
        "About Your Soldier\n" +
        "\n" +
        "Major havoc is the mother of all mobile pets! Your actions have a direct affect on your pet, do well and it will, do badly or neglect your pet and it will suffer. Find the right balance and your pet will reward you and live for a long time.\n" +
        "\n" +
        "On startup you will need to give your soldier a name. See your pet mature into an adult and through to old age. The better you look after your soldier the higher rank it will get to.\n" +
        "\n" +
        "Your soldier will face a number of battle scenarios, from mine defusal to defending against enemy invasions. Your skill determines how your soldier is affected by playing these mini-games, the better you perform in the game the more effective that action will be. Games also earn you points that you can spend on buying items in the Logistics area, different items will affect your soldier in different ways.\n",

        "Major's Stats\n" +
        "\n" +
        "The Major’s Stats screen gives you your soldier's status at any time. Each of the statistics - Rank, Readiness, Strength, Leadership and Morale are affected by a mini-game or item from Logistics. You can also access your Armoury from the Major’s Stats screen which stores items you have bought from Logistics for later use.",

        "Mine Sweeper\n" +
        "\n" +
        "This game affects Readiness, Morale and Strength.\n" +
        "\n" +
        "Guide your squad to the exit point near the top using the direction keys for 2, 4, 6, 8.The game screen consists of a rectangular field of squares. Each square can be cleared, or uncovered by moving your disposal team onto it. If you move onto a square that contains a mine, you lose a squad. If the square does not contain a mine, one of two things can happen: (1) A number appears indicating the number of adjacent (including diagonally-adjacent) squares containing mines, or (2) No number appears; in which case the game automatically clears those squares adjacent to the empty square (since they cannot contain mines). The game is won when you safely guide your squad to the exit point. You can optionally mark any square believed to contain a mine with a flag. Press Fire or 5 to display the flag options and press the corresponding number to flag that square.\n" +
        "\n" +
        "Buying Bomb Defusal Robots from Logistics will ensure the safety of a squad. Losing a robot in Mine Sweeper means they will be lost from your armoury too. Try to finish the game as fast as possible to gain more points and money.\n",

        "Battleships\n" +
        "\n",

        "Desert Rescue\n" + "\n" +
        "This game effects Rank, Leadership and Morale.\n" +
        "\n" +
        "To rotate your helicopter press left and right on the direction pad. To fly forwards press up and to go backwards press down. To fire click center control pad button.\n" +
 	"You have a limited fuel supply, and to rescue each of your troops you have to hover over them for a moment to begin your descent. The arrows that appear around the edge of the screen point to the location of the troop.\n" +
        "Once you begin the descent you need to reach the ground whilst avoiding enemy fire. You can take a certain number of hits, represented by the shields in the top left hand corner of the screen, once these are gone your helicopter will be destroyed. You receive an extra shield each time you pick up one of your troops - the maximum number you can have depends on which chopper you're flying.\n" +
        "Once you've picked up the trooper you need to get back to the top of the screen without being destroyed to successfully rescue him. Watch out for tanks, which you can destroy by shooting at them, but which will also try to destroy you!\n",

	"HQ Assault\n" +
	"\n" +
	"This game effects Readiness, Leadership and Strength.\n" +
	"\n" +
	"This is a game that cannot be accessed from the main menu. At any random moment you may be prompted to defend your HQ from invading enemy forces. Use the direction keys to move your turret, press fire to shoot the enemy paratroopers before they land on your HQ. Some take more than one hit to kill. Your soldier's Strength will determine how many bullets your turret can fire.\n" +
	"\n" +
	"If you purchased an Artillery Shell from Logistics, you will have it with you in any HQ Assault you encounter. Press Down to fire the Artillery Shell and destroy all enemy Paratroopers on the screen.",

        "Logistics\n" +
        "\n" +
        "The money you earn from playing the mini-games can be spent on items in the Logistics. Check out the description of each item to see what they will do for your Soldier.\n" +
        "\n" +
        "Items are stored in your Armoury (accessed from the Major Stats screen) for use later and some take immediate effect within the games.\n",
    };
    /**
     * Acts as a token for run: the loop continues only while this field still refers to the thread
     * running it.
     */
    public Thread repaintThread = null;

    /**
     * Only switches to full-screen mode and stores references; images are loaded later by
     * loadResources.
     */
    public HelpCanvas(MobilePet midlet, Pet pet, GameContext shared)
    {
        super();
        this.setFullScreenMode(true);
        this.midlet = midlet;
        this.shared = shared;
        this.pet = pet;
    }

    /**
     * Loads the four images from the application's resources; bgImage is the only one paint can do
     * without.
     */
    public final void loadResources()
    {
        if (shared.debugLog)
        {
            shared.log("PetHelpCanvas.loadResources()", true);
        }
        titleImage = GameContext.loadImage("/help_title.png");
        panelImage = GameContext.loadImage("/game_panel.png");
        arrowsImage = GameContext.loadImage("/arrows_vert.png");
        bgImage = GameContext.loadImage("/default_bg.jpg");
        if (shared.debugLog)
        {
            shared.log("PetHelpCanvas.loadResources(): Resources loaded", true);
        }
    }

    /**
     * Drops the image references so they can be reclaimed; the explicit System.gc() happens only
     * when shared.collectGarbage is set.
     */
    public final void purgeResources()
    {
        if (shared.debugLog)
        {
            shared.log("PetHelpCanvas.purgeResources()", true);
        }
        titleImage = null;
        panelImage = null;
        arrowsImage = null;
        bgImage = null;
        if (shared.collectGarbage)
        {
            System.gc();
        }
        if (shared.debugLog)
        {
            shared.log("PetHelpCanvas.purgeResources(): Resources purged.", true);
        }
    }

    /**
     * titleImage alone serves as the marker because loadResources and purgeResources set or clear
     * all four images together.
     */
    public final boolean isPurged()
    {
        return (titleImage == null);
    }

    /**
     * Draws in layers: background, shared panel, title, then either the detail page or a menu
     * list, and finally a dialog or the normal soft-key labels on top.
     */
    public final void paint(Graphics g)
    {

        // Clear canvas
        g.setColor(0x000000);
        // The black fill covers any area that bgImage does not, including the whole screen when
        // bgImage is null.
        g.fillRect(0, 0, getWidth(), getHeight());
        if (bgImage != null)
        {
            g.drawImage(bgImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        // Centers the shared panel; for example, a 176x208 screen and a 150x180 panel give startX
        // 13 and startY 14.
        int startX = (getWidth() - shared.panelImage.getWidth()) / 2;
        int startY = (getHeight() - shared.panelImage.getHeight()) / 2;
        g.drawImage(shared.panelImage, startX, startY, Graphics.TOP | Graphics.LEFT);

        // Draw title
        int y = startY - (titleImage.getHeight() / 2);
        // The title straddles the panel's top edge by half its height; the clamp to 2 keeps it on
        // screen when the panel is near the top.
        if (y < 2)
        {
            y = 2;
        }
        g.drawImage(titleImage, (getWidth() - titleImage.getWidth()) / 2, y, Graphics.TOP | Graphics.LEFT);
        if (showingDetail)
        {
            if (section == 0)
            {
                // Text starts 10 px below the lower half of the title, so the title and the page
                // do not overlap.
                y = startY + (titleImage.getHeight() / 2) + 10;
                String text = menuDetails[selectedIndex];
                // Wrapping to the panel width minus 30 leaves a 15 px margin on each side,
                // matching the x position startX + 15.
                text = shared.textFont.wrap(text, shared.panelImage.getWidth() - 30);
                String[] lines = StringUtil.split("\n", text);
                hasMoreText = false;
                for (int i = 0; i < lines.length; i++)
                {
                    // Lines before scrollOffset are skipped rather than drawn off-screen, so each
                    // DOWN press moves the page by one wrapped line.
                    if (i >= scrollOffset)
                    {
                        shared.textFont.drawString(g, lines[i], startX + 15, y);
                        y += shared.textFont.lineHeight;
                        // Drawing stops once y passes the panel bottom minus two line heights;
                        // with startY 14, a panel height of 180 and lineHeight 10, the cut-off is
                        // y > 174.
                        if (y > (startY + shared.panelImage.getHeight() - (shared.textFont.lineHeight * 2)))
                        {
                            hasMoreText = true;
                            break;
                        }
                    }
                }

            }
            else if (section == 1) {
                y = startY + (titleImage.getHeight() / 2) + 10;
                String text = battleshipsDetails[selectedIndex];
                text = shared.textFont.wrap(text, shared.panelImage.getWidth() - 30);
                String[] lines = StringUtil.split("\n", text);
                hasMoreText = false;
                for (int i = 0; i < lines.length; i++)
                {
                    if (i >= scrollOffset)
                    {
                        shared.textFont.drawString(g, lines[i], startX + 15, y);
                        y += shared.textFont.lineHeight;
                        if (y > (startY + shared.panelImage.getHeight() - (shared.textFont.lineHeight * 2)))
                        {
                            hasMoreText = true;
                            break;
                        }
                    }
                }
            }
            
            // The vertical arrows at the panel's right edge show that the page can scroll in at
            // least one direction.
            if (scrollOffset > 0 || hasMoreText)
            {
                g.drawImage(arrowsImage, startX + shared.panelImage.getWidth() - arrowsImage.getWidth(), startY + (shared.panelImage.getHeight() / 2) - (arrowsImage.getHeight() / 2), Graphics.TOP | Graphics.LEFT);
            }
            
            shared.drawLeftText(g, this, "Back");
        }
        else if (section == 1)
            {
                // Rows are 16 px apart and centered horizontally; the selected row uses statusFont
                // and is drawn 3 px higher.
                y = startY + (titleImage.getHeight() / 2) + 7;
                for (int i = 0; i < battleshipsMenuItems.length; i++)
                {
                    if (selectedIndex == i)
                    {
                        shared.statusFont.drawString(g, battleshipsMenuItems[i], (getWidth() - shared.statusFont.stringWidth(battleshipsMenuItems[i])) / 2, y - 3);
                    }
                    else
                    {
                        shared.textFont.drawString(g, battleshipsMenuItems[i], (getWidth() - shared.textFont.stringWidth(battleshipsMenuItems[i])) / 2, y);
                    }
                    y += 16;
                }
            }
            else
            {
                y = startY + (titleImage.getHeight() / 2) + 7;
                for (int i = 0; i < mainMenuItems.length; i++)
                {
                    if (selectedIndex == i)
                    {
                        shared.statusFont.drawString(g, mainMenuItems[i], (getWidth() - shared.statusFont.stringWidth(mainMenuItems[i])) / 2, y - 3);
                    }
                    else
                    {
                        shared.textFont.drawString(g, mainMenuItems[i], (getWidth() - shared.textFont.stringWidth(mainMenuItems[i])) / 2, y);
                    }
                    y += 16;
                }
            }


        // The dialog panel is drawn over the menu that was already painted, so the list stays
        // visible around it.
        if (showingReset || showingHibernate)
        {
            // Reset or hibernate dialog is displayed
            startX = (getWidth() - panelImage.getWidth()) / 2;
            startY = (getHeight() - panelImage.getHeight()) / 2;
            g.drawImage(panelImage, startX, startY, Graphics.TOP | Graphics.LEFT);
            String text = null;
            // resetting and hibernating are checked before showingHibernate, so once a choice is
            // confirmed its result message replaces the question.
            if (resetting)
            {
                text = "Major Havoc has been reset.";
                shared.drawRightText(g, this, "OK");
            }
            else if (hibernating)
            {
                text = "Major Havoc has gone into hibernation. It will wake up when you next start the game.";
                shared.drawRightText(g, this, "Exit");
            }
            else
            {
                if (showingHibernate)
                {
                    text = "Hibernate puts Major Havoc to sleep, this means that you can suspend Major Havoc until you start it up again.\n\nWould you like to hibernate now?";
                }
                else
                {
                    text = "Are you sure you want to reset Major Havoc? You will lose all items you have bought and money earnt";
                }
                shared.drawLeftText(g, this, "No");
                shared.drawRightText(g, this, "Yes");
            }
            // Dialog text wraps to 130 px and is centered vertically using lineHeight + 3 per
            // line, but consecutive lines are drawn lineHeight + 1 apart; with 4 lines, lineHeight
            // 10 and a height of 208, the first line lands at y 78.
            String[] lines = StringUtil.split("\n", shared.textFont.wrap(text, 130));
            y = (getHeight() - ((lines.length) * (shared.textFont.lineHeight + 3))) / 2;
            for (int i = 0; i < lines.length; i++)
            {
                shared.textFont.drawString(g, lines[i], (getWidth() - shared.textFont.stringWidth(lines[i])) / 2, y);
                y += shared.textFont.lineHeight + 1;
            }
        }
        else
        {
            // Back is always offered when no dialog is open; Select is added only in list mode,
            // since a detail page has nothing to select.
            shared.drawLeftText(g, this, "Back");
            if (!showingDetail)
            {
               
               shared.drawRightText(g, this, "Select");
            }
        }
    }

    /**
     * Opens whatever the highlighted row leads to: a dialog, the Battleships submenu, or a text
     * page.
     */
    private void selectItem()
    {
        // The name checks read mainMenuItems in both sections; in section 1, selectedIndex is 0 or
        // 1, which names neither Reset, Hibernate nor Battleships, so submenu choices fall through
        // to the detail branch.
        if (mainMenuItems[selectedIndex].equals("Reset"))
        {
            showingReset = true;
        }
        else if (mainMenuItems[selectedIndex].equals("Hibernate"))
        {
            showingHibernate = true;
        }
        else if (mainMenuItems[selectedIndex].equals("Battleships"))
        {
           // Battleships opens its own two-item submenu instead of showing the short stub at
           // menuDetails[3]. selectedIndex is reset because it now indexes battleshipsMenuItems.
           section = 1;
           selectedIndex = 0;
        }

        else if (section == 0 || section == 1)
        {
            showingDetail = true;
            scrollOffset = 0;
            hasMoreText = false;
        }
    }

    public final void keyPressed(int keyCode)
    {
        // Without alternative controls the soft keys are -6 (left) and -7 (right); with
        // shared.useAltControls, either -21/21 (left) or -22/22 (right) is accepted.
        if (!shared.useAltControls && keyCode == -6 || shared.useAltControls && (keyCode == -21 || keyCode == 21)) // Left soft key
        {
            if (showingDetail)
            {
                showingDetail = false;
            }
            else if (resetting)
            {
            }
            else if (showingReset || showingHibernate)
            {
                // Cancelling also clears hibernating, so leaving after Yes on hibernate returns to
                // the list without pausing.
                showingReset = false;
                showingHibernate = false;
                hibernating = false;
            }
            else
            {
                // Leaving the submenu reselects index 3, the Battleships entry, so the highlight
                // returns to where the user came from.
                if(section == 1) {
                   section=0;
                   selectedIndex = 3;
                  } else
                 midlet.returnToMenu(true);
            }
        }
        else if (!shared.useAltControls && keyCode == -7 || shared.useAltControls && (keyCode == -22 || keyCode == 22)) // Right soft key
        {
            // The right key moves the dialogs forward one step at a time: question, Yes, result
            // message, then OK or Exit.
            if (resetting)
            {
                resetting = false;
                showingReset = false;
            }
            else if (hibernating)
            {
                // Exit after hibernation hands control to the MIDlet to pause the game.
                midlet.pauseGame();
            }
            else if (showingReset)
            {
                // The pet is reset before resetting is set, so the "has been reset" message only
                // appears after reset() returns.
                pet.reset();
                resetting = true;
            }
            else if (showingHibernate)
            {
                hibernating = true;
            }
            else if (!showingDetail)
            {
                selectItem();
            }
        }
        else if (showingReset || showingHibernate)
        {
            // Keys other than the two soft keys are swallowed while a dialog is up, so the list
            // cannot move behind it.
            return;
        }
        else
        {
            // getGameAction maps joystick and number keys to UP, DOWN and FIRE, so both input
            // styles navigate the lists.
            int action = getGameAction(keyCode);
            if (action == Canvas.UP)
            {
                if (section == 0) 
                {
               
                  if (!showingDetail) {
                    // Moving up from the top row wraps to the last; in the main list, 0 becomes 8
                    // (Reset).
                    selectedIndex = (selectedIndex == 0 ? mainMenuItems.length : selectedIndex) - 1;
                  } else {
                    if (scrollOffset > 0)
                    {
                       scrollOffset--;
                    }
                  }
               } else if (section == 1) 
                 {
                   if (!showingDetail) {
                      selectedIndex = (selectedIndex == 0 ? battleshipsMenuItems.length : selectedIndex) - 1;
                   } else {
                      if (scrollOffset > 0)
                      {
                        scrollOffset--;
                      }
                   }
                 }
            }
            else if (action == Canvas.DOWN)
            {
                 if (section == 0) 
                 {
			  if (!showingDetail) 
                          {
                           // Moving down from the last row wraps to 0; for example, index 8 in the
                           // main list becomes 0.
                           selectedIndex++;
                           if (selectedIndex >= mainMenuItems.length) 
                           {
                             selectedIndex = 0;
                           }
			   } 
                          else if (hasMoreText) 
                          {
                           // Scrolling past the end is prevented only by hasMoreText as set by the
                           // last paint.
                           scrollOffset++;
                          }
			   } 
                         
                         else if (section == 1) 
                         {
                         if (!showingDetail) 
                         {
                          selectedIndex++;
                          if (selectedIndex >= battleshipsMenuItems.length) 
                          {
                            selectedIndex = 0;
                          }
			 } else if (hasMoreText) 
                          {
                           scrollOffset++;
                          }
			}
                        
            }
            else if (action == Canvas.FIRE)
            {
                // Writes the current section to standard output on each FIRE press.
                System.out.println("Current section before:" + section);
                // FIRE behaves like Select in list mode and does nothing on a detail page.
                if (!showingDetail)
                {
                    selectItem();
                }
            }
        }
    }

    /**
     * The null check keeps repeated showNotify calls from starting a second repaint loop.
     */
    private void startRepaintThread()
    {
        if (repaintThread == null)
        {
            repaintThread = new Thread(this);
            repaintThread.start();
        }
    }

    /**
     * Clearing the field is the only stop signal; the running loop sees it on its next check and
     * exits within about one 50 ms sleep.
     */
    private void stopRepaintThread()
    {
        repaintThread = null;
    }

    /**
     * Repaints, waits for the paint to finish, then sleeps, so frames come about every 50 ms plus
     * drawing time; any exception ends the loop silently.
     */
    public final void run()
    {
        try
        {
            Thread current = Thread.currentThread();
            // If the canvas is hidden and shown again quickly, a new thread replaces the field,
            // and the old loop exits because it no longer matches.
            while (repaintThread == current)
            {
                repaint();
                serviceRepaints();
                try
                {
                    Thread.sleep(50);
                }
                catch (Exception e)
                {
                }
            }
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Starts repainting when the canvas becomes visible, so state changes from key presses are
     * drawn.
     */
    public final void showNotify()
    {
        startRepaintThread();
    }

    /**
     * Stops the repaint loop while another screen is shown.
     */
    public final void hideNotify()
    {
        stopRepaintThread();
    }
}
