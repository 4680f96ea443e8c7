/*
 * Full-screen prompt that asks whether to enable sounds. It draws the panel image and the wrapped
 * question centred on the screen, with No and Yes soft-key labels. A soft-key answer stores the
 * choice in gameContext.soundEnabled and then asks the MIDlet to show the finale. loadImage must
 * run before the canvas is painted, since paint reads panelImage. While the canvas is shown, a
 * thread repaints it every 50 ms.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas that prompts the user if in-game sounds can be enabled or not.
 *
 */
public final class SoundPromptCanvas extends Canvas implements Runnable {	
	public int backgroundColor = 0xFFFFFF;
	private GameContext gameContext = null;
	private MobilePet midlet = null;
	private Image panelImage;
	public Thread repaintThread = null;

	public SoundPromptCanvas(MobilePet midlet, GameContext gameContext) {
		this.setFullScreenMode(true);
		this.gameContext = gameContext;
		this.midlet = midlet;
	}
	
	public final void loadImage() {
		this.panelImage = GameContext.loadImage("/panel.png");
	}
	
	public final void releaseImage() {
		this.panelImage = null;
		if (this.gameContext.collectGarbage) {
			System.gc();
		}
	}
	
	public final void paint(Graphics g) {
		g.setColor(this.backgroundColor);
		g.fillRect(0, 0, this.getWidth(), this.getHeight());
		int x = (this.getWidth() - this.panelImage.getWidth()) / 2;
		int y = (this.getHeight() - this.panelImage.getHeight()) / 2;
		g.drawImage(this.panelImage, x, y, Graphics.TOP | Graphics.LEFT);
		this.gameContext.drawLeftText(g, this, "No");
		this.gameContext.drawRightText(g, this, "Yes");
		
		String t = "Would you like to enable in-game " +
		"sounds?";
		// The question is wrapped to 130 pixels and then split into lines at the newline
		// characters.
		String[] list = StringUtil.split("\n", 
				this.gameContext.textFont.wrap(t, 130));
		// Each line takes lineHeight plus 3 pixels. With a line height of 10 and three lines on a
		// 200-pixel screen, the block starts at (200 - 39) / 2 = 80.
		int posY = (this.getHeight() - (
				list.length *  (this.gameContext.textFont.lineHeight + 3))) / 2;
		for (int i = 0; i < list.length; i++) {
			this.gameContext.textFont.drawString(g, list[i], 
					(this.getWidth() - 
					this.gameContext.textFont.stringWidth(list[i])) / 2, posY);
			posY += this.gameContext.textFont.lineHeight + 3;
		}
	} 
	
	public final void keyPressed(int keyCode) {
		// Left soft key answers "No", right soft key answers "Yes"
		if ((!this.gameContext.useAltControls && keyCode == -6)
				|| (this.gameContext.useAltControls && 
				(keyCode == -21 || keyCode == 21))) {
			this.gameContext.soundEnabled = false;
		} else if ((!this.gameContext.useAltControls && keyCode == -7)
				|| (this.gameContext.useAltControls && (keyCode == -22 || 
				keyCode == 22))) {
			this.gameContext.soundEnabled = true;
		} else {
			// Any other key leaves the setting unchanged and keeps the prompt on screen.
			return;
		}
		this.midlet.showFinale();
	}
	
	private void startRepaintThread() {
	    // The guard means repeated showNotify calls start only one thread.
	    if (null == repaintThread) {
	       repaintThread = new Thread(this);
	       repaintThread.start();
	    }
	}

	private void stopRepaintThread() {
	    // Clearing the field ends the loop in run, which compares the field with its own thread on
	    // each pass.
	    repaintThread = null;
	}

	public final void run() {
		try {
			Thread thisThread = Thread.currentThread();

			while (repaintThread == thisThread) {
				this.repaint();
				this.serviceRepaints();
				try {
				    Thread.sleep(50L);
				} catch (Exception e) {}
			}
		} catch (Exception e) {
		}
	}
	
	public final void showNotify() {
		this.startRepaintThread();
	}

	public final void hideNotify() {
		this.stopRepaintThread();
	}
}
