/*
 * Shows text as a widget broken into lines that fit its width, measured with the given Fonts;
 * wrapping runs in the constructor and in setText and sets height to line count times font height.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class WrappedText
extends Widget {
    private String[] lines;
    private int background = -1;
    private Fonts font;

    public WrappedText(String text, int width, Fonts font) {
        this.font = font;
        this.width = width;
        this.wrap(text);
    }

    public final synchronized void setText(int width, String text) {
        this.width = width;
        this.wrap(text);
    }

    // Splits the text into lines that fit the widget width, breaking at the last space where possible.
    private synchronized void wrap(String text) {
        StringBuffer source = new StringBuffer(text);
        StringBuffer line = new StringBuffer("");
        Vector wrappedLines = new Vector();
        int lineWidth = 0;
        int lastSpace = -1;
        for (int index = 0; index < text.length(); index++) {
            boolean append = true;
            char c = source.charAt(index);
            if (c == ' ') {
                lastSpace = index;
            }
            // A line breaks when the next character would reach the width, so lines stay narrower
            // than it, or at a newline. Example with 10-pixel characters, width 50 and "ab cdef":
            // at d, 40 + 10 reaches 50, so "ab " becomes a line and scanning resumes at c.
            if (lineWidth + this.font.charWidth(c) >= this.width || c == '\n') {
                if (lastSpace != -1 && c != '\n') {
                    line.delete(line.length() - (index - lastSpace), line.length());
                    index = lastSpace;
                    c = source.charAt(index);
                }
                wrappedLines.addElement(line.toString());
                line.delete(0, line.length());
                lineWidth = 0;
                // The break character is dropped when it is a newline or the space broken at; with
                // no space on the line the overflowing character starts the next line, splitting
                // the word.
                if (c == '\n' || c == ' ') {
                    append = false;
                }
                lastSpace = -1;
            }
            if (append) {
                lineWidth += this.font.charWidth(c);
                line.append(c);
            }
        }
        if (line.length() > 0) {
            wrappedLines.addElement(line.toString());
        }
        this.lines = new String[wrappedLines.size()];
        for (int index = 0; index < wrappedLines.size(); index++) {
            this.lines[index] = (String)wrappedLines.elementAt(index);
        }
        this.height = this.font.height * this.lines.length;
    }

    public final synchronized void paintContent(Graphics graphics) {
        // The default -1 means no background is filled.
        if (this.background > 0) {
            graphics.setColor(this.background);
            graphics.fillRect(0, 0, this.width, this.height);
        }
        int clipY = graphics.getClipY();
        int clipHeight = graphics.getClipHeight();
        int index = 0;
        int lineY = 0;
        while (index < this.lines.length) {
            // Only lines intersecting the clip area are drawn
            if (lineY <= clipY + clipHeight && lineY + this.font.height >= clipY) {
                this.font.drawString(graphics, this.lines[index], 0, lineY, 0);
            }
            index++;
            lineY += this.font.height;
        }
    }
}
