package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// The game's text styles, drawn with the phone's own fonts (no font art).
public final class Fonts {
    // Polish letters drawn besides ASCII 0x20-0x7E
    private static final String POLISH = "\u0104\u0106\u0118\u0141\u0143\u00d3\u015a\u0179\u017b"
            + "\u0105\u0107\u0119\u0142\u0144\u00f3\u015b\u017a\u017c";
    public static final Fonts titleFont = new Fonts(Font.STYLE_BOLD);
    public static final Fonts bodyFont = new Fonts(Font.STYLE_PLAIN);
    public static final Fonts labelFont = new Fonts(Font.STYLE_PLAIN);
    public static final Fonts hudFont = new Fonts(Font.STYLE_PLAIN);
    public int height;
    private Font font;

    private Fonts(int style) {
        try {
            // Font.getFont may throw without a display; the catch then takes fixed metrics.
            this.font = Font.getFont(Font.FACE_PROPORTIONAL, style, Font.SIZE_SMALL);
            this.height = this.font.getHeight();
        } catch (Throwable noDevice) {
            // no display (e.g. unit tests): fixed metrics
            this.font = null;
            this.height = 12;
        }
    }

    // Glyph index of a drawable character, Integer.MIN_VALUE for any other (space is a gap, not a glyph:
    // GameScreen's nickname rule lists only letters, digits and punctuation).
    public static int charIndex(char c) {
        // Space is excluded, so '!'..'~' map to 1..94 and the Polish letters continue from 95.
        if (c > ' ' && c <= '~') {
            return c - ' ';
        }
        int index = POLISH.indexOf(c);
        return index < 0 ? Integer.MIN_VALUE : 95 + index;
    }

    public int charWidth(char c) {
        // Without a device font, characters that are neither space nor a glyph take no width, and
        // the others take a fixed 6 px.
        if (this.font == null && c != ' ' && charIndex(c) == Integer.MIN_VALUE) {
            return 0;
        }
        return this.font == null ? 6 : this.font.charWidth(c);
    }

    public int stringWidth(String s) {
        int width = 0;
        for (int index = 0; index < s.length(); index++) {
            width += this.charWidth(s.charAt(index));
        }
        return width;
    }

    public void drawString(Graphics g, String s, int x, int y) {
        this.drawString(g, s, x, y, 0);
    }

    // One line in white; y is the top, align 0 left, 1 right, 2 centred on x.
    public void drawString(Graphics g, String s, int x, int y, int align) {
        if (s == null) {
            return;
        }
        if (align == 1) {
            x -= this.stringWidth(s);
        } else if (align == 2) {
            // Centring subtracts half the width; e.g. width 40 at x 120 starts at 100.
            x -= this.stringWidth(s) / 2;
        }
        int color = g.getColor();
        // Without a device font the current font of g is kept.
        if (this.font != null) {
            g.setFont(this.font);
        }
        g.setColor(0xFFFFFF);
        g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
        // The caller's colour is restored.
        g.setColor(color);
    }
}
