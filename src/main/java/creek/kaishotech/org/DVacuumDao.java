package creek.kaishotech.org;

import androidx.sqlite.db.SupportSQLiteQuery;

public interface DVacuumDao
{
    public int vacuum(SupportSQLiteQuery query);
}
