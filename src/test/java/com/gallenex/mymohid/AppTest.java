/*
 * Shared base for Robolectric tests that drive the app the way the system would: alarms go as
 * broadcasts to the AlarmReceiver component, and pushes go as RECEIVE broadcasts whose started
 * service is then run by hand. Before each test it clears sticky EventBus events and the
 * UpdateHelper singleton, starts PortalStub on a free loopback port serving the test's temporary
 * folder, and points the "portal_url" setting at it. After each test the server stops. Subclasses
 * read results through shown(), shownText() and sticky().
 */
package com.gallenex.mymohid;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.gallenex.mymohid.FCM.FCMEvent;
import com.gallenex.mymohid.FCM.FCMMsgListenerService;
import com.gallenex.mymohid.Utils.AlarmReceiver;
import com.sun.net.httpserver.HttpServer;

import de.greenrobot.event.EventBus;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import stubs.PortalStub;

/**
 * Runs the app's receiver and service as the system starts them, in a new process each test,
 * with the portal stand-in serving a temporary folder.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected final Application app = RuntimeEnvironment.getApplication();
    protected final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    protected final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    protected HttpServer portal;

    @Before
    public void newProcess() throws Exception {
        // Sticky events outlive a test in the default bus, so without this sticky() could return
        // the previous test's event.
        EventBus.getDefault().removeAllStickyEvents();
        // getInstance keeps the first helper it builds, along with its cached salatList, so the
        // static field is reset by reflection to keep one test's salat list from leaking into the
        // next.
        Field instance = UpdateHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // Port 0 lets the OS pick a free port, and the port actually bound is read back from
        // getAddress() for the setting.
        portal = PortalStub.start(folder.getRoot(), 0);
        prefs.edit().putString("portal_url", "http://127.0.0.1:" + portal.getAddress().getPort()).apply();
    }

    @After
    public void stopPortal() {
        portal.stop(0);
    }

    /** An alarm to the manifest's AlarmReceiver; a null type is left out. */
    protected void alarm(Integer type, int salatIdx, String title, String time) {
        Intent intent = new Intent().setComponent(new ComponentName(app, AlarmReceiver.class))
                .putExtra("SALAT_IDX", salatIdx).putExtra("SALAT_TITLE", title).putExtra("SALAT_TIME", time);
        if (type != null) {
            intent.putExtra("ALARM_TYPE", type);
        }
        app.sendBroadcast(intent);
        // Idling the main looper runs the receiver's onReceive before this method returns, so
        // callers can assert right away.
        shadowOf(getMainLooper()).idle();
    }

    /** A push as the device delivers it, to the library's receiver, which starts the service. */
    protected void push(String message, String title, String body) throws Exception {
        Intent receive = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
                .putExtra("from", "portal").putExtra("message", message);
        // Only a push with a title gets the gcm.notification keys and the gcm.n.e flag; a null
        // title sends the message extra alone.
        if (title != null) {
            receive.putExtra("gcm.notification.title", title).putExtra("gcm.notification.body", body).putExtra("gcm.n.e", "1");
        }
        app.sendBroadcast(receive);
        final Intent[] started = new Intent[1];
        // Polls, idling the looper on each round, until the library's receiver has asked to start
        // a service. Robolectric only records that start, so the recorded intent is then given to
        // a service built and started by hand.
        waitFor(() -> {
            shadowOf(getMainLooper()).idle();
            return (started[0] = shadowOf(app).getNextStartedService()) != null;
        });
        ServiceController<FCMMsgListenerService> service = Robolectric.buildService(FCMMsgListenerService.class, started[0]);
        service.create().startCommand(0, 1);
        // The service finishes its work off the main thread, and the wait ends once it has called
        // stopSelf.
        waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
    }

    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        // Checks every 20 ms for up to 10 seconds; once the deadline passes with the condition
        // still false, the assertion fails the test with "timed out".
        for (long end = System.currentTimeMillis() + 10000; !condition.call(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
        }
    }

    protected Notification shown() {
        // Reads the notification with id 0, or null when nothing is posted under that id.
        return shadowOf(notifications).getNotification(0);
    }

    protected String shownText() {
        return shown().extras.getString(Notification.EXTRA_TEXT);
    }

    protected FCMEvent sticky() {
        return EventBus.getDefault().getStickyEvent(FCMEvent.class);
    }
}
