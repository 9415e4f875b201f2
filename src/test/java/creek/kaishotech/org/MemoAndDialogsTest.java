/*
 * Drives the memo, exchange-rate, welcome and help screens under Robolectric and checks what each
 * one shows and stores. Database work runs inside onWorker, and screens settle through idle, both
 * from AppTestBase. Dialogs are found through ShadowDialog's latest dialog, so each assertion
 * reads the dialog that the step before it just opened. Two tests change the JVM default locale
 * and restore it in finally, because the default is shared by every later test in the same
 * process.
 */
package creek.kaishotech.org;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MemoAndDialogsTest extends AppTestBase {
    @Test
    public void memoRefusesBlankAndLongTextSearchesAndCopies() throws Exception {
        // Seeds two memos straight into the DAO. The one with the higher stamp, 1001 for "call the
        // bank", is listed first, which the wait below checks.
        onWorker(() -> {
            String[] texts = {"buy milk", "call the bank"};
            for (int i = 0; i < texts.length; i++) {
                DMemo memo = new DMemo();
                memo.uid = 1000 + i;
                memo.stamp = 1000 + i;
                memo.content = texts[i];
                db().dMemoDao().insert(memo);
            }
            return null;
        });
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomNavigationView) activity.findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_memo);
        idle();
        ListView list = currentFragment(activity).getView().findViewById(R.id.listView);
        // The list fills asynchronously, so the test polls the adapter column for up to ten
        // seconds instead of asserting at once.
        waitFor("memos", 10000, () -> column(list, "content").equals(List.of("call the bank", "buy milk")));
        // getMemo looks up by uid and returns the content text, here of the memo seeded with uid
        // 1000.
        assertEquals("buy milk", onWorker(() -> db().dMemoDao().getMemo(1000)));

        clickMenu(activity, R.id.action_insert);
        // A refused memo keeps the dialog open and writes the reason into MemoError instead of
        // closing.
        AlertDialog blank = okWith(R.id.MemoInput, "");
        assertTrue(blank.isShowing());
        assertEquals("Blank", ((TextView) blank.findViewById(R.id.MemoError)).getText().toString());
        AlertDialog tooLong = okWith(R.id.MemoInput, "m".repeat(170));
        assertTrue(tooLong.isShowing());
        // The size limit is counted in bytes against 221: 170 characters go over it, while the 100
        // below are accepted.
        assertTrue(((TextView) tooLong.findViewById(R.id.MemoError)).getText().toString().endsWith("bytes, more than 221"));
        // Neither refusal may queue anything for upload, and the accepted memo then queues exactly
        // one record.
        assertEquals(0, (int) onWorker(() -> db().uploadBufferDao().getSum()));
        okWith(R.id.MemoInput, "m".repeat(100));
        assertEquals(1, (int) onWorker(() -> db().uploadBufferDao().getSum()));

        clickMenu(activity, R.id.action_search);
        okWith(R.id.SearchInput, "milk");
        // Searching narrows the same list view to the matching memos, leaving only "buy milk".
        waitFor("search", 10000, () -> column(list, "content").equals(List.of("buy milk")));

        // Tapping a row opens a dialog whose positive button copies that memo's text to the system
        // clipboard.
        list.performItemClick(list, 0, 0);
        idle();
        AlertDialog copy = (AlertDialog) ShadowDialog.getLatestDialog();
        copy.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("buy milk", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void exchangeRateDialogListsEveryCurrencyAndKeepsBadNumbers() throws Exception {
        seedBooks(0, "");
        java.util.Locale before = java.util.Locale.getDefault();
        java.util.Locale.setDefault(java.util.Locale.GERMANY); // a comma as decimal separator
        // exchangeRates runs inside try so that the German locale is undone even when an assertion
        // fails.
        try {
            exchangeRates();
        } finally {
            java.util.Locale.setDefault(before);
        }
    }

    private void exchangeRates() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        clickMenu(activity, R.id.action_exchange_rate);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        LinearLayout rows = dialog.findViewById(R.id.layoutExchangeRate);
        // The dialog holds 14 rows; in row 1 the second child is the "1 JPY =" label.
        assertEquals(14, rows.getChildCount());
        assertEquals("1 JPY =", ((TextView) ((LinearLayout) rows.getChildAt(1)).getChildAt(1)).getText().toString());
        // Text that is not a number keeps the dialog open and queues nothing. "0.03", written with
        // a dot, is then accepted even under the German locale set by the caller.
        okWith(3, "cheap");
        assertTrue(dialog.isShowing());
        assertEquals(0, (int) onWorker(() -> db().uploadBufferDao().getSum()));
        okWith(3, "0.03");
        assertTrue(!dialog.isShowing());
        // The queued upload is an 8-byte frame header followed by the record. The test checks one
        // byte at offset 8 + 17 = 25, and the big-endian float at 8 + 34 + 3 * 8 + 4 = 70, which
        // must equal the typed 0.03 exactly.
        DUpload rates = onWorker(() -> db().uploadBufferDao().pickOneItem());
        assertEquals(0x84, rates.content[8 + 17] & 0xff);
        assertEquals(0.03f, java.nio.ByteBuffer.wrap(rates.content, 8 + 34 + 3 * 8 + 4, 4).getFloat(), 0f);
    }

    @Test
    public void welcomeHasEightPagesWithNextStartAndClose() {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        android.widget.Button next = welcome.findViewById(R.id.button_next);
        // Seven clicks on Next walk from page 1 to page 8, and each page before the last is still
        // labelled "Next". The pager is zero-based, so the eighth page is item 7.
        for (int page = 1; page < 8; page++) {
            assertEquals("Next", next.getText().toString());
            next.performClick();
            idle();
        }
        assertEquals(7, welcome.mViewPager.getCurrentItem());
        assertEquals("Start", next.getText().toString());
        // Any created fragment may hold the last page, so the search runs over all of them for the
        // one numbered "8/8" and titled "Sync".
        assertTrue(welcome.getSupportFragmentManager().getFragments().stream().anyMatch(f ->
                "8/8".equals(((TextView) f.getView().findViewById(R.id.welcome_number)).getText().toString())
                && "Sync".equals(((TextView) f.getView().findViewById(R.id.welcome_title)).getText().toString())));
        // On the last page the same button reads "Start", and clicking it finishes the activity.
        next.performClick();
        assertTrue(welcome.isFinishing());

        WelcomeActivity other = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // On a fresh activity, Prev on the first page also finishes it.
        other.findViewById(R.id.button_prev).performClick();
        assertTrue(other.isFinishing());
    }

    @Test
    public void helpLoadsThePageOfTheLocale() {
        java.util.Locale before = java.util.Locale.getDefault();
        // Each case gives the language, the country and the asset that the help WebView must load
        // for them. Chinese picks its page by country, CN or TW.
        String[][] cases = {{"en", "US", "help.html"}, {"ja", "JP", "help-jp.html"}, {"zh", "CN", "help-cn.html"},
                {"zh", "TW", "help-tw.html"}};
        try {
            for (String[] c : cases) {
                java.util.Locale.setDefault(new java.util.Locale(c[0], c[1]));
                HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
                android.webkit.WebView web = help.findViewById(R.id.helpWebView);
                // Robolectric's shadow records the last URL given to the WebView, and it must
                // point into the app's assets.
                assertEquals("file:///android_asset/" + c[2], shadowOf(web).getLastLoadedUrl());
            }
        } finally {
            java.util.Locale.setDefault(before);
        }
    }
}
