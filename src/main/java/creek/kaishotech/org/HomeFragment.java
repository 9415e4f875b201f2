/*
 * Shows a ledger home screen: a list of recent transfers, a year-to-date summary text and a pie
 * chart, plus search, share and transfer dialogs. Database reads run on worker threads (SqlThread,
 * PieThread, ThreadSearch, TransferThread, ResetThread), which push results into HomeViewModel.
 * The LiveData observers registered in onCreateView then refresh the list adapter, the summary
 * text and the PieView. The search and transfer dialogs start a worker and block on its
 * CountDownLatch before reading the arrays it filled. A database-updated EventBus event, received
 * only between onStart and onStop, reloads the list and pie, and confirmed transfers are packed
 * into a byte record and handed to GlobeFunc.insertUploadData.
 */
package creek.kaishotech.org;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.nio.ByteBuffer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The fragment is its own listener for list item clicks and the transfer button, so onItemClick
 * and onClick serve the views wired up in onCreateView.
 */
public class HomeFragment extends Fragment implements  AdapterView.OnItemClickListener, View.OnClickListener{
    private final String TAG = "CategoryFragment";
    /**
     * ViewModelProvider(this) scopes this to the fragment. Worker threads write results into it,
     * and the observers in onCreateView read them back.
     */
    private HomeViewModel viewModel;
    private ListView listView;
    /**
     * Parallel to searchEntryListString: index k holds the id for label k, and slot 0 means all
     * entries. ThreadSearch fills both, and they are read only after its latch opens.
     */
    private int [] searchEntryListInt;
    private String [] searchEntryListString;
    /**
     * Replaced by a fresh SimpleAdapter each time the list LiveData emits a non-null list.
     */
    private SimpleAdapter adapter;
    private View viewRoot;

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The fragment can outlive its view, so the view references are dropped here and the old
        // view tree is not held. The observers stop with the view lifecycle owner at the same
        // point.
        listView = null;
        viewRoot = null;
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
        viewModel = new ViewModelProvider(this).get(HomeViewModel.class);
        viewRoot = inflater.inflate(R.layout.fragment_home, container, false);
        listView = viewRoot.findViewById(R.id.listView);
        listView.setOnItemClickListener(this);
        // Each observer is bound to the view lifecycle owner. It is removed when the view is
        // destroyed and is not stacked again when onCreateView runs for a new view.
        viewModel.getInfo().observe(getViewLifecycleOwner(), new Observer<String>() {
            @Override
            public void onChanged(@Nullable String s) {
                TextView textView = viewRoot.findViewById(R.id.SummaryContent);
                textView.setText(s);
            }
        });
        viewModel.getPieData().observe(getViewLifecycleOwner(), new Observer<PieData>() {
            @Override
            public void onChanged(@Nullable PieData pieData) {
                // A null value is ignored, so PieView keeps whatever data it last received.
                if (pieData == null){
                    return;
                }
                PieView pieView = viewRoot.findViewById(R.id.PieView);
                pieView.setData(pieData.nameArray, pieData.valueArray, pieData.startTime, pieData.endTime);
            }
        });
        viewModel.getList().observe(getViewLifecycleOwner(), new Observer<ArrayList<HashMap<String, Object>>>() {
            @Override
            public void onChanged(@Nullable ArrayList<HashMap<String, Object>> hashMaps) {
                if (hashMaps != null){
                    // The adapter maps each row's HashMap keys to the view ids in the same order,
                    // e.g. key LogAmount feeds R.id.LogAmount. Keys that rows carry but this list
                    // omits, such as LogCurrencyString, are not displayed.
                    adapter = new SimpleAdapter(getContext(), hashMaps,
                            R.layout.home_item,
                            new String[]{"LogSrcIcon", "LogSrcName", "LogDstIcon", "LogDstName", "LogSrcBalance", "LogDstBalance", "LogAmount", "LogTime","LogDescription", "LogCurrencyIcon"},
                            new int[]{R.id.LogSrcIcon, R.id.LogSrcName, R.id.LogDstIcon, R.id.LogDstName, R.id.LogSrcBalance, R.id.LogDstBalance, R.id.LogAmount, R.id.LogTime,R.id.LogDescription, R.id.LogCurrencyIcon});
                    listView.setAdapter(adapter);
                }
                adapter.notifyDataSetChanged();
            }
        });

        // 使用布局影章将头布局添加到列表头部
        ViewGroup container_layout = viewRoot.findViewById(R.id.container);

        // The parent is passed only for layout parameters (attachToRoot false). addHeaderView then
        // makes the header row 0 of the ListView, so item positions given to onItemClick count the
        // header.
        LayoutInflater layoutInflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = layoutInflater.inflate(R.layout.home_header, container_layout,false);
        listView.addHeaderView(view);

        // Two independent loads start together. SqlThread uses its default seven-day window for
        // the list and summary, while PieThread covers the time from the start of the current year
        // up to now.
        new SqlThread().start();
        PieThread pieThread = new PieThread();
        long currentTime = System.currentTimeMillis();
        pieThread.startTime = GlobeFunc.getStartOfYear(currentTime);
        pieThread.endTime = currentTime;
        pieThread.start();
        FloatingActionButton fabTransfer = viewRoot.findViewById(R.id.fab_transfer);
        fabTransfer.setOnClickListener(this);
        return viewRoot;
    }

    @Override
    public void onClick(View v) {
        // Only the transfer button is wired to this listener; other views reaching it do nothing.
        if (v.getId() == R.id.fab_transfer){
            transferDialog();
        }
    }

    /**
     * EVENT_SQL_UPDATED re-runs the same list and pie loads as onCreateView. The handler runs on the
     * main thread, so getContext() in the thread constructors is read there.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {
        if (event.type == MessageEvent.EVENT_SQL_UPDATED) {
            new SqlThread().start();
            PieThread pieThread = new PieThread();
            long currentTime = System.currentTimeMillis();
            pieThread.startTime = GlobeFunc.getStartOfYear(currentTime);
            pieThread.endTime = currentTime;
            pieThread.start();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Records in shared GlobeFunc state when this screen was last shown.
        GlobeFunc.last_used_time = System.currentTimeMillis();
        // Registering here and unregistering in onStop means onMessageEvent fires only while the
        // fragment is started. Non-sticky events posted while it is stopped are not delivered
        // later.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // Only logs the position. Because of the header view, the first data row arrives as
        // position 1.
        Log.e(TAG, String.format("%d", i));
    }
    /**
     * Shows the search dialog from parallel label and id arrays, which must be the same length,
     * since the chosen spinner index selects from both. from and to prefill the date fields in
     * whatever text form the caller gives; onOptionsItemSelected uses yyyyMMdd.
     */
    void doSearchDlg(final String[] strList, final int[] intList, final String from, final String to) {
        // Null labels are replaced in place with the id in brackets, which also changes the
        // caller's array. For example, a slot ThreadSearch left empty has id 0 and shows as (0).
        for (int i = 0; i < strList.length; i++) {
            if (strList[i] == null) {
                strList[i] = String.format(Locale.getDefault(), "(%d)", intList[i]);
            }
        }

        Resources res = getResources();
        View v = LayoutInflater.from(getContext()).inflate(R.layout.home_search_dialog, null);
        String title = res.getString(R.string.search);
        Spinner dropdown = v.findViewById(R.id.search_entry_spinner);
        final EditText fromEdit = v.findViewById(R.id.search_date_from);
        fromEdit.setText(from);
        final EditText toEdit = v.findViewById(R.id.search_date_to);
        toEdit.setText(to);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_dropdown_item, strList);
        dropdown.setAdapter(adapter);

        // Both buttons get null listeners here. The positive button's real listener is attached
        // after show(), because getButton returns null before the dialog is shown. A listener set
        // directly on the button also keeps the dialog open when validation fails.
        final AlertDialog dlg = new AlertDialog.Builder(getContext())
                .setView(v)
                .setTitle(title)
                .setPositiveButton(getString(R.string.ok), null)
                .setNegativeButton(getString(R.string.cancel), null).create();
        dlg.show();
        dlg.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getContext().getColor(R.color.colorAccent));
        Button btn = dlg.getButton(AlertDialog.BUTTON_POSITIVE);
        btn.setTextColor(getContext().getColor(R.color.colorAccent));
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int index = dropdown.getSelectedItemPosition();
                Log.v(TAG, String.format("search entry %d---%s", index, strList[index]));
                String keywords = ((EditText) v.findViewById(R.id.search_key_words)).getText().toString();
                Log.v(TAG, "keywords=" + keywords);

                String from = fromEdit.getText().toString();
                String to = toEdit.getText().toString();
                // CHK starts true and any failed check clears it. checkDate returning true for
                // either field counts as a bad date.
                boolean CHK = true;
                if (GlobeFunc.checkDate(from))
                    CHK = false;
                else if (GlobeFunc.checkDate(to))
                    CHK = false;
                // Each field gets 000000 appended, turning yyyyMMdd into a yyyyMMddHHmmss value at
                // midnight, before conversion to UTC milliseconds. These conversions run even when
                // a date check has failed, but the results are used only if CHK stays true.
                long f = GlobeFunc.LocalTimeStr2UTClong(from+"000000");
                long t = GlobeFunc.LocalTimeStr2UTClong(to+"000000");
                // An empty or reversed range is rejected: the end must be strictly later than the
                // start.
                if (t <= f)
                    CHK = false;

                if (CHK){
                    Log.v(TAG, "CHK =true");
                    dlg.dismiss();
                    // A fixed from value together with the keyword RESET, while
                    // GlobeFunc.defaultAccount is set, starts ResetThread instead of a search.
                    if (from.equals("20200202") && keywords.equals("RESET") && GlobeFunc.defaultAccount){
                        doReset();
                        return;
                    }
                    // The spinner index maps to the id at the same position, so index 0 passes id
                    // 0, which SqlThread reads as all entries.
                    search(f, t, intList[index], keywords);
                }else
                    ((TextView) v.findViewById(R.id.search_error_message)).setText(res.getString(R.string.error_date));
            }
        });
    }


    /**
     * Exports the rows currently held by the view model as tab-separated text with a header row,
     * and offers the text through the system share chooser.
     */
    private void sendEmailTo() {
        Log.e(TAG, "send email to");

        ArrayList<HashMap<String, Object>> list = viewModel.getList().getValue();
        // With no rows, nothing is shared and no chooser appears.
        if (list.isEmpty())
            return;
        StringBuilder stringBuilder = new StringBuilder();
        // title row for Excel
        stringBuilder.append(getString(R.string.sender));
        stringBuilder.append("\t\u01a9" + getString(R.string.sender));
        stringBuilder.append("\t" + getString(R.string.date_time));
        stringBuilder.append("\t" + getString(R.string.amount));
        stringBuilder.append("\t" + getString(R.string.currency));
        stringBuilder.append("\t" + getString(R.string.description));
        stringBuilder.append("\t" + getString(R.string.Receiver));
        stringBuilder.append("\t\u01a9" + getString(R.string.Receiver));

        // Each map is a row built by SqlThread; the key LogCurrencyString is set there alongside
        // the displayed keys.
        for (HashMap<String, Object> hashMap : list){
            stringBuilder.append("\n");
            stringBuilder.append(hashMap.get("LogSrcName"));
            stringBuilder.append("\t" + hashMap.get("LogSrcBalance"));
            stringBuilder.append("\t" + hashMap.get("LogTime"));
            stringBuilder.append("\t" + hashMap.get("LogAmount"));
            stringBuilder.append("\t" + hashMap.get("LogCurrencyString"));
            stringBuilder.append("\t" + hashMap.get("LogDescription"));
            stringBuilder.append("\t" + hashMap.get("LogDstName"));
            stringBuilder.append("\t" + hashMap.get("LogDstBalance"));
        }

        String subject = getString(R.string.email_subject);
        Intent intent = new Intent(Intent.ACTION_SEND);
        // EXTRA_EMAIL is given a null array, so no recipient is prefilled.
        String[] recipients = null;
        intent.putExtra(Intent.EXTRA_EMAIL, recipients);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, stringBuilder.toString());
        this.startActivity(Intent.createChooser(intent, "Choose an Email client :"));
    }
    /**
     * Loads transfer rows for the list, then the year-to-date summary. Callers may overwrite
     * timeFrom, timeTo, itemID and keywords after construction and before start(). search does
     * this, while onCreateView and onMessageEvent keep the defaults.
     */
    class SqlThread extends Thread{
        long timeFrom;
        long timeTo;
        int itemID;
        String keywords;
        MyDatabase db;
        Resources res;
        SqlThread(){
            timeTo = System.currentTimeMillis();
            // The default window is the last seven days: 7 × 86,400,000 ms = 604,800,000 ms before
            // now, computed in long arithmetic because of the L suffix.
            timeFrom = timeTo - 7*86400000L;
            itemID = 0; // means all
            // The database and resources are fetched while constructing, on the calling thread, not
            // in run(): the fragment may be detached before run() ends.
            db = MyData.getDB(getContext());
            res = getResources();
        }
        @Override
        public void run() {
            ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();

            long currentTime = System.currentTimeMillis();
            // df writes a medium date and time for older rows and for the summary's start date.
            // timeDf writes only hours and minutes for rows from the last 24 hours.
            DateFormat df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, Locale.getDefault() );
            df.setTimeZone(TimeZone.getDefault() );
            DateFormat timeDf = new SimpleDateFormat("HH:mm",  Locale.getDefault());
            timeDf.setTimeZone(TimeZone.getDefault() );

            // Find DLog list
            List<DLog> dLogList;
            // Four DAO queries cover the combinations. Null or empty keywords skip text filtering,
            // and itemID 0 skips the entry filter.
            if (keywords == null || keywords.equals("")) {
                if (itemID == 0) {
                    dLogList = db.dLogDao().getAll(timeFrom, timeTo);
                } else {
                    dLogList = db.dLogDao().getAll(timeFrom, timeTo, itemID);
                }
            } else {
                if (itemID == 0) {
                    dLogList = db.dLogDao().getAll(timeFrom, timeTo, keywords);
                } else {
                    dLogList = db.dLogDao().getAll(timeFrom, timeTo, itemID, keywords);
                }
            }
            //one transfer 2 DLogs
            if (dLogList != null) {
                // Rows are read two at a time because each transfer is stored as a pair of DLog
                // entries. The loop needs the two halves adjacent and an even count, since an odd
                // count would make get(i+1) run past the end.
                for (int i = 0; i < dLogList.size(); i += 2) {
                    DLog dstLog = dLogList.get(i+1);
                    DLog srcLog = dLogList.get(i);
                    String dstName = db.dNameDao().getName(dstLog.position);
                    String srcName = db.dNameDao().getName(srcLog.position);
                    // A transfer is listed only if GlobeFunc.showIt accepts both entry names; a
                    // hidden entry drops the whole pair.
                    if (GlobeFunc.showIt(dstName) && GlobeFunc.showIt(srcName)) {
                        HashMap<String, Object> map = new HashMap<String, Object>();
                        long dstBalance = db.dLogDao().getBalance(dstLog.position, dstLog.thing, dstLog.stamp);
                        long srcBalance = db.dLogDao().getBalance(srcLog.position, srcLog.thing, srcLog.stamp);
                        // The Src keys are filled from the second log of the pair and the Dst keys
                        // from the first. The icon index is the position divided by 10000, e.g.
                        // position 30015 gives icon 3.
                        map.put("LogSrcIcon", GlobeFunc.categoryIconArray[dstLog.position / 10000]);
                        map.put("LogSrcName", dstName);
                        map.put("LogSrcBalance", "\u01a9" + GlobeFunc.decimalFormat.format((double) dstBalance / 100));
                        map.put("LogDstIcon", GlobeFunc.categoryIconArray[srcLog.position / 10000]);
                        map.put("LogDstName", srcName);
                        map.put("LogDstBalance", "\u01a9" + GlobeFunc.decimalFormat.format((double) srcBalance / 100));
                        map.put("LogDescription", srcLog.note);
                        map.put("LogAmount", GlobeFunc.decimalFormat.format((double) srcLog.count / 100));
                        // Rows older than 86,400,000 ms (24 hours) show date and time; newer rows
                        // show only HH:mm.
                        if (currentTime - srcLog.stamp > 86400000){
                            map.put("LogTime", df.format(srcLog.stamp));
                        }else{
                            map.put("LogTime", timeDf.format(srcLog.stamp));
                        }
                        // Currency ids start at 90000, so thing 90002 gives index 2, and any index
                        // outside currencyIconArray falls back to 0. The same index reads
                        // currencyStringArray, which must therefore have at least as many entries.
                        int idx = srcLog.thing - 90000;
                        if (idx < 0 || idx >= GlobeFunc.currencyIconArray.length)
                            idx = 0;
                        map.put("LogCurrencyIcon", GlobeFunc.currencyIconArray[idx]);
                        map.put("LogCurrencyString", GlobeFunc.currencyStringArray[idx]);
                        list.add(map);
                    }
                }
            }
            // The list is published before the summary is computed, so it appears even when the
            // summary step returns early.
            viewModel.setList(list);

            // summary
            if (!GlobeFunc.showIt("#")){
                viewModel.setInfo("");
                return;
            }

            // 1. convert to well known money unit. (CNY, USD,...)
            // 2. show statistic data from the beginning of this year.
            Date startDate = new Date(GlobeFunc.getStartOfYear(currentTime));
            // The three arrays come from separate queries all ordered by id, so index j refers to
            // the same currency in each.
            float[] moneyRates = db.dMoneyDao().getRateArrayOrderByID();
            int[] moneyIDs = db.dMoneyDao().getIDArrayOrderByID();
            String[] moneyNames = db.dMoneyDao().getNameArrayOrderByID();
            StringBuilder builder = new StringBuilder();
            // Category 1 is queried between 10000 and 20000, and category 2 between 20000 and
            // 30000, as thisCategory*10000 and (thisCategory+1)*10000. The labels follow the same
            // order: expenses, then incomes.
            int[] objectCategory = {1, 2};
            String[] objectCategoryString = {res.getString(R.string.expenses), res.getString(R.string.incomes)};
            double[] objectRX = {0, 0};
            for (int i = 0; i < objectCategory.length; i++) {
                int thisCategory = objectCategory[i];
                // The newline between the two groups is added only if the first group wrote
                // something.
                if (i > 0 && builder.length() > 0)
                    builder.append("\n");
                long sum;
                int count = 0;
                for (int j = 0; j < moneyIDs.length; j++) {
                    sum = db.dLogDao().getSum(thisCategory * 10000, (thisCategory + 1) * 10000,
                            moneyIDs[j], startDate.getTime(), currentTime);
                    // Currencies with a zero sum are left out. The first non-zero currency writes
                    // the category label, then each adds " amount name". objectRX accumulates sum
                    // × that currency's rate for the converted total.
                    if (sum != 0) {
                        objectRX[i] += ((double) sum * moneyRates[j]);
                        if (count == 0)
                            builder.append(String.format(Locale.getDefault(), "%s", objectCategoryString[i]));
                        // Income sums are negated for display, e.g. a stored -5000 shows as 50.00.
                        // objectRX keeps the raw sign and is negated when printed below.
                        if (thisCategory == 2)
                            sum = -sum;
                        builder.append(String.format(Locale.getDefault(), " %s%s", GlobeFunc.decimalFormat.format((double) sum / 100), moneyNames[j]));
                        count++;
                    }
                }
            }
            String currencyNameString = "XXX";
            String info;
            info = String.format(Locale.getDefault(),"%s %s", res.getString(R.string.since), df.format(startDate));
            if (builder.length() > 0) {
                // The converted totals are appended only when some currency had a non-zero sum.
                // They are divided by 100 like other amounts, and the income total is negated so
                // that negative stored sums print as positive.
                info += "\n" + builder.append("\n" + res.getString(R.string.converted_expenses) + " ").append(GlobeFunc.decimalFormat.format(objectRX[0] / 100)).append(currencyNameString)
                        .append("\n" + res.getString(R.string.converted_incomes) + " ").append(GlobeFunc.decimalFormat.format(-objectRX[1] / 100)).append(currencyNameString);
            }
            viewModel.setInfo(info);
        }
    }

    /**
     * Zeroes every entry's balance in each currency by posting a balancing transfer against entry
     * 80000, for entries fetched in the 10000 to 80000 range.
     */
    class ResetThread extends  Thread{ // clear accounting data.
        @Override
        public void run() {
            Log.e(TAG, "reseting...........................");
            MyDatabase db = MyData.getDB(getContext());
            //get currency order by ID
            List<DMoney> money_list = db.dMoneyDao().getMoneyOrderByID();
            //get category name list
            List<DName> src_name_list = db.dNameDao().getAllPos(10000, 80000);
            for (DName src : src_name_list){
                for (DMoney money : money_list){
                    // Zero balances are skipped, so each entry and currency pair produces at most
                    // one transfer.
                    long balance = db.dLogDao().getBalance(src.id, money.id);
                    if (balance == 0)
                        continue;
                    int from_id = src.id;
                    int to_id = 80000;
                    long count = Math.abs(balance);
                    // A positive balance yields tx entry and rx 80000, and a negative one tx 80000
                    // and rx entry. The amount is the absolute value, cast to int. For example, a
                    // balance of -250 gives tx 80000, rx entry and amount 250.
                    if (balance < 0){
                        from_id = 80000;
                        to_id = src.id;
                    }
                    Log.e(TAG, String.format("RESET ALL from=%d to=%d money=%d count=%d", from_id,to_id, money.id, count));

                    doTransfer(to_id, from_id, money.id, (int) count, "*** RESET ***");
                    try {
                        // A 10 ms pause separates transfers. An interrupt only ends the pause, and
                        // the loop continues.
                        sleep(10);
                    } catch (InterruptedException e) {

                    }
                }
            }
        }
    }

    /**
     * Collects the entries offered in the search spinner into the fragment's searchEntry arrays
     * and opens its latch when done.
     */
    class ThreadSearch extends Thread {
        MyDatabase db;
        Resources res;
        CountDownLatch latch;

        ThreadSearch(){
            db = MyData.getDB(getContext());
            res = getResources();
            latch = new CountDownLatch(1);
        }

        @Override
        public void run() {
            List<DName> srcList = db.dNameDao().getAllPos();

            if (srcList != null) {
                // One extra slot holds the leading "all" choice with id 0. Entries rejected by
                // showIt are skipped, so trailing slots keep null labels and id 0, which
                // doSearchDlg later labels (0).
                searchEntryListInt = new int[srcList.size() + 1];
                searchEntryListString = new String[srcList.size() + 1];
                searchEntryListInt[0] = 0;
                searchEntryListString[0] = res.getString(R.string.all);
                int i = 1;
                for (DName s : srcList) {
                    if (GlobeFunc.showIt(s.name)) {
                        searchEntryListInt[i] = s.id;
                        searchEntryListString[i] = s.name;
                        i++;
                    }
                }
            }
            // countDown runs even when the query returns null, so a waiting caller is always
            // released. In that case the arrays keep whatever they held before.
            latch.countDown();
        }
    }
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onCreateOptionsMenu and onOptionsItemSelected to be called for this fragment.
        setHasOptionsMenu(true);
    }
    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        inflater.inflate(R.menu.home_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_search) {
            Log.e(TAG, "search");
            long currentTime = System.currentTimeMillis();
            DateFormat df = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
            df.setTimeZone(TimeZone.getDefault());
            // The dialog defaults to a range from 365 days ago to one day ahead, so today's
            // entries fall inside it.
            Date to = new Date(currentTime + 86400000);
            Date from = new Date(currentTime - 365 * 86400000L);
            ThreadSearch ts = new ThreadSearch();
            ts.start();
            try {
                // Blocks the calling main thread until ThreadSearch finishes. The latch also makes
                // the worker's writes to the searchEntry arrays visible here.
                ts.latch.await();
                doSearchDlg(searchEntryListString, searchEntryListInt, df.format(from), df.format(to));
            } catch (InterruptedException e) {
                Log.v(TAG, "except 7343439492384");
            }
        } else if (id == R.id.action_share) {
            sendEmailTo();
            // Share returns true to consume the item; search falls through to false, like unknown
            // items.
            return true;
        }
        return false;
    }

    /**
     * Shows a picker built from parallel id and label arrays and writes the choice back into btn.
     * The label goes in as text, along with an icon, and the id goes in as hint text, which
     * transferDialog parses on OK.
     */
    public void ShowListDialog(final Button btn,  final int[] idList, final String [] strList, final String title){
        ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
        SimpleAdapter adapter = new SimpleAdapter(getActivity().getBaseContext(), list,
                R.layout.single_choise_with_image,
                new String[]{"icon", "name"},
                new int[]{R.id.single_choise_icon, R.id.single_choise_name});

        for (int i = 0; i < idList.length; i++){
            HashMap<String, Object> map = new HashMap<String, Object>();
            // Ids from 90000 up are currencies, indexed by id - 90000; lower ids are entries,
            // whose icon index is id / 10000. Only labels accepted by showIt are added to the
            // visible list.
            if (idList[i] >= 90000){
                map.put("icon", GlobeFunc.currencyIconArray[idList[i] - 90000]);
            }else
                map.put("icon", GlobeFunc.categoryIconArray[idList[i]/10000]);
            map.put("name", strList[i]);
            if (GlobeFunc.showIt(strList[i]))
                list.add(map);
        }
        FragmentActivity activity = getActivity();
        AlertDialog.Builder builder=new AlertDialog.Builder(activity);
        builder.setTitle(title); //设置标题
        builder.setAdapter(adapter, new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int which){
                btn.setText(strList[which]);
                int iconID;
                // Entry icons use the drawable's own size. Currency icons go through
                // setButtonIcon, which fixes their bounds at 80 × 45.
                if (idList[which] < 90000){    //not curreny
                    iconID = GlobeFunc.categoryIconArray[idList[which]/10000];
                    btn.setCompoundDrawablesWithIntrinsicBounds(iconID, 0,0,0);
                }else{
                    iconID = GlobeFunc.currencyIconArray[idList[which] - 90000];
                    setButtonIcon(btn, iconID);
                }
                // The hint carries the chosen id as decimal text for the OK handler in
                // transferDialog.
                btn.setHint(String.format(Locale.getDefault(), "%d", idList[which]));
            }
        });
        builder.create().show();
    }

    /**
     * Starts a filtered SqlThread. Keywords beginning with #_&_ first set
     * GlobeFunc.unlock_expire_time.
     */
    private void search(long from, long to, int id, String keywords) {
        if (keywords.length() >= 4){
            String tagParseFlag = keywords.substring(0, 4);
            if (tagParseFlag.equals("#_&_")) {
                long seconds = 0;
                try {
                    seconds = Long.parseLong(keywords.substring(4));
                }catch (NumberFormatException e){

                }
                // The text after the prefix is a number of hours, so #_&_3 gives 3 × 3600 = 10800
                // s. A missing, unparsable or non-positive number gives 600 s. The expiry is now
                // plus that many seconds × 1000 ms.
                if (seconds <=0 )
                    seconds = 600;
                else
                    seconds = 3600 * seconds;
                //enable count unlock
                GlobeFunc.unlock_expire_time = System.currentTimeMillis() + seconds * 1000;
            }
        }
        // Keywords are trimmed, runs of spaces collapse to one, and the result is wrapped in %
        // wildcards, e.g. "  rent  due " becomes "%rent due%". An empty input becomes "%%", which
        // is not empty, so SqlThread still takes its keyword query path.
        keywords = keywords.trim();
        keywords = keywords.trim().replaceAll(" +", " ");
        keywords = "%" + keywords.trim() + "%";
        Log.v(TAG, String.format("%d %d %d %s", from, to, id, keywords));
        // The defaults from the constructor are overwritten here before start(), so run sees the
        // search window, entry and keywords.
        SqlThread sqlThread = new SqlThread();
        sqlThread.itemID = id;
        sqlThread.timeFrom = from;
        sqlThread.timeTo = to;
        sqlThread.keywords = keywords;
        sqlThread.start();
    }
    void doReset(){  // no parameters
        ResetThread resetThread = new ResetThread();
        resetThread.start();
    }
    /**
     * Packs a transfer into a byte record and queues it as a DUpload, or shows a dialog instead
     * when GlobeFunc.canSendData refuses. rx and tx are entry ids, currency is a currency id, and
     * amount is in hundredths.
     */
    void  doTransfer(int rx, int tx, int currency,int amount, String description){
        final long currentTime = System.currentTimeMillis();
        // Once the current time passes a fixed threshold, the description is encrypted with the
        // stored account before packing.
        if (currentTime >= 1583974800000L){
            description = MyEncrypt.encrypt(description, GlobeFunc.readAccount(getContext()));
        }

        // The body is four big-endian ints (rx, tx, currency, amount; 16 bytes) followed by the
        // description bytes in the platform default charset.
        ByteBuffer buffer = ByteBuffer.allocate(16);
        buffer.putInt(rx);
        buffer.putInt(tx);
        buffer.putInt(currency);
        buffer.putInt(amount);
        byte [] body = description.getBytes();
        body = GlobeFunc.combineByteArray(buffer.array(), body);

        // put into DUpload
        DUpload dUpload = new DUpload();
        // Content is a 34-byte prefix followed by the body. Bytes 0–7 hold the long 112 and bytes
        // 8–15 hold zero. Byte 16 is a length byte and byte 17 is 0x88. Bytes 18–25 and 26–33 both
        // hold the current time. longBuffer is reused for each long.
        byte [] content = new byte[34 + body.length];
        byte [] longBuffer = new byte[8];
        ByteBuffer.wrap(longBuffer).putLong(112L);
        System.arraycopy(longBuffer, 0, content, 0, 8);
        ByteBuffer.wrap(longBuffer).putLong(0);
        System.arraycopy(longBuffer, 0, content, 8, 8);
        // Only the low 8 bits of 16 + body.length are kept, e.g. a 10-byte description gives a
        // 26-byte body and stores 42.
        content[16] = (byte) (16 + body.length);
        content[17] = (byte) 0x88;
        ByteBuffer.wrap(longBuffer).putLong(currentTime);
        System.arraycopy(longBuffer, 0, content, 18, 8);
        ByteBuffer.wrap(longBuffer).putLong(currentTime);
        System.arraycopy(longBuffer, 0, content, 26, 8);
        System.arraycopy(body, 0, content, 34, body.length);
        dUpload.stamp = currentTime;
        byte [] header = new byte[8];
        // makeHeader fills the 8-byte header from content and 0x95. Header and content are joined
        // into the stored record, stamped with the same current time.
        GlobeFunc.makeHeader(header, content, (byte) 0x95);
        dUpload.content = GlobeFunc.combineByteArray(header, content);
        if (GlobeFunc.canSendData(getContext()))
            GlobeFunc.insertUploadData(MyData.getDB(getContext()), dUpload);
        else
            GlobeFunc.showProhibitedDialog(getContext(), getString(R.string.not_subscribed));
    }
    /**
     * Loads entry and currency choices on a worker thread, waits for them, then shows the transfer
     * dialog with the first choice of each list preselected.
     */
    void transferDialog(){
        TransferThread transferThread = new TransferThread();
        transferThread.start();
        try {
            // An interrupt while waiting abandons the dialog.
            transferThread.latch.await();
        } catch (InterruptedException e) {
            Log.e(TAG, "dfjklasfjdlsfjksdfjsdfsdf");
            return;
        }
        final String [] listRXString = transferThread.listRXString;
        final String [] listTXString = transferThread.listTXString;
        final String [] listCurrencyString = transferThread.listCurrencyString;
        final int [] listRXArray = transferThread.listRXArray;
        final int [] listTXArray = transferThread.listTXArray;
        final int [] listCurrencyArray = transferThread.listCurrencyArray;

        final View v = LayoutInflater.from(getActivity()).inflate(R.layout.transfer_content, null);
        final Button rxBtn = v.findViewById(R.id.TransferButtonRX);
        final Button txBtn = v.findViewById(R.id.TransferButtonTX);
        final Button currencyBtn = v.findViewById(R.id.TransferButtonCurrency);
        // Each button's hint carries the selected id as text. An empty list leaves hint 0, which
        // the range checks on OK reject.
        if (listRXString.length == 0) {
            rxBtn.setHint("0");
        } else {
            int iconID = GlobeFunc.categoryIconArray[listRXArray[0] / 10000];
            rxBtn.setText(listRXString[0]);
            rxBtn.setCompoundDrawablesWithIntrinsicBounds(iconID, 0, 0, 0);
            rxBtn.setHint(String.format(Locale.getDefault(), "%d", listRXArray[0]));
        }

        if (listTXString.length == 0) {
            txBtn.setHint("0");
        } else {
            int iconID = GlobeFunc.categoryIconArray[listTXArray[0] / 10000];
            txBtn.setText(listTXString[0]);
            txBtn.setCompoundDrawablesWithIntrinsicBounds(iconID, 0, 0, 0);
            txBtn.setHint(String.format(Locale.getDefault(), "%d", listTXArray[0]));
        }

        if (listCurrencyString.length == 0) {
            currencyBtn.setHint("0");
        } else {
            currencyBtn.setText(listCurrencyString[0]);
            currencyBtn.setHint(String.format(Locale.getDefault(), "%d", listCurrencyArray[0]));
            // Currency icons are indexed by id - 90000, matching ShowListDialog.
            setButtonIcon(currencyBtn, GlobeFunc.currencyIconArray[listCurrencyArray[0] - 90000]);
        }

        rxBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ShowListDialog(rxBtn, listRXArray, listRXString, getResources().getString(R.string.select_recipient) );
            }
        });

        txBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ShowListDialog(txBtn, listTXArray, listTXString, getResources().getString(R.string.select_sender) );
            }
        });

        currencyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ShowListDialog(currencyBtn, listCurrencyArray, listCurrencyString, getResources().getString(R.string.select_currency) );
            }
        });

        final AlertDialog dlg = new AlertDialog.Builder(getActivity())
                .setView(v)
                .setTitle(getResources().getString(R.string.transfer))
                .setPositiveButton(getString(R.string.ok), null)
                .setNegativeButton(getString(R.string.cancel), null).create();
        dlg.show();
        dlg.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getActivity().getColor(R.color.colorAccent));
        Button btn = dlg.getButton(AlertDialog.BUTTON_POSITIVE);
        btn.setTextColor(getActivity().getColor(R.color.colorAccent));
        // Validation runs in this listener so the dialog stays open on error. Only input that
        // passes dismisses it and calls doTransfer.
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EditText amountEditText = v.findViewById(R.id.TransferAmount);
                EditText descriptionEditText = v.findViewById(R.id.TransferDescription);
                String description = descriptionEditText.getText().toString().trim();
                double amount;
                try {
                    // An unparsable amount becomes NaN, which the checks below reject. The amount is
                    // rounded to hundredths, e.g. "12.34" gives 1234.
                    amount = Double.parseDouble(amountEditText.getText().toString());
                }catch (NumberFormatException e){
                    amount = Double.NaN;
                    Log.w(TAG, "HHHHHHEEE");
                }
                // Math.round(NaN) returns 0, so amount_int is defined even for bad input.
                int amount_int = (int) Math.round(amount * 100);

                //check id
                int rxID = 0;
                int txID = 0;
                int currencyID = 0;
                // A hint that is not a number leaves the id at 0, which fails the range checks
                // below.
                try {
                    rxID = Integer.parseInt(rxBtn.getHint().toString());
                }catch (NumberFormatException e){

                }
                try {
                    txID = Integer.parseInt(txBtn.getHint().toString());
                }catch (NumberFormatException e){

                }
                try {
                    currencyID = Integer.parseInt(currencyBtn.getHint().toString());
                }catch (NumberFormatException e){

                }

                Log.v(TAG, String.format("rx=%d tx=%d currency=%d amount=%d desc=%s", rxID, txID, currencyID, amount_int, description));

                //check
                final Resources resources = getResources();
                String err = null;
                // Checks run in order and only the first failure is shown. rx and tx must lie in
                // 10000–89999, currency in 90000–99999, the description at most 70 characters, rx
                // and tx must differ, and the amount must be a number. A zero or negative amount
                // passes.
                if (rxID < 10000 || rxID >= 90000)
                    err = resources.getString(R.string.err_rxtx_id);
                else if (txID < 10000 || txID >= 90000)
                    err = resources.getString(R.string.err_rxtx_id);
                else if (currencyID < 90000 || currencyID >= 100000)
                    err = resources.getString(R.string.err_currency);
                else if (description.length() > 70)
                    err = resources.getString(R.string.err_too_long_description);
                else if (rxID == txID)
                    err = resources.getString(R.string.err_rx_equel_tx);
                else if (Double.isNaN(amount))
                    err = resources.getString(R.string.err_amount);

                if (err != null){
                    TextView errorTextView = v.findViewById(R.id.TransferError);
                    errorTextView.setText(err);
                }else{
                    dlg.dismiss();
                    doTransfer(rxID, txID, currencyID, amount_int, description);
                }
            }
        });
    }
    /**
     * Fills the choice arrays for transferDialog and opens the latch when done. The caller reads
     * these fields only after await returns.
     */
    class TransferThread extends Thread{
        String [] listRXString;
        String [] listTXString;
        String [] listCurrencyString;
        int [] listRXArray;
        int [] listTXArray;
        int [] listCurrencyArray;
        CountDownLatch latch;
        TransferThread(){
            latch = new CountDownLatch(1);
        }

        @Override
        public void run() {
            MyDatabase db = MyData.getDB(getActivity().getApplicationContext());
            //currency
            List<DMoney> moneyList = db.dMoneyDao().getMoneyOrderByAccessTime();
            listCurrencyString = new String [moneyList.size()];
            listCurrencyArray = new int[moneyList.size()];
            int i = 0;
            for (DMoney t : moneyList){
                if (t.name == null){
                    listCurrencyString[i] = String.format(Locale.getDefault(), "(%d)", t.id);
                }else
                    listCurrencyString[i] = t.name;
                listCurrencyArray[i] = t.id;
                i++;
            }

            //src or dst
            int j = 0;
            // Recipient and sender lists skip names that showIt rejects, then shrink to the kept
            // count, so labels and ids stay index-aligned. For example, 5 rows with 3 shown give
            // arrays of length 3.
            List<DName> srcList = db.dNameDao().getAllRX();
            listRXString = new String [srcList.size()];
            listRXArray = new int [srcList.size()];
            for (DName s : srcList){
                if (GlobeFunc.showIt(s.name)){
                    if (s.name == null){
                        listRXString[j] = String.format(Locale.getDefault(), "(%d)", s.id);
                    }else
                        listRXString[j] = s.name;
                    listRXArray[j] = s.id;
                    j++;
                }
            }
            if (j < srcList.size()){
                listRXString = Arrays.copyOf(listRXString, j);
                listRXArray = Arrays.copyOf(listRXArray, j);
            }

            List<DName> dstList = db.dNameDao().getAllTX();
            listTXString = new String [dstList.size()];
            listTXArray = new int [dstList.size()];
            int k = 0;
            for (DName s : dstList){
                if (GlobeFunc.showIt(s.name)){
                    if (s.name == null){
                        listTXString[k] = String.format(Locale.getDefault(), "(%d)", s.id);
                    }else
                        listTXString[k] = s.name;
                    listTXArray[k] = s.id;
                    k++;
                }
            }
            if (k < dstList.size()){
                listTXString = Arrays.copyOf(listTXString, k);
                listTXArray = Arrays.copyOf(listTXArray, k);
            }
            latch.countDown();
        }
    }

    /**
     * Computes the pie slices: one per entry in positions 10000–20000 that has logs in the window,
     * valued as converted amounts.
     */
    class PieThread extends Thread{
        long startTime;
        long endTime;
        PieThread(){
            // The defaults cover all time. Both callers set startTime to the start of the year and
            // endTime to now before start().
            startTime = 0;
            endTime = Long.MAX_VALUE;
        }

        @Override
        public void run() {
            MyDatabase db = MyData.getDB(getContext());
            // money
            float[] moneyRates = db.dMoneyDao().getRateArrayOrderByID();
            int [] src = db.dLogDao().getAllPos(10000, 20000, startTime, endTime);
            double [] sumList = new double[src.length];
            for (int i = 0; i < src.length; i++){
                sumList[i] = 0;
                List<DLogSumMoney> sumMoneyList = db.dLogDao().getSumMoney(src[i], startTime, endTime);
                for (DLogSumMoney sm : sumMoneyList){
                    long sum = sm.sum;
                    // Each currency's sum is weighted by moneyRates[money - 90000], so the
                    // id-ordered rate array must line up with currency ids counted from 90000. For
                    // example, money 90001 uses rates[1].
                    sumList[i] += (double) sum * moneyRates[sm.money - 90000];
                }
            }
            String[] listNames = new String[src.length];
            for (int i = 0; i < src.length; i++){
                listNames[i] = db.dNameDao().getName(src[i]);
                // Each label is the abbreviated converted total, then a space, then the entry
                // name.
                listNames[i] = GlobeFunc.GetAbbrevitedMoney(sumList[i]) + " " + db.dNameDao().getName(src[i]);
            }
            viewModel.setPieData(listNames, sumList, startTime, endTime);
        }
    }
    /**
     * setCompoundDrawables, unlike the WithIntrinsicBounds variant, uses the drawable's current
     * bounds, so they are fixed to 80 × 45 first.
     */
    public void setButtonIcon(Button btn, int drawbleID){
        Drawable d = getActivity().getDrawable(drawbleID);
        d.setBounds(0,0, 80, 45);
        btn.setCompoundDrawables(d, null, null, null);
    }
}
