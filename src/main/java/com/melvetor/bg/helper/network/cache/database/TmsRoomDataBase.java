package com.melvetor.bg.helper.network.cache.database;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

import app.request.cache.RequestDao;

/**
 * The app's Room database of cached requests.
 */
@Database(entities = {RequestEntity.class}, version = 1, exportSchema = false)
public abstract class TmsRoomDataBase extends RoomDatabase {
    private static final String DB_NAME = "tms_room.db";
    private static volatile TmsRoomDataBase instance;

    public abstract RequestDao requestDao();

    public static TmsRoomDataBase getInstance(Context context) {
        if (instance == null) {
            synchronized (TmsRoomDataBase.class) {
                if (instance == null) {
                    instance = Room.databaseBuilder(context.getApplicationContext(), TmsRoomDataBase.class, DB_NAME).build();
                }
            }
        }
        return instance;
    }
}
