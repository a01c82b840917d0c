/*
 * Wraps one private SharedPreferences file with typed getters and setters. A single Editor is
 * created at construction and reused, and each put or remove calls commit, which writes
 * synchronously before returning. When a read throws, the boolean and int getters return fixed
 * values rather than the caller's default.
 */
package c.g.a.prefs;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

public class QosPrefs {

    private Context context;
    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;

    public QosPrefs(Context context) {
        this.context = context;
        initEditor();
    }

    /**
     * The suppression covers creating an Editor here without committing it; each write method
     * commits on its own.
     */
    @SuppressLint("CommitPrefEdits")
    private void initEditor() {
        prefs = context.getSharedPreferences("QOS_PREF_FILE", Context.MODE_PRIVATE);
        editor = prefs.edit();
    }

    /*
    This will return the value of key which is boolean
    */
    public Boolean getBoolean(String key, Boolean defaultValue) {
        try {
            return prefs.getBoolean(key, defaultValue);
        } catch (Exception ex) {
            ex.printStackTrace();
            // On an exception, for example when the key holds a value of another type, false is
            // returned, not defaultValue.
            return Boolean.FALSE;
        }
    }

    /*
    This will return the value of key which is integer
    */
    public int getInt(String key, int defaultValue) {
        try {
            return prefs.getInt(key, defaultValue);
        } catch (Exception ex) {
            ex.printStackTrace();
            // Likewise returns -1 on an exception, whatever defaultValue was.
            return -1;
        }
    }

    /*
    This will return the value of key which is String
    */
    public String getString(String key, String defaultValue) {
        // Unlike the other getters, exceptions reach the caller here.
        return prefs.getString(key, defaultValue);
    }

    public void remove(String key) {
        try {
            editor.remove(key);
            // commit blocks the calling thread on the file write; its boolean result is not
            // checked.
            editor.commit();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void putBoolean(String key, Boolean value) {
        try {
            editor.putBoolean(key, value);
            editor.commit();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void putInt(String key, int value) {
        try {
            editor.putInt(key, value);
            editor.commit();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void putString(String key, String value) {
        try {
            editor.putString(key, value);
            editor.commit();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


}
