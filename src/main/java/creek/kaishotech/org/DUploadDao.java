package creek.kaishotech.org;

public interface DUploadDao
{
    public long insert(DUpload upload);

    public void delete(DUpload upload);

    public int getSum();

    /**
     * Returns the oldest queued upload, or null when the queue is empty.
     */
    public DUpload pickOneItem();
}
