package creek.kaishotech.org;

import java.util.List;

public interface DNameDao
{
    public long insert(DName name);

    /**
     * Writes only when stamp is later than the stored one.
     */
    public void updateName(int uid, String name, long stamp);

    public void updateRXstamp(int id, long time);

    public void updateTXstamp(int id, long time);

    public List<DName> getAllRX();

    public List<DName> getAllTX();

    public List<DName> getAllPos();

    /**
     * Names whose id lies in [from, to), by id.
     */
    public List<DName> getAllPos(int from, int to);

    public String getName(int id);
}
