/*
 * Shows the shop catalogue from GameContext.shopItems one item at a time, drawing its picture,
 * name, description, cost and the player's money, and lets the player step through items and buy
 * them. Purchase moves through three states held in confirmingBuy and showingBoughtMessage:
 * browsing, a yes/no confirmation, then a bought notice. loadImages must run before the canvas is
 * painted, since paint uses the loaded images. A repaint thread started in showNotify redraws
 * about every 50 ms until hideNotify clears the thread field.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Shop where items are purchased.
 */
public final class ShopCanvas extends Canvas implements Runnable {

    private MobilePet        midlet          = null;
    private GameContext       game           = null;
    private Pet               player         = null;

    /**
     * Width and height of each box.
     */
    private int               boxWidth       = 52;
    private int               boxHeight      = 52;

    private Image             titleImage;
    private Image             gamePanelImage;
    private Image             moneyImage;
    private Image             arrowsImage;
    private Image             soldOutImage;
    private Image             backgroundImage;
    private Vector            itemImages;

    private int               selectedIndex = 0;
    /**
     * Always kept equal to game.shopItems.elementAt(selectedIndex); each change of selectedIndex
     * reassigns it.
     */
    private ShopItem    selectedItem = null;

    private boolean           confirmingBuy = false;
    /**
     * Set while confirmingBuy is still true, so after a purchase both flags are true until the
     * player dismisses the notice.
     */
    private boolean           showingBoughtMessage = false;

    /**
     * Thread used for repainting purposes.
     */
    public Thread             thread        = null;

    /**
     * Standard constructor.
     */
    public ShopCanvas(MobilePet midlet, Pet player, GameContext game) {
        // Full-screen mode lets the status-bar labels drawn by GameContext sit at the very bottom
        // of the canvas.
        setFullScreenMode(true);
        this.midlet = midlet;
        this.player = player;

        this.game = game;
    }

    /**
     * Load all the images for the shop.
     */
    public final void loadImages() {
        titleImage      = GameContext.loadImage("/shop/title.png");
        gamePanelImage  = GameContext.loadImage("/game_panel.png");
        moneyImage      = GameContext.loadImage("/money.png");
        arrowsImage     = GameContext.loadImage("/arrows.png");
        soldOutImage    = GameContext.loadImage("/shop/soldout.png");
        backgroundImage = GameContext.loadImage("/default_bg.jpg");

        // Item pictures are named by catalogue position, item0.png, item1.png and so on, so their
        // order must match shopItems.
        itemImages       = new Vector();
        for(int a = 0; a < game.shopItems.size(); a++) {
            itemImages.addElement(GameContext.loadImage("/shop/item" + a + ".png"));
        }

        // Each load starts browsing again from the first item.
        selectedIndex = 0;
        selectedItem = (ShopItem)game.shopItems.elementAt(selectedIndex);
    }

    /**
     * Unload images for the shop.
     */
    public final void unloadImages() {
        titleImage      = null;
        itemImages      = null;
        gamePanelImage  = null;
        moneyImage      = null;
        arrowsImage     = null;
        soldOutImage    = null;
        backgroundImage = null;

        if (game.collectGarbage) {
            System.gc();
        }
    }

    /**
     * All images are set and cleared together, so titleImage alone serves as the loaded marker.
     */
    public final boolean isUnloaded() {
        if (titleImage == null)         return true;
        return false;
    }

    public final void paint(Graphics g) {

        g.setColor(0x000000);
        g.fillRect(0, 0, getWidth(), getHeight());

        if (backgroundImage != null) {
            g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        
        // The panel is centred on the canvas; everything but the dialog is laid out from this
        // corner.
        int startX = (getWidth() - game.panelImage.getWidth()) / 2;
        int startY = (getHeight() - game.panelImage.getHeight()) / 2;

        g.drawImage(game.panelImage, startX, startY, Graphics.TOP | Graphics.LEFT);

        // Title image.
        int titleY = (startY - titleImage.getHeight() / 2);
        // The title straddles the panel's top edge by half its height, clamped to y = 2; with
        // height 220, panel 180 and title 30, startY is 20 and titleY is 5.
        if (titleY < 2)        titleY = 2;
        g.drawImage(titleImage, (getWidth() - titleImage.getWidth()) / 2, titleY, Graphics.TOP | Graphics.LEFT);

        g.drawImage(arrowsImage, (getWidth() - arrowsImage.getWidth()) / 2 ,
            (startY + game.panelImage.getHeight() - arrowsImage.getHeight()) , Graphics.TOP | Graphics.LEFT);

        startY += 25;

        startX += 15;
        
        // Image of item for sale.
        Image image = (Image)itemImages.elementAt(selectedIndex);
        // The picture is centred inside the box, so images smaller than 52 by 52 are padded
        // evenly.
        g.drawImage(image, startX + (boxWidth - image.getWidth()) / 2, startY + (boxHeight - image.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);

        // Mark the item sold out if it is already owned and can only be held once.
        if (player.getItemCount(selectedIndex) > 0 && ! selectedItem.multiple) {
            g.drawImage(soldOutImage, startX, startY, Graphics.TOP | Graphics.LEFT);
        }

        // Name of the item.
        String str[] = StringUtil.split("\n", game.textFont.wrap(selectedItem.name, this.game.panelImage.getWidth() - 40 - boxWidth));
        // Wrapped to the panel width minus the box and margins, and started so a single line sits
        // at the box's vertical centre.
        int tempY = startY + (boxHeight - game.textFont.lineHeight) / 2;
        for(int a = 0; a < str.length; a++) {
            game.textFont.drawString(g, str[a], startX + boxWidth + 10, tempY);
            tempY += game.textFont.lineHeight;
        }

        // Item description.
        tempY = startY + (boxHeight + 10);
        str = StringUtil.split("\n", game.textFont.wrap(selectedItem.description, this.game.panelImage.getWidth() - 30));
        for(int a = 0; a < str.length; a++) {
            game.textFont.drawString(g, str[a], startX, tempY);
            tempY += game.textFont.lineHeight;
        }

        tempY += game.textFont.lineHeight / 2;
        // The item's cost is the same field keyPressed compares with player.money.
        game.textFont.drawString(g, "Cost    " + selectedItem.cost + "   " +
            "(" + player.getItemCount(selectedIndex) +  " in Armoury)", startX, tempY);
        // The spaces after "Cost" leave a gap where the money icon is drawn, raised 2 pixels to
        // line up with the text.
        g.drawImage(moneyImage, startX + game.textFont.stringWidth("Cost "), tempY - 2, Graphics.TOP | Graphics.LEFT);

        tempY += game.textFont.lineHeight;
        game.textFont.drawString(g, "You Have    " + player.money, startX, tempY);
        g.drawImage(moneyImage, startX + game.textFont.stringWidth("You Have "), tempY - 2, Graphics.TOP | Graphics.LEFT);

        // Because confirmingBuy stays true during the bought notice, this checks
        // showingBoughtMessage first to pick the message.
        if (confirmingBuy ||showingBoughtMessage) {
            startX = (getWidth() - gamePanelImage.getWidth()) / 2;
            startY = (getHeight() - gamePanelImage.getHeight()) / 2;

            g.drawImage(gamePanelImage, startX, startY, Graphics.TOP | Graphics.LEFT);

            String message = "";
            if (showingBoughtMessage) {
                message =
                    "Attention Soldier!\n" +
                    selectedItem.name + " has been added to your Armoury.\n\n" +
                    "To view your Armoury select 'Major's Stats' from the main menu then select 'Armoury'.";
                game.drawRightText(g, this, "OK");
            } else if (confirmingBuy) {
                message = "Are you sure you want to buy the "+ selectedItem.name + " for " + selectedItem.cost + "?";
                game.drawLeftText(g, this, "No");
                game.drawRightText(g, this, "Yes");
            }
            String lines[] = StringUtil.split("\n", game.textFont.wrap(message, 130));
            // Centres the wrapped block with 3 pixels between lines; four lines of height 9 on a
            // 208-pixel canvas start at (208 - 48) / 2 = 80.
            tempY = (getHeight() - (lines.length * (game.textFont.lineHeight + 3))) / 2;
            for(int a = 0; a < lines.length; a++) {
                game.textFont.drawString(g, lines[a] , (getWidth() - game.textFont.stringWidth(lines[a])) / 2, tempY);
                tempY += game.textFont.lineHeight + 3;
            }
        } else {
            game.drawLeftText(g, this, "Back");
            // "Buy!" appears under the same conditions keyPressed uses to open the confirmation,
            // so the label matches what the key does.
            if (player.money >= selectedItem.cost) {
                if (selectedItem.multiple) {
                    game.drawRightText(g, this, "Buy!");
                } else if (player.getItemCount(selectedIndex) == 0 && ! selectedItem.multiple) {
                    game.drawRightText(g, this, "Buy!");
                }
            }
        }
    }

    /**
     * Move selection left or right 1 box at a time.
     */
    public final void keyPressed(int keyCode) {

        // Since && binds tighter than ||, this means: default controls with code -6, or alternate
        // controls with -21 or 21.
        if (!game.useAltControls && keyCode == -6 || game.useAltControls && (keyCode == -21 || keyCode == 21)) {
            // Also true while the bought notice is shown, so this key dismisses that notice too,
            // and only returns to the menu from browsing.
            if (confirmingBuy) {
                confirmingBuy = false;
                showingBoughtMessage = false;
            } else {
                midlet.returnToMenu(true);
            }
        } else if (!game.useAltControls && keyCode == -7 || game.useAltControls && (keyCode == -22 || keyCode == 22)) {
            if (showingBoughtMessage) {
                showingBoughtMessage = false;
                confirmingBuy = false;
            } else if (confirmingBuy) {
                game.playSound("reload_buy");
                showingBoughtMessage = true;
                // The purchase happens only on this second press, after the dialog has shown the
                // name and cost.
                player.buyItem(selectedIndex, selectedItem.cost);
            } else {
                // Give the player the option to buy the item if they can afford it and it is not sold out.
                if (player.money >= selectedItem.cost) {
                    if (selectedItem.multiple) {
                        confirmingBuy = true;
                    } else if (player.getItemCount(selectedIndex) == 0 && ! selectedItem.multiple) {
                        confirmingBuy = true;
                    }
                }
            }
        } else {
            int action = getGameAction(keyCode);
            if (action == Canvas.LEFT || action == Canvas.UP) {
                // Item navigation is frozen while either dialog is open.
                if (confirmingBuy) {
                    return;
                }
                if (showingBoughtMessage) {
                    return;
                }
                game.playSound("click");
                // Wraps backwards; with four items, index 0 becomes 4 - 1 = 3.
                selectedIndex = (selectedIndex == 0 ? game.shopItems.size() : selectedIndex) - 1;
                selectedItem = (ShopItem)game.shopItems.elementAt(selectedIndex);
            } else if (action == Canvas.RIGHT || action == Canvas.DOWN) {
                if (confirmingBuy) {
                    return;
                }
                if (showingBoughtMessage) {
                    return;
                }
                game.playSound("click");
                // Wraps forwards; with four items, index 3 becomes 0.
                selectedIndex = (selectedIndex == game.shopItems.size() - 1 ? 0 : selectedIndex + 1);
                selectedItem = (ShopItem)game.shopItems.elementAt(selectedIndex);
            }
        }
    }

    private void startThread() {
        // Only one repaint thread is created while the field is set.
        if (thread == null) {
            thread = new Thread(this);
            thread.start();
        }
    }

    private void stopThread() {
        // Clearing the field is enough to stop run, whose loop continues only while the field
        // refers to the running thread.
        thread = null;
    }

    public final void run() {
        try {
            Thread currentGameThread = Thread.currentThread();
            // A thread replaced by a newer one or cleared by stopThread leaves this loop and ends.
            while (thread == currentGameThread) {
                repaint();
                serviceRepaints();
                try {
                    Thread.sleep(50);
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Becoming visible starts the repaint loop; hideNotify stops it so a hidden shop does not keep
     * drawing.
     */
    public final void showNotify() {
        startThread();
    }

    public final void hideNotify() {
        stopThread();
    }
}
