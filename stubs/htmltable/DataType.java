// Stand-in for the HTML table library (no public artifact serves it): the kind of value a column shows; the numeric
// kinds are written with the column's number format.
package htmltable;

public enum DataType {
    String,
    Integer,
    Decimal
}
