/*
 * Application subclass that, at process start, stores itself in a static field, initializes
 * AndroidNetworking with the client from HttpClientFactory, reads the package version code and
 * creates QosPrefs and SecurePrefs. Other code reaches this state through getInstance, getPrefs
 * and getVersionCode. User token and name are read through a UserSessionManager on each call.
 * runInBackground hands a value and a callback to the executor from the shared ExecutorHolder.
 */
package com.telnelix.mobiqos.application;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import com.androidnetworking.AndroidNetworking;

import app.network.HttpClientFactory;
import c.g.a.prefs.ExecutorHolder;
import c.g.a.prefs.QosPrefs;
import c.g.a.prefs.SecurePrefs;
import app.util.UserSessionManager;

public class AppMobiQoS extends MultiDexApplication {
    /**
     * Shared across the process; runInBackground posts every callback through this holder's main
     * executor.
     */
    public static ExecutorHolder executor = new ExecutorHolder();
    public static boolean debug = true;
    private static AppMobiQoS instance;
    private QosPrefs prefs;
    private int versionCode;

    public AppMobiQoS() {
        this.prefs = null;
        // 9999 remains the version code whenever the package lookup in loadVersionInfo fails.
        this.versionCode = 9999;
    }

    public static String getApiKey() {
        return "YOUR_SECRET_KEY";
    }

    public static AppMobiQoS getInstance() {
        return instance;
    }

    private void initNetworking() {
        // Uses the application context, so the networking setup does not depend on any activity's
        // lifetime.
        AndroidNetworking.initialize(getApplicationContext(), HttpClientFactory.createClient());
    }

    private void loadVersionInfo() {
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            this.versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    public static void runInBackground(final Object obj, final ExecutorHolder.Callback callback) {
        executor.getMainExecutor().execute(new Runnable() {
            @Override
            public void run() {
                // The callback runs on whatever executor getMainExecutor returns and receives obj
                // exactly as passed in.
                callback.onResult(obj);
            }
        });
    }

    @Override
    public void attachBaseContext(Context context) {
        super.attachBaseContext(context);
        // Secondary dex files are installed as soon as the base context is attached, which is
        // before onCreate runs.
        MultiDex.install(this);
    }

    public QosPrefs getPrefs() {
        return this.prefs;
    }

    public String getUserToken() {
        // A new UserSessionManager is built on every call, and nothing is cached here.
        return new UserSessionManager(this).getUser().getToken();
    }

    public String getUserName() {
        return new UserSessionManager(this).getUser().getUserName();
    }

    public int getVersionCode() {
        return this.versionCode;
    }

    /**
     * instance is set first, so getInstance is non-null during the later steps. getPrefs
     * returns null until QosPrefs is created.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        initNetworking();
        loadVersionInfo();
        this.prefs = new QosPrefs(this);
        // Constructed with this context; the instance is not stored.
        new SecurePrefs(this);
    }
}
