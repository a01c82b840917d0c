/*
 * Base class for fragments that stack in one container as numbered layers on the back stack.
 * pushFragment gives a new fragment the layer one above the fragment now in the container.
 * replaceFragment then pops back-stack entries from that layer up and adds the fragment under the
 * tag "fragment_layer" plus its layer. Pushing at an existing depth therefore replaces that level
 * and everything above it. Instances also keep the host LoadingBaseActivity for loading overlays,
 * and stop their cell-signal, location and network task threads when the view is destroyed.
 * Transitions use zero-length animations.
 */
package app.ui;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.network2.CellSignalTask;
import app.network2.FusedLocationTask;
import app.network2.NetworkTask;
import app.util.DialogUtil;
import app.util.UserSessionManager;

import com.telnelix.mobiqos.R;
import com.telnelix.mobiqos.activity.LoadingBaseActivity;
import com.telnelix.mobiqos.application.AppMobiQoS;

public class BaseFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
    /**
     * Static, so one flag is shared by every BaseFragment. replaceFragment does nothing while it
     * is true.
     */
    private static boolean transactionInProgress = false;
    public UserSessionManager sessionManager;
    public CellSignalTask cellSignalTask;
    public FusedLocationTask locationTask;
    public NetworkTask networkTask;
    /**
     * Set in onAttach only when the host is a LoadingBaseActivity; otherwise it stays null and the
     * loading helpers do nothing.
     */
    public LoadingBaseActivity callbackHost = null;
    /**
     * Depth in the container's stack. It is 1 when the container held no BaseFragment at push
     * time.
     */
    protected int layerIndex = 1;

    /**
     * Example: the container holds a layer-2 fragment, so the new one gets layer 3. Entries tagged
     * "fragment_layer3" and above are popped, and the fragment is added under that tag. An empty
     * container gives layer 1.
     */
    public static void pushFragment(FragmentManager fragmentManager, BaseFragment baseFragment, int containerId) {
        Fragment fragment = fragmentManager.findFragmentById(containerId);
        int layer = 1;
        if (fragment instanceof BaseFragment)
            layer = 1 + ((BaseFragment) fragment).getLayerIndex();
        baseFragment.setLayerIndex(layer);
        replaceFragment(fragmentManager, baseFragment, containerId);
    }

    private String layerTag() {
        return "fragment_layer" + this.layerIndex;
    }

    public static void popFragmentLayer(FragmentManager fragmentManager, BaseFragment baseFragment) {
        // With an empty back stack there is nothing to pop, so the method returns early.
        if (fragmentManager.getBackStackEntryCount() == 0)
            return;
        // Pops the most recent entry with this layer's tag and every entry above it. Nothing is
        // popped when no entry has the tag.
        fragmentManager.popBackStack(baseFragment.layerTag(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        fragmentManager.beginTransaction().setCustomAnimations(0, 0, 0, 0);
    }

    /**
     * Called directly, it uses the fragment's current layerIndex. At the default of 1 it pops from
     * "fragment_layer1" upward before adding.
     */
    public static void replaceFragment(FragmentManager fragmentManager, BaseFragment baseFragment, int containerId) {
        if (transactionInProgress)
            return;
        popFragmentLayer(fragmentManager, baseFragment);
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setCustomAnimations(0, 0, 0, 0);
        fragmentTransaction.replace(containerId, baseFragment);
        // The layer tag is what later pops at this depth look for.
        fragmentTransaction.addToBackStack(baseFragment.layerTag());
        fragmentTransaction.commit();
        transactionInProgress = false;
    }

    /**
     * Posts to the main looper so it can be called from worker threads. The toast uses the
     * application, so it still shows if the fragment has left its activity by then.
     */
    public void showToast(String message, int duration) {
        (new Handler(Looper.getMainLooper())).post(new Runnable() {
            public void run() {
                Toast.makeText(AppMobiQoS.getInstance(), message, duration).show();
            }
        });
    }

    @Override
    public void onRefresh() {
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof LoadingBaseActivity)
            this.callbackHost = (LoadingBaseActivity) context;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Every transition gets an empty animation lasting zero milliseconds, so fragments switch with
     * no visible animation.
     */
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        Animation animation = new Animation() {};
        animation.setDuration(0L);
        return animation;
    }

    public void onDestroy() {
        Log.e("BaseFragment", getLayerIndex() + " onDestroy");
        super.onDestroy();
    }

    public void onDestroyView() {
        Log.e("BaseFragment", getLayerIndex() + " onDestroyView");
        // Each task is stopped in its own try block, so a failure stopping one does not skip the
        // others. Exceptions are discarded.
        try {
            if (this.locationTask != null) {
                // The field is nulled after stopping, so a repeat call skips the task.
                this.locationTask.stopThread();
                this.locationTask = null;
            }
        } catch (Exception exception) {
        }
        try {
            if (this.networkTask != null) {
                this.networkTask.stopThread();
                this.networkTask = null;
            }
        } catch (Exception exception) {
        }
        try {
            if (this.cellSignalTask != null) {
                this.cellSignalTask.stopThread();
                this.cellSignalTask = null;
            }
        } catch (Exception exception) {
        }
        super.onDestroyView();
    }

    public void onDetach() {
        Log.e("BaseFragment", getLayerIndex() + " onDetach");
        super.onDetach();
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public void onResume() {
        Log.e("BaseFragment", getLayerIndex() + " onResume");
        super.onResume();
    }

    public void onStart() {
        super.onStart();
        Log.e("BaseFragment", getLayerIndex() + " onStart");
    }

    public void onStop() {
        Log.e("BaseFragment", getLayerIndex() + " onStop");
        super.onStop();
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.e("BaseFragment", getLayerIndex() + " onViewCreated");
        // sessionManager stays null until the view is created, and a new one is made on each view
        // creation.
        this.sessionManager = new UserSessionManager(getContext());
        super.onViewCreated(view, savedInstanceState);
    }

    public int getLayerIndex() {
        return this.layerIndex;
    }

    public void hideHostLoading() {
        if (this.callbackHost != null)
            this.callbackHost.hideLoading();
    }

    public void popBackStackAsync() {
        // Runs on AppMobiQoS's disk executor, not the calling thread. It pops the layer of the
        // BaseFragment currently in R.id.content_frame, which removes that fragment and every
        // layer above it.
        AppMobiQoS.executor.getDiskExecutor().execute(() -> {
            BaseFragment baseFragment = (BaseFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.content_frame);
            BaseFragment.popFragmentLayer(getActivity().getSupportFragmentManager(), baseFragment);
            Log.e("onPopBackStack", "run");
        });
    }

    public void setLayerIndex(int layerIndex) {
        this.layerIndex = layerIndex;
    }

    public void showHostLoading(String message) {
        // Any current overlay is hidden before the new message is shown.
        hideHostLoading();
        if (this.callbackHost != null)
            this.callbackHost.showLoading(message);
    }

    public void showMessage(final String message) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Checked inside the posted runnable, because the fragment may have left its
                // activity by the time it runs. The dialog is then skipped.
                if (BaseFragment.this.getActivity() != null)
                    DialogUtil.showNoticeDialog(BaseFragment.this.getActivity(), message);
            }
        });
    }

}
