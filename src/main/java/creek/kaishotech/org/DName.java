package creek.kaishotech.org;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * One account name. id is the name id (1xxxx expenses ... 80000 exchange); stamp guards
 * updateName, stampRX and stampTX order the transfer pickers.
 */
@Entity
public class DName {
    @PrimaryKey
    public int id;
    public String name;
    public long stamp;
    public long stampRX;
    public long stampTX;
    public long stampRXTX;
}
