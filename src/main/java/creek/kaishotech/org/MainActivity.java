/*
 * Runs the app's main screen: a toolbar and a bottom navigation bar driven by a NavController,
 * plus dialogs for a transfer and for exchange rates. On creation it reconciles stored
 * preferences, sets a terminal id, and checks either the Google sign-in account or the billing
 * purchases to set the shared GlobeFunc flags (purchaseToken, foreverOrdered, subscribed) that
 * updateWarning reads. The transfer and exchange-rate dialogs first load database rows on a worker
 * thread and block on a CountDownLatch until it is done. Confirming either dialog packs a binary
 * packet, prefixes a header and queues it with GlobeFunc.insertUploadData. EventBus events,
 * received only between onStart and onStop, update the toolbar subtitle and the warning line.
 */
package creek.kaishotech.org;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.navigation.NavController;
import androidx.navigation.NavDestination;
import androidx.navigation.Navigation;
import androidx.navigation.ui.AppBarConfiguration;
import androidx.navigation.ui.NavigationUI;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.nio.ByteBuffer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Activity that handles bottom-navigation selections itself and receives billing purchase updates
 * as the PurchasesUpdatedListener given to the BillingClient in checkPurchaseItem.
 */
public class MainActivity extends AppCompatActivity
        implements BottomNavigationView.OnNavigationItemSelectedListener, PurchasesUpdatedListener {
    final String TAG = "MainActivity";
    /**
     * Time of the last EVENT_TOP_INFO event. It starts at 0, so updateWarning shows the syncing
     * notice until the first such event arrives.
     */
    private long topTime;
    NavController navController;
    Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // XOR is true only when the stored flag and the current result differ: stored false and
        // current true gives true, and both true gives false. Only then is the flag rewritten and
        // the fixed account string saved.
        boolean old_g = MyPref.get(this, "from_google_play",false);
        boolean new_g = GlobeFunc.installedByGooglePlay(this);
        if (old_g ^ new_g) {
            MyPref.put(this, "from_google_play", new_g);
            GlobeFunc.saveAccount(this, "114hv2Z7YT1B7eZPDxePKVdxb36fwFHnRNy2v2YBNeJUBqBex");
        }

        // Overwritten on every creation with the current time.
        MyPref.put(getApplicationContext(), "last_prompt", System.currentTimeMillis());
        // A missing terminal id reads as 0. Any value of 0 or below is replaced by nextInt(900000)
        // + 100000, which is always a six-digit number from 100000 to 999999. A positive stored id
        // is kept.
        int local_id = MyPref.get(this, "terminal_id", 0);
        if (local_id <= 0) {
            Random random = new Random();
            random.setSeed(System.currentTimeMillis());
            MyPref.put(this, "terminal_id",
                    random.nextInt(900000) + 100000);
        }
        // The returned account is not used here; startService and doTransfer call readAccount
        // again.
        GlobeFunc.readAccount(this);

        BottomNavigationView navView = findViewById(R.id.nav_view);
        // initialize the NavController using NavHostFragment
        navController = Navigation.findNavController(this, R.id.nav_host_fragment);

        // The activity is its own listener, so onNavigationItemSelected can open the transfer
        // dialog for an item that has no destination in the graph.
        navView.setOnNavigationItemSelectedListener(this);

        // These four destinations are top-level, so the action bar shows no Up arrow on them.
        AppBarConfiguration appBarConfiguration =
                new AppBarConfiguration.Builder(
                        R.id.navigation_home,
                        R.id.navigation_category,
                        R.id.navigation_chart,
                        R.id.navigation_memo
                ).build();
        NavigationUI.setupActionBarWithNavController(this, navController, appBarConfiguration);

        // Sign-in and billing checks run only when installedByGooglePlay returns true. Otherwise
        // the GlobeFunc purchase fields are left as they are.
        if (GlobeFunc.installedByGooglePlay(this)) {
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestEmail()
                    .build();
            GoogleSignInClient mGoogleSignInClient = GoogleSignIn.getClient(this, gso);
            GoogleSignInAccount signInAccount = GoogleSignIn.getLastSignedInAccount(this);

            // With no signed-in Google account, the purchase state comes from the billing library.
            // With an account, its email becomes purchaseToken and is passed straight to
            // doFetchAcountString, and billing is not queried.
            if (signInAccount == null) {
                Log.e(TAG, "GOOGLE ACCOUNT NULL");
                checkPurchaseItem();
            }
            else {
                String personEmail = signInAccount.getEmail();
                Log.v(TAG, "GOOGLE ACCOUNT " + personEmail);
                GlobeFunc.purchaseToken = personEmail;
                GlobeFunc.doFetchAcountString(getApplicationContext(), GlobeFunc.purchaseToken);
            }
        }

        // The count defaults to 1, so the first launch shows WelcomeActivity once and stores 0.
        // Later launches skip it until the stored count is positive again.
        int welcome_count = MyPref.get(this, "welcome_count", 1);
        if (welcome_count > 0) {
            MyPref.put(this, "welcome_count", welcome_count - 1);
            startActivity(new Intent(getApplicationContext(), WelcomeActivity.class));
        }

        // Round trip through MyEncrypt with a fixed text and key. The ciphertext and then the
        // decrypted text are written to the log.
        String encrypt_data = MyEncrypt.encrypt("good morning", "hello");
        Log.i(TAG, encrypt_data);
        encrypt_data = MyEncrypt.decrypt(encrypt_data, "hello");
        Log.i(TAG, encrypt_data);
    }

    /**
     * Delivered on the main thread, and only while the activity is registered between onStart and
     * onStop. This matters because the handler touches the toolbar and views.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {
        String subtitle;

        switch (event.type) {
        case MessageEvent.EVENT_TOP_INFO:
            // Stored before updateWarning runs, so its one-hour check measures from this event.
            topTime = event.time;
            Date date = new Date(event.time);
            // Default subtitle form is "F<floor> HH:mm:ss <title>". For example, floor 3 at
            // 14:05:09 with title "A" gives "F3 14:05:09 A".
            DateFormat formatter = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
            formatter.setTimeZone(TimeZone.getDefault());

            subtitle = String.format(Locale.getDefault(),
                    "F%d %s %s", event.floor,
                    formatter.format(date),
                    event.title);

            long now = System.currentTimeMillis();
            // One day is 86,400,000 ms. For events older than that, the subtitle uses the full
            // date-time format, because a time of day alone would not show which day it was.
            long a_day = 60 * 60 * 24 * 1000;
            long time_diff = now - event.time;

            if (time_diff > a_day) {
                formatter = DateFormat.getDateTimeInstance();
                formatter.setTimeZone(TimeZone.getDefault());
                subtitle = String.format(Locale.getDefault(),
                        "F%d %s %s", event.floor,
                        formatter.format(date),
                        event.title);
            }

            toolbar.setSubtitle(subtitle);
            updateWarning();
            break;

        // Refreshes only the warning line; the subtitle keeps its last value.
        case MessageEvent.EVENT_CREEK_ACCOUNT_SUCCESS:
            updateWarning();
            break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the references once the activity is destroyed, so later code that uses them must
        // not run after this point.
        navController = null;
        toolbar = null;
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // findNode looks up the menu item id in the navigation graph. A match navigates there and
        // returns true so the item shows as selected. No match opens the transfer dialog and
        // returns false, which leaves the current selection unchanged.
        NavDestination current = navController.getGraph().findNode(item.getItemId());
        if (current != null) {
            NavigationUI.onNavDestinationSelected(item, navController);
        }
        else {
            transferDialog();
            return(false);
        }
        return(true);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The update check runs on every start, before the service and the job are set up.
        doUpdateDlg();
        // Set just before startService, so on this path the five-minute recency check there sees
        // an elapsed time near zero.
        GlobeFunc.last_used_time = System.currentTimeMillis();
        // Paired with unregister in onStop. EventBus throws if the same subscriber registers
        // twice, so these two calls must stay balanced.
        EventBus.getDefault().register(this);

        {
            // Only refreshes purchaseToken from the signed-in email. Unlike onCreate, it neither
            // fetches the account string nor checks billing.
            GoogleSignInAccount signInAccount = GoogleSignIn.getLastSignedInAccount(this);

            if (signInAccount == null) {
                Log.e(TAG, "GOOGLE ACCOUNT NULL");
            }
            else {
                String personEmail = signInAccount.getEmail();
                Log.v(TAG, "GOOGLE ACCOUNT " + personEmail);
                GlobeFunc.purchaseToken = personEmail;
            }
        }

        startService();

        // Posted after registration, so a reply delivered as EVENT_TOP_INFO can reach
        // onMessageEvent.
        MessageEvent event = new MessageEvent(MessageEvent.EVENT_REQ_TOP_INFO, "", 0, 0);
        EventBus.getDefault().post(event);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    /**
     * The foreground service starts only if the last use was under 5 minutes ago (300,000 ms) and
     * checkPassword returns non-null for the stored account. The job is scheduled in every case.
     */
    private void startService() {
        boolean working = false;
        long last_used_elapse = System.currentTimeMillis() - GlobeFunc.last_used_time;
        String account = GlobeFunc.readAccount(this);

        if (last_used_elapse < 60 * 5 * 1000) {
            working = true;
        }

        if (GlobeFunc.checkPassword(account) == null) {
            working = false;
        }

        if (working) {
            Intent serviceIntent = new Intent(this, PuffService.class);
            serviceIntent.putExtra("working", true);
            startForegroundService(serviceIntent);
        }

        ComponentName serviceComponent = new ComponentName(getPackageName(), PuffJobService.class.getName());

        // Job id is fixed at 1, so each call replaces any pending job with that id instead of
        // adding another. The job waits at least 10 s and needs some network.
        JobInfo.Builder builder = new JobInfo.Builder(1, serviceComponent);
        builder.setMinimumLatency(10 * 1000);
        builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
        JobInfo job = builder.build();
        JobScheduler jobScheduler = (JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE);
        jobScheduler.schedule(job);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Exactly one of the two items is removed depending on the install source: a Play install
        // keeps Subscribe and drops Option, and any other install keeps Option.
        if (GlobeFunc.installedByGooglePlay(this)) {
            menu.removeItem(R.id.action_option);
        }
        else {
            menu.removeItem(R.id.action_subscribe);
        }

        return(super.onPrepareOptionsMenu(menu));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_welcome) {
            startActivity(new Intent(getApplicationContext(), WelcomeActivity.class));
            return(true);
        }
        else if (id == R.id.action_help) {
            Intent intent = new Intent(this, HelpActivity.class);
            startActivity(intent);
            return(true);
        }
        else if (id == R.id.action_subscribe) {
            Intent intent = new Intent(this, SubscribeActivity.class);
            startActivity(intent);
            return(true);
        }
        else if (id == R.id.action_option) {
            Intent intent = new Intent(this, OptionActivity.class);
            startActivity(intent);
            return(true);
        }
        else if (id == R.id.action_exchange_rate) {
            // Requires canSendData. Otherwise the dialog shows the not_subscribed message and no
            // thread starts.
            if (!GlobeFunc.canSendData(this)) {
                GlobeFunc.showProhibitedDialog(this, getResources().getString(R.string.not_subscribed));
            }
            else {
                // The thread fills moneyIntArray, moneyStrArray and moneyRateArray. await blocks
                // this UI thread until countDown, so the dialog reads complete arrays.
                ThreadExchageRate threadExchageRate = new ThreadExchageRate();
                threadExchageRate.start();

                try {
                    threadExchageRate.latch.await();
                    doEditExchangeRate(moneyIntArray, moneyStrArray, moneyRateArray);
                } catch (InterruptedException e) {
                    Log.v(TAG, "except 739492384");
                }
            }

            return(true);
        }

        return (super.onOptionsItemSelected(item));
    }

    /**
     * Loads currencies ordered by access time, then recipient (RX) names, then sender (TX) names
     * into parallel display-string and id arrays. A null name is shown as its id in parentheses,
     * so id 20001 becomes "(20001)". The caller may read the arrays only after latch.await
     * returns.
     */
    class TransferThread extends Thread {
        CountDownLatch latch;

        String listRXString[];
        int listRXArray[];

        String listTXString[];
        int listTXArray[];

        String listCurrencyString[];
        int listCurrencyArray[];

        TransferThread() {
            latch = new CountDownLatch(1);
        }

        @Override
        public void run() {
            MyDatabase db = MyData.getDB(getApplicationContext());
            List<DMoney> listCurrency = db.dMoneyDao().getMoneyOrderByAccessTime();
            listCurrencyString = new String[listCurrency.size()];
            listCurrencyArray = new int[listCurrency.size()];

            int index = 0;
            for (DMoney money: listCurrency) {
                if (money.name == null) {
                    listCurrencyString[index] = String.format(Locale.getDefault(), "(%d)", money.id);
                }
                else {
                    listCurrencyString[index] = money.name;
                }

                listCurrencyArray[index] = money.id;
                index++;
            }

            List<DName> listRX = db.dNameDao().getAllRX();
            listRXString = new String[listRX.size()];
            listRXArray = new int[listRX.size()];

            index = 0;
            for (DName Name: listRX) {
                if (Name.name == null) {
                    listRXString[index] = String.format(Locale.getDefault(), "(%d)", Name.id);
                }
                else {
                    listRXString[index] = Name.name;
                }

                listRXArray[index] = Name.id;
                index++;
            }

            List<DName> listTX = db.dNameDao().getAllTX();
            listTXString = new String[listTX.size()];
            listTXArray = new int[listTX.size()];

            index = 0;
            for (DName Name: listTX) {
                if (Name.name == null) {
                    listTXString[index] = String.format(Locale.getDefault(), "(%d)", Name.id);
                }
                else {
                    listTXString[index] = Name.name;
                }

                listTXArray[index] = Name.id;
                index++;
            }

            // Counted down last, so all six arrays are assigned before the waiting thread reads
            // them.
            latch.countDown();
        }
    }

    /**
     * Loads the choices on a worker thread, then builds a dialog with three picker buttons, an
     * amount field and a description field. A valid confirmation is passed to doTransfer.
     */
    void transferDialog() {
        TransferThread transferThread = new TransferThread();
        transferThread.start();

        try {
            transferThread.latch.await();
        } catch (InterruptedException e) {
            Log.e(TAG, "dfjklasfjdlsfjksdfjsdfsdf");
            // If interrupted, the arrays may be unset, so the method returns without opening the
            // dialog.
            return;
        }

        final String listRXStringFinal[] = transferThread.listRXString;
        final String listTXStringFinal[] = transferThread.listTXString;
        final String listCurrencyStringFinal[] = transferThread.listCurrencyString;

        final int listRXArrayFinal[] = transferThread.listRXArray;
        final int listTXArrayFinal[] = transferThread.listTXArray;
        final int listCurrencyArrayFinal[] = transferThread.listCurrencyArray;

        LayoutInflater inflater = LayoutInflater.from(this);
        final View content = inflater.inflate(R.layout.transfer_content, null);
        final Button rxButton = content.findViewById(R.id.TransferButtonRX);
        final Button txButton = content.findViewById(R.id.TransferButtonTX);
        final Button currencyButton = content.findViewById(R.id.TransferButtonCurrency);

        // Each button's hint holds the selected id as a decimal string, and the OK handler parses
        // it back. An empty list leaves "0", which fails the id range checks. Category icons are
        // indexed by id / 10000, so id 20001 uses entry 2.
        if (listRXStringFinal.length == 0) {
            rxButton.setHint("0");
        } else {
            rxButton.setText(listRXStringFinal[0]);
            rxButton.setCompoundDrawablesWithIntrinsicBounds(GlobeFunc.categoryIconArray[listRXArrayFinal[0] / 10000],0,0,0);
            rxButton.setHint(String.format(Locale.getDefault(), "%d", listRXArrayFinal[0]));
        }

        if (listTXStringFinal.length == 0) {
            txButton.setHint("0");
        } else {
            txButton.setText(listTXStringFinal[0]);
            txButton.setCompoundDrawablesWithIntrinsicBounds(GlobeFunc.categoryIconArray[listTXArrayFinal[0] / 10000],0,0,0);
            txButton.setHint(String.format(Locale.getDefault(), "%d", listTXArrayFinal[0]));
        }

        if (listCurrencyStringFinal.length == 0) {
            currencyButton.setHint("0");
        } else {
            currencyButton.setText(listCurrencyStringFinal[0]);
            currencyButton.setHint(String.format(Locale.getDefault(), "%d", listCurrencyArrayFinal[0]));
            // Currency ids are offset by 90000, so id 90003 uses currencyIconArray[3].
            // setButtonIcon gives the drawable fixed bounds instead of intrinsic ones.
            setButtonIcon(currencyButton, GlobeFunc.currencyIconArray[listCurrencyArrayFinal[0] - 90000]);
        }

        rxButton.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                ShowListDialog(rxButton, listRXArrayFinal, listRXStringFinal, getResources().getString(R.string.select_recipient));
            }
        });

        txButton.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                ShowListDialog(txButton, listTXArrayFinal, listTXStringFinal, getResources().getString(R.string.select_sender));
            }
        });

        currencyButton.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                ShowListDialog(currencyButton, listCurrencyArrayFinal, listCurrencyStringFinal, getResources().getString(R.string.select_currency));
            }
        });

        // Both buttons get null listeners at creation. The positive button's listener is replaced
        // after show(), since getButton returns a button only once the dialog is shown, and so a
        // validation error keeps the dialog open.
        final AlertDialog dlg = new AlertDialog.Builder(this)
                .setView(content)
                .setTitle(getResources().getString(R.string.transfer))
                .setPositiveButton(getString(R.string.ok), null)
                .setNegativeButton(getString(R.string.cancel), null)
                .create();
        dlg.show();

        dlg.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getColor(R.color.colorAccent));
        Button btn = dlg.getButton(DialogInterface.BUTTON_POSITIVE);
        btn.setTextColor(getColor(R.color.colorAccent));
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText amountView = content.findViewById(R.id.TransferAmount);
                EditText descView = content.findViewById(R.id.TransferDescription);
                String descString = descView.getText().toString();
                String errorString = null;
                double amount = 0;
                int rxID, txID, amountHundredths;

                try {
                    // A failed parse leaves amount at 0 and sets the amount error. A later range
                    // error replaces that message, but the dialog still stays open.
                    amount = Double.parseDouble(amountView.getText().toString());
                } catch (NumberFormatException e) {
                    Log.w(TAG, "HHHHHHEEE");
                    errorString = getString(R.string.err_amount);
                }

                // Rounding rather than truncating keeps cents exact. For example, 12.34 * 100 is
                // 1233.9999999999998, which rounds to 1234, while an int cast would give 1233.
                amountHundredths = (int) Math.round(amount * 100);

                rxID = 0;
                try {
                    // An unparsable hint leaves the id at 0, which the range checks below reject.
                    rxID = Integer.parseInt(rxButton.getHint().toString());
                } catch (NumberFormatException e) {
                }

                txID = 0;
                try {
                    txID = Integer.parseInt(txButton.getHint().toString());
                } catch (NumberFormatException e) {
                }

                int currency = 0;
                try {
                    currency = Integer.parseInt(currencyButton.getHint().toString());
                } catch (NumberFormatException e) {
                }

                Log.v(TAG, String.format("rx=%d tx=%d currency=%d amount=%d desc=%s",
                        rxID, txID, currency, amountHundredths, descString));
                Resources res = getResources();

                // Checks run in this order and the first failure sets the message. RX and TX ids
                // must be in [10000, 90000), the currency must be in [90000, 100000), the
                // description can be at most 70 characters, and RX must differ from TX.
                if (rxID < 10000 || rxID >= 90000 || txID < 10000 || txID >= 90000) {
                    errorString = res.getString(R.string.err_rxtx_id);
                }
                else if (currency < 90000 || currency >= 100000) {
                    errorString = res.getString(R.string.err_currency);
                }
                else if (descString.length() > 70) {
                    errorString = res.getString(R.string.err_too_long_description);
                }
                else if (rxID == txID) {
                    errorString = res.getString(R.string.err_rx_equel_tx);
                }

                // The error shows inside the dialog and the handler returns before dismiss, so the
                // user can correct the input.
                if (errorString != null) {
                    TextView textViewError = content.findViewById(R.id.TransferError);
                    textViewError.setText(errorString);
                    return;
                }

                dlg.dismiss();
                doTransfer(rxID, txID, currency, amountHundredths, descString);
            }
        });
    }

    /**
     * Builds the transfer packet. Bytes 0-7 hold the long 112, bytes 8-15 are zero, byte 16 is 16
     * + rest.length, byte 17 is 0x88, bytes 18-25 and 26-33 both hold the timestamp, and rest
     * starts at byte 34. For a 10-byte description, rest is 26 bytes, the packet is 60 bytes, and
     * byte 16 is 42.
     */
    void doTransfer(int rx, int tx, int currency, int amount, String desc) {
        long stamp = System.currentTimeMillis();
        long daybreak = 1583974800000L;

        // The description is encrypted with the stored account only when the clock is at or past
        // this fixed millisecond timestamp. Before it, plain text is sent.
        if (stamp >= daybreak) {
            String myPass = GlobeFunc.readAccount(getApplicationContext());
            desc = MyEncrypt.encrypt(desc, myPass);
        }

        // Four big-endian ints in the order rx, tx, currency, amount in hundredths, which is 16
        // bytes in total.
        ByteBuffer buf = ByteBuffer.allocate(16);
        buf.putInt(rx);
        buf.putInt(tx);
        buf.putInt(currency);
        buf.putInt(amount);

        // getBytes uses the platform default charset, which is UTF-8 on Android.
        byte[] rest = GlobeFunc.combineByteArray(buf.array(), desc.getBytes());

        DUpload dUpload = new DUpload();

        int len = 16 + rest.length + 18;
        byte[] packet = new byte[len];

        byte[] tempB = new byte[8];
        ByteBuffer.wrap(tempB).putLong(112);
        System.arraycopy(tempB, 0, packet, 0, 8);

        ByteBuffer.wrap(tempB).putLong(0);
        System.arraycopy(tempB, 0, packet, 8, 8);

        // The cast keeps only the low 8 bits, so a total above 255 wraps; 300 would be stored as
        // 44.
        packet[16] = (byte)(8 + 8 + rest.length);
        packet[17] = (byte)0x88;

        ByteBuffer.wrap(tempB).putLong(stamp);
        System.arraycopy(tempB, 0, packet, 18, 8);
        ByteBuffer.wrap(tempB).putLong(stamp);
        System.arraycopy(tempB, 0, packet, 26, 8);

        System.arraycopy(rest, 0, packet, 34, rest.length);

        dUpload.stamp = stamp;

        byte[] header = new byte[8];
        // makeHeader fills the 8-byte header from the packet and the flag 0x95. The header is then
        // placed before the packet in the stored content.
        GlobeFunc.makeHeader(header, packet, (byte)0x95);

        dUpload.content = GlobeFunc.combineByteArray(header, packet);

        // Checked after the packet is built. When sending is not allowed, the prohibited dialog
        // shows and nothing is stored.
        if (!GlobeFunc.canSendData(this)) {
            GlobeFunc.showProhibitedDialog(this, getString(R.string.not_subscribed));
            return;
        }

        GlobeFunc.insertUploadData(MyData.getDB(getApplicationContext()), dUpload);
    }

    /**
     * Shows a single-choice list of names with icons and writes the chosen entry back into the
     * button: its text, its icon, and its hint, which transferDialog parses as the id. idArray and
     * strArray must be parallel and the same length.
     */
    public void ShowListDialog(final Button button, final int[] idArray, final String[] strArray, final String title) {
        ArrayList<HashMap<String, Object>> listItem = new ArrayList<>();
        SimpleAdapter listItemAdapter = new SimpleAdapter(getBaseContext(),
                listItem,    // 数据源
                R.layout.single_choise_with_image,    // ListItem的XML实现

                // 动态数组与ListItem对应的子项
                new String[] {"icon", "name"},

                // ListItem的XML文件里面的两个子项 ID
                new int[] {R.id.single_choise_icon, R.id.single_choise_name});

        // 添加数据
        for(int i = 0; i < idArray.length; i++) {
            HashMap<String, Object> map = new HashMap<>();
            // Ids of 90000 and above are currencies offset into currencyIconArray. Lower ids are
            // categories indexed by id / 10000.
            if (idArray[i] >= 90000) {
                map.put("icon", GlobeFunc.currencyIconArray[idArray[i] - 90000]);
            }
            else {
                map.put("icon", GlobeFunc.categoryIconArray[idArray[i] / 10000]);
            }

            map.put("name", strArray[i]);
            listItem.add(map);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);

        builder.setAdapter(listItemAdapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                button.setText(strArray[which]);
                // Currency icons go through setButtonIcon, while category icons keep their
                // intrinsic size, matching how transferDialog set the first entry.
                if (idArray[which] >= 90000) {
                    int resID = GlobeFunc.currencyIconArray[idArray[which] - 90000];
                    setButtonIcon(button, resID);
                }
                else {
                    int resID = GlobeFunc.categoryIconArray[idArray[which] / 10000];
                    button.setCompoundDrawablesWithIntrinsicBounds(resID,0,0,0);
                }
                button.setHint(String.format(Locale.getDefault(), "%d", idArray[which]));
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Gives the drawable fixed bounds of 80 by 45 pixels before attaching it. setCompoundDrawables
     * uses those bounds, unlike the WithIntrinsicBounds variant.
     */
    public void setButtonIcon(Button btn, int resID) {
        Drawable drawable = this.getDrawable(resID);
        drawable.setBounds(0, 0, 80, 45);
        btn.setCompoundDrawables(drawable, null, null, null);
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
        Log.v(TAG, "onPurchasesUpdated()");

        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null) {
            for (Purchase purchase : list) {
                Log.v(TAG, "purchase " + purchase.toString());
            }
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            // The user cancelled the purchase flow.
            Log.v(TAG, "user canceled");
        } else {
            // Any other error code.
            Log.v(TAG, "purchasesUpdate error");
        }
    }

    /**
     * Filled by ThreadExchageRate and read by index as parallel arrays in doEditExchangeRate, so
     * element i of each refers to the same currency.
     */
    private int[] moneyIntArray;
    private String moneyStrArray[];
    private float moneyRateArray[];

    class ThreadExchageRate extends Thread {
        CountDownLatch latch;
        /**
         * The database is obtained when the thread object is constructed, on the creating thread;
         * only the queries run in run().
         */
        MyDatabase db = MyData.getDB(getApplicationContext());

        ThreadExchageRate() {
            latch = new CountDownLatch(1);
        }

        @Override
        public void run() {
            moneyIntArray = db.dMoneyDao().getIDArrayOrderByID();
            moneyStrArray = db.dMoneyDao().getNameArrayOrderByID();
            moneyRateArray = db.dMoneyDao().getRateArrayOrderByID();
            latch.countDown();
        }
    }

    /**
     * Builds the warning line. A default account shows the trial text in red. Otherwise, a Play
     * install without a subscription shows not_subscribed in red. If the last top info is over an
     * hour old (3,600,000 ms), "syncing" is appended after '/', or shown in green when it is the
     * only text. With topTime still 0, the syncing notice always appears.
     */
    public void updateWarning() {
        TextView warning = findViewById(R.id.warning);

        String msg = "";
        if (GlobeFunc.defaultAccount) {
            warning.setTextColor(Color.RED);
            msg = getString(R.string.trail_account);
        }
        else if (GlobeFunc.installedByGooglePlay(this)){
            if (!GlobeFunc.subscribed) {
                warning.setTextColor(Color.RED);
                msg = getString(R.string.not_subscribed);
            }
        }

        long now = System.currentTimeMillis();
        long elapse = now - topTime;
        if (elapse > 60 * 60 * 1000) {
            if (!msg.isEmpty()) {
                msg += '/';
            }
            else {
                warning.setTextColor(Color.GREEN);
            }

            msg += getString(R.string.syncing);
        }

        warning.setText(msg);
    }

    /**
     * Connects a BillingClient and, when setup succeeds, reads in-app purchases and then
     * subscriptions. It acknowledges any purchased item not yet acknowledged and stores the
     * results in GlobeFunc before refreshing the warning.
     */
    private void checkPurchaseItem() {
        final BillingClient billingClient = BillingClient.newBuilder(this)
                .setListener(this)
                .enablePendingPurchases()
                .build();

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                    // The BillingClient is ready. You can query purchases here.
                    Log.v(TAG, "BillingClient is ready");
                    Purchase.PurchasesResult purchasesResult = billingClient.queryPurchases(BillingClient.SkuType.INAPP);

                    if (purchasesResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        String purchase_account = "";
                        boolean foreverOrdered = false;
                        for (Purchase purchased : purchasesResult.getPurchasesList()) {
                            Log.v(TAG, "PURCHASED INFO------------" + purchased.toString());

                            // Either product id counts as the purchased item. If several match,
                            // the token of the last one in the list wins, and only the
                            // "without_subscribe" id sets foreverOrdered.
                            if (purchased.getSkus().contains("creek_money_id") ||
                                    purchased.getSkus().contains("creek_money_id_without_subscribe")) {
                                if (purchased.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                                    purchase_account = purchased.getPurchaseToken();
                                    if (purchased.getSkus().contains("creek_money_id_without_subscribe")) {
                                        foreverOrdered = true;
                                    }

                                    // Acknowledgement is asynchronous, and its result is only
                                    // logged on success.
                                    if (!purchased.isAcknowledged()) {
                                        AcknowledgePurchaseParams acknowledgePurchaseParams =
                                                AcknowledgePurchaseParams.newBuilder()
                                                        .setPurchaseToken(purchased.getPurchaseToken())
                                                        .build();

                                        billingClient.acknowledgePurchase(acknowledgePurchaseParams,
                                                new AcknowledgePurchaseResponseListener() {
                                                    @Override
                                                    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                                                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                                            Log.v(TAG, "PURCHASE ACKNOWLEDGE  IN_APP--------------OK");
                                                        }
                                                    }
                                                });
                                    }
                                }
                            }
                        }

                        // An empty token means no matching item was in the purchased state. In
                        // that case the fixed account string is saved in place of fetching one for
                        // a token.
                        if (!purchase_account.equals("")) {
                            Log.v(TAG, "PURCHASED ID--------" + purchase_account);
                            GlobeFunc.doFetchAcountString(getApplicationContext(), purchase_account);
                        }
                        else {
                            Log.v(TAG, "PURCHASED failure change account to default");
                            GlobeFunc.saveAccount(getApplicationContext(), "114hv2Z7YT1B7eZPDxePKVdxb36fwFHnRNy2v2YBNeJUBqBex");
                        }

                        // Assigned even when empty, so a token from an earlier run is cleared.
                        GlobeFunc.purchaseToken = purchase_account;
                        GlobeFunc.foreverOrdered = foreverOrdered;
                        updateWarning();
                    }

                    // The subscription query runs whether or not the in-app query returned OK.
                    purchasesResult = billingClient.queryPurchases(BillingClient.SkuType.SUBS);

                    if (purchasesResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        boolean subscribe_status = false;
                        for (Purchase purchased : purchasesResult.getPurchasesList()) {
                            Log.v(TAG, "SUBSCRIBE INFO------------" + purchased.toString());
                            if (purchased.getSkus().contains("three_months")) {
                                if (purchased.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                                    subscribe_status = true;

                                    if (!purchased.isAcknowledged()) {
                                        AcknowledgePurchaseParams acknowledgePurchaseParams =
                                                AcknowledgePurchaseParams.newBuilder()
                                                        .setPurchaseToken(purchased.getPurchaseToken())
                                                        .build();
                                        billingClient.acknowledgePurchase(acknowledgePurchaseParams,
                                                new AcknowledgePurchaseResponseListener() {
                                                    @Override
                                                    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                                                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                                            Log.v(TAG, "PURCHASE ACKNOWLEDGE SUB--------------OK");
                                                        }
                                                    }
                                                });
                                    }
                                }
                            }
                        }

                        if (subscribe_status) {
                            Log.v(TAG, "SUBSCRIBE STATUS--------OK");
                        }
                        else {
                            Log.v(TAG, "SUBSCRIBE STATUS---------unsubscribe");
                        }

                        // subscribed is set only when the SUBS query returns OK; otherwise it
                        // keeps its previous value.
                        GlobeFunc.subscribed = subscribe_status;
                        updateWarning();
                    }
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                Log.v(TAG, "BillingClient disconnected");
            }
        });
    }

    /**
     * Builds one row per currency: an icon, the label "1 <name> =", an editable rate, and a second
     * fixed image. OK parses every rate and passes the list to changeRate. Each EditText gets its
     * row index as its view id, so the click handler can find row i with findViewById(i) inside
     * this dialog's view.
     */
    private void doEditExchangeRate(final int idArray[], final String nameArray[], final float rateArray[]) {
        Resources resources = this.getApplication().getResources();

        LayoutInflater inflater = LayoutInflater.from(this);
        final View viewDialog = inflater.inflate(R.layout.exchange_rate, null);

        String title = resources.getString(R.string.exchange_rate);

        LinearLayout linearLayout = viewDialog.findViewById(R.id.layoutExchangeRate);
        LinearLayout.LayoutParams text_params = new LinearLayout.LayoutParams(150, LinearLayout.LayoutParams.WRAP_CONTENT);
        text_params.setMargins(8, 8, 8, 8);
        LinearLayout.LayoutParams edit_params = new LinearLayout.LayoutParams(200, LinearLayout.LayoutParams.WRAP_CONTENT);
        edit_params.setMargins(8, 8, 8, 8);
        LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(128, 72);
        imageParams.setMargins(30, 30, 0, 0);

        for (int i = 0; i < nameArray.length; i++) {
            LinearLayout linearLayoutCur = new LinearLayout(this);
            linearLayoutCur.setOrientation(LinearLayout.HORIZONTAL);

            // Ids outside the currency icon table fall back to icon 0. For example, id 12 gives
            // index -89988, which is replaced by 0.
            int imageIndex = idArray[i] - 90000;
            if (imageIndex < 0 || imageIndex >= GlobeFunc.currencyIconArray.length) {
                imageIndex = 0;
            }

            ImageView imageViewL = new ImageView(this);
            imageViewL.setLayoutParams(imageParams);
            imageViewL.setImageResource(GlobeFunc.currencyIconArray[imageIndex]);

            TextView textView = new TextView(this);
            textView.setLayoutParams(text_params);
            textView.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
            textView.setText("1 " + nameArray[i] + " =");

            EditText editText = new EditText(this);
            // Locale.ROOT writes a '.' decimal point with five decimals, for example "1.25000", so
            // Float.parseFloat can read the value back under any device locale.
            editText.setText(String.format(Locale.ROOT, "%.5f", rateArray[i]));
            editText.setLayoutParams(edit_params);
            editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            editText.setId(i);

            ImageView imageViewR = new ImageView(this);
            imageViewR.setLayoutParams(imageParams);
            imageViewR.setImageResource(R.drawable.xxx);

            linearLayoutCur.addView(imageViewL);
            linearLayoutCur.addView(textView);
            linearLayoutCur.addView(editText);
            linearLayoutCur.addView(imageViewR);

            linearLayout.addView(linearLayoutCur);
        }

        final AlertDialog dlg = new AlertDialog.Builder(this)
                .setView(viewDialog)
                .setTitle(title)
                .setPositiveButton(getString(R.string.ok), null)
                .setNegativeButton(getString(R.string.cancel), null)
                .create();
        dlg.show();

        dlg.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getColor(R.color.colorAccent));
        Button btn = dlg.getButton(DialogInterface.BUTTON_POSITIVE);
        btn.setTextColor(getColor(R.color.colorAccent));
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any unparsable field sets go_on to false, and its slot holds a placeholder of 1.
                // In that case nothing is sent and the dialog stays open.
                float newRate[] = new float[idArray.length];
                boolean go_on = true;

                for (int i = 0; i < idArray.length; i++) {
                    EditText editText = viewDialog.findViewById(i);
                    String rateString = editText.getText().toString();

                    Log.v(TAG, String.format("%d %s %s", idArray[i], nameArray[i], rateString));
                    float rate = 1;
                    try {
                        rate = Float.parseFloat(rateString);
                    }
                    catch (NumberFormatException e) {
                        go_on = false;
                    }

                    newRate[i] = rate;
                }

                if (go_on) {
                    changeRate(idArray, newRate);
                    dlg.dismiss();
                }
            }
        });
    }

    /**
     * Packs 8 bytes per currency, an int id followed by a float rate, into the same packet layout
     * as doTransfer but with type byte 0x84. For example, 3 currencies give 24 bytes of body, a
     * 58-byte packet, and 40 in byte 16.
     */
    private void changeRate(int idArray[], float rateArray[]) {
        int ExchangeRateSize = idArray.length;

        ByteBuffer rateBuffer = ByteBuffer.allocate(ExchangeRateSize * (4 + 4));
        for (int i = 0; i < idArray.length; i++) {
            rateBuffer.putInt(idArray[i]);
            rateBuffer.putFloat(rateArray[i]);
        }

        long time = System.currentTimeMillis();

        DUpload dUpload = new DUpload();

        byte[] packet = new byte[rateBuffer.array().length + 16 + 18];

        byte[] tempB = new byte[8];
        ByteBuffer.wrap(tempB).putLong(112);
        System.arraycopy(tempB, 0, packet, 0, 8);

        ByteBuffer.wrap(tempB).putLong(0);
        System.arraycopy(tempB, 0, packet, 8, 8);

        packet[16] = (byte)(8 + 8 + rateBuffer.array().length);
        packet[17] = (byte)0x84;

        ByteBuffer.wrap(tempB).putLong(time);
        System.arraycopy(tempB, 0, packet, 18, 8);
        ByteBuffer.wrap(tempB).putLong(time);
        System.arraycopy(tempB, 0, packet, 26, 8);

        System.arraycopy(rateBuffer.array(), 0, packet, 34, rateBuffer.array().length);

        dUpload.stamp = time;

        byte[] header = new byte[8];
        GlobeFunc.makeHeader(header, packet, (byte)0x95);

        dUpload.content = GlobeFunc.combineByteArray(header, packet);

        Log.v(TAG, "Start thread change exchange rate");
        if (!GlobeFunc.canSendData(this)) {
            GlobeFunc.showProhibitedDialog(this, getString(R.string.not_subscribed));
            return;
        }

        // Stored only after the canSendData check passes.
        GlobeFunc.insertUploadData(MyData.getDB(getApplicationContext()), dUpload);
    }

    @Override
    public void onBackPressed() {
        // Finishes the activity and runs any exit transition, instead of the default back
        // handling.
        finishAfterTransition();
        return;
    }

    /**
     * Shows an update prompt only when the stored LastVersion is greater than this app's own
     * version code. On Android P and later, the long version code is cast to int, which keeps only
     * its low 32 bits. If the package lookup fails, myVersion stays 0, so any positive stored
     * version triggers the prompt.
     */
    private void doUpdateDlg() {
        PackageInfo pinfo = null;

        int myVersion = 0;
        try {
            pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                myVersion = (int)pinfo.getLongVersionCode();
            }
            else {
                myVersion = pinfo.versionCode;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        SharedPreferences sharedPreferences = getSharedPreferences("Settings", Context.MODE_PRIVATE);
        int lastVersion = sharedPreferences.getInt("LastVersion", 0);

        Log.v(TAG, String.format(Locale.getDefault(),"myVersion=%d lastVersion=%d", myVersion, lastVersion));

        // With no stored value, lastVersion is 0, which is never greater than the app's version,
        // so no dialog appears.
        if (lastVersion <= myVersion) {
            return;
        }

        String lastInfo = sharedPreferences.getString("LastInfo", "");
        String lastLink = sharedPreferences.getString("LastLink", "");

        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder( this);
        builder.setTitle("New Version Found");
        builder.setMessage(lastInfo);
        builder.setPositiveButton("Update",null);
        builder.setNegativeButton("Cancel",null);

        final android.app.AlertDialog alert = builder.create();
        alert.show();

        // Listeners are attached after show() because getButton needs a shown dialog. Each one
        // dismisses the dialog itself and resets LastVersion to 0, so the prompt does not return
        // until a higher version is stored again.
        alert.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                alert.dismiss();
                SharedPreferences.Editor sharedPrefsEdit = getSharedPreferences("Settings", Context.MODE_PRIVATE).edit();
                sharedPrefsEdit.putInt("LastVersion", 0);
                sharedPrefsEdit.apply();

                // Opens the stored LastLink with ACTION_VIEW.
                Intent LauncherIntent =new Intent( Intent.ACTION_VIEW);
                LauncherIntent.setData(Uri.parse( lastLink));
                startActivity( LauncherIntent);
            }
        });

        alert.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                alert.dismiss();
                SharedPreferences.Editor sharedPrefsEdit = getSharedPreferences("Settings", Context.MODE_PRIVATE).edit();
                sharedPrefsEdit.putInt("LastVersion", 0);
                sharedPrefsEdit.apply();
            }
        });
    }
}
