/*
 * Loads one image from a resource path and shows it centred on a solid background colour. While
 * the canvas is visible, it repaints about every 50 ms from its own thread. Any key press hands
 * control back to the parent through dismissSplash.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageCanvas extends Canvas implements Runnable {

    public int backgroundColor = 0xffffff;
    public Image image = null;

    private MobilePet app = null;

    public Thread thread = null;

    public ImageCanvas(String resourcePath, MobilePet parent,
                       boolean fullscreen) {
        setFullScreenMode(fullscreen);
        app = parent;

        try {
            // If the load fails the exception is swallowed and image stays null, so paint shows
            // only the background colour.
            image = Image.createImage(resourcePath);
        } catch (Exception e) {

        }
    }

    public final void release() {
        image = null;

        app = null;

        System.gc();
    }

    public final void paint(Graphics g) {

        g.setColor(backgroundColor);
        g.fillRect(0, 0, getWidth(), getHeight());

        if (image != null) {
            // Centring example: a 100-pixel-wide image on a 240-pixel-wide canvas is drawn at x =
            // 70. A larger image gets a negative offset.
            g.drawImage(image,
                        (getWidth() - image.getWidth()) / 2,
                        (getHeight() - image.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
        }
    }

    public final void keyPressed(int keyCode) {

        // Hand any key press on this screen to the application.

        app.dismissSplash(this);
    }

    private void startThread() {
        if (thread == null) {
            // The loop in run keeps going only while this field still refers to its own thread, so
            // starting twice creates no second thread.
            thread = new Thread(this);
            thread.start();
        }
    }

    private void stopThread() {
        thread = null;
    }

    public final void run() {
        try {
            Thread myThread = Thread.currentThread();

            // hideNotify clears the field, so the loop ends after its current sleep.
            while (thread == myThread) {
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

    public final void showNotify() {
        startThread();
    }

    public final void hideNotify() {
        stopThread();
    }

}
