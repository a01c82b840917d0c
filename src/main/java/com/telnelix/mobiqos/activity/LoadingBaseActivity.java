/*
 * Base activity owning one non-cancelable progress dialog, built in onCreate, that subclasses show
 * or hide from any thread by queuing the work onto the UI thread. Both calls need onCreate to have
 * run first, since the dialog field is null until then.
 */
package com.telnelix.mobiqos.activity;

import android.app.ProgressDialog;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.telnelix.mobiqos.application.Logger;

public class LoadingBaseActivity extends AppCompatActivity
{
    public ProgressDialog progressDialog;

    public void hideLoading()
    {
        runOnUiThread(() -> {
            Logger.debug("MyBaseActivity", "hideLoading");
            progressDialog.dismiss();
        });
    }

    public void showLoading(String title) {
        runOnUiThread(() -> {
            // Already on the UI thread here, so runOnUiThread dismisses at once, before the dialog
            // is titled and shown again.
            hideLoading();
            Logger.debug("MyBaseActivity", "showLoading");
            if (title != null) progressDialog.setTitle(title);
            progressDialog.setMessage("Loading...");
            progressDialog.show();
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
    }

}
