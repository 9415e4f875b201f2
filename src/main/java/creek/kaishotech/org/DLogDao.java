package creek.kaishotech.org;

import java.util.List;

/**
 * start and end bound target codes, and startTime and endTime bound stamps.
 */
public interface DLogDao
{
    public long insert(DLog row);

    public long[] insertAll(DLog... rows);

    public List<DLog> getAll(long startTime, long endTime);

    public List<DLog> getAll(long startTime, long endTime, String box1);

    public List<DLog> getAll(long startTime, long endTime, int box2);

    public List<DLog> getAll(long startTime, long endTime, int box2, String box1);

    public DLog getLast();

    public long getBalance(int start, int end, long endTime);

    public long getBalance(int start, int end);

    public long getSum(int start, int end, int target, long startTime, long endTime);

    public long getSumAll(int start, int end, int where);

    /**
     * Each row holds a sum and a money code. Callers convert sums with rate[money - 90000].
     */
    public List<DLogSumMoney> getSumMoney(int start, int end, long startTime, long endTime);

    public int[] getAllPos(int start, int end, long startTime, long endTime);

    /**
     * The same sums for a single target. ChartFragment passes startTime 0 to get balances from the
     * beginning.
     */
    public List<DLogSumMoney> getSumMoney(int target, long startTime, long endTime);
}
