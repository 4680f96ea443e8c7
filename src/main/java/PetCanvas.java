/*
 * Shows the pet screen. A loop thread watches the pet's focus, builds a matching animation for it,
 * and repaints every frameDelay milliseconds. Key presses drive the soft keys, a multi-tap name
 * entry panel, and focus or rank changes on the pet. loadResources fills the bubble, OK and rank
 * images that painting draws, and purgeResources releases them and also stops the loop. Until
 * finishAnimation accepts the current animation, paint shows the application's loading screen
 * instead. The name panel opens once the pet is hatched with gender -1 and closes when OK is
 * confirmed, which sets a gender.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PetCanvas extends Canvas implements Runnable {

    // Declare application.

    private MobilePet app = null;

    // Declare system settings.

    private GameContext toolkit;

    // Declare pet model.

    private Pet petModel = null;

    // Declare screen loop thread variables.

    private int frameDelay = 50;
    /**
     * The loop in run continues only while this refers to the running thread, so stopLoop and
     * purgeResources end it by clearing it.
     */
    private Thread paintThread;
    /**
     * While true, run skips focus checks and name entry activation but still repaints.
     */
    private boolean running = false;
    /**
     * Set by run when the pet is hatched with gender -1, and cleared only when OK is confirmed in
     * keyPressed.
     */
    private boolean nameEntryActive = false;

    // Declare OK button and speech bubble images.

    private Image okDeselectedImage;
    private Image okSelectedImage;
    private Image bubbleImage;

    // Declare name entry variables.

    public int cursorPos = 0;
    /**
     * 1 means editing the name boxes and 2 means the OK button is highlighted. cursorPos picks one
     * of the nine boxes, 0 to 8, and wraps at both ends.
     */
    public int inputMode = 1;

    // Declare character array for name entry.

    private char[][] charTable = {{'0', ' '},
                                  {'1', ' '},
                                  {'a', 'b', 'c', 'A', 'B', 'C', '2', ' '},
                                  {'d', 'e', 'f', 'D', 'E', 'F', '3', ' '},
                                  {'g', 'h', 'i', 'G', 'H', 'I', '4', ' '},
                                  {'j', 'k', 'l', 'J', 'K', 'L', '5', ' '},
                                  {'m', 'n', 'o', 'M', 'N', 'O', '6', ' '},
                                  {'p', 'q', 'r', 's', 'P', 'Q', 'R', 'S', '7', ' '},
                                  {'t', 'u', 'v', 'T', 'U', 'V', '8', ' '},
                                  {'w', 'x', 'y', 'z', 'W', 'X', 'Y', 'Z', '9', ' '}};

    // Declare name entry string to handle text entry.

    private String nameText = "Havoc    ";

    /**
     * Each row pairs one slot's key digit, which is a row of charTable, with an index into that
     * row. The initial nameText is shown until the first digit press rebuilds it from these rows.
     */
    private int[][] nameSlots = {{4, 4}, {2, 0}, {8, 2}, {6, 2},
                                 {2, 2}, {0, 1}, {0, 1}, {0, 1},
                                 {0, 1}, {0, 1}};

    // Declare animation variable.

    private PetAnimation animation = null;

    // Declare state variables.

    private int animationFocus = -1;
    /**
     * False while a new animation is loading, so paint shows the loading screen. finishAnimation
     * sets it.
     */
    private boolean showingAnimation = false;

    // Declare connect task to connect the animation to the canvas.

    private ConnectTask animationRunner = null;

    private Image starsImage;
    private Image rankImage;

    /**
     * Ranges 0 to 4 and is set from the rank percent in loadResources. drawAnimation draws
     * rankLevel + 1 stars.
     */
    private int rankLevel = 0;

    /**
     * Taken from the constructor and used only to centre the rank image. Other layout uses
     * getWidth.
     */
    private int screenWidth;

    /**
     * Canned bubble texts for focus 1 to 4. Every array holds three entries, so the single
     * messageIndex picked in loadResources serves all four.
     */
    private String[] apathyMessages = {"I don't care anymore!", "Tell me what to do", "I need new orders!"};
    private String[] trainingMessages = {"I'm not ready for war!", "I need training!", "I need new equipment!"};
    private String[] fearMessages = {"I don't wanna die!", "My morale is low", "I wanna go home!"};
    private String[] weakMessages = {"I feel weak", "I'm tired!", "Medic!"};

    private int messageIndex = 0;

    /**
     * Resources are not loaded here, so loadResources must run before the canvas is painted.
     */
    public PetCanvas(MobilePet parent, Pet thePet, GameContext settings, int width, int height) {
        setFullScreenMode(true);
        this.app = parent;
        this.toolkit = settings;
        this.petModel = thePet;

        screenWidth = width;
    }

    public final void loadResources() {
        if (toolkit.debugLog) {
            toolkit.log("PetCanvas.loadResources()", true);
        }

        // Load all resources needed to run the display layer.

        GameContext.loadImage("/boy_girl_select.png");
        GameContext.loadImage("/boy_girl_deselect.png");
        okDeselectedImage = GameContext.loadImage("/ok_deselected.png");
        okSelectedImage = GameContext.loadImage("/ok_selected.png");

        bubbleImage = GameContext.loadImage("/bubble.png");

        toolkit.playSound("showpet");

        starsImage = GameContext.loadImage("/rank/stars.png");
        if (starsImage != null) {
            System.out.println("stars loaded");
        }

        // Pick the rank title and star count from the pet's rank.

        rankLevel = 0;

        // Default title for ranks under 30 percent, with rankLevel 0.
        String rankName = "lieu";

        // Thresholds are tested from highest down and the first match wins. For example, 65
        // percent fails 80 and 70 and passes 50, giving rankLevel 2, the commander image and three
        // stars.
        if (petModel.getRankPercent(100) >= 80) {
            rankLevel = 4;
            rankName = "major";
        } else if (petModel.getRankPercent(100) >= 70) {
            rankLevel = 3;
            rankName = "captain";
        } else if (petModel.getRankPercent(100) >= 50) {
            rankLevel = 2;
            rankName = "commander";
        } else if (petModel.getRankPercent(100) >= 30) {
            rankLevel = 1;
            rankName = "sarge";
        }

        // A fresh message index is picked on each load, so reloading can change the wording shown.
        messageIndex = toolkit.randomInt(weakMessages.length);

        rankImage = GameContext.loadImage("/rank/" + rankName + ".png");
        if (rankImage != null) {
            System.out.println("rankTitle loaded");
        }

        if (toolkit.debugLog) {
            toolkit.log("PetCanvas.loadResources(): Resources loaded.", true);
        }
    }

    public final void purgeResources() {
        if (toolkit.debugLog) {
            toolkit.log("PetCanvas.purgeResources()", true);
        }

        // Clearing the reference ends the paint loop after its current pass.
        paintThread = null;

        // Release display resources.

        okDeselectedImage = null;
        okSelectedImage = null;

        bubbleImage = null;

        starsImage = null;
        rankImage = null;

        // Resetting animationFocus to -1 makes the next pass of a restarted loop build a fresh
        // animation, whatever the pet's focus is.
        if (animation != null) {
            animation.purgeResources();
            animation = null;

            showingAnimation = false;
            animationFocus = -1;
        }

        // Run the garbage collector if enabled.

        if (toolkit.collectGarbage) {
            System.gc();
        }

        if (toolkit.debugLog) {
            toolkit.log("PetCanvas.purgeResources(): Resources purged.", true);
        }
    }

    // Just a little helper function to return whether or not this
    // display layer is already purged.

    public final boolean resourcesPurged() {
        // okDeselectedImage acts as the marker because loadResources sets it and purgeResources
        // clears it.
        if (okDeselectedImage == null) {
            return true;
        } else {
            return false;
        }
    }

    public final void rewindAnimation() {

        if (animation != null) {
            animation.reset();
        }


    }

    public final void startLoop() {
        // Only one loop thread is created; calling again while one is recorded does nothing.
        if (paintThread == null) {
            paintThread = new Thread(this);
            paintThread.start();
        }
    }

    public final void stopLoop() {
        paintThread = null;
    }

    public final void run() {
        try {

            // Set up a new animation whenever the pet's current state
            // changes.

            Thread myThread = Thread.currentThread();

            // Comparing against this thread's identity lets stopLoop end the loop without
            // interrupting it.
            while (paintThread == myThread) {
                try {
                    if (!running) {
                        // animationFocus starts at -1, so the first pass always builds an
                        // animation.
                        if (petModel.focus != animationFocus) {
                            // The loading screen shows from here until finishAnimation accepts the
                            // new animation.
                            showingAnimation = false;

                            if (animation != null) {
                                animation.purgeResources();
                                animation = null;

                                if (toolkit.collectGarbage) {
                                    System.gc();
                                }
                            }

                            animationFocus = petModel.focus;

                            // The pet's focus indexes Pet.statPaths directly, so it must be a
                            // valid index there.
                            String animationPath = Pet.statPaths[animationFocus];

                            animation = new PetAnimation(
                                toolkit, animationPath);

                            // Prepare the local connect task.

                            animationRunner = new ConnectTask(animation, this);
                            // The task is given both the animation and this canvas. run does not
                            // wait for it and keeps repainting the loading screen in the meantime.
                            animationRunner.start();



                        }
                        // Switch to name entry interface if necessary.

                        if (petModel.gender == -1
                                && petModel.isHatched()) {
                            // This is checked on every pass, so the panel reopens for as long as
                            // the gender stays -1.
                            nameEntryActive = true;
                        }
                    }
                    repaint();
                    serviceRepaints();

                    // Exceptions from a pass, including an interrupted sleep, are swallowed so the
                    // loop carries on.
                    Thread.sleep(frameDelay);
                } catch (Exception e) {

                }
            }
        } catch (Exception e) {

        }
    }

    // Marks the animation as shown and starts it.

    public final void finishAnimation(PetAnimation animation) {
        // A loader that finishes after its animation was replaced or purged is ignored.
        if (animation != this.animation) {
            return;
        }
        // Setting the flag before starting makes the next paint draw frames instead of the loading
        // screen.
        this.showingAnimation = true;

        // Start this animation, it's good to go.

        animation.start();
    }

    public final void paint(Graphics g) {

        g.setColor(0xffffff);
        g.fillRect(0, 0, getWidth(), getHeight());

        if (!showingAnimation) {
            drawLoadingScreen(g);
        } else {
            drawAnimation(g);

            // The name panel is drawn over the animation, and only once an animation is showing.
            if (nameEntryActive) {
                drawNameEntry(g);
            }
        }

        // Draw footer info.

        toolkit.drawLeftText(g, this, "Exit");
        // The labels match keyPressed's soft keys: the left one shuts down and the right one
        // returns to the menu.
        toolkit.drawRightText(g, this, "Menu");
    }

    private void drawAnimation(Graphics g) {
        // Read once, as purgeResources may clear the field while this paints.
        PetAnimation animation = this.animation;
        Image frame;
        int x, y;

        if (animation != null) {
            frame = animation.getCurrentImage();
            if (frame != null) {
                x = 0;
                y = 0;

                // RIGHT places the frame flush right and HCENTER centres it, while anything else
                // leaves x at 0. For example, a 100-pixel frame on a 240-pixel canvas gets x = 70
                // when centred.
                if (animation.getHorizontalAnchor() == Graphics.RIGHT) {
                    x = (getWidth() - frame.getWidth());
                } else if (animation.getHorizontalAnchor() == Graphics.HCENTER) {
                    x = (getWidth() - frame.getWidth()) >> 1;
                }

                // Vertical anchors work the same way, with BOTTOM flush to the bottom edge and
                // VCENTER centred.
                if (animation.getVerticalAnchor() == Graphics.BOTTOM) {
                    y = (getHeight() - frame.getHeight());
                } else if (animation.getVerticalAnchor() == Graphics.VCENTER) {
                    y = (getHeight() - frame.getHeight()) >> 1;
                }

                g.drawImage(frame, x, y, Graphics.LEFT | Graphics.TOP);
            }
        }

        // Draw animation messages at top.

        if (animation != null && animation.message.length() > 0) {
            // The bubble appears only when the animation carries a non-empty message. For focus 1
            // to 4 its text is replaced by a canned message.
            g.drawImage(bubbleImage, 3, 3, Graphics.LEFT | Graphics.TOP);

            String msg = animation.message;

            if (petModel.focus == 1) {
                msg = apathyMessages[messageIndex];
            } else if (petModel.focus == 2) {
                msg = trainingMessages[messageIndex];
            } else if (petModel.focus == 3) {
                msg = fearMessages[messageIndex];
            } else if (petModel.focus == 4) {
                msg = weakMessages[messageIndex];
            }

            // This centres the text inside the bubble, which sits 3 pixels in. For example, a
            // 200-pixel bubble with 80-pixel text puts the text at x = 3 + 60 = 63.
            toolkit.klegFont.drawString(
                g, msg,
                3 + (bubbleImage.getWidth() - toolkit.klegFont.stringWidth(msg)) / 2,
                10);
        }

        // Focus 0 shows the rank title with its bottom edge at y 210 and a row of stars starting
        // at x 20, y 220.
        if (petModel.focus == 0) {
            if (rankImage != null) {
                g.drawImage(rankImage,
                            (screenWidth - rankImage.getWidth()) / 2,
                            210, Graphics.BOTTOM | Graphics.LEFT);
            }

            // The loop runs through rankLevel inclusive, so rank level 0 still draws one star.
            for (int i = 0; i <= rankLevel; i++) {
                if (starsImage != null) {
                    g.drawImage(starsImage, (20 + i * starsImage.getWidth()), 200 + 20, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }

    private void drawLoadingScreen(Graphics g) {
        Image screenImage;

        // Display the loading screen image, centred.

        screenImage = app.loadingScreen.image;

        // A failed loading-screen load leaves only the white background.
        if (screenImage != null) {
            g.drawImage(screenImage,
                        (getWidth() - screenImage.getWidth()) / 2,
                        (getHeight() - screenImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
        }
    }

    private void drawNameEntry(Graphics g) {

        // Draw panel.

        int panelX = (getWidth() - toolkit.panelImage.getWidth()) / 2;
        int panelY = (getHeight() - toolkit.panelImage.getHeight()) / 2;

        g.drawImage(toolkit.panelImage, panelX, panelY, Graphics.TOP | Graphics.LEFT);

        // Draw text.

        int y = panelY + 7;

        // The title is centred across the whole canvas rather than the panel.
        toolkit.statusFont.drawString(
            g, toolkit.alertTitle,
            (getWidth() - toolkit.statusFont.stringWidth(toolkit.alertTitle)) / 2,
            y + 10);

        // Moves below the title, leaving 10 pixels of space above and below it.
        y = y + (10 + toolkit.statusFont.lineHeight + 10);

        // y advances by drawWrappedText's result times the text line height, plus 2 pixels.
        y = y + (toolkit.textFont.drawWrappedText(
                     g, toolkit.alertMessage, panelX + 20, y, -1,
                     toolkit.panelImage.getWidth() - 40) * toolkit.textFont.lineHeight + 2);

        // Draw naming controls.

        toolkit.textFont.drawString(g, "Name:", panelX + 20, y);
        y = y + toolkit.textFont.lineHeight;

        int x = panelX + 20;

        // Nine boxes, 14 pixels apart, each show one character of nameText. In mode 1 they get a
        // white fill, and the box at cursorPos gets a second outline.
        for (int i = 0; i < 9; i++) {
            if (inputMode == 1) {
                g.setColor(0xffffff);
                g.fillRect(x, y, 12, 14);
            }

            g.setColor(0);
            g.drawRect(x, y, 12, 14);

            if (inputMode == 1 && i == cursorPos) {
                g.drawRect(x - 1, y - 1, 14, 16);
            }

            toolkit.textFont.drawString(
                g, nameText.substring(i, i + 1), x + 4, y + 3);

            x = x + 14;
        }

        y = y + 24;

        // The OK image is centred using the selected image's width. The selected version is drawn
        // only in mode 2.
        g.drawImage(inputMode == 2 ? okSelectedImage : okDeselectedImage,
                    (getWidth() - okSelectedImage.getWidth()) / 2, y,
                    Graphics.TOP | Graphics.LEFT);

    }

    /**
     * Left empty, so visibility changes do not stop the loop; startLoop and stopLoop control it.
     */
    public final void hideNotify() {

    }

    public final void showNotify() {

    }

    public final void keyPressed(int keyCode) {

        // Soft keys are checked first so they work in any mode. Default controls use -6 and -7,
        // while alternative controls accept -21 or 21 and -22 or 22.
        if ((!toolkit.useAltControls && keyCode == -6) ||
        (toolkit.useAltControls && (keyCode == -21 || keyCode == 21))) {
            app.shutdown();
            return;
        } else if ((!toolkit.useAltControls && keyCode == -7) ||
        (toolkit.useAltControls && (keyCode == -22 || keyCode == 22))) {
            app.returnToMenu(true);
            return;
        }

        int gameAction = getGameAction(keyCode);

        if (nameEntryActive) {
            if (inputMode == 1) {
                // A digit press is consumed here and returns early, so in mode 1 it never reaches
                // the focus keys below.
                if (typeNameDigit(keyCode)) {
                    return;
                }

                if (gameAction == Canvas.RIGHT) {
                    // The cursor wraps around, so RIGHT from box 8 goes to 0 and LEFT from box 0
                    // goes to 8.
                    if (cursorPos == 8) {
                        cursorPos = 0;
                    } else {
                        cursorPos += 1;
                    }
                } else if (gameAction == Canvas.LEFT) {
                    if (cursorPos == 0) {
                        cursorPos = 8;
                    } else {
                        cursorPos -= 1;
                    }
                }
            } else if (inputMode == 2) {
                if (gameAction == Canvas.FIRE) {

                    // Assign default values to name-assigned egg.

                    petModel.setName(nameText.trim());

                    // Once the gender is no longer -1, run stops reopening the panel.
                    petModel.setGender(0);

                    // Disable name entry now that it's been confirmed.

                    nameEntryActive = false;
                }
            }

            if (gameAction == Canvas.UP) {
                // UP and DOWN each toggle between mode 1 and mode 2. These run after the mode
                // handling, so a FIRE press in mode 2 is processed first.
                inputMode = inputMode == 1 ? 2 : inputMode - 1;
            } else if (gameAction == Canvas.DOWN) {
                inputMode = inputMode == 2 ? 1 : inputMode + 1;
            }
        }

        // When focus is enabled, digits 1 to 5 set name values and 6 to 0 set rank values.
        // updateFocus then recomputes the focus, which run picks up on its next pass.
        if (petModel.focusEnabled) {
            if (keyCode == '1') {
                petModel.setName("rank");
            } else if (keyCode == '2') {
                petModel.setName("morale");
            } else if (keyCode == '3') {
                petModel.setName("lead");
            } else if (keyCode == '4') {
                petModel.setName("battle");
            } else if (keyCode == '5') {
                petModel.setName("weak");
            } else if (keyCode == '6') {
                petModel.setRank(15);
            } else if (keyCode == '7') {
                petModel.setRank(35);
            } else if (keyCode == '8') {
                petModel.setRank(55);
            } else if (keyCode == '9') {
                petModel.setRank(75);
            } else if (keyCode == '0') {
                petModel.setRank(100);
            }

            petModel.updateFocus();
        }
    }

    private boolean typeNameDigit(int keyCode) {
        // Returns false for any non-digit key so keyPressed can treat it as navigation.
        int digit = -1;

        switch (keyCode) {
        // Digits for entering names.
        case Canvas.KEY_NUM0:
            digit = 0;
            break;
        case Canvas.KEY_NUM1:
            digit = 1;
            break;
        case Canvas.KEY_NUM2:
            digit = 2;
            break;
        case Canvas.KEY_NUM3:
            digit = 3;
            break;
        case Canvas.KEY_NUM4:
            digit = 4;
            break;
        case Canvas.KEY_NUM5:
            digit = 5;
            break;
        case Canvas.KEY_NUM6:
            digit = 6;
            break;
        case Canvas.KEY_NUM7:
            digit = 7;
            break;
        case Canvas.KEY_NUM8:
            digit = 8;
            break;
        case Canvas.KEY_NUM9:
            digit = 9;
            break;
        }

        if (digit == -1) {
            return false;
        }

        // Update character set counters.

        if (nameSlots[cursorPos][0] == digit) {
            if (nameSlots[cursorPos][1] != charTable[digit].length - 1) {
                nameSlots[cursorPos][1]++;
            } else {
                nameSlots[cursorPos][1] = 0;
            }
        } else {
            nameSlots[cursorPos][0] = digit;
            nameSlots[cursorPos][1] = 0;
        }

        // Update name string.

        nameText = "";

        // nameText is rebuilt from every slot so the string always matches nameSlots.
        for (int i = 0; i < nameSlots.length; i++) {
            nameText += charTable[nameSlots[i][0]][nameSlots[i][1]];
        }

        return true;
    }
}
