package creek.kaishotech.org;

/**
 * One log entry. Its position falls in the numeric bands that the DLogDao range queries select,
 * such as 10000..20000.
 */
class DLog
{
    public int position;

    public int target;
    public int count;
    public long stamp;
    public int thing;
    public String note;
}
