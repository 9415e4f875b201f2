/*
 * Shows a per-year summary list, going back up to twelve calendar years, above a pie chart that
 * breaks one year down by target. onCreateView inflates the layout, adds a header row and observes
 * ChartViewModel's list and pie LiveData, then starts a ChartThread. ChartThread reads DLog sums
 * off the main thread, builds one map per year, posts the list and starts a PieThread for the
 * current year. Each click on a data row starts another PieThread for that row's span. Neither
 * thread touches views; both post results through the view model, whose observers rebuild the
 * adapter or redraw PieView.
 */
package creek.kaishotech.org;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class ChartFragment extends Fragment implements AdapterView.OnItemClickListener
{
    /**
     * Scoped to this fragment by ViewModelProvider(this), so both worker threads post into the
     * same instance that the observers in onCreateView watch.
     */
    private ChartViewModel viewModel;
    private View viewRoot;
    private ListView listView;
    private final String TAG = "ChartFragment";
    /**
     * Rebuilt on every non-null list post; stays null until the first one arrives.
     */
    private SimpleAdapter adapter;
    /**
     * Selects the band the next PieThread sums: true gives positions 10000..20000, false gives
     * 20000..30000. PieThread copies it when it is constructed, so it must be updated before the
     * thread is created.
     */
    private boolean showExpense = true;
    /**
     * 1 when the first pie drawn, edge[1]..edge[0], has the same span as the first data row, so
     * the first click on row 1 switches that pie to income; ChartThread sets 0 when that year has
     * no row.
     */
    private int oldClickItem = 1;

    public ChartFragment ()
    {
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        viewModel = new ViewModelProvider(this).get(ChartViewModel.class);
        viewRoot = inflater.inflate(R.layout.fragment_chart, container, false);
        listView = viewRoot.findViewById(R.id.listView);
        listView.setOnItemClickListener(this);

        // The header takes list position 0, so data rows start at position 1; onItemClick skips
        // position 0 for this reason.
        ViewGroup container1 = viewRoot.findViewById(R.id.container);
        LayoutInflater inflater1 = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View viewHeader = inflater1.inflate(R.layout.chart_header, container1, false);
        listView.addHeaderView(viewHeader);
        // The view model's first post is an empty PieData with times 0 and 0, so PieView can be
        // handed empty arrays before any real data arrives.
        viewModel.getPieData().observe(getViewLifecycleOwner(), (PieData pieData) -> {
            if (pieData != null) {
                ((PieView) viewRoot.findViewById(R.id.PieView))
                        .setData(pieData.nameArray, pieData.valueArray, pieData.startTime, pieData.endTime);
            }
        });

        // bind it to the column
        viewModel.getList().observe(getViewLifecycleOwner(),(ArrayList<HashMap<String, Object>> rows) ->
        {
            // A fresh adapter and binder are built for each posted list rather than updating the
            // old adapter's data.
            if (rows != null) {
                adapter = new SimpleAdapter(ChartFragment.this.getContext(), rows,
                        R.layout.chart_content_item,
                        new String[]{"month", "monthCosts", "monthIncomes", "progressCosts", "progressIncomes", "assets1", "assets2", "assets3", "assets4"},
                        new int[]{R.id.month, R.id.monthCosts, R.id.monthIncomes, R.id.progress_costs, R.id.progress_incomes, R.id.assets1, R.id.assets2, R.id.assets3, R.id.assets4});
                SimpleAdapter.ViewBinder binder = new SimpleAdapter.ViewBinder()
                    {
                        @Override
                        public boolean setViewValue(View view, Object data, String textRepresentation) {
                            //判断是否为我们要处理的对象
                            if (view instanceof ProgressBar) {
                                // Only Integer values, here the progressCosts and progressIncomes
                                // entries, go to the bars; any other type falls through to the
                                // final false.
                                if (data instanceof Integer) {
                                    ProgressBar bar = (ProgressBar) view;
                                    bar.setProgress((int) data);
                                    return true;
                                }
                            } else if (view instanceof TextView) {
                                // Empty text hides the view; this is how the four asset columns
                                // disappear when ChartThread stores "" for them.
                                if (textRepresentation.equals("")) {
                                    view.setVisibility(View.GONE);
                                    return true;
                                }
                                int viewId = view.getId();
                                TextView tv = (TextView) view;
                                // Checks for a minus anywhere in the text, including the delta on
                                // the second line. A minus turns assets1 and assets2 green and
                                // assets3 and assets4 dark red, and otherwise the reverse.
                                if (viewId == R.id.assets1 || viewId == R.id.assets2) {
                                    if (textRepresentation.contains("-"))
                                        tv.setTextColor(Color.rgb(0x00, 0x80, 0x00));
                                    else
                                        tv.setTextColor(Color.rgb(0x80, 0x00, 0x00));
                                } else if (viewId == R.id.assets3 || viewId == R.id.assets4) {
                                    if (textRepresentation.contains("-"))
                                        tv.setTextColor(Color.rgb(0x80, 0x00, 0x00));
                                    else
                                        tv.setTextColor(Color.rgb(0x00, 0x80, 0x00));
                                }
                            }
                            // Returning false for text views lets SimpleAdapter still set the text
                            // itself, keeping the colour chosen above.
                            return false;
                        }
                    };
                    adapter.setViewBinder(binder);
                    listView.setAdapter(adapter);
                }
            adapter.notifyDataSetChanged();
        });
        // Started on every view creation, so the data is reloaded each time the view is rebuilt.
        new ChartThread().start();
        return viewRoot;
    }

    @Override
    public void onStart()
    {
        super.onStart();
        GlobeFunc.last_used_time = System.currentTimeMillis();   // restart the timing used time
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        Log.v(TAG, String.format("click position=%d", position));
        if (position > 0)
        {
            // A different row always opens with the expense pie; the same row again flips to
            // income and back. Example: row 2 shows expense, row 2 again shows income, then row 3
            // shows expense.
            if (position != oldClickItem) {
                showExpense = true;
                oldClickItem = position;
            } else
                showExpense = !showExpense;
            // With a header added, the list's adapter offsets positions, so position 1 returns the
            // first data map. startTime and endTime were stored as Long in ChartThread and unbox
            // here.
            HashMap<String, Object> item = (HashMap<String, Object>) parent.getAdapter().getItem(position);
            long start = (long) item.get("startTime");
            long end = (long) item.get("endTime");
            // The new PieThread copies showExpense as set just above.
            PieThread pieThread = new PieThread();
            pieThread.startTime = start;
            pieThread.endTime = end;
            pieThread.start();
        }
    }

    /**
     * Computes twelve yearly rows of totals and balances, posts them, then starts the current
     * year's pie.
     */
    class ChartThread extends Thread
    {
        @Override
        public void run()
        {
            // edge holds 13 boundaries for 12 spans; row i covers edge[i+1] up to edge[i].
            long edge[];
            double expense[], income[], asset1[], asset2[], asset3[], asset4[];
            long now = System.currentTimeMillis();
            MyDatabase db = MyData.getDB(getContext());
            float rate[];
            edge = new long[13];
            expense = new double[12];
            income = new double[12];
            asset1 = new double[12];
            asset2 = new double[12];
            asset3 = new double[12];
            asset4 = new double[12];

            // edge[0] is now, so the first span runs from the start of the current year up to the
            // present.
            edge[0] = now;
            edge[1] = GlobeFunc.getStartOfYear(now);
            // Stepping one second before the previous boundary lands in the prior year. For a
            // current year Y, edge[1] is the start of Y, edge[2] the start of Y-1, and so on to
            // edge[12] at the start of Y-11.
            for (int i = 2; i < 13; i++)
                edge[i] = GlobeFunc.getStartOfYear(edge[i - 1] - 1000L);
            // use the now time
            rate = db.dMoneyDao().getRateArrayOrderByID();
            for (int i = 1; i < 13; i++)
            {
                double sum = 0.0;
                List<DLogSumMoney> list;
                // Flow totals for positions 10000..20000 within this span only, one subtotal per
                // money id, each multiplied by its rate and then divided by 100.
                list = db.dLogDao().getSumMoney(10000, 20000, edge[i], edge[i - 1]);
                for (DLogSumMoney item : list)
                    sum += (double) item.sum * rate[item.money - 90000];
                expense[i - 1] = sum / 100;

                sum = 0.0;
                list = db.dLogDao().getSumMoney(20000, 30000, edge[i], edge[i - 1]);
                for (DLogSumMoney item : list)
                    sum += (double) item.sum * rate[item.money - 90000];
                // The income band is stored as a magnitude, whatever sign its weighted sum has.
                income[i - 1] = Math.abs(sum / 100);

                // Balance columns are cumulative from time 0 to the span's end rather than limited
                // to the span. Each target in 30000..40000 is summed per money id; negative
                // subtotals are added into asset1 as a magnitude and positive ones into asset2.
                int targets[] = db.dLogDao().getAllPos(30000, 40000, 0, edge[i - 1]);
                double positive = 0;
                double negative = 0;
                for (int j = 0; j < targets.length; j++) {
                    list = db.dLogDao().getSumMoney(targets[j], 0, edge[i - 1]);
                    for (DLogSumMoney item : list)
                        if (item.sum < 0)
                            negative += (double) item.sum * rate[item.money - 90000];
                        else
                            positive += (double) item.sum * rate[item.money - 90000];
                }
                asset1[i - 1] = -negative / 100;
                asset2[i - 1] = positive / 100;

                sum = 0.0;
                // asset3 covers 40000..50000 alone; asset4 below covers 30000..50000, which spans
                // both balance bands.
                list = db.dLogDao().getSumMoney(40000, 50000, 0, edge[i - 1]);
                for (DLogSumMoney item : list)
                    sum += (double) item.sum * rate[item.money - 90000];
                asset3[i - 1] = sum / 100;

                sum = 0.0;
                list = db.dLogDao().getSumMoney(30000, 50000, 0, edge[i - 1]);
                for (DLogSumMoney item : list)
                    sum += (double) item.sum * rate[item.money - 90000];
                asset4[i - 1] = sum / 100;
            }
            // Tracks the largest and second-largest values across both expense and income, to
            // scale the bars.
            double max = 0;
            double max2 = 0;
            for (int i = 0; i < 12; i++) {
                if (expense[i] > max) {
                    max2 = max;
                    max = expense[i];
                } else if (expense[i] > max2)
                    max2 = expense[i];

                if (income[i] > max) {
                    max2 = max;
                    max = income[i];
                } else if (income[i] > max2)
                    max2 = income[i];
            }
            // Prevents one outlier from shrinking every other bar. Example: values 3000, 1200 and
            // 800 give max 3000 and max2 1200; 3000/1200 = 2.5 > 1.5, so the scale becomes 1200
            // and the 3000 bar overshoots.
            if (max / max2 > 1.5)
                max = max2;
            Log.v(TAG, String.format(Locale.getDefault(), "max value=%f", max));
            // Each row is labelled with the four-digit year of its start boundary, in the default
            // time zone.
            final SimpleDateFormat sdf = new SimpleDateFormat("yyyy", Locale.getDefault());
            sdf.setTimeZone(TimeZone.getDefault());
            Date date = new Date();
            ArrayList<HashMap<String, Object>> listData = new ArrayList<>();

            for (int i = 0; i < 12; i++) {
                date.setTime(edge[i + 1]);
                String monthName = sdf.format(date);
                double theCost = expense[i];
                double theIncome = income[i];
                double theAsset1 = asset1[i];
                double theAsset2 = asset2[i];
                double theAsset3 = asset3[i];
                double theAsset4 = asset4[i];
                // Change from the next older year. The oldest row, i = 11, has no older year to
                // compare with, so its own value is used. Example: asset2 of 100000 against 80000
                // the year before gives a delta of 20000, shown as 2 after dividing by 10000.
                double delta1 = i < 11 ? theAsset1 - asset1[i + 1] : theAsset1;
                double delta2 = i < 11 ? theAsset2 - asset2[i + 1] : theAsset2;
                double delta3 = i < 11 ? theAsset3 - asset3[i + 1] : theAsset3;
                double delta4 = i < 11 ? theAsset4 - asset4[i + 1] : theAsset4;

                // A row is dropped only when expense, income and asset4 are all below 0.01; asset1
                // to asset3 are not checked.
                if (theCost < 0.01 && theIncome < 0.01 && theAsset4 < 0.01)
                    continue;   // skip this item
                HashMap<String, Object> map = new HashMap<>();
                // Stored so that onItemClick can start a PieThread for exactly this span.
                map.put("startTime", edge[i + 1]);
                map.put("endTime", edge[i]);
                map.put("month", monthName);
                map.put("monthCosts", GlobeFunc.decimalFormat.format(theCost));
                map.put("monthIncomes", GlobeFunc.decimalFormat.format(theIncome));
                // When showIt("#") is false, the empty strings make the binder hide the asset
                // views.
                if (GlobeFunc.showIt("#")) {
                    map.put("assets1", GlobeFunc.decimalFormat.format(theAsset1 / 10000) + '\n' +
                            GlobeFunc.decimalFormatSign.format((delta1 / 10000)));
                    map.put("assets2", GlobeFunc.decimalFormat.format(theAsset2 / 10000) + '\n' +
                            GlobeFunc.decimalFormatSign.format(delta2 / 10000));
                    map.put("assets3", GlobeFunc.decimalFormat.format(theAsset3 / 10000) + '\n' +
                            GlobeFunc.decimalFormatSign.format(delta3 / 10000));
                    map.put("assets4", GlobeFunc.decimalFormat.format(theAsset4 / 10000) + '\n' +
                            GlobeFunc.decimalFormatSign.format(delta4 / 10000));
                } else {
                    map.put("assets1", "");
                    map.put("assets2", "");
                    map.put("assets3", "");
                    map.put("assets4", "");
                }
                // Bar values are scaled so that max maps to 1000. Example: with max 1200, gap is
                // about 0.833, so an income of 800 gives 666 and 3000 gives 2500.
                double gap = 1000.0 / max;

                // 1000 is the value of max
                int progressValue1 = (int) (theIncome * gap);
                int progressValue2 = (int) (theCost * gap);
                map.put("progressCosts", progressValue2);
                map.put("progressIncomes", progressValue1);
                listData.add(map);
            }
            oldClickItem = (!listData.isEmpty() && (long) listData.get(0).get("startTime") == edge[1]) ? 1 : 0;
            // setList uses postValue, so it can be called from this worker thread; the observer
            // then runs on the main thread.
            viewModel.setList(listData);
            // The first pie always covers the current year up to now, using showExpense as it
            // stands.
            PieThread pieThread = new PieThread();
            pieThread.startTime = edge[1];
            pieThread.endTime = edge[0];
            pieThread.start();
        }
    }

    /**
     * startTime and endTime must be set before start(); the defaults, 0 and Long.MAX_VALUE, cover
     * all stamps.
     */
    class PieThread extends Thread
    {
        long startTime = 0;
        long endTime = Long.MAX_VALUE;
        // taken when the row is clicked, as a later click may flip it before run()
        private final boolean showExpense = ChartFragment.this.showExpense;

        @Override
        public void run()
        {
            final int[] resultRange;
            if (showExpense)
                resultRange = new int[]{10000, 20000};
            else
                resultRange = new int[]{20000, 30000};
            MyDatabase db = MyData.getDB(getContext());
            float[] rate = db.dMoneyDao().getRateArrayOrderByID();
            // Only targets with entries in the chosen band within the span get a slice.
            int[] targets = db.dLogDao().getAllPos(resultRange[0], resultRange[1], startTime, endTime);
            String[] nameArray;
            double[] values = new double[targets.length];
            long value;

            // sum up the amount of each target
            for (int i = 0; i < targets.length; i++)
            {
                values[i] = 0.0;
                List<DLogSumMoney> array = db.dLogDao().getSumMoney(targets[i], startTime, endTime);
                for (DLogSumMoney item : array)
                {
                    value = item.sum;
                    // Each per-money subtotal is negated in income mode, and only values still
                    // positive are counted. Example: subtotals of +500 and -200 give 500 in
                    // expense mode and 200 in income mode.
                    if (!showExpense)
                        value = -value;
                    if (value <= 0)
                        continue;
                    values[i] += (double) value * rate[item.money - 90000];
                }
            }
            nameArray = new String[targets.length];
            for (int i = 0; i < targets.length; i++)
                nameArray[i] = GlobeFunc.GetAbbrevitedMoney(values[i]) + " " + db.dNameDao().getName(targets[i]);
            // Posted through LiveData, so the PieView update happens on the main thread.
            viewModel.setPieData(nameArray, values, startTime, endTime);
        }
    }
}
