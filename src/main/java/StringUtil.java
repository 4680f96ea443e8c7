import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A bitmap font: /fonts/NAME.png holds the 95 printable ASCII characters, space to '~', in one row
 * of equal cells. Also splits text, which MIDP's String cannot do.
 */
public final class StringUtil {

    private Image image;
    private int cellWidth;
    public int lineHeight;

    public StringUtil(String name) {
        image = GameContext.loadImage(name + ".png");
        if (image != null) {
            cellWidth = image.getWidth() / 95;
            lineHeight = image.getHeight();
        }
    }

    /**
     * Draws text with its top left at (x, y); a character outside 32..126 draws as a space.
     */
    public final void drawString(Graphics g, String text, int x, int y) {
        if (image == null) {
            return;
        }
        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        for (int i = 0; i < text.length(); i++, x += cellWidth) {
            int c = text.charAt(i);
            if (c <= 32 || c > 126) {
                continue;
            }
            g.clipRect(x, y, cellWidth, lineHeight);
            g.drawImage(image, x - (c - 32) * cellWidth, y, Graphics.TOP | Graphics.LEFT);
            g.setClip(cx, cy, cw, ch);
        }
    }

    public final int stringWidth(String text) {
        return text.length() * cellWidth;
    }

    /**
     * Breaks the text at spaces so that no line is wider than width pixels, keeping its own
     * line breaks, and returns the lines joined with '\n'.
     */
    public final String wrap(String text, int width) {
        StringBuffer out = new StringBuffer();
        String[] paragraphs = split("\n", text);
        for (int p = 0; p < paragraphs.length; p++) {
            if (p > 0) {
                out.append('\n');
            }
            String[] words = split(" ", paragraphs[p]);
            String line = null;
            for (int w = 0; w < words.length; w++) {
                if (line == null) {
                    line = words[w];
                } else if (stringWidth(line + " " + words[w]) <= width) {
                    line = line + " " + words[w];
                } else {
                    out.append(line).append('\n');
                    line = words[w];
                }
            }
            out.append(line);
        }
        return out.toString();
    }

    /**
     * Draws the wrapped text one line apart, at most maxLines lines (-1 for all), and returns how
     * many lines it drew.
     */
    public final int drawWrappedText(Graphics g, String text, int x, int y, int maxLines, int width) {
        String[] lines = split("\n", wrap(text, width));
        int count = maxLines < 0 ? lines.length : Math.min(maxLines, lines.length);
        for (int i = 0; i < count; i++) {
            drawString(g, lines[i], x, y + i * lineHeight);
        }
        return count;
    }

    /**
     * Splits text at each delimiter, keeping empty fields: "a\n\nb" gives three parts.
     */
    public static String[] split(String delim, String text) {
        Vector parts = new Vector();
        int start = 0, end;
        while ((end = text.indexOf(delim, start)) >= 0) {
            parts.addElement(text.substring(start, end));
            start = end + delim.length();
        }
        parts.addElement(text.substring(start));
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }
}
