/*
 * Reads and writes the CELL_DATA and LOG_FILES tables of an SQLite file shipped in the app's
 * assets. copyDatabaseFromAssets puts that file in place, and open builds a helper and a writable
 * handle in mDb. The query and insert methods use mDb, and close releases it, so calls must run as
 * copy, open, operations, close. CELL_DATA values are stored as CryptoUtil ciphertext, so reads
 * decrypt each column and lookups encrypt the key first; LOG_FILES rows are written as plain text.
 */
package app.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.telnelix.mobiqos.data.model.CellDataInfo;
import com.telnelix.mobiqos.data.model.LogFileInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class CellDataDatabase {
    /**
     * onCreate and onUpgrade do nothing, so the tables must already exist in the file copied from
     * assets; opening a missing file yields an empty database.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {

        public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
        }
        @Override
        public void onCreate(SQLiteDatabase db) {
        }
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    /**
     * Used both as the asset name and as the file name in the app's database directory.
     */
    public static String databaseName = "mobiqos.db";
    private DatabaseHelper DBHelper;
    private SQLiteDatabase mDb;
    private final Context mCtx;

    public CellDataDatabase(Context ctx) {
        mCtx = ctx;
	}

    /**
     * Reads columns 0 to 6 by position from SELECT *, so the table must keep CELL_ID, CELL_KEY,
     * SITE_KEY, RAN, PROVINCE, DISTRICT, PRECINCT in that order. A value that fails to decrypt
     * throws.
     */
    private CellDataInfo readCellData(Cursor cursor) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        CellDataInfo info = new CellDataInfo();
        info.CellId = CryptoUtil.decrypt(cursor.getString(0));
        info.CellKey = CryptoUtil.decrypt(cursor.getString(1));
        info.SiteKey = CryptoUtil.decrypt(cursor.getString(2));
        info.Ran = CryptoUtil.decrypt(cursor.getString(3));
        info.Province = CryptoUtil.decrypt(cursor.getString(4));
        info.District = CryptoUtil.decrypt(cursor.getString(5));
        info.Precinct = CryptoUtil.decrypt(cursor.getString(6));

        return info;
    }

    public static void copyDatabaseFromAssets(Context ctx) throws IOException {
        String databaseDir = ctx.getDatabasePath(databaseName).getParent() + "/";
        try {
            // This marker file forces a fresh copy: the current database and the marker are both
            // deleted, so the check below finds no file. Errors while deleting are ignored.
            File isNewDat = new File(databaseDir + "isnewversion.dat");
            if (isNewDat.exists()) {
                new File(databaseDir + databaseName).delete();
                isNewDat.delete();
            }
        } catch (Exception ex) {
        }
        File dbFile = new File(databaseDir + databaseName);
        // An existing file is kept, so rows written earlier survive restarts until the marker
        // appears.
        if (!dbFile.exists()) {
            InputStream myInput = ctx.getAssets().open(databaseName);
            String outFileName = databaseDir + databaseName;
            File dir = new File(databaseDir);
            dir.mkdirs();
            OutputStream myOutput = new FileOutputStream(outFileName);
            byte[] buffer = new byte[1024];
            int length;
            // Copies in 1024-byte chunks until read returns -1 at end of stream.
            while ((length = myInput.read(buffer)) > 0) {
                myOutput.write(buffer, 0, length);
            }
            myOutput.flush();
            myOutput.close();
            myInput.close();
        }
    }

    public CellDataInfo findCellData(String cellId) {
		CellDataInfo info;
		try {
            // Matching on ciphertext works because encrypt gives the same output for the same
            // input and API key. With several matches only the first row is read, and null is
            // returned for no match and for any error.
            String encCellId = CryptoUtil.encrypt(cellId);
            Cursor mCursor =
                    mDb.query("CELL_DATA", new String[]{"*"},
                    "CELL_ID = ?", new String[]{encCellId},
                    null, null, null, null);
            try {
                if (!mCursor.moveToFirst()) {
                    return null;
                }
                info = readCellData(mCursor);
            } finally {
                mCursor.close();
            }
        } catch (Exception e) {
            Log.e("CellDataInfoGet", e.toString());
            return null;
        }
        return info;
    }

    public long insertCellData(CellDataInfo info) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        ContentValues initialValues = new ContentValues();
        // Every column is encrypted, including CELL_ID so findCellData can match it; an empty
        // string is stored as an empty string.
        initialValues.put("CELL_ID", CryptoUtil.encrypt(info.CellId));
        initialValues.put("CELL_KEY", CryptoUtil.encrypt(info.CellKey));
        initialValues.put("SITE_KEY", CryptoUtil.encrypt(info.SiteKey));
        initialValues.put("RAN", CryptoUtil.encrypt(info.Ran));
        initialValues.put("PROVINCE", CryptoUtil.encrypt(info.Province));
        initialValues.put("DISTRICT", CryptoUtil.encrypt(info.District));
        initialValues.put("PRECINCT", CryptoUtil.encrypt(info.Precinct));
        return mDb.insert("CELL_DATA", null, initialValues);
    }

    public boolean updateCellData(CellDataInfo info) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        ContentValues values = new ContentValues();
        // CELL_ID serves only as the match key and is not rewritten.
        String encCellId = CryptoUtil.encrypt(info.CellId);
        values.put("CELL_KEY", CryptoUtil.encrypt(info.CellKey));
        values.put("SITE_KEY", CryptoUtil.encrypt(info.SiteKey));
        values.put("RAN", CryptoUtil.encrypt(info.Ran));
        values.put("PROVINCE", CryptoUtil.encrypt(info.Province));
        values.put("DISTRICT", CryptoUtil.encrypt(info.District));
        values.put("PRECINCT", CryptoUtil.encrypt(info.Precinct));
        return mDb.update("CELL_DATA", values, "CELL_ID=?", new String[]{encCellId}) > 0;
    }

    public long insertLogFile(LogFileInfo info) {
        ContentValues initialValues = new ContentValues();
        initialValues.put("FILE_NAME", info.FileName);
        initialValues.put("FULL_PATH", info.FullPath);
        initialValues.put("TYPE", info.Type);
        // New log rows always start with STATUS 0, and all fields are stored unencrypted.
        initialValues.put("STATUS", 0);
        initialValues.put("USER_NAME", info.UserName);
        initialValues.put("MANUFACTURER", info.Manufacturer);
        initialValues.put("PHONE_MODEL", info.PhoneModel);
        initialValues.put("ANDROID_VERSION", info.AndroidVersion);
        initialValues.put("DATE_TIME", StringUtils.formatDateTime(info.CreatedDate));
        return mDb.insert("LOG_FILES", null, initialValues);
    }

    public void close() {
        // DBHelper is set only in open, so this needs a prior open call.
        DBHelper.close();
    }

	public CellDataDatabase open() {
        // Each open builds a new helper at version 1 and a writable handle; returning this lets a
        // caller chain open() with a query.
        DBHelper = new DatabaseHelper(mCtx, databaseName, null, 1);
        mDb = DBHelper.getWritableDatabase();
        return this;
	}

}
