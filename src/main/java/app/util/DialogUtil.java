/*
 * Shows simple modal alert dialogs with one "Ok" button whose handler is empty, so clicking it
 * only dismisses the dialog. All three are non-cancelable, so back presses and outside touches do
 * not close them. Two use a fixed notice title, and one takes its title from the caller.
 */
package app.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class DialogUtil {

    public static void showNoticeDialog(Activity activity, String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Thông báo");
        builder.setCancelable(false);
        builder.setNeutralButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.setMessage(msg);
        // show must be called on the main thread.
        builder.show();
    }


    public static void showTitledDialog(Activity activity, String title, String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(title);
        builder.setCancelable(false);
        builder.setNeutralButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.setMessage(msg);
        builder.show();
    }

    /**
     * Same as showNoticeDialog but takes a Context, which must be able to host a dialog window,
     * such as an Activity.
     */
    public static void showNoticeDialogFromContext(Context context, String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(false);
        builder.setTitle("Thông báo");
        builder.setNeutralButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.setMessage(msg);
        builder.show();
    }
}
