/*
 * Backing state for the memo list screen, built like the home screen's model: three LiveData
 * holders for rows, an info string and pie data. Each holder is made on first access and seeded
 * empty. Every write goes through postValue, so MemoThread can call setList from its worker
 * thread.
 */
package creek.kaishotech.org;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import java.util.ArrayList;
import java.util.HashMap;

public class MemoViewModel extends ViewModel {
    private MutableLiveData<ArrayList<HashMap<String, Object>>> list;
    private MutableLiveData<String> info;
    private MutableLiveData<PieData> pieData;
    /**
     * Seeds a chart with no names or values and zero start and end times, so observers do not
     * first receive null.
     */
    private void checkPieData(){
        if (pieData == null) {
            pieData = new MutableLiveData<>();
            PieData item = new PieData(new String[0], new double[0],0,0);
            pieData.postValue(item);
        }
    }

    public MutableLiveData<PieData> getPieData(){
        checkPieData();
        return pieData;
    }
    public void setPieData(String[] nameArray, double[] valueArray, long startTime, long endTime){
        checkPieData();
        PieData item = new PieData(nameArray, valueArray, startTime, endTime);
        pieData.postValue(item);
    }

    private void checkList(){
        if (list == null) {
            list = new MutableLiveData<ArrayList<HashMap<String, Object>>>();
            ArrayList<HashMap<String, Object>> l = new ArrayList<HashMap<String, Object>>();
            list.postValue(l);
        }
    }
    public MutableLiveData<ArrayList<HashMap<String, Object>>> getList(){
        checkList();
        return list;
    }
    /**
     * Several posts made before the main thread runs collapse to the last one, so an immediate set
     * can hide the empty seed.
     */
    public void setList(ArrayList<HashMap<String, Object>> l){
        checkList();
        list.postValue(l);
    }

    private void checkInfo(){
        if (info == null) {
            info = new MutableLiveData<>();
            info.postValue("");
        }
    }
    public MutableLiveData<String> getInfo(){
        checkInfo();
        return info;
    }
    public void setInfo(String value){
        checkInfo();
        info.postValue(value);
    }

}
