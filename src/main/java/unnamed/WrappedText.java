package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class WrappedText
extends Widget {
    private String[] lines;
    private int background = -1;
    private Fonts font;

    public WrappedText(String string, int n, Fonts fonts) {
        this.font = fonts;
        this.width = n;
        this.wrap(string);
    }

    public final synchronized void setText(int n, String string) {
        this.width = n;
        this.wrap(string);
    }

    // Splits the text into lines that fit the widget width, breaking at the last space where possible.
    private synchronized void wrap(String string) {
        StringBuffer stringBuffer = new StringBuffer(string);
        StringBuffer stringBuffer2 = new StringBuffer("");
        Vector vector = new Vector();
        int lineWidth = 0;
        int lastSpace = -1;
        for (int index = 0; index < string.length(); index++) {
            boolean append = true;
            char c;
            if ((c = stringBuffer.charAt(index)) == ' ') {
                lastSpace = index;
            }
            if (lineWidth + this.font.charWidth(c) >= this.width || c == '\n') {
                if (lastSpace != -1 && c != '\n') {
                    stringBuffer2.delete(stringBuffer2.length() - (index - lastSpace), stringBuffer2.length());
                    index = lastSpace;
                    c = stringBuffer.charAt(index);
                }
                vector.addElement(stringBuffer2.toString());
                stringBuffer2.delete(0, stringBuffer2.length());
                lineWidth = 0;
                if (c == '\n' || c == ' ') {
                    append = false;
                }
                lastSpace = -1;
            }
            if (append) {
                lineWidth += this.font.charWidth(c);
                stringBuffer2.append(c);
            }
        }
        if (stringBuffer2.length() > 0) {
            vector.addElement(stringBuffer2.toString());
        }
        this.lines = new String[vector.size()];
        for (int index = 0; index < vector.size(); index++) {
            this.lines[index] = (String)vector.elementAt(index);
        }
        this.height = this.font.height * this.lines.length;
    }

    public final synchronized void paintContent(Graphics graphics) {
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
