/*
 * Room entity for a row with a unique name, a float rate and two long times. The unique index on
 * name means that inserting an existing name breaks a constraint, and the declared column defaults
 * fill in rows created without those values.
 */
package creek.kaishotech.org;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.Index;
import androidx.room.PrimaryKey;

@Entity(indices = {@Index(value = {"name"}, unique = true)})
class DMoney {

    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(defaultValue = "0")
    public int id;
    @NonNull
    public String name;
    // Defaults to 1 when a row is created without a rate value.
    @ColumnInfo(defaultValue = "1")
    public float rate;
    @ColumnInfo(defaultValue = "0")
    public long timeRate;
    @ColumnInfo(defaultValue = "0")
    public long timeAccess;
}
