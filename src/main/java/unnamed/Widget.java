/*
 * Base for drawable items at an x, y position: draw moves the Graphics origin there, lets the
 * subclass paint in local coordinates, then moves it back.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Widget {
    public int x;
    public int y;
    public int width;
    public int height;

    public Widget() {
    }

    public Widget(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public Widget(int width, int height, byte flag) {
        this.x = 0;
        this.y = 0;
        this.width = width;
        this.height = height;
    }

    /**
     * The two translations must cancel, since GameScreen draws all widgets through one back-buffer
     * Graphics.
     */
    public final void draw(Graphics graphics) {
        graphics.translate(this.x, this.y);
        this.paintContent(graphics);
        graphics.translate(-this.x, -this.y);
    }

    public abstract void paintContent(Graphics graphics);
}
