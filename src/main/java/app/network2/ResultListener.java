/*
 * Callback interface receiving each CellEvent a task produces.
 */
package app.network2;

import java.util.EventListener;

public interface ResultListener extends EventListener {
	void onResult(CellEvent cellEvent);
}
