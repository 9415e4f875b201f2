/*
 * Declares the queries on DMoney rows: an insert that skips rows clashing with the unique name,
 * guarded and unguarded updates of rate and access time, and reads that return whole rows or
 * single columns. The three array reads all sort by id ascending, so index i in each refers to the
 * same row as long as the table does not change between the calls.
 */
package creek.kaishotech.org;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

@Dao
public interface DMoneyDao {

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    long insert(DMoney cn);

    /**
     * The timeRate<currentTime guard means only a newer rate replaces the stored one. The double
     * rate is stored in the column behind the float rate field.
     */
    @Query("UPDATE DMoney SET rate=:rate,timeRate=:currentTime WHERE id=:position AND timeRate<:currentTime")
    void updateRate(int position, double rate, long currentTime);

    /**
     * Unlike updateRate, there is no time guard, so an older currentTime overwrites a newer
     * timeAccess.
     */
    @Query("UPDATE DMoney SET timeAccess=:currentTime WHERE id=:position")
    void updateTimeAccess(int position, long currentTime);

    @Query("SELECT * FROM DMoney ORDER BY id ASC")
    List<DMoney> getMoneyOrderByID();

    @Query("SELECT * FROM DMoney ORDER BY timeAccess DESC")
    List<DMoney> getMoneyOrderByAccessTime();

    @Query("SELECT id FROM DMoney ORDER BY id ASC")
    int[] getIDArrayOrderByID();

    @Query("SELECT name FROM DMoney ORDER BY id ASC")
    String[] getNameArrayOrderByID();

    @Query("SELECT rate FROM DMoney ORDER BY id ASC")
    float[] getRateArrayOrderByID();

    /**
     * Counts rows; it does not add up any column.
     */
    @Query("SELECT COUNT(*) FROM DMoney")
    int getRecordSum();
}
