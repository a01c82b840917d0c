/*
 * Callback for a changed cell reading, delivered as a CellEvent.
 */
package c.g.a.callbacks;

import app.network2.CellEvent;

public interface CellCallback {
    void onCellChanged(CellEvent event);
}
