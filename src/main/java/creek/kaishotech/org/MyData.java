/*
 * Hands out one process-wide Room database, built on the first getDB call and reused afterward;
 * synchronized keeps concurrent callers, such as MemoThread workers, from building two.
 */
package creek.kaishotech.org;

import android.content.Context;

import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteDatabase;

public class MyData {

    private static MyDatabase dbInstance;
    private static RoomDatabase.Callback mycallback = new RoomDatabase.Callback() {
        @Override
        public void onCreate(SupportSQLiteDatabase db) {
            super.onCreate(db);
        }

        @Override
        public void onOpen(SupportSQLiteDatabase db) {
            super.onOpen(db);
        }
    } ;

    synchronized static MyDatabase getDB(Context context){
        if (dbInstance == null) {
            // fallbackToDestructiveMigration lets Room drop and recreate all tables when the
            // version changes without a migration, losing the stored rows.
            dbInstance = Room.databaseBuilder(context,
                    MyDatabase.class, "database-name")
                    .addCallback(mycallback)
                    .fallbackToDestructiveMigration()
                    .build();
        }
        return dbInstance;
    }
}
