/*
 * Finds the app's launcher activity through the package manager and the manifest, then starts it
 * with Robolectric. It checks that the login fields and the version text are shown, and that the
 * app database already holds its two tables by the end of setup. Native graphics then draw the
 * screen into a PNG under target/ so a person can look at it; the test makes no assertion about
 * the image.
 */
package com.telnelix.mobiqos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/** The app's start: the manifest's launcher activity installs the database and shows the version, with a PNG of its screen under target/. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {
    @Test
    public void launcherShowsLoginScreen() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.telnelix.mobiqos");
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

        // This runs after setup, so the activity has been built before the assertion fixes which
        // class the manifest launches.
        assertEquals("com.telnelix.mobiqos.activity.LoginActivity", launcher.getName());
        assertTrue(activity.findViewById(R.id.txtLogin_User).isShown());
        assertTrue(activity.findViewById(R.id.txtLogin_Pass).isShown());
        assertTrue(activity.findViewById(R.id.cmdLogin_Login).isShown());
        assertEquals("Phiên bản 1.0", ((TextView) activity.findViewById(R.id.txtLogin_Copyright)).getText().toString());
        // The database is opened read-only at the activity's own database path, so the test reads
        // what setup left and creates nothing. If the file is missing, openDatabase throws.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(activity.getDatabasePath("mobiqos.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        // sqlite_master lists tables by name, so a count of 2 means both tables exist.
        try (Cursor tables = db.rawQuery("SELECT name FROM sqlite_master WHERE name IN ('CELL_DATA', 'LOG_FILES')", null)) {
            assertEquals(2, tables.getCount());
        } finally {
            db.close();
        }
        screenshot(activity.getWindow().getDecorView(), new File("target/screen-login.png"));
    }

    static void screenshot(View view, File file) throws Exception {
        // Before layout a view can measure 0 by 0, and createBitmap rejects a zero size, so each
        // side is at least 1 pixel.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
