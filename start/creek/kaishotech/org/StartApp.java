/*
 * Probes port 8448 to decide whether to start a CreekNode of its own. It writes the hosts pref and
 * builds the activity, then builds PuffService by hand from the service intent that the activity
 * recorded. It polls the toolbar subtitle as the sign of the first sync, then prints the views and
 * draws the decor view into a bitmap. At the end it destroys the service, and it stops the node
 * only if this test created it.
 */
package creek.kaishotech.org;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import creeknode.CreekNode;

import java.io.File;
import java.io.FileOutputStream;
import java.net.Socket;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as a device would (mvn -B -Pstart test): a node on 127.0.0.1:8448 (the one running,
 * or a stand-in started here), the hosts setting pointed at it, MainActivity, then PuffService as
 * MainActivity asks for it. After the first sync it prints the main screen and saves
 * target/main-screen.png. It asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h800dp")
public class StartApp {
    @Test
    public void start() throws Exception {
        CreekNode node = null;
        try (Socket probe = new Socket("127.0.0.1", 8448)) {
            System.out.println("using the node running on 127.0.0.1:8448");
        } catch (Exception e) {
            // The constructor binds both 8448 and 8080 and throws IOException out of the test if
            // either bind fails.
            node = new CreekNode(1, "");
            System.out.println("started the node stand-in on 127.0.0.1:8448");
        }
        // The pref is written before the activity is built, so it is in place when setup() runs.
        MyPref.put(RuntimeEnvironment.getApplication(), "hosts_input", "127.0.0.1:8448");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Robolectric records startService calls without running them, so the intent is taken here
        // and the service is created and started from it.
        Intent asked = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        ServiceController<PuffService> service = Robolectric.buildService(PuffService.class, asked).create().startCommand(0, 1);

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // The loop runs at most 300 rounds of idle plus 100 ms of sleep, about 30 s, and stops
        // early once the subtitle is set. If it never is set, the loop just ends and null is
        // printed.
        for (int i = 0; i < 300 && toolbar.getSubtitle() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        // This gives later work 1.5 s more, then runs whatever it posted to the main looper.
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("title:    " + toolbar.getTitle());
        System.out.println("subtitle: " + toolbar.getSubtitle());
        System.out.println("warning:  " + ((TextView) activity.findViewById(R.id.warning)).getText());
        Menu items = ((BottomNavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        StringBuilder bottom = new StringBuilder();
        for (int i = 0; i < items.size(); i++) {
            bottom.append(i == 0 ? "" : " | ").append(items.getItem(i).getTitle());
        }
        System.out.println("bottom:   " + bottom);
        ListView list = activity.findViewById(R.id.listView);
        // The loop starts at 1 and skips adapter item 0.
        for (int i = 1; i < list.getAdapter().getCount(); i++) {
            HashMap<?, ?> row = (HashMap<?, ?>) list.getAdapter().getItem(i);
            System.out.println("row:      " + row.get("LogTime") + "  " + row.get("LogSrcName") + " " + row.get("LogSrcBalance")
                    + " -> " + row.get("LogDstName") + " " + row.get("LogDstBalance") + "  " + row.get("LogAmount") + " "
                    + row.get("LogCurrencyString") + "  " + row.get("LogDescription"));
        }
        System.out.println("summary:  " + ((TextView) activity.findViewById(R.id.SummaryContent)).getText());

        View screen = activity.getWindow().getDecorView();
        // The decor view size comes from the w411dp-h800dp qualifiers, and native graphics mode
        // makes draw produce real pixels.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        // The path is relative to the working directory; if target/ does not exist,
        // FileOutputStream throws.
        File png = new File("target/main-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value 100 has no effect.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png.getAbsolutePath());
        service.destroy();
        // node is non-null only when this test started it, so a node that was already running is
        // left alone.
        if (node != null) {
            node.stop();
        }
    }
}
