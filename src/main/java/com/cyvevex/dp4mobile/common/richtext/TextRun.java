/*
 * Describes one run of text with an index, a size and bold, hidden and italic flags, all changed
 * through setters.
 */
package com.cyvevex.dp4mobile.common.richtext;

public class TextRun {
    /**
     * Index is -1 until setIndex is called; size starts at 4 and the flags at false.
     */
    private int index = -1;
    private String text;

    private int size = 4;
    private boolean bold = false;
    private boolean hidden = false;
    private boolean italic = false;

    public int getSize() { return size; }
    public int getIndex() { return index; }
    public String getText() {
        return text;
    }
    public boolean isBold() {
        return bold;
    }
    public boolean isHidden() {
        return hidden;
    }
    public boolean isItalic() {
        return italic;
    }

    public void setSize(int size) {
        this.size = size;
    }
    public void setBold(boolean bold) {
        this.bold = bold;
    }
    public void setIndex(int index) {
        this.index = index;
    }
    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }
    public void setItalic(boolean italic) { this.italic = italic; }
    public void setText(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return "value=" + text + ", index=" + index + ", hidden=" + hidden + ", bold=" + bold + ", italic=" + italic;
    }
}
