package creek.kaishotech.org;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** Fresh app state per test: database, statics; helpers to run Room off the main thread and wait. */
public abstract class AppTestBase {
    protected Application app;
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    @Before
    public void resetApp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        if (Boolean.getBoolean("creek.log")) {
            ShadowLog.stream = System.out;
        }
        setDatabase(null);
        GlobeFunc.purchaseToken = "";
        GlobeFunc.subscribed = false;
        GlobeFunc.foreverOrdered = false;
        GlobeFunc.unlock_expire_time = 0;
        GlobeFunc.last_used_time = System.currentTimeMillis();
    }

    @After
    public void stopWorker() throws Exception {
        worker.shutdownNow();
        closeDatabase();
    }

    protected void closeDatabase() throws Exception {
        Field field = MyData.class.getDeclaredField("dbInstance");
        field.setAccessible(true);
        MyDatabase db = (MyDatabase) field.get(null);
        if (db != null) {
            db.close();
        }
        setDatabase(null);
    }

    private static void setDatabase(MyDatabase db) throws Exception {
        Field field = MyData.class.getDeclaredField("dbInstance");
        field.setAccessible(true);
        field.set(null, db);
    }

    protected MyDatabase db() {
        return MyData.getDB(app);
    }

    /** Room refuses the main thread, so database checks run on a worker. */
    protected <T> T onWorker(Callable<T> job) throws Exception {
        return worker.submit(job).get();
    }

    /** Books made by PuffService's own code: initTables, then one doTransfer per {rx, tx, money, value}. */
    protected void seedBooks(long time, String note, int[]... transfers) throws Exception {
        org.robolectric.android.controller.ServiceController<PuffService> controller =
                org.robolectric.Robolectric.buildService(PuffService.class).create();
        PuffService service = controller.get();
        java.lang.reflect.Method transfer = PuffService.class.getDeclaredMethod("doTransfer",
                int.class, int.class, int.class, int.class, String.class, long.class);
        transfer.setAccessible(true);
        onWorker(() -> {
            service.initTables();
            for (int i = 0; i < transfers.length; i++) {
                int[] t = transfers[i];
                transfer.invoke(service, t[0], t[1], t[2], t[3], note, time + 10L * i);
            }
            return null;
        });
        controller.destroy();
    }

    /** The screen that the bottom navigation shows now. */
    protected static Fragment currentFragment(FragmentActivity activity) {
        Fragment host = activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        return host.getChildFragmentManager().getPrimaryNavigationFragment();
    }

    /** One value of each row map in a list, headers left out. */
    protected static java.util.List<String> column(android.widget.ListView list, String key) {
        java.util.List<String> values = new java.util.ArrayList<>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof java.util.HashMap) {
                values.add(String.valueOf(((java.util.HashMap<?, ?>) item).get(key)));
            }
        }
        return values;
    }

    /** Types into a field of the latest dialog and taps its OK. */
    protected static androidx.appcompat.app.AlertDialog okWith(int editId, String text) {
        androidx.appcompat.app.AlertDialog dialog =
                (androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((android.widget.EditText) dialog.findViewById(editId)).setText(text);
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        return dialog;
    }

    /** Taps an options menu item, as the toolbar's overflow does. */
    protected static void clickMenu(FragmentActivity activity, int id) {
        shadowOf(activity).clickMenuItem(id);
        idle();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds, or fails after the timeout. */
    protected static void waitFor(String what, long millis, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(100);
        }
        idle();
        if (!condition.getAsBoolean()) {
            throw new AssertionError("timed out waiting for " + what);
        }
    }
}
