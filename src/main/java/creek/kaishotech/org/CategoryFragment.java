/*
 * Shows the categories of one type as a list with per-currency balances, a summary text and a pie
 * chart, and lets the user add or rename a category. Category ids come in bands of 10000 per type,
 * so type 1 covers 10000 to 19999. Each reload goes through startThreads, which stores the type
 * and the receivable flag in fields and starts two background threads. SqlThread builds the rows
 * and the summary, and PieThread builds the slices; both post to CategoryViewModel, whose LiveData
 * the observers from onCreateView apply on the main thread. Menu taps, list clicks and
 * database-update events trigger reloads, and a rename is encoded into a byte record and queued
 * for upload.
 */
package creek.kaishotech.org;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.michaldrabik.tapbarmenulib.TapBarMenu;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CategoryFragment extends Fragment implements AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener {
    private final String TAG = "CategoryFragment";
    private ListView listView ;

    private CategoryViewModel viewModel ;
    private View viewRoot  ;
    private SimpleAdapter adapter ;

    private TapBarMenu tapBarMenu ;

    /**
     * Type codes used as band selectors: type t reads ids from t*10000 up to t*10000+10000, so
     * EXCHANGE (8) covers 80000 to 89999, while ALL (-1) reads the whole 10000 to 90000 span
     * instead.
     */
    static final int ALL = -1 ;
    static final int COSTS = 1 ;
    static final int INCOMES = 2 ;
    static final int DEBITS = 3;
    static final int SAVINGS = 4 ;
    static final int EXCHANGE = 8;
    /**
     * Starts as SAVINGS (4), the same type onCreateView loads first. Both background threads read
     * this field and showReceivable; they post only while no later load has started.
     */
    int categoryType = SAVINGS;
    /**
     * When true, PieThread adds positive sums and queries from startTime 0. When false, it negates
     * each sum before the positive check, so negative amounts are charted, and it queries from
     * startTime 1. List item clicks flip it.
     */
    private boolean showReceivable = true ;
    /**
     * Counts started loads; each thread copies the value when it is constructed and posts only if
     * it still matches, so a slower earlier load cannot overwrite newer results. Volatile so the
     * background threads read the current count.
     */
    private volatile int loads = 0 ;

    public CategoryFragment() {
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // Scoped to this fragment, so posted data survives recreation of the view while the
        // fragment itself lives.
        viewModel = new ViewModelProvider(this).get(CategoryViewModel.class);

        viewRoot = inflater.inflate(R.layout.fragment_category, container, false);
        listView = viewRoot.findViewById(R.id.listView);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);

        // Every new list gets a fresh SimpleAdapter that maps the keys "icon", "name" and "info"
        // onto the row views; the extra "id" key stays in each map for onItemLongClick.
        final Observer<ArrayList<HashMap<String,Object>>> itemObserver = new Observer<ArrayList<HashMap<String, Object>>>() {
            @Override
            public void onChanged(ArrayList<HashMap<String, Object>> items) {
                if (items != null) {
                    adapter =
                            new SimpleAdapter(getContext(), items, R.layout.category_item,
                                    new String[]{"icon", "name", "info"},
                                    new int[]{R.id.store_icon, R.id.store_name, R.id.store_info});
                    listView.setAdapter(adapter);
                }
                adapter.notifyDataSetChanged();
            }
        };
        // Bound to the view lifecycle, so no update reaches views that have been destroyed.
        viewModel.getList().observe(getViewLifecycleOwner(), itemObserver);

        final Observer<String> infoObserver = new Observer<String>() {
            @Override
            public void onChanged(String msg) {
                TextView textView = viewRoot.findViewById(R.id.SummaryContent);
                textView.setText(msg);
            }
        };
        viewModel.getInfo().observe(getViewLifecycleOwner(), infoObserver);

        final Observer<PieData> pieObserver = new Observer<PieData>() {
            @Override
            public void onChanged(PieData data) {
                if (data != null) {
                    PieView pie = viewRoot.findViewById(R.id.PieView);
                    // The chart gets the names, values and the time range the slices were summed
                    // over.
                    pie.setData(data.nameArray, data.valueArray,
                            data.startTime, data.endTime);
                }
            }

        } ;
        viewModel.getPieData().observe(getViewLifecycleOwner(), pieObserver);


        //设置ListView的头部
        ViewGroup container1 = viewRoot.findViewById(R.id.container);
        View childView;
        LayoutInflater mInflater = (LayoutInflater) (getContext().
                getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        childView = mInflater.inflate(R.layout.category_header, container1, false);
        // The header occupies list position 0, so data rows start at position 1, which
        // onItemLongClick relies on.
        listView.addHeaderView(childView);

        // The first load shows savings with receivable on, matching the field defaults.
        startThreads(SAVINGS,true);


        /** 下面是事件处理，上面两个是界面处理和初始化 */
        tapBarMenu = viewRoot.findViewById(R.id.tapBarMenu);
        tapBarMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the bar while it is open loads costs; toggle then opens or closes the
                // bar either way.
                if (tapBarMenu.isOpened()) {
                    startThreads(COSTS,true);
                }
                tapBarMenu.toggle();

            }
        });
        ImageView tap_cost = viewRoot.findViewById(R.id.tap_cost);
        tap_cost.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                tapBarMenu.toggle();
                startThreads(COSTS,true);
            }
        });
        ImageView tap_debit = viewRoot.findViewById(R.id.tap_debit) ;
        tap_debit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tapBarMenu.toggle();
                startThreads(DEBITS,true);

            }
        });
        ImageView tap_income = viewRoot.findViewById(R.id.tap_income) ;
        tap_income.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tapBarMenu.toggle();
                // Incomes are the only type the menu loads with showReceivable false, so their
                // chart counts negated amounts.
                startThreads(INCOMES,false);

            }
        });
        ImageView tap_exchange = viewRoot.findViewById(R.id.tap_exchange) ;
        tap_exchange.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tapBarMenu.toggle();
                startThreads(EXCHANGE, true);

            }
        });

        ImageView tap_saving = viewRoot.findViewById(R.id.tap_saving) ;
        tap_saving.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tapBarMenu.toggle();
                startThreads(SAVINGS,true);
            }
        });

        return viewRoot ;
    }

    // Called on the main thread when a MessageEvent is posted
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {

        // Only EVENT_SQL_UPDATED leads to a reload; other event types are ignored.
        switch (event.type) {
            case MessageEvent.EVENT_SQL_UPDATED:
                // EVENT_SQL_UPDATED reloads with the current type and receivable filter.
                startThreads(categoryType, showReceivable);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        GlobeFunc.last_used_time = System.currentTimeMillis() ;
        // Paired with unregister in onStop, so database-update events reach the fragment only
        // while it is started.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();

        EventBus.getDefault().unregister(this);
    }

    /**
     * Both fields are set before the threads start, because the threads read them instead of
     * taking parameters. A thread of an earlier load posts nothing.
     */
    public void startThreads(int type, boolean show) {
        this.categoryType = type ;
        this.showReceivable = show ;
        // Bumped before the threads are constructed so both capture the new count as their load
        // number.
        loads++ ;

        new SqlThread().start();

        PieThread pieThread = new PieThread() ;
        // Picks the lower time bound PieThread passes to its queries: 0 with receivable on, 1 with
        // it off.
        if (showReceivable) {
            pieThread.startTime = 0 ;

        } else {
            pieThread.startTime = 1 ;
        }
        pieThread.start();
    }

    class SqlThread extends Thread {
        // Taken on the main thread: the fragment may be detached before run() ends.
        private final Context context = getContext();
        private final int load = loads;

        @Override
        public void run() {

            MyDatabase myDatabase = MyData.getDB(context);

            ArrayList<HashMap<String,Object>> items = new ArrayList<HashMap<String,Object>>();

            // Currencies in id order; for each category every currency's balance is queried
            // separately.
            List<DMoney> lms = myDatabase.dMoneyDao().getMoneyOrderByID();
            List<DName> names ;
            if (categoryType == ALL) {
                names = myDatabase.dNameDao().getAllPos(10000, 90000);
            } else {

                names = myDatabase.dNameDao().getAllPos(categoryType * 10000,
                        categoryType * 10000 + 10000);
            }
            for (DName n: names) {
                HashMap<String, Object> map = new HashMap<>();

                // The icon is chosen by the type digit of the id, so id 40012 uses
                // categoryIconArray[4].
                map.put("icon", GlobeFunc.categoryIconArray[n.id / 10000]);

                map.put("id", n.id);
                map.put("name", n.name);
                String info ="";
                int moneyCount = 0;
                for (DMoney m:lms) {
                    long sum = myDatabase.dLogDao().getBalance(n.id, m.id);
                    // Only nonzero balances are listed, one currency per line. Amounts are kept in
                    // hundredths, so a sum of 12345 is formatted from 123.45, followed by the
                    // currency name.
                    if (sum != 0) {
                        if (moneyCount > 0) {
                            info += "\n";
                        }
                        info += GlobeFunc.decimalFormat.format(sum / 100.0) + m.name;
                        moneyCount++;
                    }
                    // Written on every pass, so the last pass leaves the complete string; with no
                    // currencies the row gets no "info" key.
                    map.put("info", info);
                }
                // GlobeFunc.showIt decides from the name whether a row appears.
                if (GlobeFunc.showIt(n.name)) {
                    items.add(map);
                }
            }

            // A newer load has started, so this one posts neither list nor summary.
            if (load != loads) { return; }
            viewModel.setList(items);
            Log.v(TAG, String.format("lines=%d", items.size()) );


            // showIt("#") gates the summary; when it is false the summary is cleared and no totals
            // are computed.
            if (!GlobeFunc.showIt("#")) {
                if (load == loads) { viewModel.setInfo(""); }
                return;
            }

            // All three arrays are in id order, so index i refers to the same currency in each.
            float[] rates =  myDatabase.dMoneyDao().getRateArrayOrderByID();
            int[] moneyNums = myDatabase.dMoneyDao().getIDArrayOrderByID();
            String[] moneyNames = myDatabase.dMoneyDao().getNameArrayOrderByID();
            double moneyTotalPos = 0, moneyTotalNeg = 0;



            StringBuilder info = new StringBuilder();
            String totalMsg = context.getString(R.string.total);
            int moneyNum = 0 ;
                     for(int i = 0; i< moneyNums.length; i++) {

                         long balance = 0 ;
                         if (categoryType == ALL) {
                             balance += myDatabase.dLogDao().getSumAll(10000, 90000, moneyNums[i]);
                         }else {

                             balance += myDatabase.dLogDao().getSumAll(categoryType * 10000, categoryType * 10000 + 10000,
                                     moneyNums[i]);
                         }
                        // Zero balances are skipped. Positive and negative balances are converted
                        // by rate into separate totals, so a balance of 5000 at rate 2.0 adds
                        // 10000 to moneyTotalPos.
                        if (balance != 0 ) {
                        if (balance > 0) {
                            moneyTotalPos += balance * (double) rates[i];
                        } else {
                            moneyTotalNeg += balance * (double) rates[i];
                        }
                        // The "total" label is written once, before the first nonzero currency.
                        if (moneyNum == 0) {
                            info.append(String.format(Locale.getDefault(), "%s", totalMsg));

                        }
                        info.append(String.format(Locale.getDefault(),  " %s%s",
                                GlobeFunc.decimalFormat.format(balance / 100.0), moneyNames[i]));
                        moneyNum++;
                    }

            }

            // The converted line is added only when at least one currency had a nonzero balance.
            if (info.length() > 0) {
                info.append("\n" + context.getString(R.string.converted_total));


                // Each converted total is shown only when it is away from zero by more than 0.001,
                // so a side with no balances is left out.
                if (moneyTotalPos > 0.001) {
                    info.append(" " + GlobeFunc.decimalFormat.format(moneyTotalPos / 100.0) + "XXX");
                }
                if (moneyTotalNeg < -0.001) {
                    info.append(" " + GlobeFunc.decimalFormat.format(moneyTotalNeg / 100.0) + "XXX");
                }
            }

            if (load == loads) { viewModel.setInfo(info.toString()); }

        }
    }

    class PieThread extends Thread {
        /**
         * Bounds for the log queries; endTime at Long.MAX_VALUE leaves the range open at the top.
         */
        long startTime = 0 ;
        long endTime = Long.MAX_VALUE ;
        private final Context context = getContext();
        private final int load = loads;

        @Override
        public void run() {

            MyDatabase db = MyData.getDB(context);

            float[] rates =  db.dMoneyDao().getRateArrayOrderByID();


            // ALL covers the band 10000 to 90000, as SqlThread does.
            int[] nameIds = (categoryType == ALL) ? db.dLogDao().getAllPos(10000, 90000, startTime, endTime)
                    : db.dLogDao().getAllPos(categoryType * 10000, (categoryType +1) * 10000, startTime, endTime);
            // One name per id, looked up separately for each.
            String[] names = new String[nameIds.length] ;
            for (int i = 0; i < nameIds.length; i++) {
                names[i] = db.dNameDao().getName(nameIds[i]) ;
            }
            // Two passes compact the data: the first counts visible names and nulls hidden ones,
            // the second copies the survivors into arrays of exact size, keeping each id aligned
            // with its name.
            int num = 0;
            for (int i = 0; i < names.length; i++) {
                if (!GlobeFunc.showIt(names[i])) {
                    names[i] = null;
                } else {
                    num++;
                }
            }
            int[] newNameIds = new int[num] ;
            String[] newNames = new String[num] ;
            num = 0;
            for (int i = 0; i < names.length; i++) {
                String name =  names[i] ;
                if (name != null) {
                    newNameIds[num] = nameIds[i];
                    newNames[num] = name;
                    num++;
                }
            }


            double[] values = new double[newNames.length] ;
            for (int i = 0; i < newNames.length; i++) {
                values[i] = 0 ;
                // Each category's logs are summed per currency and converted by rate into one
                // value.
                for (DLogSumMoney lsm : db.dLogDao().getSumMoney(newNameIds[i], startTime, endTime)) {
                    long sum = lsm.sum ;
                    if (!showReceivable) {
                        sum = -sum ;
                    }
                    // Non-positive sums are skipped, so with receivable off only amounts that were
                    // negative before negation count.
                    if (sum <= 0) {
                        continue ;
                    }
                    // The rate index is the currency id minus 90000, so currency 90002 uses
                    // rates[2].
                    double v = (double) sum * rates[lsm.money - 90000];
                    values[i] = values[i] + v ;
                }
            }

            for (int i = 0; i < newNames.length; i++) {
                // Each label is prefixed with its abbreviated value, as in the abbreviation
                // followed by a space and the name.
                newNames[i] = GlobeFunc.GetAbbrevitedMoney(values[i]) + " " + newNames[i] ;
            }
            if (load == loads) { viewModel.setPieData(newNames, values, startTime, endTime); }
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

        // Position 0 is the header view, which has no category map.
        if (position < 1) {
            return true ;
        }

            HashMap item = (HashMap) parent.getAdapter().getItem(position) ;
            // The "id" value is an Integer stored by SqlThread and is unboxed here.
            int n = (int) item.get("id") ;
            String name = (String) item.get("name") ;
        Log.v(TAG, String.format("%d %s", id, name));
            doNameEditDlg(n, name) ;

        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Log.v(TAG, String.format("click position=%d", position));
        // Any row click flips between receivable and payable amounts and reloads the same type.
        showReceivable = !showReceivable ;
        startThreads(categoryType, showReceivable);
    }


    /**
     * Called only because onCreate enabled the options menu.
     */
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.category_menu, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        Log.e(TAG, "cloikjlfjksdfsd");
        // action_all consumes the event by returning true; action_add breaks out and reports it
        // unhandled.
        switch (item.getItemId()) {
            case R.id.action_all:
                startThreads(CategoryFragment.ALL, true);


                return true;
            case R.id.action_add:
                // Adding is allowed only for types 1 to 7, so ALL and EXCHANGE offer no add. The
                // new id is random within the type's band: nextInt(10000) gives 0 to 9999, so for
                // COSTS the id lies between 10000 and 19999.
                if (categoryType < 8 && categoryType > 0) {
                        Random r = new Random() ;
                        r.setSeed(System.currentTimeMillis());
                        doNameEditDlg(r.nextInt(10000)+10000*categoryType, "");
                }

                break;

        }
        return false;

    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    void doNameEditDlg(int n, String name) {
        Resources res = getContext().getResources();

        LayoutInflater mInflater = LayoutInflater.from(getContext());
        View editView = mInflater.inflate(R.layout.category_name_edit, null);
        EditText numberEdit = editView.findViewById(R.id.nuber) ;
        EditText nameEdit = editView.findViewById(R.id.name) ;

        String cn;
        // The title names the band that contains the id, so 35000 shows as debts, and every id
        // from 50000 to 89999 shows as exchange.
        if (n < 20000) {
            cn = res.getString(R.string.expenses) ;
        } else if (n < 30000) {
            cn = res.getString(R.string.incomes) ;
        } else if (n < 40000) {
            cn = res.getString(R.string.debts) ;
        } else if (n < 50000) {
            cn = res.getString(R.string.savings) ;
        } else if (n < 90000) {
            cn = res.getString(R.string.exchange) ;
        } else {
            cn = "UNKNOW TYPE" ;
        }

        String title = res.getString(R.string.add_edit) + " " + cn ;

        numberEdit.setText(String.format(Locale.getDefault(), "%d", n));
        nameEdit.setText(name);

        // The positive button gets no listener here; its handler is replaced after show, since
        // getButton returns the buttons only once the dialog is shown, so the dialog closes only
        // through the explicit dismiss.
        final AlertDialog dlg = new AlertDialog.Builder(getContext())
                .setView(editView)
                .setTitle(title)
                .setPositiveButton(getString(R.string.ok), null )
                .setNegativeButton(getString(R.string.cancel), null)
                .create();
        dlg.show();
        dlg.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getContext().getColor(R.color.colorAccent));
        Button posBtn = dlg.getButton(AlertDialog.BUTTON_POSITIVE) ;
        posBtn.setTextColor(getContext().getColor(R.color.colorAccent));

        posBtn.setOnClickListener (new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    int num ;
                    String s = numberEdit.getText().toString();
                    // An empty number field gives 0. A non-numeric entry throws before dismiss, so
                    // the dialog stays open and the error is only logged.
                    if (s.length() > 0) {
                        num = Integer.parseInt(s);
                    } else {
                        num = 0 ;
                    }
                    dlg.dismiss();

                    String newName = nameEdit.getText().toString() ;
                    // Only a changed name is sent; editing just the number while keeping the same
                    // name sends nothing.
                    boolean nameChanged = !newName.equals(name) ;

                    if (nameChanged) {
                        doSendName(num, newName) ;
                    }
                } catch (NumberFormatException e) {
                    Log.v(TAG, "parse number error ");
                }
            }


        });
    }

    /**
     * Builds an upload record: two 8-byte big-endian longs (112 and 0), a length byte of 16 plus
     * the text's byte count, the byte 0x87, the 8-byte id, the 8-byte timestamp, and then the text
     * bytes after the 34-byte fixed part. An 8-byte header from GlobeFunc.makeHeader is then
     * prepended.
     */
    void doSendName(long num, String newName) {
        long currentTimeMillis = System.currentTimeMillis();
        String nameText = newName;
        // From a fixed timestamp onward, the name is encrypted with the stored account before it
        // is encoded.
        if (currentTimeMillis >= 1583974800000L) {
            String account = GlobeFunc.readAccount(getContext());

            nameText = MyEncrypt.encrypt(nameText, account);
        }
        Log.v(TAG, String.format("edit or add %d---%s", num, nameText));
        DUpload upload = new DUpload();
        byte[] data = new byte[34+nameText.getBytes().length] ;
        byte[] b = new byte[8] ;
        ByteBuffer.wrap(b).putLong(112);
        System.arraycopy(b, 0, data, 0, 8);
        ByteBuffer.wrap(b).putLong(0);
        System.arraycopy(b, 0, data, 8, 8);
        data[16] = (byte) (16 + nameText.getBytes().length) ;
        data[17] = (byte) 0x87 ;

        ByteBuffer.wrap(b).putLong(num);
        System.arraycopy(b, 0, data, 18, 8);
        ByteBuffer.wrap(b).putLong(currentTimeMillis);
        System.arraycopy(b, 0, data, 26, 8);

        System.arraycopy(nameText.getBytes(),0, data, 34, nameText.getBytes().length);
        b = new byte[8] ;
        upload.stamp = currentTimeMillis ;
        GlobeFunc.makeHeader(b, data,  (byte) 0x95);
        data = GlobeFunc.combineByteArray(b, data) ;
        upload.content = data ;

        Log.v(TAG, "Start thread edit Name");
        // The permission check comes after encoding; when sending is not allowed a dialog is shown
        // and nothing is queued.
        if (!GlobeFunc.canSendData(getContext())) {
            GlobeFunc.showProhibitedDialog(getContext(), getString(R.string.not_subscribed));

            return;
        }
        // The record is stored for upload together with its timestamp.
        GlobeFunc.insertUploadData(MyData.getDB(getContext()), upload);


    }
}
