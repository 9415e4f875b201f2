/*
 * Before each test, gives sync tests a new node and a hosts entry; after it, stops the service and
 * then the node. startService and stopService share the service field, which is null whenever no
 * run is active. stopService waits for the service's private task counter to fall to zero, so a
 * later step does not race with threads that are still closing. Subclasses can override
 * nodeVersion to start the node with another version.
 */
package creek.kaishotech.org;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import creeknode.CreekNode;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

/** A node stand-in on 127.0.0.1:8448 per test, and PuffService run as MainActivity asks for it. */
public abstract class SyncTestBase extends AppTestBase {
    protected CreekNode node;
    protected ServiceController<PuffService> service;

    protected int nodeVersion() {
        return 1;
    }

    @Before
    public void startNode() throws Exception {
        // nodeVersion is read here, so an override takes effect for every test of the subclass.
        node = new CreekNode(nodeVersion(), "bug fixes");
        MyPref.put(app, "hosts_input", "127.0.0.1:8448");
    }

    @After
    public void stopNode() throws Exception {
        stopService();
        node.stop();
    }

    /** Runs the service with the intent that the app last started (or a working one). */
    protected void startService() {
        // getNextStartedService consumes the intent, so two calls in a row do not reuse it.
        Intent intent = shadowOf(app).getNextStartedService();
        if (intent == null) {
            intent = new Intent(app, PuffService.class).putExtra("working", true);
        }
        service = Robolectric.buildService(PuffService.class, intent).create().startCommand(0, 1);
    }

    protected void stopService() throws Exception {
        if (service == null) {
            return;
        }
        PuffService puff = service.get();
        // The controller is cleared before the wait, so serviceRunning reports false from here on.
        service.destroy();
        service = null;
        Field count = PuffService.class.getDeclaredField("taskCount");
        count.setAccessible(true);
        // Waits at most 15 seconds, in 100 ms steps, and returns without error if tasks are still
        // counted.
        long end = System.currentTimeMillis() + 15000;
        while ((int) count.get(puff) > 0 && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
    }

    protected boolean serviceRunning() throws Exception {
        Field running = PuffService.class.getDeclaredField("running");
        running.setAccessible(true);
        // No controller means not running, and the field is not read.
        return service != null && (boolean) running.get(service.get());
    }

    protected int uploads() throws Exception {
        return onWorker(() -> db().uploadBufferDao().getSum());
    }

    protected void waitForUploadsSent() throws Exception {
        waitFor("uploads acknowledged", 20000, () -> {
            try {
                return uploads() == 0;
            } catch (Exception e) {
                // waitFor's condition cannot throw checked exceptions, so a failed count is
                // rethrown unchecked.
                throw new IllegalStateException(e);
            }
        });
    }

}
