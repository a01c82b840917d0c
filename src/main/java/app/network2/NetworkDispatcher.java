package app.network2;

/**
 * Passes network events straight to the listener given by setListener, which must be set before
 * dispatchNetwork is called.
 */
public class NetworkDispatcher {
    NetworkEventListener listener;

    public void setListener(NetworkEventListener listener) {
        this.listener = listener;
    }

    public void dispatchNetwork(NetworkEvent event) {
        listener.onNetworkEvent(event);
    }
}
