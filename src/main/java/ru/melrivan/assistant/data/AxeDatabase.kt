package ru.melrivan.assistant.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(
    entities = [AlarmEntity::class, ProjectEntity::class, CustomerEntity::class, NoteEntity::class, CommandLogEntity::class],
    version = 1,
    exportSchema = false,
)
abstract class AxeDatabase : RoomDatabase() {
    abstract fun alarmDao(): AlarmDao
    abstract fun projectDao(): ProjectDao
    abstract fun customerDao(): CustomerDao
    abstract fun noteDao(): NoteDao
    abstract fun commandLogDao(): CommandLogDao

    companion object {
        @Volatile private var instance: AxeDatabase? = null

        // One instance per process, as AxePreferences.get does it.
        fun getInstance(context: Context): AxeDatabase = instance ?: synchronized(this) {
            instance ?: Room.databaseBuilder(context.applicationContext, AxeDatabase::class.java, "axe.db")
                .build().also { instance = it }
        }
    }
}
