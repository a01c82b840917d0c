package app.device.names;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Resolve device information of a handset. There are two ways to
 * resolve devices. One is synchronous, while the other is asynchronous.
 *
 * <h3>Synchronous Devices Resolving</h3>
 *
 * To resolve a device synchronously, different from asynchronous device
 * resolving, call {@code lookup} method as long as you know the device
 * {@code codename} and the {@code model}, for example:
 *
 * <pre>
 * DeviceNames.DeviceInfo d = DeviceNames.lookup(context, Build.DEVICE, Build.MODEL);
 * if (d != null)
 *     d.getDisplayName();
 * </pre>
 *
 * The {@code lookup} has blocking I/O and you should not call it from
 * {@code UI thread}.
 *
 * <h3>Asynchronous Devices Resolving</h3>
 *
 * To resolve a device asynchronously, first call {@code DeviceNames.newResolver()}, and
 * then call {@code DeviceNames.DeviceResolver.resolve()}.
 *
 * <pre>
 * DeviceNames.newResolver(context).resolve(new DeviceNames.LookupCallback() {
 *     @Override
 *     public void onResult(DeviceNames.DeviceInfo info, Exception error) {
 *         // show device name here
 *     }
 * });
 * </pre>
 *
 * The method {@code resolve} will always call the
 * the callback function from {@code UI thread}.
 */


public class DeviceNames {
    /**
     * Uppercases the first letter of each whitespace-separated word and leaves every other
     * character unchanged, so "pixel 7a" becomes "Pixel 7A". A leading non-letter does not use up
     * the capital. Null or empty input is returned as is.
     */
    private static String capitalizeWords(String s) {
        if (TextUtils.isEmpty(s)) {
            return s;
        }

        char[] chars = s.toCharArray();
        boolean first = true;
        StringBuilder sb = new StringBuilder();
        for (char c : chars) {
            // Only whitespace starts a new word, so "a-b" stays "A-b".
            if (!first || !Character.isLetter(c)) {
                if (Character.isWhitespace(c)) {
                    first = true;
                }
                sb.append(c);
            } else {
                sb.append(Character.toUpperCase(c));
                first = false;
            }
        }
        return sb.toString();
    }

    /**
     * Look up device information by codename and model.
     *
     * @param context Android context.
     * @param codename Device codename.
     * @param model Device model.
     * @return The cached or stored device information if there's one; otherwise
     *         a fallback built from the codename and model.
     */
    public static DeviceNames.DeviceInfo lookup(Context context, String codename, String model) {
        SharedPreferences prefs = context.getSharedPreferences("device_names", Context.MODE_PRIVATE);
        // The key is "codename:model", so the cache entry is tied to this exact pair.
        String key = String.format("%s:%s", codename, model);
        String json = prefs.getString(key, null);
        if (json != null) {
            try {
                // If the cached JSON is malformed or lacks a key, the error is only printed and
                // the database is queried instead.
                return new DeviceNames.DeviceInfo(new JSONObject(json));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // try-with-resources closes the database on every path, including the early return.
        try (DeviceNameDatabase db = new DeviceNameDatabase(context)) {
            DeviceNames.DeviceInfo deviceInfo = db.findDevice(codename, model);
            if (deviceInfo != null) {
                // The Android JSONObject drops a key whose value is null. An entry written from a
                // partial DeviceInfo then fails to parse on read, so that pair goes back to the
                // database each time.
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("manufacturer", deviceInfo.manufacturer);
                jsonObject.put("codename", deviceInfo.codename);
                jsonObject.put("model", deviceInfo.model);
                jsonObject.put("market_name", deviceInfo.marketName);

                SharedPreferences.Editor editor = prefs.edit();
                editor.putString(key, jsonObject.toString());
                // apply() writes asynchronously, so the return does not wait for the disk.
                editor.apply();

                return deviceInfo;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // not found: for the current device fall back to the build properties
        if (codename.equals(Build.DEVICE) && Build.MODEL.equals(model)) {
            // The market name falls back to the codename because the current device's Build values
            // are all that is known.
            return new DeviceNames.DeviceInfo(Build.MANUFACTURER, codename, codename, model);
        } else {
            // With no market name, getDisplayName() shows the capitalised model.
            return new DeviceNames.DeviceInfo(null, null, codename, model);
        }
    }

    /**
     * Instantiate an instance of DeviceNames.DeviceResolver.
     *
     * @param context Android context.
     * @return An object of {@code DeviceNames.DeviceResolver}.
     */
    public static DeviceNames.DeviceResolver newResolver(Context context) {
        // Keeps only the application context, because the lookup may outlive the caller on a
        // background thread.
        return new DeviceNames.DeviceResolver(context.getApplicationContext());
    }

    /**
     * Only obtains the application context; nothing else is prepared.
     *
     * @param context The Android context.
     */
    public static void warmUp(Context context) {
        context.getApplicationContext();
    }

    /**
     * DeviceInfo represents a hand held device's information which
     * consists of {@code manufacturer}, {@code marketName}, {@code codename} and {@code model}.
     */
    public final static class DeviceInfo {
        @Deprecated
        public final String manufacturer;
        public final String marketName;
        public final String codename;
        public final String model;

        /**
         * Leaves manufacturer null.
         */
        public DeviceInfo(String marketName, String codename, String model) {
            this(null, marketName, codename, model);
        }

        public DeviceInfo(String manufacturer, String marketName, String codename, String model) {
            this.manufacturer = manufacturer;
            this.marketName = marketName;
            this.codename = codename;
            this.model = model;
        }

        /**
         * All four keys must be present, or JSONException is thrown.
         */
        private DeviceInfo(JSONObject jsonObject) throws org.json.JSONException {
            this.manufacturer = jsonObject.getString("manufacturer");
            this.marketName = jsonObject.getString("market_name");
            this.codename = jsonObject.getString("codename");
            this.model = jsonObject.getString("model");
        }

        /**
         * A null or empty market name falls back to the capitalised model. A null model then
         * yields null.
         */
        public String getDisplayName() {
            if (!TextUtils.isEmpty(marketName)) {
                return marketName;
            }
            return capitalizeWords(model);
        }
    }

    /**
     * A Callback of device resolution.
     */
    public interface LookupCallback {
        /**
         * A function to be called when a device is resolved.
         *
         * @param deviceInfo Device info if there is one, or {@code null} otherwise.
         * @param error Error if there is one, or {@code null} otherwise.
         */
        void onResult(DeviceNames.DeviceInfo deviceInfo, Exception error);
    }

    /**
     * An object used to resolve devices asynchronously, delivering
     * the result on the main thread.
     */
    public final static class DeviceResolver {
        final Context appContext;
        final Handler handler;
        String device;
        String model;

        private DeviceResolver(Context defaultContext) {
            this.appContext = defaultContext;
            // The handler is bound to the main looper, so every callback runs on the UI thread.
            this.handler = new Handler(defaultContext.getMainLooper());
        }

        /**
         * Resolve device information asynchronously. If device and model
         * are not set, they will be set to Build.DEVICE and Build.MODEL,
         * that is, the current device.
         *
         * @param callback A callback with the result of the async operation.
         */
        public void resolve(final DeviceNames.LookupCallback callback) {
            // Defaults apply only when both fields are null. If only one is set, the other stays
            // null.
            if (device == null && model == null) {
                device = Build.DEVICE;
                model = Build.MODEL;
            }

            DeviceNames.DeviceResolver.LookupTask r = new DeviceNames.DeviceResolver.LookupTask(callback);
            // Lookup does blocking I/O, so it is moved off the main thread. On any other thread it
            // runs inline and blocks the caller, but the callback is still posted to the main
            // thread.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                Thread m = new Thread(r);
                m.start();
            } else {
                r.run();
            }
        }

        private final class LookupTask implements Runnable {
            final LookupCallback callback;
            DeviceNames.DeviceInfo result;
            Exception error;

            LookupTask(LookupCallback callback) {
                this.callback = callback;
            }

            @Override
            public void run() {
                // Exactly one of result and error ends up non-null, unless lookup returns null.
                try {
                    result = DeviceNames.lookup(appContext, device, model);
                } catch (Exception e) {
                    error = e;
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResult(result, error);
                    }
                });
            }
        }        
    }
}
