/*
 * Keeps notes in a Room table and exposes them as a Flow that emits the whole list again, newest
 * id first, whenever the table changes. TorroroDatabase.get builds one database per process over
 * the application context, so every caller gets the same instance and the same file.
 */
package app.torroro.data

import android.content.Context
import androidx.room.Dao
import androidx.room.Database
import androidx.room.Entity
import androidx.room.PrimaryKey
import androidx.room.Query
import androidx.room.Room
import androidx.room.RoomDatabase
import kotlinx.coroutines.flow.Flow

/** A note kept on the device. */
@Entity(tableName = "notes")
data class NoteEntity(
    @PrimaryKey val id: Long,
    val text: String,
    val lat: Double,
    val lon: Double
)

@Dao
interface NoteDao {
    @Query("SELECT * FROM notes ORDER BY id DESC")
    fun observeAll(): Flow<List<NoteEntity>>
}

@Database(entities = [NoteEntity::class], version = 1, exportSchema = false)
abstract class TorroroDatabase : RoomDatabase() {
    abstract fun notes(): NoteDao

    companion object {
        @Volatile
        private var instance: TorroroDatabase? = null

        /**
         * Double-checked locking: once the instance exists, the Volatile read returns it without
         * taking the lock. The second check inside synchronized stops two threads that both saw
         * null from each building a database.
         */
        fun get(ctx: Context): TorroroDatabase = instance ?: synchronized(this) {
            instance ?: Room.databaseBuilder(ctx.applicationContext, TorroroDatabase::class.java, "torroro.db")
                .build().also { instance = it }
        }
    }
}
