/*
 * Declares memo queries, with arguments bound by parameter name. insert skips conflicting rows,
 * and updateMemo applies only when its time is newer than the stored stamp. Both lists come newest
 * stamp first.
 */
package creek.kaishotech.org;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

@Dao
public interface DMemoDao {

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    long insert(DMemo memo);

    @Query("UPDATE DMemo SET content=:content,stamp=:currentTime WHERE uid=:uid AND stamp<:currentTime")
    void updateMemo(long uid, long currentTime, String content);

    @Query("SELECT * FROM DMemo ORDER BY stamp DESC")
    List<DMemo> getAll();

    @Query("SELECT * FROM DMemo WHERE content LIKE :note ORDER BY stamp DESC")
    List<DMemo> getAll(String note);

    /**
     * Returns null when no memo has this uid.
     */
    @Query("SELECT content FROM DMemo WHERE uid=:uid")
    String getMemo(long uid);
}
