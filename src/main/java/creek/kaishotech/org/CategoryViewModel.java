/*
 * Holds three LiveData streams that CategoryFragment's threads write and its observers read: list
 * rows, summary text and pie data. Each stream is created on first get or set and seeded with an
 * empty value. Setters use postValue, so they can be called from background threads, and delivery
 * happens on the main thread, where only the latest of several quick posts is seen.
 */
package creek.kaishotech.org;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import java.util.ArrayList;
import java.util.HashMap;

public class CategoryViewModel extends ViewModel {

    private MutableLiveData<String> info ;
    private MutableLiveData<ArrayList<HashMap<String, Object>>> list ;
    private MutableLiveData<PieData> pieData ;

    /**
     * The empty seed gives observers a chart with no slices until the first load posts.
     */
    private void checkPieData() {
        if (pieData == null) {
            pieData = new MutableLiveData<>() ;
            PieData pd = new PieData(new String[0], new double[0], 0, 0) ;
            pieData.postValue(pd);
        }
    }
    public MutableLiveData<PieData> getPieData() {
        checkPieData();
        return pieData;
    }

    public void setPieData(String[] nameArray, double[] valueArray, long startTime, long endTime) {
        checkPieData();
        PieData pd = new PieData(nameArray, valueArray, startTime, endTime) ;
        pieData.postValue(pd);
    }

    private void checkList() {
        if (list == null) {
            list = new MutableLiveData<>();
            ArrayList<HashMap<String, Object>> infoList = new ArrayList<>();
            list.postValue(infoList);
        }
    }

    public MutableLiveData<ArrayList<HashMap<String, Object>>> getList() {
        checkList();
        return list;
    }

    public void setList(ArrayList<HashMap<String, Object>> items) {

        checkList();
        list.postValue(items);
    }



    private void checkInfo() {
        if (info == null) {
            info = new MutableLiveData<>();
            info.postValue("");
        }
    }

    public MutableLiveData<String> getInfo() {
        checkInfo();
        return info;
    }

    public void setInfo(String msg) {
        checkInfo();
        info.postValue(msg);
    }
}
