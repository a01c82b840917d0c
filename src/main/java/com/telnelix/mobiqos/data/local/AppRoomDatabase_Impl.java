package com.telnelix.mobiqos.data.local;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.Set;

public final class AppRoomDatabase_Impl extends AppRoomDatabase {
    /**
     * Table PINGS holds one PingRecord per row (its fields as columns), keyed by its timestamp.
     */
    private static final String CREATE_PINGS = "CREATE TABLE IF NOT EXISTS `PINGS` (`timestamp` INTEGER NOT NULL, "
            + "`dateTime` TEXT, `fileName` TEXT, `operator` TEXT, `networkType` TEXT, `cellId` TEXT, `siteKey` TEXT, "
            + "`lac` TEXT, `ci` TEXT, `nodeId` TEXT, `rsrp` TEXT, `pingMin` TEXT, `pingMax` TEXT, `pingAvg` TEXT, "
            + "`pingLoss` TEXT, `download` TEXT, `upload` TEXT, `cellKey` TEXT, `latitude` TEXT, `longitude` TEXT, "
            + "`accuracy` TEXT, `userId` TEXT, PRIMARY KEY(`timestamp`))";

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        RoomOpenHelper.Delegate delegate = new RoomOpenHelper.Delegate(1) {
            @Override
            protected void createAllTables(SupportSQLiteDatabase db) {
                db.execSQL(CREATE_PINGS);
            }

            @Override
            protected void dropAllTables(SupportSQLiteDatabase db) {
                db.execSQL("DROP TABLE IF EXISTS `PINGS`");
            }

            @Override
            protected void onCreate(SupportSQLiteDatabase db) {
            }

            @Override
            protected void onOpen(SupportSQLiteDatabase db) {
                internalInitInvalidationTracker(db);
            }
        };
        SupportSQLiteOpenHelper.Configuration config = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
                .name(configuration.name)
                .callback(new RoomOpenHelper(configuration, delegate, "PINGS-1"))
                .build();
        return configuration.sqliteOpenHelperFactory.create(config);
    }

    @Override
    public void clearAllTables() {
        assertNotMainThread();
        SupportSQLiteDatabase db = getOpenHelper().getWritableDatabase();
        try {
            beginTransaction();
            db.execSQL("DELETE FROM `PINGS`");
            setTransactionSuccessful();
        } finally {
            endTransaction();
        }
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        // Tracks only the PINGS table, with empty shadow-table and view maps.
        return new InvalidationTracker(this, new HashMap<String, String>(0), new HashMap<String, Set<String>>(0), "PINGS");
    }
}
