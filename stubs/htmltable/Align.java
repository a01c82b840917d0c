// Stand-in for the HTML table library (htmltable.* / lib.html.table.core.* / c.c.a.a.*, one library
// under three spellings; no public artifact serves it): the horizontal alignment of a column.
package htmltable;

public enum Align {
    LeftJustify,
    Center
}
