/*
 * Holds the game's shared settings, fonts, images, shop catalogue and sound list, and supplies
 * helpers for random numbers, resource loading, status-bar text, logging, sound and vibration.
 * loadResources must run before any screen reads the fonts, panel images or shopItems; it fills
 * shopItems by parsing a text resource through readLines. playSound maps a text fragment to an
 * index in the parallel soundFiles and soundMimeTypes arrays and hands it to playSoundAt.
 * soundEnabled gates both sound and vibration.
 */
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Hold global settings for Major Havoc quest.
 */
public final class GameContext {

    /**
     * Read by ShopCanvas.keyPressed to choose between the default soft-key codes and the alternate
     * ones.
     */
    public boolean    useAltControls  = false;
    /**
     * When true, ShopCanvas.unloadImages asks for a garbage collection after releasing its images.
     */
    public boolean    collectGarbage  = true;
    /**
     * Gates the memory-stat log lines that loadResources writes.
     */
    public boolean    debugLog        = false;

    public String     alertTitle      = "Attention!!";
    public String     alertMessage    = "Major Havoc is ready for action, select his name below.";

    public Display     display         = null;

    public Image panelImage       = null;
    public Image smallPanelImage  = null;

    public StringUtil   statusFont    = null;
    public StringUtil   textFont      = null;
    public StringUtil   normalFont;
    public StringUtil   microFont;
    public StringUtil   microFontBlack;
    public StringUtil   pixelOutlineFont;
    public StringUtil   klegFont;
    public StringUtil   lcdFont;

    public Vector shopItems;

    public boolean soundEnabled = true;
    public int     soundVolume = 66;
    public SoundManager soundPlayer;
    /**
     * playSound picks the first entry whose path contains the requested text, so each fragment a
     * caller passes must match only the intended file.
     */
    public String   soundFiles[] = {
                "/sounds/explosion.amr"
                , "/sounds/hit.amr"
                , "/sounds/thump.amr"
                , "/sounds/splash.amr"
                , "/sounds/finale2.amr"
                , "/sounds/click3a_flag.amr"
                , "/sounds/reload_buy_use.amr"
                , "/sounds/fireball3.amr"
    };
    /**
     * Indexed in step with soundFiles, so both arrays need the same length and order.
     */
    public String   soundMimeTypes[] = { "audio/amr" , "audio/amr" , "audio/amr" , "audio/amr" ,
    	"audio/amr" , "audio/amr", "audio/amr", "audio/amr"};
    
    /**
     * Random number generator.
     */
    private Random           random    = new Random();

    /**
     * Receives every message given to log, one per line, alongside the console output.
     */
    public StringBuffer logBuffer = new StringBuffer();

    /**
     * Java Runtime for the Gameplay.
     */
    private Runtime          runtime   = Runtime.getRuntime();
    
    /**
     * Standard constructor.
     */
    public GameContext() {
    }
	
	/**
	 * Returns a value from 0 to |range| - 1; for example range 6 with nextInt giving -13 yields
	 * -13 % 6 = -1, so the result is 1. A zero range prints a message and returns 0 instead of
	 * dividing by zero.
	 */
	public final int randomInt(int range) {
		if (range == 0) {
			System.out.println("Sanity check " + range);
			return 0;
		}
		return Math.abs(random.nextInt() % range);
	}
	
	/**
	 * Must run before ShopCanvas.loadImages, which reads shopItems.size() to load one image per
	 * item.
	 */
	public final void loadResources() {
	    if (debugLog) {
	        log("GameContext.loadResources()", true);
	    }

        soundPlayer = new SoundManager();
        soundPlayer.enableStateListener();
        soundPlayer.lockPlayer();

	    this.panelImage       = loadImage("/panel.png");
	    this.smallPanelImage  = loadImage("/panel_small.png");

	    this.statusFont          = new StringUtil("/fonts/mrpixel_2pixel");
        this.textFont            = new StringUtil("/fonts/pxlhgr_outline");
        this.normalFont          = new StringUtil("/fonts/normal_font");
        this.microFont           = new StringUtil("/fonts/micro_font");
        this.microFontBlack      = new StringUtil("/fonts/micro_font_black");
        this.pixelOutlineFont    = new StringUtil("/fonts/mrpixel_outline");
        this.klegFont            = new StringUtil("/fonts/kleg_2pixel");
        this.lcdFont             = new StringUtil("/fonts/lcd");

	    // Each record is five lines: name, description, integer cost, a kind flag and
	    // comma-separated stats.
	    shopItems = new Vector();
        String itemLines[] = readLines("/shop/items.txt");
        for(int a = 0; a < itemLines.length; a++) {
            // Blank lines and lines starting with "#" are skipped one at a time, so any number of
            // them may come before a record.
            if (itemLines[a].trim().length() == 0 || itemLines[a].startsWith("#")) {
               continue;
            }
            ShopItem item;
            // "multiple" sets both constructor flags, "multiple_unusable" sets only the first, and
            // any other text clears both.
            if (itemLines[a + 3].trim().equals("multiple")) {
                item = new ShopItem(itemLines[a].trim(), itemLines[a+1].trim(), Integer.parseInt(itemLines[a+2].trim()), true, true);
            } else if (itemLines[a + 3].trim().equals("multiple_unusable")) {
                item = new ShopItem(itemLines[a].trim(), itemLines[a+1].trim(), Integer.parseInt(itemLines[a+2].trim()), true, false);
            } else {
                item = new ShopItem(itemLines[a].trim(), itemLines[a+1].trim(), Integer.parseInt(itemLines[a+2].trim()), false, false);
            }
            // Up to five stats are read; missing trailing values stay 0 in the array.
            String tempStats[] = StringUtil.split(",",itemLines[a + 4].trim());
            int[] stats = new int[5];
            for(int s = 0; s < tempStats.length; s++) {
               stats[s] = Integer.parseInt(tempStats[s].trim());
            }
            item.setStats(stats[0], stats[1], stats[2], stats[3], stats[4]);
            shopItems.addElement(item);
            a = a + 5;
        }

        if (debugLog) {
            log("Resources loaded.", true);
        }
	}
	
	/**
	 * Returns null when the image cannot be created, so callers get null rather than an exception.
	 */
	public static Image loadImage(String filename) {
	    Image i = null;
	    try {
	        i = Image.createImage(filename);
	    } catch (Exception e) {
	        System.out.println("Unable to load image: " + filename);
	    }
	    return i;
	}
	
	
	/**
     * Split out each line of text from the file.
     */
    public final String[] readLines(String filename) {
        // Bytes are read one at a time and each is cast to a char, so the file is treated as
        // single-byte text.
        StringBuffer sb = new StringBuffer();
        InputStream stream = null;
        try {
            // A missing resource leaves the buffer empty, and an exception partway through keeps
            // whatever was already read.
            if ((stream = this.getClass().getResourceAsStream(filename)) != null) {
                int ch;
                while ((ch = stream.read()) != -1) {
                    sb.append((char) ch);
                }
                stream.close();
            }
        } catch (Exception e) {
            System.out.println(e.toString());
        }
        return StringUtil.split("\n", sb.toString());
    }
	
    /**
     * Draw text in the bottom left of the screen.
     */
    public final void drawLeftText(Graphics g, Canvas canvas, String text) {
        // Places the text 3 pixels from the left and one pixel above the bottom edge.
        statusFont.drawString(g, text, 3, canvas.getHeight() - statusFont.lineHeight - 1);
    }

    /**
     * Draw text in the bottom right of the screen.
     */
    public final void drawRightText(Graphics g, Canvas canvas, String text) {
        // Right-aligns with a 3-pixel margin; on a 176-pixel-wide canvas a 20-pixel string starts
        // at x = 153.
        statusFont.drawString(g, text, canvas.getWidth() - 3 - statusFont.stringWidth(text), canvas.getHeight() - statusFont.lineHeight - 1);
    }

    public final void log(String message, boolean showMemoryStats) {
        if (showMemoryStats) {
            long freeMemory, totalMemory;
            freeMemory = runtime.freeMemory();
            totalMemory = runtime.totalMemory();
            // The percentage is computed in long arithmetic; 512000 free of 2048000 total gives
            // 25% free.
            if (totalMemory > 0) {
                message = message + " (" + freeMemory + "/" + totalMemory + "  " + (freeMemory * 100 / totalMemory) + "% free)";
            }
        }

        System.out.println(message);
        logBuffer.append(message);
        logBuffer.append("\n");
    }

    /**
     * Play a sound from a filename, make sure it is a unique string.
     */
    public final void playSound(String string) {
        if (! soundEnabled) {
            return;
        }
        // Matching is case-insensitive and ignores surrounding spaces in the request, so
        // "reload_buy" selects index 6 and "click" selects index 5.
        for(int a = 0; a < soundFiles.length; a++) {
            if (soundFiles[a].toLowerCase().indexOf(string.toLowerCase().trim()) < 0) {
                continue;
            }
            playSoundAt(a);
            return;
        }
        System.out.println("Unable to play " + string);
    }

    /**
     * Play a sound from a list of all the sounds.
     */
    private void playSoundAt(int id) {
        if (! soundEnabled) {
            return;
        }
        // Playback failures are swallowed so a sound problem never interrupts the caller.
        try {
            soundPlayer.play(soundFiles[id], soundMimeTypes[id]);
        } catch (Exception e) {
        }
    }

    /**
     * If supported, vibrate the device for x milliseconds.
     */
    public final void vibrate(int length) {
        // Vibration follows the sound setting, and display must be assigned before this is called.
        if (! soundEnabled) {
            return;
        }
        display.vibrate(length);
    }

}
