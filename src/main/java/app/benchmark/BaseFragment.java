/*
 * Base fragment that holds shared state for its subclasses: session preferences, a context,
 * background location, cell and network tasks, and a progress bar. onViewCreated fills context and
 * preferences, so a subclass must call super before it reads them. onDestroyView stops whichever
 * background tasks were started and drops them. showMessage, showToast and setProgressVisibility
 * may be called from any thread, because each posts its work to the main looper and checks its
 * target only when that work runs.
 */
package app.benchmark;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import app.network2.CellSignalTask;
import app.network2.FusedLocationTask;
import app.network2.NetworkTask;
import app.util.DialogUtil;
import app.util.UserSessionManager;

public class BaseFragment extends Fragment {
    /**
     * Uses the runtime class's simple name, so log lines from a subclass carry the subclass's
     * name.
     */
    final String tag = this.getClass().getSimpleName();

    public UserSessionManager preferences;
    public FusedLocationTask locationProvider;
    public CellSignalTask cellSignalTask;
    public NetworkTask networkTask;
    public ProgressBar progressBar;
    /**
     * Public so a subclass can record that its one-time GPS notice has already been shown.
     */
    public boolean gpsWarningShown = false;
    public Context context;

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        Log.e(tag, " onDestroyView");

        // Each task is stopped in its own try block, so an exception from one stopThread does not
        // skip the other tasks or the super call. A task that throws keeps its reference, because
        // the null assignment after it is skipped.
        try {
            if (locationProvider != null) {
                locationProvider.stopThread();
                locationProvider = null;
            }
        } catch (Exception e) {
        }

        try {
            if (networkTask != null) {
                networkTask.stopThread();
                networkTask = null;
            }
        } catch (Exception e) {
        }

        try {
            if (cellSignalTask != null) {
                cellSignalTask.stopThread();
                cellSignalTask = null;
            }
        } catch (Exception e) {
        }

        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Both are set here, before super, so they stay null until the view exists, and
        // preferences is rebuilt each time the view is recreated.
        context = getContext();
        preferences = new UserSessionManager(getContext());

        super.onViewCreated(view, savedInstanceState);
    }

    public void showMessage(String message) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // A fragment detached, or left for another screen, before this runs shows nothing.
                if (isAdded()) DialogUtil.showNoticeDialog(getActivity(), message);
            }
        });
    }

    public void showToast(String message, int duration) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Checked when the post runs rather than when the call is made, since the fragment
                // may have detached in between.
                if (getActivity() != null) Toast.makeText(getActivity(), message, duration).show();
            }
        });
    }

    void setProgressVisibility(int visibility) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // progressBar stays null until a subclass assigns it, and until then this call
                // does nothing.
                if (progressBar != null) progressBar.setVisibility(visibility);
            }
        });
    }
}
