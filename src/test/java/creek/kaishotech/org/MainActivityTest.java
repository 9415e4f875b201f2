/*
 * Checks MainActivity's startup and navigation under Robolectric. The first launch opens
 * WelcomeActivity, starts PuffService with the working flag and leaves one pending job. The bottom
 * tabs swap fragments, the transfer tab opens a dialog over home, and the menu items open other
 * activities. PuffJobService starts the service only for a valid account.
 */
package creek.kaishotech.org;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTestBase {
    @Test
    public void firstStartShowsBarsAndOpensWelcome() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals("Home", toolbar.getTitle().toString());
        assertNotNull(activity.findViewById(R.id.warning));
        BottomNavigationView nav = activity.findViewById(R.id.nav_view);
        assertEquals(5, nav.getMenu().size());
        // The first launch opens WelcomeActivity; the second launch below must not.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), next.getComponent().getClassName());
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(PuffService.class.getName(), service.getComponent().getClassName());
        assertTrue(service.getBooleanExtra("working", false));
        assertEquals(1, app.getSystemService(android.app.job.JobScheduler.class)
                .getAllPendingJobs().size());

        Robolectric.buildActivity(MainActivity.class).setup();
        Intent second = shadowOf(app).getNextStartedActivity();
        // The second launch may start nothing at all, which also passes.
        assertTrue(second == null || !WelcomeActivity.class.getName().equals(second.getComponent().getClassName()));
    }

    @Test
    public void eachTabOpensItsScreenAndTransferOpensDialog() throws Exception {
        // With no transfers, this supplies the names and currencies the transfer dialog needs.
        seedBooks(0, "");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        BottomNavigationView nav = activity.findViewById(R.id.nav_view);
        int[] tabs = {R.id.navigation_category, R.id.navigation_chart, R.id.navigation_memo, R.id.navigation_home};
        Class<?>[] screens = {CategoryFragment.class, ChartFragment.class, MemoFragment.class, HomeFragment.class};
        for (int i = 0; i < tabs.length; i++) {
            nav.setSelectedItemId(tabs[i]);
            idle();
            assertEquals(screens[i], currentFragment(activity).getClass());
        }
        nav.setSelectedItemId(R.id.navigation_transfer);
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog.findViewById(R.id.TransferButtonRX));
        // The transfer tab opens the dialog but leaves HomeFragment as the current screen.
        assertEquals(HomeFragment.class, currentFragment(activity).getClass());
        androidx.appcompat.app.AlertDialog transferDialog = (androidx.appcompat.app.AlertDialog) dialog;
        TransferSyncTest.pick(transferDialog, R.id.TransferButtonRX, "Food");
        TransferSyncTest.pick(transferDialog, R.id.TransferButtonTX, "Cash");
        TransferSyncTest.pick(transferDialog, R.id.TransferButtonCurrency, "USD");
        ((android.widget.EditText) dialog.findViewById(R.id.TransferAmount)).setText("0.29");
        transferDialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        DUpload transfer = onWorker(() -> db().uploadBufferDao().pickOneItem());
        // 0.29 is stored as 29, the same hundredths scale that shows 1234 as 12.34; ByteBuffer
        // reads big-endian by default.
        assertEquals(29, java.nio.ByteBuffer.wrap(transfer.content).getInt(8 + 46));
    }

    @Test
    public void scheduledJobStartsServiceOnlyForValidAccount() {
        PuffJobService job = Robolectric.buildService(PuffJobService.class).create().get();
        // Passing null is fine because onStartJob does not read its parameters. With fresh prefs,
        // the stored account passes the check.
        job.onStartJob(null);
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(PuffService.class.getName(), service.getComponent().getClassName());
        assertTrue(service.getBooleanExtra("working", false));

        // A malformed account makes checkPassword return null, so no service is started.
        MyPref.put(app, "account", "not an account");
        job.onStartJob(null);
        assertEquals(null, shadowOf(app).getNextStartedService());
    }

    @Test
    public void menusOpenWelcomeHelpAndOptions() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Drains the WelcomeActivity intent from the first launch so the loop reads only the
        // menu's intents.
        shadowOf(activity).getNextStartedActivity();
        int[] items = {R.id.action_welcome, R.id.action_help, R.id.action_option};
        Class<?>[] screens = {WelcomeActivity.class, HelpActivity.class, OptionActivity.class};
        for (int i = 0; i < items.length; i++) {
            clickMenu(activity, items[i]);
            assertEquals(screens[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
