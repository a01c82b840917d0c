/*
 * Keeps the logged-in user's profile in encrypted SharedPreferences so that it survives restarts.
 * The constructor opens the store, trying three key setups in turn, and keeps one editor through
 * which saveUser and logout write with commit; the getters read straight from the store. The
 * IsUserLoggedIn flag drives isLoggedIn, getUser and ensureLoggedIn, and ensureLoggedIn opens the
 * login screen when the flag is absent.
 */
package app.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;
import androidx.security.crypto.MasterKeys;

import app.model.UserProfile;

import com.telnelix.mobiqos.activity.LoginActivity;

public class UserSessionManager {
    Context context;
    /**
     * Stays null when every way of opening the encrypted store fails; the getters check for this
     * and return a default.
     */
    SharedPreferences preferences;
    /**
     * Taken from preferences at the end of the constructor, so it is null in the same failure
     * case, and saveUser and logout then throw NullPointerException.
     */
    SharedPreferences.Editor editor;

    // region Constructor

    public UserSessionManager(Context context) {
        try {
            this.context = context;

            try {
                // First attempt: an AES-256-GCM master key under a custom alias protects the
                // encrypted file.
                MasterKey.Builder masterKeyBuilder = new MasterKey.Builder(context, "MobiQoS_Master");
                masterKeyBuilder.setKeyScheme(MasterKey.KeyScheme.AES256_GCM);
                MasterKey masterKey1 = masterKeyBuilder.build();
                preferences = EncryptedSharedPreferences.create(this.context, "MobiQoSUserLoginPref", masterKey1,
                        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);
            } catch (Exception ex1) {
                Log.e("UserSessionManager method 1", ex1.toString());

                try {
                    // Second attempt: the same file with a key under the library's default alias.
                    MasterKey.Builder masterKeyBuilder = new MasterKey.Builder(this.context, "_androidx_security_master_key_");
                    masterKeyBuilder.setKeyScheme(MasterKey.KeyScheme.AES256_GCM);
                    MasterKey masterKey2 = masterKeyBuilder.build();
                    preferences = EncryptedSharedPreferences.create(this.context, "MobiQoSUserLoginPref", masterKey2,
                            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);
                } catch (Exception ex2) {
                    Log.e("UserSessionManager method 2", ex2.toString());

                    try {
                        // Last attempt uses the older MasterKeys API; if it also fails,
                        // preferences stays null.
                        preferences = EncryptedSharedPreferences.create("MobiQoSUserLoginPref", MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC), this.context,
                                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);
                    } catch (Exception ex3) {
                        Log.e("UserSessionManager method 3", ex3.toString());
                    }
                }
            }

            // Null preferences here throws a NullPointerException, which is caught below, leaving
            // editor null.
            editor = preferences.edit();
        } catch (Exception ex) {
            Log.e("UserSessionManager", ex.toString());
        }
    }

    // endregion

    // region Session Management

    public boolean ensureLoggedIn() {
        // Returns true while the flag is set; otherwise it starts the login screen and returns
        // false, so callers can stop their own work.
        if (this.isLoggedIn()) return true;
        else {
            // user is not logged in redirect him to Login Activity

            Intent i = new Intent(context, LoginActivity.class);
            // Closing all the Activities from stack
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            //  Add new Flag to start new Activity
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // FLAG_ACTIVITY_NEW_TASK lets the start succeed when context is not an Activity, such
            // as an application context.
            context.startActivity(i);
            return false;
        }
    }

    public void saveUser(UserProfile user) {
        // The flag goes into the same edit batch as the profile, so commit stores them together.
        editor.putBoolean("IsUserLoggedIn", true);

        // 1. Basic Information
        editor.putString("UserName", user.getUserName());
        editor.putString("FullName", user.getFullName()); // FullName
        editor.putString("UserId", user.getId()); // Id
        editor.putString("UserToken", user.getToken()); // Token
        // getUser reads this key back into setPassword, so both sides must use the same key.
        editor.putString("UserPassword", user.getPassword()); // Password
        editor.putString("UserEmail", user.getEmail());
        editor.putBoolean("IsSavePass", user.isSavePassword());

        // 2. Permission Information
        String permission = user.getPermission();
        // getUser reads this key back into setPermission.
        editor.putString("UserPermission", permission); // Permission
        // commit writes synchronously, and its boolean result is ignored; IsSavePass is stored
        // here but getUser does not read it back.
        editor.commit();
    }

    // region Logged User

    public String getUserPassword() {
        if (preferences == null) return null;
        else return preferences.getString("UserPassword", "");
    }

    public UserProfile getUser() {
        // Keys never written come back as empty strings.
        if (!this.isLoggedIn()) return null;
        UserProfile user = new UserProfile();
        user.setId(preferences.getString("UserId", ""));
        user.setFullName(preferences.getString("FullName", ""));
        user.setUserName(preferences.getString("UserName", ""));
        user.setToken(preferences.getString("UserToken", ""));
        user.setPassword(preferences.getString("UserPassword", ""));
        user.setEmail(preferences.getString("UserEmail", ""));
        user.setPermission(preferences.getString("UserPermission", ""));
        return user;
    }

    public String getUserId() {
        if (preferences == null) return null;
        return preferences.getString("UserId", "");
    }

    public String getUserName() {
        // Returns "" rather than null when the store failed to open, unlike the other string
        // getters.
        if (preferences == null) return "";
        return preferences.getString("UserName", "");
    }

    public String getUserPermission() {
        if (preferences == null) return null;
        return preferences.getString("UserPermission", "");
    }

    public String getUserToken() {
        if (preferences == null) return null;
        return preferences.getString("UserToken", "");
    }

    public boolean isSavePass() {
        if (preferences == null) return false;
        return preferences.getBoolean("IsSavePass", false);
    }

    public boolean isLoggedIn() {
        if (preferences == null) return false;
        return preferences.getBoolean("IsUserLoggedIn", false);
    }

    // endregion

    // Clear session details
    public void logout() {
        // Only these six keys are removed; UserName, UserPassword and IsSavePass remain, so
        // getUserName and getUserPassword still return the stored values after logout.
        editor.remove("IsUserLoggedIn");
        editor.remove("FullName");
        editor.remove("UserToken");
        editor.remove("UserEmail");
        editor.remove("UserId");
        editor.remove("UserPermission");
        editor.commit();
    }

    // endregion
}
