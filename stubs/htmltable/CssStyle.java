// Stand-in for the HTML table library (no public artifact serves it): a style handed to the row-style listener,
// keeping the background colour and font size set on it.
package htmltable;

public class CssStyle {
    private String backgroundColor;
    private int fontSize;

    public void setBackgroundColor(String backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    /**
     * A CSS colour, or null when not set.
     */
    public String getBackgroundColor() {
        return backgroundColor;
    }

    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
    }

    /**
     * Font size in CSS pixels, or 0 when not set.
     */
    public int getFontSize() {
        return fontSize;
    }
}
