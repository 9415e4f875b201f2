package creek.kaishotech.org;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * One queued packet (header and record) waiting for the node's acknowledgement.
 */
@Entity
public class DUpload {
    @PrimaryKey(autoGenerate = true)
    public long uid;
    public long stamp;
    public byte[] content;
}
