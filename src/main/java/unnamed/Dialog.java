/*
 * Draws a modal message box into a shared off-screen buffer and turns keys into text scrolling,
 * highlight moves and an option choice. init() must run first, because it creates the buffer, its
 * Graphics and the grid tile. show() resets scroll and highlight and arms a one-time dimming of
 * the frozen frame, which paint() then performs. renderTo() redraws the framed panel and calls
 * paintContent(), which subclasses can replace. The constructor's height arithmetic fixes the
 * visible text window and from it the scroll range that handleKey() walks.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import pl.ctsms.wojna.TankGame;

// A message box (text, optional image, options) and the base of the list panels (WarMenuScreen).
public class Dialog extends Widget {
    // The composed dialog, blitted by GameScreen at (x, y)
    public static Image buffer;
    // 10x10 translucent tile: the minimap backdrop and the dimming of the frozen frame
    public static Image gridTile;
    private static Graphics bufferGraphics;
    private static final int PANEL_COLOR = 0x1C2414;
    private static final int FRAME_COLOR = 0xB4BC94;
    private static final int SELECT_COLOR = 0x4E5A34;
    public String[] options;
    protected boolean active;
    private Fonts font;
    private Image image;
    private WrappedText text;
    private int textY;
    private int textHeight;
    private int scroll;
    private int scrollMax;
    private int lineHeight;
    private int highlight;
    private boolean dimPending;

    public Dialog(int w, int h, String text, String[] options, Image image, Fonts font, Fonts textFont) {
        this(w, h, font);
        this.options = options;
        this.image = image;
        int rowHeight = font.height + 4;
        int optionCount = options == null ? 0 : options.length;
        // Text starts below half the top margin plus 3, pushed down further by the image height
        // and a 4 pixel gap; with no image this gives 5 + 3 = 8.
        this.textY = marginHeight() / 2 + 3 + (image == null ? 0 : image.getHeight() + 4);
        // The text window is whatever height is left above the option rows and the bottom margin;
        // e.g. h=100, no image, font height 10, two options: 100 - 8 - 28 - 4 - 5 = 55 pixels.
        this.textHeight = h - this.textY - optionCount * rowHeight - 4 - marginHeight() / 2;
        this.text = new WrappedText(text == null ? "" : text, w - marginWidth() - 6, textFont);
        this.text.x = marginWidth() / 2;
        // Zero when all the text fits, which also keeps the slider hidden and makes Up and Down
        // act only on the highlight.
        this.scrollMax = Math.max(0, this.text.height - this.textHeight);
        this.lineHeight = textFont.height;
        this.show();
    }

    public Dialog(int w, int h, Fonts font) {
        super(w, h);
        this.font = font;
        // Clamped at 0 so a dialog wider or taller than the available area starts at the screen
        // edge instead of off it.
        this.x = Math.max(0, (GameScreen.screenWidth - 29 - w) / 2);
        this.y = Math.max(0, (GameScreen.screenHeight - h) / 2);
    }

    public static void init() {
        buffer = Image.createImage(GameScreen.screenWidth, GameScreen.screenHeight);
        bufferGraphics = buffer.getGraphics();
        int[] argb = new int[100];
        for (int index = 0; index < 100; index++) {
            // The first row and the first column of the tile get a lighter colour, so tiling it
            // draws grid lines every 10 pixels over a translucent dark fill.
            argb[index] = index < 10 || index % 10 == 0 ? 0xA0505A40 : 0xA0000000;
        }
        gridTile = Image.createRGBImage(argb, 10, 10, true);
    }

    public static int marginWidth() {
        return 16;
    }

    public static int marginHeight() {
        return 10;
    }

    // An opaque framed panel of any size.
    public static void drawPanel(Graphics g, int x, int y, int w, int h) {
        // Zero or negative sizes draw nothing; the caller's colour is restored afterwards.
        if (w <= 0 || h <= 0) {
            return;
        }
        int color = g.getColor();
        g.setColor(PANEL_COLOR);
        g.fillRect(x, y, w, h);
        g.setColor(FRAME_COLOR);
        g.drawRect(x, y, w - 1, h - 1);
        g.setColor(color);
    }

    public void show() {
        this.active = true;
        this.highlight = 0;
        this.scroll = 0;
        // the frame behind is fresh unless another dialog is already up
        this.dimPending = GameScreen.mode != 1;
    }

    public void close() {
        this.active = false;
        // Dropping the text makes paintContent return before drawing anything.
        this.text = null;
        this.image = null;
    }

    public void release() {
        this.close();
    }

    // Dims the frozen frame behind the dialog once per show.
    public void paint(Graphics back) {
        // The flag is cleared on the first call, so the translucent tiles are laid only once per
        // show and never stacked.
        if (!this.dimPending || gridTile == null) {
            return;
        }
        this.dimPending = false;
        // Opens the clip to the full screen so the tiles cover the whole frame.
        back.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        for (int tileY = 0; tileY < GameScreen.screenHeight; tileY += 10) {
            for (int tileX = 0; tileX < GameScreen.screenWidth; tileX += 10) {
                back.drawImage(gridTile, tileX, tileY, 0);
            }
        }
    }

    public void renderTo(Image back) {
        Graphics g = bufferGraphics;
        // Subtracting the current translation returns the origin to the buffer's top-left,
        // whatever an earlier painter left behind.
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        g.setClip(0, 0, this.width, this.height);
        drawPanel(g, 0, 0, this.width, this.height);
        this.paintContent(g);
        // Restores the full-buffer clip for later users of the shared Graphics.
        g.setClip(0, 0, buffer.getWidth(), buffer.getHeight());
    }

    public void update() {
    }

    // The message box: image, scrollable text, options with the highlight.
    public void paintContent(Graphics g) {
        if (this.text == null) {
            return;
        }
        if (this.image != null) {
            g.drawImage(this.image, this.width / 2, marginHeight() / 2 + 3, Graphics.TOP | Graphics.HCENTER);
        }
        // Clipping to the text window hides lines scrolled above it or running into the option
        // rows; scrolling shifts text.y upward.
        g.setClip(this.text.x, this.textY, this.text.width, this.textHeight);
        this.text.y = this.textY - this.scroll;
        this.text.draw(g);
        g.setClip(0, 0, this.width, this.height);
        if (this.scrollMax > 0) {
            TankGame.drawSlider(g, this.width - marginWidth() / 2 - 4, this.textY, this.textHeight, this.scrollMax, this.scroll);
        }
        if (this.options == null) {
            return;
        }
        int rowHeight = this.font.height + 4;
        // Rows stack upward from the bottom margin, so the first row sits at height - 5 - count *
        // rowHeight.
        int rowY = this.height - marginHeight() / 2 - this.options.length * rowHeight;
        for (int index = 0; index < this.options.length; index++, rowY += rowHeight) {
            if (index == this.highlight) {
                g.setColor(SELECT_COLOR);
                g.fillRect(marginWidth() / 2, rowY, this.width - marginWidth(), rowHeight);
                g.setColor(FRAME_COLOR);
                g.drawRect(marginWidth() / 2, rowY, this.width - marginWidth() - 1, rowHeight - 1);
            }
            this.font.drawString(g, this.options[index], this.width / 2, rowY + 2, 2);
        }
    }

    // Up/down scroll the text and move the highlight, Fire answers Integer.MIN_VALUE + option;
    // the screen that asked closes the dialog.
    public boolean handleKey(int key) {
        TankGame.gameScreen.resumeKeyHold();
        int count = this.options == null ? 0 : this.options.length;
        switch (key) {
            case -1:
                // Up moves the highlight first and scrolls the text back a line only once the
                // first option is reached; false means nothing changed.
                if (this.highlight > 0) {
                    this.highlight--;
                } else if (this.scroll > 0) {
                    this.scroll = Math.max(0, this.scroll - this.lineHeight);
                } else {
                    return false;
                }
                return true;
            case -2:
                // Down does the reverse: it scrolls to the end of the text before it advances the
                // highlight.
                if (this.scroll < this.scrollMax) {
                    this.scroll = Math.min(this.scrollMax, this.scroll + this.lineHeight);
                } else if (this.highlight < count - 1) {
                    this.highlight++;
                } else {
                    return false;
                }
                return true;
            case -3:
            case -4:
                // Cycling needs at least two options.
                if (count < 2) {
                    return false;
                }
                // Adding count - 1 modulo count steps back with wraparound; e.g. count 3,
                // highlight 0 gives 2.
                this.highlight = (this.highlight + (key == -3 ? count - 1 : 1)) % count;
                return true;
            case -5:
                // The index travels as an offset from Integer.MIN_VALUE, so the receiver gets it
                // back by subtracting that value; this is sent even when there are no options.
                TankGame.instance.keyPressed(Integer.MIN_VALUE + this.highlight);
                return true;
            default:
                return false;
        }
    }
}
