/*
 * Abstract Room database type that the generated implementation class extends.
 */
package com.telnelix.mobiqos.data.local;

import androidx.room.RoomDatabase;

public abstract class AppRoomDatabase extends RoomDatabase {
}
