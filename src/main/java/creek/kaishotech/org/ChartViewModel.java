/*
 * Holds the chart screen's row list, pie data and an info string as LiveData that outlive the
 * fragment's views. Each holder is created on first access and seeded with an empty value. Setters
 * use postValue, so worker threads can call them and observers get the value on the main thread.
 */
package creek.kaishotech.org;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import java.util.ArrayList;
import java.util.HashMap;

public class ChartViewModel extends ViewModel
{
    private MutableLiveData<ArrayList<HashMap<String, Object>>> list;
    private MutableLiveData<String> info;
    private MutableLiveData<PieData> pieData;

    private void checkPieData()
    {
        if (pieData == null)
        {
            pieData = new MutableLiveData<>();
            // The seed is empty arrays with times 0 and 0, so an observer always gets a non-null
            // PieData first.
            pieData.postValue(new PieData(new String[]{}, new double[]{}, 0, 0));
        }
    }

    public MutableLiveData<PieData> getPieData()
    {
        checkPieData();
        return pieData;
    }

    public void setPieData(String[] array, double[] values, long start, long end)
    {
        checkPieData();
        PieData item = new PieData(array, values, start, end);
        pieData.postValue(item);
    }

    private void checkList()
    {
        if (list == null)
        {
            list = new MutableLiveData<>();
            ArrayList<HashMap<String, Object>> listData = new ArrayList<>();
            list.postValue(listData);
        }
    }

    public MutableLiveData<ArrayList<HashMap<String, Object>>> getList()
    {
        checkList();
        return list;
    }

    public void setList(ArrayList<HashMap<String, Object>> listData)
    {
        checkList();
        // With postValue, if several lists are posted before the main thread runs, only the last
        // one reaches observers.
        list.postValue(listData);
    }

    private void checkInfo()
    {
        if (info == null)
        {
            info = new MutableLiveData<>();
            info.postValue("");
        }
    }

    public MutableLiveData<String> getInfo()
    {
        checkInfo();
        return info;
    }

    public void setInfo(String infoText)
    {
        checkInfo();
        info.postValue(infoText);
    }
}
