package creek.kaishotech.org;

/**
 * One DHost row. A uid of 0 lets the database assign the id when inserted.
 */
public class DHost
{
    public long uid;

    public String hostAndPort;
    public int failureCount;
    public long stamp;  // time stamp of Last using time
}
