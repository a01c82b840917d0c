/*
 * Dialog button listener that cancels the dialog it belongs to on click.
 */
package com.telnelix.mobiqos.activity;

import android.content.DialogInterface;

class CancelClickListener implements DialogInterface.OnClickListener
{
    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
