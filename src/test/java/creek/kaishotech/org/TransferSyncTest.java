/*
 * Runs MainActivity under Robolectric, starts the sync service through the shared base class, and
 * records one 12.34 JPY transfer from Cash to Food through the dialog that the transfer tab opens.
 * After the positive button it waits three times: on the base's upload wait, on the log table
 * holding two rows, and on the home list adapter holding two entries. It then checks the entry at
 * position 1. namesReady and logCount read the database through onWorker and turn any exception
 * into a value that fails their condition (false, -1). pick chooses a picker entry by matching the
 * "name" key of the rows in its list dialog.
 */
package creek.kaishotech.org;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class TransferSyncTest extends SyncTestBase {
    @Test
    public void transferGoesThroughNodeAndShowsOnHome() throws Exception {
        // setup() takes the activity through create, start and resume, so its views exist before
        // any findViewById call.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        startService();
        // The test goes on only once the navigation view is present and namesReady counts at least
        // 12 rows, with 20000 passed as the limit.
        waitFor("tables made", 20000, () -> activity.findViewById(R.id.nav_view) != null && namesReady());

        BottomNavigationView nav = activity.findViewById(R.id.nav_view);
        nav.setSelectedItemId(R.id.navigation_transfer);
        idle();
        // getLatestDialog returns the most recently shown dialog, so the idle() call above must
        // come first for the transfer dialog to be the one found.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // RX takes Food and TX takes Cash; the assertions below expect Cash as LogSrcName and Food
        // as LogDstName.
        pick(dialog, R.id.TransferButtonRX, "Food");
        pick(dialog, R.id.TransferButtonTX, "Cash");
        pick(dialog, R.id.TransferButtonCurrency, "JPY");
        ((EditText) dialog.findViewById(R.id.TransferAmount)).setText("12.34");
        ((EditText) dialog.findViewById(R.id.TransferDescription)).setText("lunch");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        waitForUploadsSent();
        // logCount gives -1 when the query throws, which never equals 2, so a failed read only
        // keeps this condition false.
        waitFor("two log rows", 20000, () -> logCount() == 2);
        ListView list = activity.findViewById(R.id.listView);
        // The transfer is expected at index 1 of a two-entry adapter; index 0 holds some other
        // entry.
        waitFor("home row", 20000, () -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        HashMap<String, Object> row = (HashMap<String, Object>) list.getAdapter().getItem(1);
        assertEquals("Cash", row.get("LogSrcName"));
        assertEquals("Food", row.get("LogDstName"));
        assertEquals("12.34", row.get("LogAmount"));
        assertEquals("lunch", row.get("LogDescription"));
        // After this single transfer the source balance reads -12.34 and the destination balance
        // reads 12.34, each prefixed with U+01A9.
        assertEquals("\u01a9-12.34", row.get("LogSrcBalance"));
        assertEquals("\u01a912.34", row.get("LogDstBalance"));
    }

    private boolean namesReady() {
        try {
            // At least 12 rows from getAllPos is taken as the sign that the name table is filled;
            // an exception counts as not ready.
            return onWorker(() -> db().dNameDao().getAllPos().size()) >= 12;
        } catch (Exception e) {
            return false;
        }
    }

    private int logCount() {
        try {
            // The range 0 to Long.MAX_VALUE is passed so that getAll covers every row.
            return onWorker(() -> db().dLogDao().getAll(0, Long.MAX_VALUE).size());
        } catch (Exception e) {
            return -1;
        }
    }

    /** Taps a picker button and the named entry in its list dialog. */
    static void pick(AlertDialog dialog, int buttonId, String name) {
        ((Button) dialog.findViewById(buttonId)).performClick();
        idle();
        AlertDialog list = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView view = list.getListView();
        ListAdapter adapter = view.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // The list rows are HashMaps, and the entry is chosen by comparing name with their
            // "name" value, not by its position.
            if (name.equals(((HashMap<String, Object>) adapter.getItem(i)).get("name"))) {
                // Position and id are both given as i.
                view.performItemClick(view, i, i);
                idle();
                // After the click the picker button must show the chosen name, which confirms that
                // the choice reached the transfer dialog.
                assertEquals(name, ((Button) dialog.findViewById(buttonId)).getText().toString());
                return;
            }
        }
        // This is reached only when no row matched, and it fails with a message naming the missing
        // entry.
        assertTrue("no " + name + " in picker", false);
    }
}
