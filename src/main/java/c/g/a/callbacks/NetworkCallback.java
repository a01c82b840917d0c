/*
 * Callback that receives each NetworkEvent describing a connectivity or traffic change.
 */
package c.g.a.callbacks;

import app.network2.NetworkEvent;

public interface NetworkCallback {
    void onNetworkChanged(NetworkEvent event);
}
