// Stand-in for the HTML table library (no public artifact serves it): a column spec built with its Builder,
// keeping the title, alignment, number format, data type, width and font size that app.util.HtmlReportBuilder renders.
package htmltable;

public class TableColumn {
    private final String title;
    private final Align align;
    private final String format;
    private final DataType dataType;
    private final int width;
    private final int fontSize;

    private TableColumn(Builder builder) {
        title = builder.title;
        align = builder.align;
        format = builder.format;
        dataType = builder.dataType;
        width = builder.width;
        fontSize = builder.fontSize;
    }

    public String getTitle() {
        return title;
    }

    public Align getAlign() {
        return align;
    }

    /**
     * A java.text.DecimalFormat pattern for numeric columns, or null.
     */
    public String getFormat() {
        return format;
    }

    public DataType getDataType() {
        return dataType;
    }

    /**
     * Width in CSS pixels; 0 leaves it to the browser.
     */
    public int getWidth() {
        return width;
    }

    /**
     * Font size in CSS pixels; 0 leaves the table's size.
     */
    public int getFontSize() {
        return fontSize;
    }

    public static class Builder {
        private String title = "";
        private Align align = Align.LeftJustify;
        private String format;
        private DataType dataType = DataType.String;
        private int width;
        private int fontSize;

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setAlign(Align align) {
            this.align = align;
            return this;
        }

        public Builder setFormat(String format) {
            this.format = format;
            return this;
        }

        public Builder setDataType(DataType dataType) {
            this.dataType = dataType;
            return this;
        }

        public Builder setWidth(int width) {
            this.width = width;
            return this;
        }

        public Builder setFontSize(int fontSize) {
            this.fontSize = fontSize;
            return this;
        }

        public TableColumn build() {
            return new TableColumn(this);
        }
    }
}
