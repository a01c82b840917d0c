// Stand-in for the HTML table library (no public artifact serves it): the horizontal alignment of a column.
package htmltable;

public enum Align {
    LeftJustify,
    Center
}
