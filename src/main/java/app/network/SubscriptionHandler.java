/*
 * Subscribes to an Observable on the io scheduler, delivers results on the Android main thread and
 * routes them to a ResultCallback. onFinished is called on success and on error, before any
 * onSuccess, so callers can end loading UI there. onSuccess gets values that are not BaseModel, or
 * BaseModel values whose code is 0. Errors and non-zero codes are only logged.
 * subscribeIfConnected checks connectivity with the stored context first, and shows a dialog
 * instead of subscribing when offline.
 */
package app.network;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import app.util.NetworkUtils;

import com.androidnetworking.error.ANError;
import com.google.gson.JsonSyntaxException;
import com.telnelix.mobiqos.application.Logger;
import com.telnelix.mobiqos.data.model.BaseModel;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;
import io.reactivex.schedulers.Schedulers;

public class SubscriptionHandler<T> {

    private Context context;
    /**
     * The lambdas read this public field when each event arrives, so replacing it redirects
     * results that arrive later.
     */
    public ResultCallback<T> callback;

    public SubscriptionHandler(Context context, ResultCallback<T> callback) {
        this.context = context;
        this.callback = callback;
    }

    /**
     * Disposing the returned Disposable stops any further callback calls.
     */
    public Disposable applyErrorHandling(Observable<T> upstream) {
        return upstream
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnError(error -> {
                    logError(error);
                    callback.onFinished();
                })
                .subscribe(obj -> {
                    // onFinished runs before the value is checked, so it also runs for BaseModel
                    // results with a non-zero code.
                    callback.onFinished();
                    if (obj instanceof BaseModel) {
                        // Code 0 means success. For any other code the model's message is logged
                        // and onSuccess is not called.
                        if(((BaseModel) obj).getCode() == 0) {
                            callback.onSuccess(obj);
                        } else {
                            logError(obj);
                        }
                    } else {
                        // Values that are not BaseModel are passed on without any check.
                        callback.onSuccess(obj);
                    }
                }, error -> {
                    callback.onFinished();
                    logError(error);
                });
    }

    public Disposable subscribeIfConnected(Observable<T> upstream) {
        // Subscribes only when the device has a mobile or Wi-Fi connection. Otherwise it shows the
        // dialog and returns a disposable that is already disposed, so callers can add it as usual.
        if (NetworkUtils.hasNetwork(context)) {
            return applyErrorHandling(upstream);
        } else {
            showNetworkErrorDialog();
            // Don't subscribe if device is not connected to the internet
            return Disposables.disposed();
        }
    }

    /**
     * AlertDialog from appcompat needs a context with an AppCompat theme, so the handler should be
     * built with such an activity.
     */
    private void showNetworkErrorDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage("Lỗi kết nối mạng.");
        // Back press and outside touches do not dismiss the dialog; only the button does.
        builder.setCancelable(false);
        builder.setPositiveButton("Đóng", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Chooses the message by runtime type, using the model's own message for a BaseModel and a
     * placeholder for anything else. Every message goes to the "BaseDisposable" tag.
     */
    private void logError(final Object obj) {
        // json parse error
        String msg;
        if (obj instanceof JsonSyntaxException) {
            msg = "handlerError throwable JsonSyntaxException : " + ((JsonSyntaxException) obj).getMessage();
        } else if (obj instanceof ANError) {
            msg = "handlerError throwable ANError : " + ((ANError) obj).getMessage();
        } else if(obj instanceof BaseModel ){
            msg = "handlerError throwable ANError : " + ((BaseModel) obj).getMessage();
        }else {
            msg = "handlerError throwable  : " + "??? ";
        }
        Logger.info("BaseDisposable", msg);
    }

    /**
     * Implemented by callers; both methods are invoked on the main thread.
     */
    public interface ResultCallback<T> {
        void onSuccess(final T anObject);
        void onFinished();
    }
}
