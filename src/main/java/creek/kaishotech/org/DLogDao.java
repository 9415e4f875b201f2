/*
 * Declares DLog storage and the aggregate queries the screens use: inserts, filtered listings,
 * balances, sums and per-money subtotals. ChartFragment reads each DLogSumMoney's money and sum
 * fields.
 */
package creek.kaishotech.org;

import java.util.List;

/**
 * start and end bound positions, and startTime and endTime bound stamps.
 */
public interface DLogDao
{
    public long insert(DLog row);

    public long[] insertAll(DLog... rows);

    public List<DLog> getAll(long startTime, long endTime);

    public List<DLog> getAll(long startTime, long endTime, String note);

    public List<DLog> getAll(long startTime, long endTime, int position);

    public List<DLog> getAll(long startTime, long endTime, int position, String note);

    public DLog getLast();

    public long getBalance(int position, int money, long endTime);

    public long getBalance(int position, int money);

    public long getSum(int start, int end, int money, long startTime, long endTime);

    public long getSumAll(int start, int end, int money);

    public List<DLogSumMoney> getSumMoney(int start, int end, long startTime, long endTime);

    /**
     * ChartFragment passes each returned value as the target argument of the three-argument
     * getSumMoney.
     */
    public int[] getAllPos(int start, int end, long startTime, long endTime);

    public List<DLogSumMoney> getSumMoney(int target, long startTime, long endTime);
}
