/*
 * Drives the category and chart tabs of MainActivity under Robolectric, using books written by
 * PuffService's own transfer code. The screens load in the background, so each check waits on list
 * columns or pie arrays before asserting. Amounts are in hundredths: LUNCH's 1234 shows as 12.34
 * USD from Cash to Food, SALARY adds 5,000.00 USD to Cash, and CARD carries 200.00 JPY.
 */
package creek.kaishotech.org;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.michaldrabik.tapbarmenulib.TapBarMenu;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CategoryChartScreensTest extends AppTestBase {
    private static final int[] LUNCH = {10000, 40000, 90000, 1234};
    private static final int[] SALARY = {40000, 20000, 90000, 500000};
    private static final int[] CARD = {10001, 30000, 90001, 20000};

    /**
     * Builds a new activity and switches to the tab, idling so its fragment view exists before it
     * is returned.
     */
    private View open(int tab) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomNavigationView) activity.findViewById(R.id.nav_view)).setSelectedItemId(tab);
        idle();
        return currentFragment(activity).getView();
    }

    @Test
    public void tapBarTypesAndAllListNamesWithBalancesAndPie() throws Exception {
        // The books are dated an hour ago so they fall inside the current period the screen loads.
        seedBooks(System.currentTimeMillis() - 3600000, "x", LUNCH, SALARY, CARD);
        View root = open(R.id.navigation_category);
        ListView list = root.findViewById(R.id.listView);
        PieView pie = root.findViewById(R.id.PieView);
        waitFor("savings", 10000, () -> column(list, "name").equals(List.of("Cash")));
        // Cash holds 5,000.00 from SALARY minus 12.34 from LUNCH, which gives 4,987.66.
        assertEquals(List.of("4,987.66USD"), column(list, "info"));

        TapBarMenu bar = root.findViewById(R.id.tapBarMenu);
        int[] taps = {R.id.tap_cost, R.id.tap_debit, R.id.tap_income, R.id.tap_exchange};
        String[] first = {"Food", "Credit card", "Salary", "Exchange"};
        // The exchange type shows no amount on its first row.
        String[] info = {"12.34USD", "-200.00JPY", "-5,000.00USD", ""};
        for (int i = 0; i < taps.length; i++) {
            bar.performClick();
            assertTrue(bar.isOpened());
            assertEquals(View.VISIBLE, root.findViewById(taps[i]).getVisibility());
            root.findViewById(taps[i]).performClick();
            // A local copy lets the lambda capture the name for this pass of the loop.
            String name = first[i];
            waitFor(name, 10000, () -> !column(list, "name").isEmpty() && column(list, "name").get(0).equals(name));
            assertEquals(info[i], column(list, "info").get(0));
        }

        bar.performClick();
        root.findViewById(R.id.tap_cost).performClick();
        // The waited state is a cost pie with two values and eight info rows in the list.
        waitFor("cost pie", 10000, () -> pie.valueArray.length == 2 && column(list, "info").size() == 8);
        assertEquals("200.00JPY", column(list, "info").get(1));

        MainActivity activity = (MainActivity) root.getContext();
        clickMenu(activity, R.id.action_all);
        waitFor("all names", 10000, () -> column(list, "name").size() == 12);
        waitFor("all pie", 10000, () -> pie.valueArray.length == 5);
        // Cash's 4,987.66 is labelled in abbreviated form, as 5.0K.
        assertEquals("5.0K Cash", pie.nameArray[4]);
    }

    @Test
    public void rowTapFlipsPayableAndTotalsShowWhenUnlocked() throws Exception {
        seedBooks(System.currentTimeMillis() - 3600000, "x", LUNCH, SALARY);
        // Unlocking for ten minutes makes the summary totals appear.
        GlobeFunc.unlock_expire_time = System.currentTimeMillis() + 600000;
        View root = open(R.id.navigation_category);
        ListView list = root.findViewById(R.id.listView);
        PieView pie = root.findViewById(R.id.PieView);
        TextView summary = root.findViewById(R.id.SummaryContent);
        waitFor("savings pie", 10000, () -> pie.valueArray.length == 1 && pie.valueArray[0] > 0);
        assertEquals("Total 4,987.66USD\nConverted total 4,987.66XXX", summary.getText().toString());

        // Tapping the first data row flips the pie; the new state shows startTime 1 and a zero
        // first value.
        list.performItemClick(list, 1, 1);
        waitFor("payable pie", 10000, () -> pie.startTime == 1 && pie.valueArray[0] == 0);
    }

    @Test
    public void loadStillRunningWhenTheScreenIsLeftEnds() throws Exception {
        View root = open(R.id.navigation_category);
        MainActivity activity = (MainActivity) root.getContext();
        CategoryFragment category = (CategoryFragment) currentFragment(activity);
        // The load is created while the fragment is attached and then run after it has been
        // detached; the test passes if run returns without throwing.
        CategoryFragment.SqlThread load = category.new SqlThread();
        ((BottomNavigationView) activity.findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_chart);
        idle();
        assertFalse(category.isAdded());
        GlobeFunc.unlock_expire_time = System.currentTimeMillis() + 600000;
        onWorker(() -> {
            load.run();
            return null;
        });
    }

    @Test
    public void chartRowPerYearAndTappedYearPieFlips() throws Exception {
        // One LUNCH lands 30 days before the start of this year and one LUNCH plus SALARY an hour
        // after it, which gives one row per year.
        long thisYear = GlobeFunc.getStartOfYear(System.currentTimeMillis());
        seedBooks(thisYear - 30L * 86400000, "old", LUNCH);
        seedBooks(thisYear + 3600000, "new", LUNCH, SALARY);
        GlobeFunc.unlock_expire_time = System.currentTimeMillis() + 600000;
        View root = open(R.id.navigation_chart);
        ListView list = root.findViewById(R.id.listView);
        PieView pie = root.findViewById(R.id.PieView);
        waitFor("two years", 10000, () -> column(list, "month").size() == 2);
        String year = new java.text.SimpleDateFormat("yyyy").format(new java.util.Date(thisYear));
        // Row 0 is this year, so years are listed newest first.
        assertEquals(year, column(list, "month").get(0));
        assertEquals(List.of("12.34", "12.34"), column(list, "monthCosts"));
        // This year holds the 5,000.00 SALARY and last year holds no income.
        assertEquals(List.of("5,000.00", "0.00"), column(list, "monthIncomes"));
        assertEquals("0.50\n+0.50", column(list, "assets3").get(0));
        // The row view is built directly from the adapter to check its progress bar and the
        // visibility of assets4.
        View row = list.getAdapter().getView(1, null, list);
        assertEquals(1000, ((ProgressBar) row.findViewById(R.id.progress_incomes)).getProgress());
        assertEquals(View.VISIBLE, row.findViewById(R.id.assets4).getVisibility());
        // By default the pie shows the expenses of the newest year, a single Food slice.
        waitFor("expense pie", 10000, () -> pie.nameArray.length == 1 && pie.nameArray[0].endsWith("Food"));

        // Each tap on the same row toggles the pie between incomes and expenses.
        list.performItemClick(list, 1, 1);
        waitFor("income pie", 10000, () -> pie.nameArray.length == 1 && pie.nameArray[0].endsWith("Salary"));
        list.performItemClick(list, 1, 1);
        waitFor("expense again", 10000, () -> pie.nameArray.length == 1 && pie.nameArray[0].endsWith("Food"));
        // Selecting the other year moves the pie to end at the start of this year, and the pie
        // then holds only last year's 1234.
        list.performItemClick(list, 2, 2);
        waitFor("last year", 10000, () -> pie.endTime == thisYear);
        assertArrayEquals(new double[]{1234}, pie.valueArray, 0.001);
    }
}
