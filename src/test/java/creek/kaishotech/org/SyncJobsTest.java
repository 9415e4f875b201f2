/*
 * Runs the app against the local node from SyncTestBase and checks full sync round-trips. These
 * cover names, memos and rates made on screens, transfers sealed into floors, a second device and
 * a resync reading them back, a corrupted floor hash being repaired, account fetching, privilege
 * loss and how the service starts. Most tests begin with startApp, which waits until the service
 * has made 14 DMoney rows. They then poll the database or preferences with waitFor, because the
 * service does its work while the test thread waits. count runs raw SQL and returns -1 on failure,
 * so polling goes on instead of failing.
 */
package creek.kaishotech.org;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;


import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SyncJobsTest extends SyncTestBase {
    /**
     * Filled by onMessageEvent only while this test object is registered with EventBus, as it is
     * in the account test.
     */
    private final List<MessageEvent> events = new ArrayList<>();

    @Subscribe
    public void onMessageEvent(MessageEvent event) {
        events.add(event);
    }

    private MainActivity startApp() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        startService();
        // The service fills DMoney once its tables are made, and 14 rows mark it ready.
        waitFor("tables made", 20000, () -> count("SELECT COUNT(*) FROM DMoney") == 14);
        return activity;
    }

    private int count(String sql) {
        try {
            return onWorker(() -> {
                android.database.Cursor cursor = db().query(sql, null);
                try {
                    // An empty result gives -1, as does any failure below, so a condition polled
                    // with waitFor stays false instead of throwing.
                    return cursor.moveToFirst() ? cursor.getInt(0) : -1;
                } finally {
                    cursor.close();
                }
            });
        } catch (Exception e) {
            return -1;
        }
    }

    private static void longPress(ListView list, int position) {
        // Calls the long-click listener directly with no view, passing the position as the row id
        // too.
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
        idle();
    }

    @Test
    public void nameAddedAndRenamedOnCategoryScreen() throws Exception {
        MainActivity activity = startApp();
        ((BottomNavigationView) activity.findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_category);
        idle();
        clickMenu(activity, R.id.action_add);
        okWith(R.id.name, "Piggy");
        // The new name must reach the node before the list is checked.
        waitForUploadsSent();
        ListView list = currentFragment(activity).getView().findViewById(R.id.listView);
        waitFor("new name", 20000, () -> column(list, "name").contains("Piggy"));

        // List positions here run one ahead of the name column, hence the 1 +.
        longPress(list, 1 + column(list, "name").indexOf("Piggy"));
        okWith(R.id.name, "Piggy bank");
        waitFor("renamed", 20000, () -> column(list, "name").contains("Piggy bank"));
        // The rename replaces the name rather than adding a second row.
        assertFalse(column(list, "name").contains("Piggy"));
    }

    @Test
    public void memoAddedAndEditedOnMemoScreen() throws Exception {
        MainActivity activity = startApp();
        ((BottomNavigationView) activity.findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_memo);
        idle();
        clickMenu(activity, R.id.action_insert);
        okWith(R.id.MemoInput, "buy milk");
        ListView list = currentFragment(activity).getView().findViewById(R.id.listView);
        waitFor("memo", 20000, () -> column(list, "content").contains("buy milk"));

        longPress(list, 0);
        okWith(R.id.MemoInput, "buy milk and eggs");
        // The edit must replace the memo in place, leaving a single row.
        waitFor("edited memo", 20000, () -> column(list, "content").equals(List.of("buy milk and eggs")));
    }

    @Test
    public void newExchangeRatesChangeTheRatesInUse() throws Exception {
        MainActivity activity = startApp();
        clickMenu(activity, R.id.action_exchange_rate);
        okWith(1, "0.5");
        // The new rate must reach the stored rates and show up at index 1 of the array ordered by
        // id.
        waitFor("JPY rate", 20000, () -> {
            try {
                return onWorker(() -> db().dMoneyDao().getRateArrayOrderByID()[1]) == 0.5f;
            } catch (Exception e) {
                return false;
            }
        });
    }

    /** A transfer sealed into floor 1: the node seals pending records when a device asks for floors. */
    private void sealOneTransfer(MainActivity activity) throws Exception {
        activity.doTransfer(10000, 40000, 90000, 500, "bread");
        // The transfer must reach the node before the restart. The restart then begins a fresh
        // run, whose request for floors brings TOP_FLOOR to 1.
        waitForUploadsSent();
        stopService();
        startService();
        waitFor("floor 1", 20000, () -> MyPref.get(app, "TOP_FLOOR", 0) == 1);
        // One transfer leaves two log rows.
        assertEquals(2, count("SELECT COUNT(*) FROM DLog"));
    }

    @Test
    public void secondDeviceWithSameAccountReceivesSameData() throws Exception {
        MainActivity activity = startApp();
        sealOneTransfer(activity);
        stopService();
        // Closing and deleting the database and clearing the Settings preferences leaves the app
        // as a fresh install. hosts_input is set again because clearing removed it.
        closeDatabase();
        app.deleteDatabase("database-name");
        app.getSharedPreferences("Settings", 0).edit().clear().commit();
        MyPref.put(app, "hosts_input", "127.0.0.1:8448");

        startService();
        // Both log rows of the sealed transfer must come back from the node.
        waitFor("floor 1 on the second device", 20000, () -> count("SELECT COUNT(*) FROM DLog WHERE note='bread'") == 2);
    }

    @Test
    public void resyncClearsAndRereadsEverything() throws Exception {
        MainActivity activity = startApp();
        sealOneTransfer(activity);
        stopService();
        // With resync set, the next run rereads everything. The wait needs the flag turned back
        // off, floor 1 reached again, and both rows present.
        MyPref.put(app, "resync", true);
        startService();
        waitFor("re-read", 20000, () -> !MyPref.get(app, "resync", true) && MyPref.get(app, "TOP_FLOOR", 0) == 1
                && count("SELECT COUNT(*) FROM DLog WHERE note='bread'") == 2);
    }

    @Test
    public void wrongTopHashStepsBackAndRereads() throws Exception {
        MainActivity activity = startApp();
        sealOneTransfer(activity);
        String good = MyPref.get(app, "FLOOR-1", "");
        stopService();
        // On restart, a wrong stored hash for floor 1 must be replaced by the value saved before,
        // while the top floor stays 1.
        MyPref.put(app, "FLOOR-1", "ff00000000000000000000000000000000000000000000000000000000000000");
        startService();
        waitFor("floor 1 read again", 20000, () -> good.equals(MyPref.get(app, "FLOOR-1", "")));
        assertEquals(1, MyPref.get(app, "TOP_FLOOR", 0));
    }

    @Test
    public void accountFetchSavesNodeAccountStopsServiceAndRestartClearsBooks() throws Exception {
        MainActivity activity = startApp();
        activity.doTransfer(10000, 40000, 90000, 500, "trial books");
        waitFor("trial transfer", 20000, () -> count("SELECT COUNT(*) FROM DLog") == 2);
        // Registered just before try, so the finally always unregisters this object from the
        // shared EventBus.
        EventBus.getDefault().register(this);
        try {
            // Fetches the account for an order token; the wait ends once the stored account is no
            // longer the trial one.
            GlobeFunc.doFetchAcountString(app, "order-token-1");
            waitFor("account", 20000, () -> !GlobeFunc.readAccount(app).equals(GlobeFunc.TRIAL_ACCOUNT));
            String account = GlobeFunc.readAccount(app);
            assertTrue(GlobeFunc.checkPassword(account) != null);
            // The fetched account is also stored under the token itself as the key.
            assertEquals(account, MyPref.get(app, "order-token-1", ""));
            // serviceRunning reads the service's private flag by reflection. A reflection error
            // counts as still running.
            waitFor("service stop", 10000, () -> {
                try {
                    return !serviceRunning();
                } catch (Exception e) {
                    return false;
                }
            });
            // The fetch also posts a type 9 event that carries the new account as its title.
            waitFor("event 9", 5000, () -> events.stream().anyMatch(e -> e.type == 9 && account.equals(e.title)));

            startService();
            // The restarted run records the new account as old_account, clears the trial books and
            // remakes the 14 DMoney rows.
            waitFor("books of the new account", 20000, () -> account.equals(MyPref.get(app, "old_account", ""))
                    && count("SELECT COUNT(*) FROM DLog") == 0 && count("SELECT COUNT(*) FROM DMoney") == 14);
            stopService();

            GlobeFunc.saveAccount(app, GlobeFunc.TRIAL_ACCOUNT);
            // Fetching again with the same token restores, synchronously, the account saved under
            // that token, and queues no upload.
            GlobeFunc.doFetchAcountString(app, "order-token-1");
            assertEquals(account, GlobeFunc.readAccount(app));
            assertEquals(0, uploads());
        } finally {
            EventBus.getDefault().unregister(this);
        }
    }

    @Test
    public void privilegeBelowZeroStopsTransfers() throws Exception {
        MainActivity activity = startApp();
        int terminal = MyPref.get(app, "terminal_id", 0);
        // Builds a record whose body is "<terminal id>=-1", behind a 34-byte prefix of two longs,
        // a length byte, a type byte and two more longs. The length byte counts the 16 bytes of
        // the last two longs plus the body.
        byte[] body = (terminal + "=-1").getBytes();
        byte[] record = new byte[34 + body.length];
        java.nio.ByteBuffer buffer = java.nio.ByteBuffer.wrap(record);
        buffer.putLong(112).putLong(0).put((byte) (16 + body.length)).put((byte) 0x94)
                .putLong(0).putLong(System.currentTimeMillis()).put(body);
        byte[] header = new byte[8];
        GlobeFunc.makeHeader(header, record, (byte) 0x95);
        DUpload upload = new DUpload();
        upload.content = GlobeFunc.combineByteArray(header, record);
        // Queued like any upload; once the round-trip applies it, privilege_level reads -1.
        GlobeFunc.insertUploadData(db(), upload);
        waitFor("privilege", 20000, () -> MyPref.get(app, "privilege_level", 0) == -1);
        assertFalse(GlobeFunc.canSendData(app));

        // With privilege below zero, a transfer is refused with a "Not subscribed" dialog and
        // queues nothing.
        activity.doTransfer(10000, 40000, 90000, 100, "tea");
        idle();
        android.app.Dialog shown = ShadowDialog.getLatestDialog();
        assertEquals("Not subscribed", ((android.widget.TextView) shown.findViewById(android.R.id.message)).getText().toString());
        assertEquals(0, uploads());
    }

    @Test
    public void startWhileLastThreadsCloseReturnsAndStartsLaterAndNullRestartStops() throws Exception {
        // The service is created by hand here rather than through startService, so the test
        // controls each onStartCommand.
        service = Robolectric.buildService(PuffService.class).create();
        PuffService puff = service.get();
        puff.onStartCommand(null, 0, 1);
        java.lang.reflect.Field count = PuffService.class.getDeclaredField("taskCount");
        count.setAccessible(true);
        count.set(puff, 1); // a thread of the last run is still closing
        android.content.Intent working = new android.content.Intent(app, PuffService.class).putExtra("working", true);
        // The working start runs on another thread and must return within five seconds. While a
        // task is still counted, it must not start the service.
        java.util.concurrent.Executors.newSingleThreadExecutor().submit(() -> puff.onStartCommand(working, 0, 2))
                .get(5, java.util.concurrent.TimeUnit.SECONDS);
        assertFalse(serviceRunning());
        count.set(puff, 0);
        // Once the count is zero, one second of main-looper time lets the postponed start run.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertTrue(serviceRunning());
        waitFor("tables made", 20000, () -> count("SELECT COUNT(*) FROM DMoney") == 14);
    }

    @Test
    public void subtitleNotificationAndPeersShowTheSync() throws Exception {
        MainActivity activity = startApp();
        androidx.appcompat.widget.Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // The subtitle starts with F0 and ends with the host address, with its middle two parts
        // masked.
        waitFor("subtitle", 20000, () -> toolbar.getSubtitle() != null
                && toolbar.getSubtitle().toString().matches("F0 .+ 127\\.\\*\\.\\*\\.1"));
        assertTrue(MyPref.get(app, "hosts_cached", "").contains("127.0.0.1:8448"));
        android.app.NotificationManager notifications = app.getSystemService(android.app.NotificationManager.class);
        // The first notification carries "connected" as its title.
        assertEquals("connected", org.robolectric.Shadows.shadowOf(notifications).getAllNotifications().get(0)
                .extras.getString(android.app.Notification.EXTRA_TITLE));
        android.widget.TextView warning = activity.findViewById(R.id.warning);
        // The trial account shows a warning while the app syncs.
        assertEquals("Trial account/syncing", warning.getText().toString());
    }
}
