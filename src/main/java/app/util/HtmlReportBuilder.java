package app.util;

import android.content.Context;

import htmltable.CssStyle;
import htmltable.RowStyleListener;
import htmltable.TableColumn;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds an HTML table from column specs and a list of rows and writes it to a file that a WebView
 * loads as "file:///" + path. Each column key names the public field of the row object that fills
 * that column, and the map's order is the column order.
 */
public class HtmlReportBuilder {
    private final Context context;
    /**
     * false writes the file to the app's internal files folder, true to FileUtil.getStorageDir.
     */
    private final boolean external;
    private String emptyMessage = "";
    private String outOfMemoryMessage = "";
    private int fontSize = 12;
    private LinkedHashMap<String, TableColumn> columns = new LinkedHashMap<>();
    private List<?> data = new ArrayList<>();
    private RowStyleListener rowStyleListener;

    public HtmlReportBuilder(Context context, boolean external) {
        this.context = context;
        this.external = external;
    }

    /**
     * Shown instead of the table when the list is null or empty.
     */
    public void setEmptyMessage(String message) {
        emptyMessage = message;
    }

    /**
     * Shown instead of the table when building it runs out of memory.
     */
    public void setOutOfMemoryMessage(String message) {
        outOfMemoryMessage = message;
    }

    /**
     * Font size of the page in CSS pixels; a column's own size overrides it.
     */
    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
    }

    public void setColumns(LinkedHashMap<String, TableColumn> columns) {
        this.columns = columns;
    }

    public void setData(List<?> data) {
        this.data = data;
    }

    public void setRowStyleListener(RowStyleListener listener) {
        rowStyleListener = listener;
    }

    /**
     * Writes the page to fileName in the chosen folder, replacing an earlier file of that name,
     * and returns the file's absolute path. A row object lacking a column's public field throws.
     */
    public String buildHtmlFile(String fileName) throws IOException, ReflectiveOperationException {
        String html;
        try {
            if (data == null || data.isEmpty())
                html = buildPage("<p>" + escape(emptyMessage) + "</p>");
            else
                html = buildPage(buildTable());
        } catch (OutOfMemoryError e) {
            html = buildPage("<p>" + escape(outOfMemoryMessage) + "</p>");
        }

        File dir = external ? new File(FileUtil.getStorageDir(context)) : context.getFilesDir();
        if (!dir.exists()) dir.mkdirs();
        File file = new File(dir, fileName);
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file, false), StandardCharsets.UTF_8)) {
            writer.write(html);
        }
        return file.getAbsolutePath();
    }

    String buildPage(String body) {
        return "<!DOCTYPE html>\n<html>\n<head>\n<meta charset=\"utf-8\">\n"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">\n"
                + "<style>\n"
                + "body { font-family: sans-serif; font-size: " + fontSize + "px; margin: 4px; }\n"
                + "table { border-collapse: collapse; }\n"
                + "th, td { border: 1px solid #C0C0C0; padding: 2px 4px; }\n"
                + "th { background-color: #DCE6F5; }\n"
                + "</style>\n</head>\n<body>\n" + body + "\n</body>\n</html>\n";
    }

    String buildTable() throws ReflectiveOperationException {
        StringBuilder sb = new StringBuilder();
        sb.append("<table>\n<tr>");
        for (TableColumn column : columns.values()) {
            sb.append("<th style=\"").append(columnCss(column));
            if (column.getWidth() > 0)
                sb.append("width: ").append(column.getWidth()).append("px; min-width: ")
                        .append(column.getWidth()).append("px; ");
            sb.append("\">").append(escape(column.getTitle())).append("</th>");
        }
        sb.append("</tr>\n");

        for (int i = 0; i < data.size(); i++) {
            Object row = data.get(i);
            CssStyle rowStyle = new CssStyle();
            CssStyle textStyle = new CssStyle();
            LinkedHashMap<String, CssStyle> cellStyles = new LinkedHashMap<>();
            for (String key : columns.keySet()) cellStyles.put(key, new CssStyle());
            if (rowStyleListener != null) {
                rowStyleListener.onRowStyle(i, rowStyle);
                rowStyleListener.onRowTextStyle(i, textStyle);
                rowStyleListener.onCellStyles(i, cellStyles);
            }

            sb.append("<tr>");
            for (Map.Entry<String, TableColumn> entry : columns.entrySet()) {
                TableColumn column = entry.getValue();
                Object value = row.getClass().getField(entry.getKey()).get(row);
                // Later declarations win: column, then row, then the row's text, then the cell.
                sb.append("<td style=\"").append(columnCss(column)).append(styleCss(rowStyle))
                        .append(styleCss(textStyle)).append(styleCss(cellStyles.get(entry.getKey())))
                        .append("\">").append(escape(formatValue(column, value))).append("</td>");
            }
            sb.append("</tr>\n");
        }
        sb.append("</table>");
        return sb.toString();
    }

    /**
     * Numeric columns use the column's DecimalFormat pattern when it has one; null shows as "".
     */
    String formatValue(TableColumn column, Object value) {
        if (value == null) return "";
        switch (column.getDataType()) {
            case Integer:
            case Decimal:
                if (value instanceof Number && column.getFormat() != null && !column.getFormat().equals(""))
                    return new DecimalFormat(column.getFormat()).format(value);
                return String.valueOf(value);
            default:
                return String.valueOf(value);
        }
    }

    String columnCss(TableColumn column) {
        StringBuilder css = new StringBuilder();
        css.append("text-align: ");
        switch (column.getAlign()) {
            case Center:
                css.append("center; ");
                break;
            default:
                css.append("left; ");
                break;
        }
        if (column.getFontSize() > 0)
            css.append("font-size: ").append(column.getFontSize()).append("px; ");
        return css.toString();
    }

    String styleCss(CssStyle style) {
        if (style == null) return "";
        StringBuilder css = new StringBuilder();
        if (style.getBackgroundColor() != null && !style.getBackgroundColor().equals(""))
            css.append("background-color: ").append(escape(style.getBackgroundColor())).append("; ");
        if (style.getFontSize() > 0)
            css.append("font-size: ").append(style.getFontSize()).append("px; ");
        return css.toString();
    }

    static String escape(String text) {
        if (text == null) return "";
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;");
    }
}
