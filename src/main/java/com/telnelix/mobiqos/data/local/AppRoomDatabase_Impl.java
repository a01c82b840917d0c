/*
 * Concrete Room database subclass; its invalidation tracker gets empty shadow-table and view maps
 * and watches the single table named PINGS.
 */
package com.telnelix.mobiqos.data.local;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.Set;

public final class AppRoomDatabase_Impl extends AppRoomDatabase {
    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        return null;
    }

    @Override
    public void clearAllTables() {
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        // The two maps are sized zero, and PINGS is the only table name passed to the tracker.
        return new InvalidationTracker(this, new HashMap<String, String>(0), new HashMap<String, Set<String>>(0), "PINGS");
    }
}
