/*
 * Forwards each CellEvent to one settable ResultListener.
 */
package app.network2;

public class ResultDispatcher {
	ResultListener listener;
	public void setListener(ResultListener listener) {
		this.listener = listener;
	}

	public void dispatch(CellEvent cellEvent) {
		listener.onResult(cellEvent);
	}
}
