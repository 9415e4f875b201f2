/*
 * Declares the Room schema: nine entity tables at version 1 with no exported schema file, plus
 * abstract DAO getters whose bodies Room generates; instances come from MyData.getDB.
 */
package creek.kaishotech.org;

import androidx.room.Database;
import androidx.room.RoomDatabase;

@Database(entities = {DName.class, DVacuum.class, DVoca.class, DMoney.class, DMoneyTag.class,DLog.class,DMemo.class,
                    DHost.class, DUpload.class}, version = 1, exportSchema = false)
public abstract class MyDatabase extends RoomDatabase {
    public abstract DNameDao dNameDao();
    public abstract DVacuumDao dVacuumDao();
    public abstract DMoneyDao dMoneyDao();
    public abstract DLogDao dLogDao();
    public abstract DMemoDao dMemoDao();
    public abstract DHostDao hostDao();
    public abstract DUploadDao uploadBufferDao();

}
