/*
 * Dialog button listener that opens the link held in an AppVersionInfo with an ACTION_VIEW intent
 * and then calls logout on the MainActivity it was given.
 */
package com.telnelix.mobiqos.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.telnelix.mobiqos.application.AppMobiQoS;
import com.telnelix.mobiqos.data.model.AppVersionInfo;

class OpenLinkClickListener implements DialogInterface.OnClickListener
{
    final MainActivity activity;
    final AppVersionInfo info;

    OpenLinkClickListener(MainActivity activity, AppVersionInfo info) {
        this.activity = activity;
        this.info = info;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        // Everything below runs on the disk executor's thread, not the UI thread. logout is called
        // only after startActivity returns, with the intent set to start in a new task and clear
        // the stack above its target.
        AppMobiQoS.executor.getDiskExecutor().execute(() -> {
            String applink = info.LinkApp;
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(applink));
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
            activity.logout();
        });
    }
}
