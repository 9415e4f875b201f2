package creek.kaishotech.org;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.Index;
import androidx.room.PrimaryKey;

/**
 * stamp orders memos and guards updateMemo, which writes only newer stamps.
 */
@Entity(indices = {@Index(value = {"uid"}, unique = true)})
public class DMemo {

    @PrimaryKey(autoGenerate = true)
    public long uid;
    @NonNull
    public String content;
    public long stamp;
}
