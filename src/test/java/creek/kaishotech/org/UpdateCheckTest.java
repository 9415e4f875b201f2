/*
 * Overrides nodeVersion to 99 and starts MainActivity and the service. It waits until MyPref holds
 * LastVersion 99, checks that LastInfo is "bug fixes\n", then starts a second MainActivity and
 * expects the latest alert dialog to be titled "New Version Found".
 */
package creek.kaishotech.org;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest extends SyncTestBase {
    @Override
    protected int nodeVersion() {
        return 99;
    }

    @Test
    public void newerVersionOnNodeShowsDialogOnNextStart() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        startService();
        waitFor("version stored", 20000, () -> MyPref.get(app, "LastVersion", 0) == 99);
        assertEquals("bug fixes\n", MyPref.get(app, "LastInfo", ""));

        // The dialog is checked on this second start, which runs after the version was stored.
        Robolectric.buildActivity(MainActivity.class).setup();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("New Version Found", shadowOf(dialog).getTitle().toString());
    }
}
