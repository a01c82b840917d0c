/*
 * Opens an encrypted SharedPreferences file in which keys are encrypted with AES-256 SIV and
 * values with AES-256 GCM, both under a master key built through the AndroidX security library.
 */
package c.g.a.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import java.io.IOException;
import java.security.GeneralSecurityException;

public class SecurePrefs {

    private SharedPreferences securePrefs;
    private Context context;

    public SecurePrefs(Context context) {
        this.context = context;
        initPrefs();
    }

    private void initPrefs() {
        try {
            final String STORAGE_FILE_NAME = "ENCRYPTED_PREF_FILE";
            // The alias names the master key, so every instance builds or reuses the same key.
            MasterKey.Builder builder = new MasterKey.Builder(context, "_androidx_security_master_key_");
            builder.setKeyScheme(MasterKey.KeyScheme.AES256_GCM);
            MasterKey masterKey = builder.build();
            securePrefs = EncryptedSharedPreferences.create(context, STORAGE_FILE_NAME, masterKey,
                            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);
            securePrefs.edit();

        } catch (GeneralSecurityException | IOException ex) {
            // After a failure securePrefs stays null; the exception is only printed.
            ex.printStackTrace();
        }
    }
}
