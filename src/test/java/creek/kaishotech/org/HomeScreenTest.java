/*
 * Exercises the home tab of MainActivity: the recent-transfer list with balances, the expense pie,
 * the search dialog's date check and keywords, sharing as tab-separated text, and the refusals of
 * the transfer dialog. Books are seeded through PuffService code, and each check waits for
 * background loads to fill the views.
 */
package creek.kaishotech.org;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest extends AppTestBase {
    private static final int[] LUNCH = {10000, 40000, 90000, 1234};
    private static final int[] SALARY = {40000, 20000, 90000, 500000};

    private MainActivity activity;

    private View home() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return currentFragment(activity).getView();
    }

    /**
     * Starts at position 1 because position 0 is not a row map. Every later item is cast, so a
     * non-map item there would throw ClassCastException.
     */
    private static List<String> names(ListView list) {
        List<String> values = new ArrayList<>();
        for (int i = 1; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            HashMap<?, ?> row = (HashMap<?, ?>) list.getAdapter().getItem(i);
            values.add(row.get("LogSrcName") + ">" + row.get("LogDstName"));
        }
        return values;
    }

    /**
     * Opens search from the menu, fills the start date and keywords, and taps OK. The dialog is
     * returned so the caller can check whether it stayed open.
     */
    private AlertDialog search(String from, String keywords) {
        clickMenu(activity, R.id.action_search);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.search_date_from)).setText(from);
        ((EditText) dialog.findViewById(R.id.search_key_words)).setText(keywords);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        return dialog;
    }

    @Test
    public void listsWeekWithBalancesAndPieOfExpenses() throws Exception {
        seedBooks(System.currentTimeMillis() - 3600000, "lunch", LUNCH, SALARY);
        View root = home();
        ListView list = root.findViewById(R.id.listView);
        waitFor("rows", 10000, () -> names(list).size() == 2);
        // seedBooks dates each transfer 10 ms after the previous one, so SALARY is newer than
        // LUNCH and is listed first.
        assertEquals(List.of("Salary>Cash", "Cash>Food"), names(list));
        // Item 2 is the lunch row: position 0 is skipped and position 1 is the salary row.
        HashMap<?, ?> lunch = (HashMap<?, ?>) list.getAdapter().getItem(2);
        assertEquals("\u01a9-12.34", lunch.get("LogSrcBalance"));
        assertEquals("\u01a912.34", lunch.get("LogDstBalance"));
        assertEquals("USD", lunch.get("LogCurrencyString"));
        PieView pie = root.findViewById(R.id.PieView);
        waitFor("pie", 10000, () -> pie.valueArray.length == 1);
        // The label rounds 12.34 to a whole 12 before the category name.
        assertEquals("12 Food", pie.nameArray[0]);
        // While locked, the summary stays empty.
        assertEquals("", ((TextView) root.findViewById(R.id.SummaryContent)).getText().toString());
    }

    @Test
    public void searchChecksDatesAndUnlockShowsHiddenNamesAndTotals() throws Exception {
        // A third transfer of 7.00 goes to the name later renamed #Secret; only two rows show
        // while locked, so that row is hidden.
        seedBooks(System.currentTimeMillis() - 3600000, "lunch", LUNCH, SALARY, new int[]{10001, 40000, 90000, 700});
        onWorker(() -> {
            db().dNameDao().updateName(10001, "#Secret", 1);
            return null;
        });
        View root = home();
        ListView list = root.findViewById(R.id.listView);
        waitFor("rows", 10000, () -> names(list).size() == 2);

        // An impossible date keeps the dialog open and shows the error.
        AlertDialog bad = search("20241345", "");
        assertTrue(bad.isShowing());
        assertEquals("Wrong date", ((TextView) bad.findViewById(R.id.search_error_message)).getText().toString());

        search("20200101", "#_&_1");
        // This keyword unlocks, with the expiry more than 3,500,000 ms ahead.
        assertTrue(GlobeFunc.unlock_expire_time > System.currentTimeMillis() + 3500000);
        TextView summary = root.findViewById(R.id.SummaryContent);
        // Expenses of 19.34 are 12.34 plus the hidden 7.00, so totals include the hidden row.
        waitFor("totals", 10000, () -> summary.getText().toString().contains("Expenses 19.34USD"));
        assertTrue(summary.getText().toString().contains("Incomes 5,000.00USD"));
        // A plain search after unlocking lists the hidden row as well.
        search("20200101", "");
        waitFor("hidden row", 10000, () -> names(list).contains("Cash>#Secret"));
    }

    @Test
    public void shareSendsListedRowsAsTabSeparatedText() throws Exception {
        seedBooks(System.currentTimeMillis() - 3600000, "lunch", LUNCH);
        ListView list = home().findViewById(R.id.listView);
        waitFor("rows", 10000, () -> names(list).size() == 1);
        clickMenu(activity, R.id.action_share);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The text is one header line plus one line per listed row.
        String[] lines = send.getStringExtra(Intent.EXTRA_TEXT).split("\n");
        assertEquals(2, lines.length);
        assertTrue(lines[0].startsWith("Sender\t\u01a9Sender\tDate time\tAmount\tCurrency"));
        String[] cells = lines[1].split("\t");
        // Each data line has as many cells as the header.
        assertEquals(lines[0].split("\t").length, cells.length);
        assertEquals("Cash", cells[0]);
        assertEquals("12.34", cells[3]);
        assertEquals("USD", cells[4]);
        assertEquals("lunch", cells[5]);
        assertEquals("Food", cells[6]);
    }

    @Test
    public void resetOnTrialAccountQueuesZeroingTransfers() throws Exception {
        seedBooks(System.currentTimeMillis() - 3600000, "lunch", LUNCH, SALARY);
        home();
        // On this trial account the RESET keyword queues transfers rather than deleting rows; with
        // these books it queues three.
        search("20200202", "RESET");
        waitFor("three zeroing transfers", 10000, () -> {
            try {
                return onWorker(() -> db().uploadBufferDao().getSum()) == 3;
            } catch (Exception e) {
                return false;
            }
        });
        DUpload first = onWorker(() -> db().uploadBufferDao().pickOneItem());
        // ByteBuffer.wrap with an offset only sets the position, so absolute getInt indexes still
        // count from the start of content, the same base as content[8 + 17].
        java.nio.ByteBuffer record = java.nio.ByteBuffer.wrap(first.content, 8, first.content.length - 8);
        assertEquals(0x88, first.content[8 + 17] & 0xff);
        // The record must carry LUNCH's 10000 and 1234 at these fixed positions.
        assertEquals(80000, record.getInt(8 + 34));
        assertEquals(10000, record.getInt(8 + 38));
        assertEquals(1234, record.getInt(8 + 46));
    }

    @Test
    public void transferDialogRefusesMissingNamesCurrencyEqualNamesAndLongText() throws Exception {
        View root = home();
        root.findViewById(R.id.fab_transfer).performClick();
        idle();
        assertError((AlertDialog) ShadowDialog.getLatestDialog(), "Choose a sender and a receiver");

        onWorker(() -> {
            for (int id : new int[]{10000, 40000}) {
                DName name = new DName();
                name.id = id;
                name.name = id == 10000 ? "Food" : "Cash";
                db().dNameDao().insert(name);
            }
            return null;
        });
        root.findViewById(R.id.fab_transfer).performClick();
        idle();
        assertError((AlertDialog) ShadowDialog.getLatestDialog(), "Choose a currency");

        // seedBooks with no transfers only runs initTables, which supplies the currencies the
        // dialog then offers.
        seedBooks(0, "");
        root.findViewById(R.id.fab_transfer).performClick();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        TransferSyncTest.pick(dialog, R.id.TransferButtonRX, "Food");
        TransferSyncTest.pick(dialog, R.id.TransferButtonTX, "Food");
        TransferSyncTest.pick(dialog, R.id.TransferButtonCurrency, "JPY");
        assertError(dialog, "The sender and the receiver are the same");
        TransferSyncTest.pick(dialog, R.id.TransferButtonTX, "Cash");
        ((EditText) dialog.findViewById(R.id.TransferDescription)).setText("x".repeat(71));
        assertError(dialog, "The description is longer than 70 characters");
        // None of the refused taps queued anything for upload.
        assertEquals(0, (int) onWorker(() -> db().uploadBufferDao().getSum()));
        Button currency = dialog.findViewById(R.id.TransferButtonCurrency);
        assertTrue(currency.getCompoundDrawables()[0] != null);
        assertFalse(currency.getHint().toString().isEmpty());
    }

    /**
     * Taps OK and expects the dialog to stay open with the given error text.
     */
    private static void assertError(AlertDialog dialog, String message) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(dialog.isShowing());
        assertEquals(message, ((TextView) dialog.findViewById(R.id.TransferError)).getText().toString());
    }
}
