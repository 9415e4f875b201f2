/*
 * Declares the operations on stored host entries: insert, delete, list, count, failure increments,
 * reset by address and random pick.
 */
package creek.kaishotech.org;

import java.util.List;

public interface DHostDao
{
    public long insert(DHost dHost);

    public void delete(DHost dHost);

    public void deleteAll();

    public List<DHost> getAll();

    public int getCount();

    public void increaseCount(long uid);

    public void resetHost(String addrPort, long time);

    public DHost pickOneHost();
}
