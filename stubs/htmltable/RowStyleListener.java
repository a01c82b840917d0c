// Stand-in for the HTML table library (no public artifact serves it): called for each data row so the caller can
// style the row, the row's text and single cells (keyed by column key).
package htmltable;

import java.util.LinkedHashMap;

public interface RowStyleListener {
    void onRowStyle(int rowIndex, CssStyle cssProperties);

    void onRowTextStyle(int rowIndex, CssStyle cssProperties);

    void onCellStyles(int rowIndex, LinkedHashMap<String, CssStyle> columnStyles);
}
