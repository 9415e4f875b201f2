package creek.kaishotech.org;

/**
 * One pie: a label and a value per slice, over [startTime, endTime).
 */
public class PieData {
    public String[] nameArray;
    public double[] valueArray;
    public long startTime;
    public long endTime;

    public PieData(String[] nameArray, double[] valueArray, long startTime, long endTime) {
        this.nameArray = nameArray;
        this.valueArray = valueArray;
        this.startTime = startTime;
        this.endTime = endTime;
    }
}
