/*
 * Full-screen canvas with two views: a pet information panel (name, age, rank, four gauges and
 * money) and an armoury that shows the pet's owned items one at a time. Key presses only flip the
 * flags inArmoury, showConfirm and armed and move selectedIndex, and paint reads those flags on
 * every frame to choose what to draw. A background thread, started from showNotify and stopped
 * from hideNotify, repaints about every 50 ms. loadResources must run before the canvas is shown
 * because paint dereferences its images, and purgeResources drops them again, which isPurged
 * detects.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ArmouryCanvas extends Canvas implements Runnable
{
	private MobilePet midlet = null;
	private Pet pet = null;

	private GameContext game = null;

	/**
	 * Square box in which the selected item's icon is centred; the item name starts cellWidth + 10
	 * px to its right and the description cellHeight + 10 px below it.
	 */
	private int cellWidth = 52;
	private int cellHeight = 52;

	private Image gaugeImage;
	private Image gaugeBarImage;
	private Image infoTitleImage;
	private Image moneyImage;
	private Image suitcaseTitleImage;
	private Image arrowsImage;

	private Image panelImage;
	private Image backgroundImage;

	/**
	 * One icon per shop slot, loaded in shop order, so drawArmoury can fetch an owned item's icon
	 * with the slot number from getOwnedItemSlot.
	 */
	private Vector itemImages = null;

	/**
	 * Position among the pet's owned items, not a shop slot; it wraps at both ends in keyPressed.
	 */
	private int selectedIndex = 0;
	/**
	 * Refreshed by every armoury paint; keyPressed reads it to decide whether the right key may
	 * open the confirm panel and which item name to remember.
	 */
	private ShopItem selectedItem = null;

	/**
	 * inArmoury picks the view, showConfirm overlays the confirm panel on the armoury, and armed
	 * turns that panel into the result message.
	 */
	private boolean inArmoury = false;
	private boolean showConfirm = false;

	private boolean armed = false;
	/**
	 * Copied when the item is used, so the result message keeps the name after useItem changes the
	 * owned list or the selection.
	 */
	private String armedItemName = "";

	/**
	 * The repaint loop in run keeps going only while this field still refers to the running
	 * thread, so setting it to null stops the loop.
	 */
	public Thread thread = null;

	public ArmouryCanvas(MobilePet midlet, Pet pet, GameContext game)
	{
		// This form supports full screen
		setFullScreenMode(true);

		this.game = game;
		this.midlet = midlet;
		this.pet = pet;
	}

	public final void loadResources()
	{
		if (game.debugLog) game.log("PetInfoCanvas.loadResources()", true);

		gaugeImage = GameContext.loadImage("/gauge.png");
		gaugeBarImage = GameContext.loadImage("/gauge_bar.png");
		GameContext.loadImage("/gauge_bar_end.png");

		infoTitleImage = GameContext.loadImage("/info_title.png");
		suitcaseTitleImage = GameContext.loadImage("/suitcase_title.png");

		moneyImage = GameContext.loadImage("/money.png");

		arrowsImage = GameContext.loadImage("/arrows.png");

		panelImage = GameContext.loadImage("/game_panel.png");
		backgroundImage = GameContext.loadImage("/default_bg.jpg");

		itemImages = new Vector();
		// Icon files are numbered from 0 to match shop indices, e.g. slot 2 loads /shop/item2.png.
		for (int iter = 0; iter < game.shopItems.size(); iter++)
		{
			itemImages.addElement(GameContext.loadImage("/shop/item" + iter + ".png"));
		}

		if (game.debugLog) game.log("PetInfoCanvas.loadResources(): Resources loaded", true);
	}

	public final void purgeResources()
	{
		if (game.debugLog) game.log("PetInfoCanvas.purgeResources()", true);

		gaugeImage = null;
		gaugeBarImage = null;
		infoTitleImage = null;
		moneyImage = null;
		suitcaseTitleImage = null;
		itemImages = null;
		arrowsImage = null;

		panelImage = null;
		backgroundImage = null;

		// Clearing the thread field also ends the repaint loop, and the confirm panel is closed so
		// a later show starts without it.
		thread = null;

		showConfirm = false;

		if (game.collectGarbage) System.gc();

		if (game.debugLog) game.log("PetInfoCanvas.purgeResources(): Resources purged", true);
	}

	public final boolean isPurged()
	{
		// Only gaugeImage is checked because all images are loaded and cleared together.
		if (gaugeImage == null) return true;
		else return false;
	}

	public final void paint(Graphics g)
	{
		// Fill with black first so any area the background image does not cover is cleared.
		g.setColor(0);
		g.fillRect(0, 0, getWidth(), getHeight());

		if (backgroundImage != null) g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);

		if (inArmoury)
		{
			drawArmoury(g);
		}
		else
		{
			int x = (getWidth() - game.panelImage.getWidth()) / 2;
			int y = (getHeight() - game.panelImage.getHeight()) / 2;

			g.drawImage(game.panelImage, x, y, Graphics.TOP | Graphics.LEFT);

			// The title straddles the panel's top edge by half its own height, but is clamped to
			// at least 2 px from the top of the screen.
			int ty = y - infoTitleImage.getHeight() / 2;
			if (ty < 2) ty = 2;

			g.drawImage(infoTitleImage,
				(getWidth() - infoTitleImage.getWidth()) / 2,
				ty, Graphics.TOP | Graphics.LEFT);

			int vx = x + 67;

			y += 25;

			game.textFont.drawString(g, new StringBuffer().append("Name: ").append(pet.petName).toString(), x + 15, y);
			y += game.textFont.lineHeight + 3;

			String text = new StringBuffer().append("Age: ").append(pet.getAgeText()).toString();
			game.textFont.drawString(g, text, x + 15, y);
			// Leaves two and a half lines of space between the age line and the rank line.
			y += game.textFont.lineHeight * 2 + game.textFont.lineHeight / 2;

			game.textFont.drawString(g, "Rank", x + 15, y);
			String rank = "Lieutenant";
			// Thresholds are checked from the highest down, e.g. a rank percent of 75 gives
			// Captain and anything below 30 stays Lieutenant.
			if (pet.getRankPercent(100) >= 80) rank = "Major";
			else if (pet.getRankPercent(100) >= 70) rank = "Captain";
			else if (pet.getRankPercent(100) >= 50) rank = "Commander";
			else if (pet.getRankPercent(100) >= 30) rank = "Sergeant";
			// A pet without gender gets a blank rank, empty gauges, no money value and no Armoury
			// key.
			if (!pet.hasGender()) rank = "";
			game.textFont.drawString(g, rank, vx, y);
			y += game.textFont.lineHeight + 3;

			game.textFont.drawString(g, "Readiness", x + 15, y);
			g.drawImage(gaugeImage, vx, y, Graphics.TOP | Graphics.LEFT);
			if (pet.hasGender())
			{
				// The value returned for a scale of 80 is used as the clip width in pixels, so
				// only that much of the bar image shows over the empty gauge.
				g.setClip(vx, y, pet.getReadinessPercent(80), gaugeBarImage.getHeight());
				g.drawImage(gaugeBarImage, vx, y, Graphics.TOP | Graphics.LEFT);
			}
			y += game.textFont.lineHeight + 3;

			// Restores the full clip that the previous gauge narrowed; without it the next label
			// would be cut off.
			g.setClip(0, 0, getWidth(), getHeight());
			game.textFont.drawString(g, "Strength", x + 15, y);
			g.drawImage(gaugeImage, vx, y, Graphics.TOP | Graphics.LEFT);
			if (pet.hasGender())
			{
				g.setClip(vx, y, pet.getStrengthPercent(80), gaugeBarImage.getHeight());
				g.drawImage(gaugeBarImage, vx, y, Graphics.TOP | Graphics.LEFT);
			}
			y += game.textFont.lineHeight + 3;

			g.setClip(0, 0, getWidth(), getHeight());
			game.textFont.drawString(g, "Leadership", x + 15, y);
			g.drawImage(gaugeImage, vx, y, Graphics.TOP | Graphics.LEFT);
			if (pet.hasGender())
			{
				g.setClip(vx, y, pet.getLeadershipPercent(80), gaugeBarImage.getHeight());
				g.drawImage(gaugeBarImage, vx, y, Graphics.TOP | Graphics.LEFT);
			}
			y += game.textFont.lineHeight + 3;

			g.setClip(0, 0, getWidth(), getHeight());
			game.textFont.drawString(g, "Morale", x + 15, y);
			g.drawImage(gaugeImage, vx, y, Graphics.TOP | Graphics.LEFT);
			if (pet.hasGender())
			{
				g.setClip(vx, y, pet.getMoralePercent(80), gaugeBarImage.getHeight());
				g.drawImage(gaugeBarImage, vx, y, Graphics.TOP | Graphics.LEFT);
			}
			y += game.textFont.lineHeight + 3;

			g.setClip(0, 0, getWidth(), getHeight());
			game.textFont.drawString(g, "Money", x + 15, y);
			if (pet.hasGender())
			{
				// The coin icon is drawn 2 px higher so it lines up with the text baseline.
				g.drawImage(moneyImage, vx, y - 2, Graphics.TOP | Graphics.LEFT);
				game.textFont.drawString(g, Integer.toString(pet.money), vx + moneyImage.getWidth() + 5, y);
			}
		
			game.drawLeftText(g, this, "Back");
			if (pet.hasGender()) game.drawRightText(g, this, "Armoury");
		}
	}

	private void drawArmoury(Graphics g)
	{
		int ix = (getWidth() - game.panelImage.getWidth()) / 2;
		int iy = (getHeight() - game.panelImage.getHeight()) / 2;

		g.drawImage(game.panelImage, ix, iy, Graphics.TOP | Graphics.LEFT);

		int ty = iy - suitcaseTitleImage.getHeight() / 2;
		if (ty < 2) ty = 2;

		g.drawImage(suitcaseTitleImage,
			(getWidth() - suitcaseTitleImage.getWidth()) / 2,
			ty, Graphics.TOP | Graphics.LEFT);

		// Paging arrows appear only when there is more than one owned item to move between.
		if (pet.getOwnedItemCount() > 1)
		{
			g.drawImage(arrowsImage,
				(getWidth() - arrowsImage.getWidth()) / 2,
				iy + game.panelImage.getHeight() - arrowsImage.getHeight() + 2, Graphics.TOP | Graphics.LEFT);
		}

		int x = ix + 15;
		int y = iy + 20;

		if (pet.getOwnedItemCount() > 0)
		{
			int slot = pet.getOwnedItemSlot(selectedIndex);
			selectedItem = pet.getOwnedItem(selectedIndex);

			Image image = (Image)itemImages.elementAt(slot);

			g.drawImage(image, x + (cellWidth - image.getWidth()) / 2, y + (cellHeight - image.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);

			// The name is wrapped to the width left beside the icon, split on newlines and drawn
			// so it starts vertically centred on the icon box.
			String[] strings = StringUtil.split("\n", game.textFont.wrap(selectedItem.name, game.panelImage.getWidth() - 40 - cellWidth));
			int sy = y + (cellHeight - game.textFont.lineHeight) / 2;
			for (int iter = 0; iter < strings.length; iter++)
			{
				game.textFont.drawString(g, strings[iter], x + cellWidth + 10, sy);
				sy += game.textFont.lineHeight;
			}

			y += cellHeight + 10;
			strings = StringUtil.split("\n", game.textFont.wrap(selectedItem.description, game.panelImage.getWidth() - 30));
			for (int iter = 0; iter < strings.length; iter++)
			{
				game.textFont.drawString(g, strings[iter], x, y);
				y += game.textFont.lineHeight;
			}

			// Quantity and the Arm key are shown only for stackable items and only while no
			// confirm panel covers them.
			if (!showConfirm && selectedItem.multiple)
			{
				y += game.textFont.lineHeight / 2;
				game.textFont.drawString(g, new StringBuffer().append("Quantity: ").append(pet.getItemCount(slot)).toString(), x, y);

				if (selectedItem.usable) game.drawRightText(g, this, "Arm");
			}
		}
		else
		{
			selectedItem = null;

			String str = "Your Armoury is empty.";
			game.textFont.drawString(g, str, (getWidth() - game.textFont.stringWidth(str)) / 2,
				(getHeight() - game.textFont.lineHeight) / 2);
		}

		if (showConfirm)
		{
			// The confirm panel uses this canvas's own panelImage, drawn centred over the armoury
			// view.
			int px = (getWidth() - panelImage.getWidth()) / 2;
			int py = (getHeight() - panelImage.getHeight()) / 2;

			g.drawImage(panelImage, px, py, Graphics.TOP | Graphics.LEFT);

			String text = "";
			if (armed)
			{
				text = new StringBuffer().append("You have armed Major Havoc with the ").append(armedItemName).append("!").toString();
				game.drawRightText(g, this, "OK");
			}
			else if (showConfirm)
			{
				text = new StringBuffer().append("Are you sure you want to arm Major Havoc with the ").append(selectedItem.name).append("?").toString();
				game.drawLeftText(g, this, "No");
				game.drawRightText(g, this, "Yes");
			}

			String strings[] = StringUtil.split("\n", game.textFont.wrap(text, 130));
			// The wrapped lines are centred vertically, e.g. 3 lines with a lineHeight of 12 make
			// a 45 px block starting (height − 45) / 2.
			y = (getHeight() - strings.length * (game.textFont.lineHeight + 3)) / 2;
			for (int iter = 0; iter < strings.length; iter++)
			{
				game.textFont.drawString(g, strings[iter], (getWidth() - game.textFont.stringWidth(strings[iter])) / 2, y);
				y += game.textFont.lineHeight + 3;
			}
		}
		else
		{
			// Back is drawn only when no overlay panel is open, because the panel draws its own
			// keys.
			game.drawLeftText(g, this, "Back");
		}
	}

	/**
	 * Left soft key (-6, or -21/21 with alt controls) closes the innermost layer first: the
	 * confirm panel, then the armoury, and only then leaves through returnToMenu(true).
	 */
	public final void keyPressed(int keyCode)
	{
		if ((!game.useAltControls && keyCode == -6) ||
			(game.useAltControls && (keyCode == -21 || keyCode == 21)))
		{
			if (showConfirm) { showConfirm = false; armed = false; }
			else if (inArmoury) inArmoury = false;
			else midlet.returnToMenu(true);
		}
		else if ((!game.useAltControls && keyCode == -7) ||
			(game.useAltControls && (keyCode == -22 || keyCode == 22)))
		{
			// Right soft key (-7, or -22/22 with alt controls) goes one step deeper: open the
			// armoury, dismiss the result message, use the item after confirmation, or open the
			// confirm panel for a selected item that is both multiple and usable.
			if (!inArmoury) inArmoury = true;
			else if (armed) { armed = false; showConfirm = false; }
			else if (showConfirm)
			{
				game.playSound("reload_buy_use");

				armed = true;
				armedItemName = selectedItem.name;
				// A return of 0 from useItem moves the selection back to the first owned item.
				if (pet.useItem(selectedIndex) == 0) selectedIndex = 0;
			}
			else if (selectedItem == null || !selectedItem.multiple || !selectedItem.usable) return;
			else
			{
				showConfirm = true;
			}
		}
		else
		{
			// Other keys are mapped to game actions: up or left moves back and down or right moves
			// forward, wrapping around, e.g. with 3 items pressing up at 0 selects 2.
			int gameAction = getGameAction(keyCode);
	
			if (gameAction == Canvas.UP || gameAction == Canvas.LEFT)
			{
				game.playSound("click");
				selectedIndex--;
				if (selectedIndex < 0) selectedIndex = pet.getOwnedItemCount() - 1;
			}
			else if (gameAction == Canvas.DOWN || gameAction == Canvas.RIGHT)
			{
				game.playSound("click");
				selectedIndex++;
				if (selectedIndex >= pet.getOwnedItemCount()) selectedIndex = 0;
			}
		}
	}

	private void startThread()
	{
		// The null check keeps repeated showNotify calls from starting a second repaint loop.
		if (thread == null)
		{
			thread = new Thread(this);
			thread.start();
		}
	}

	private void stopThread()
	{
		// Only clears the field; run notices the mismatch and returns after its current sleep.
		thread = null;
	}

	public final void run()
	{
		try
		{
			Thread t = Thread.currentThread();

			while (thread == t)
			{
				repaint();
				// serviceRepaints makes the paint finish before sleeping, giving about 20 frames
				// per second.
				serviceRepaints();
				try { Thread.sleep(50); } catch (Exception e) {}
			}
		}
		catch (Exception e)
		{
		}
	}

	public final void showNotify()
	{
		// Tying the loop to visibility means it repaints only while the canvas is on screen.
		startThread();
	}

	public final void hideNotify()
	{
		stopThread();
	}
}
