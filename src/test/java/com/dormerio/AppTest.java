package com.dormerio;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dormerio.util.NetworkManager;
import com.dormerio.util.SyncHelper;
import com.dormerio.util.Util;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part shared by the tests and the start: the server replacement, a fresh process for
 * each test, the main looper driven while replies arrive, screens drawn and read.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    @BeforeClass
    public static void startServer() {
        jdkTls();
        StubServer.start();
    }

    /**
     * Robolectric puts Conscrypt first among the security providers; the JDK's TLS (the server
     * replacement's, and the client's under this JVM) cannot work with its EC parameters.
     */
    static void jdkTls() {
        // Also run before each test; removing a provider that is absent does nothing.
        java.security.Security.removeProvider("Conscrypt");
    }

    /**
     * On a device Retrofit finds the Android platform and hands replies to the main thread; it
     * looks for it by the VM's name, which under Robolectric is the JVM's.
     */
    static void retrofitOnMainThread() throws Exception {
        String vm = System.getProperty("java.vm.name");
        System.setProperty("java.vm.name", "Dalvik");
        try {
            // Only the first initialization in a class loader reads the name; in that case a later
            // call does nothing.
            Class.forName("retrofit2.Platform", true, AppTest.class.getClassLoader());
        } finally {
            // Restored even if loading fails, so later code sees the JVM's own name.
            System.setProperty("java.vm.name", vm);
        }
    }

    /** A new process: the server's state from its seed and the app's statics at their start values. */
    @Before
    public void freshProcess() throws Exception {
        jdkTls();
        retrofitOnMainThread();
        StubServer.reset();
        // A private field, so it is set by reflection. All these statics would otherwise keep the
        // last test's values.
        setStatic(Util.class, "showSplash", true);
        Util.CATEGORY_ALREADY_SELECTED = false;
        Util.MAIN_PAGE_ANIMATION_FINISHED = false;
        SyncHelper.updateDialoge = false;
        SyncHelper.sync = false;
        setStatic(NetworkManager.class, "privateMessagesLoop", false);
        setStatic(NetworkManager.class, "getCategorisLoop", false);
    }

    static final String PHONE = "09120000001";

    /** Lets replies still on their way reach this test's app, not the next test's. */
    @After
    public void letRepliesArrive() throws Exception {
        // Stops once no new request has reached the server for 200 ms, or after 3 s in all.
        long end = System.currentTimeMillis() + 3000, quiet = System.currentTimeMillis();
        int seen = StubServer.requests().size();
        while (System.currentTimeMillis() - quiet < 200 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            // Runs posted work without moving the looper clock.
            idle(0);
            int now = StubServer.requests().size();
            if (now != seen) {
                seen = now;
                quiet = System.currentTimeMillis();
            }
        }
    }

    static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Runs what is due on the main looper, moving its clock by the given milliseconds. */
    static void idle(long millis) {
        // Delayed work that falls due within the span runs as well.
        shadowOf(Looper.getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS);
    }

    /** Lets replies from other threads reach the main looper until the condition holds. */
    static void waitUntil(Callable<Boolean> condition) throws Exception {
        // Fails with "timed out" after 20 s of wall time. The condition is checked before each
        // idle, so an exception it throws ends the wait.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Starts the activity the given one started last, as the system would. */
    static <T extends Activity> T startNext(Activity from, Class<T> type) {
        // getNextStartedActivity consumes the intent; a second call returns the one after it, or
        // null.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertTrue("no activity started", next != null);
        assertTrue(next.getComponent().getClassName(), next.getComponent().getClassName().equals(type.getName()));
        return Robolectric.buildActivity(type, next).setup().get();
    }

    /** The launcher start: MainActivity past its 3 s splash; on first run through the intro. */
    static MainActivity launch() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle(3000);
        MainActivity main = controller.get();
        // On first run MainActivity finishes itself and starts the intro, and finishing the intro
        // starts MainActivity again.
        if (main.isFinishing()) {
            IntroActivity intro = startNext(main, IntroActivity.class);
            intro.finish();
            main = startNext(intro, MainActivity.class);
        }
        waitForHome(main);
        return main;
    }

    /** Waits until home's load has ended: the page set, or the retry button shown. */
    static void waitForHome(final MainActivity home) throws Exception {
        // Either the loading box has gone, or the retry button shows that the load failed.
        waitUntil(() -> home.findViewById(R.id.loadingBox).getVisibility() != View.VISIBLE
                || home.findViewById(R.id.loadingButton).getVisibility() == View.VISIBLE);
    }

    /** Signs in through the app's login call, as a returning user has done before. */
    static void signIn(String phone, String password) throws Exception {
        final String[] done = {null};
        NetworkManager.signIn(app(), phone, password, new NetworkManager.OnSignin() {
            @Override
            public void onSuccess(String sessionId) {
                done[0] = "ok";
            }

            @Override
            public void onError(String error) {
                done[0] = "error " + error;
            }
        });
        waitUntil(() -> done[0] != null);
        assertEquals("ok", done[0]);
    }

    /** Waits until the sync a signed-in start began has stored the server's revision. */
    static void synced() throws Exception {
        // Compares against PHONE's revision only, so it fits tests signed in as PHONE.
        waitUntil(() -> SyncHelper.getRevId(app()) == StubServer.user(PHONE).rev);
    }

    /** The text of a view as the user sees it; null while it is hidden. */
    static String text(Activity activity, int id) {
        View view = activity.findViewById(id);
        // Throws ClassCastException if the view is visible but not a TextView.
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    static void assertBrowser(Intent intent, String url) {
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(url, intent.getDataString());
    }

    /** The visible text of a view tree, one line per text view. */
    static String visibleText(View view) {
        StringBuilder text = new StringBuilder();
        collectText(view, text);
        return text.toString();
    }

    private static void collectText(View view, StringBuilder text) {
        // A hidden group skips its whole subtree, even children that are themselves visible.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectText(group.getChildAt(i), text);
            }
        }
    }

    /** Copies the activity's window, as the screen shows it, to target/screens/name.png (native graphics only). */
    static void shot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // At least 1 by 1, since createBitmap refuses a zero size for a window not yet laid out.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        android.view.PixelCopy.request(activity.getWindow(), bitmap, result -> { },
                new android.os.Handler(Looper.getMainLooper()));
        // The copy reports back through the main-looper handler; idling lets it finish before the
        // bitmap is written.
        idle(0);
        // The "shots" system property overrides the folder.
        File dir = new File(System.getProperty("shots", "target/screens"));
        dir.mkdirs();
        FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"));
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }

    /** The instrumentation that drives the activities' lives, as the system's does. */
    static android.app.Instrumentation instrumentation() {
        return ((android.app.ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation();
    }

    static android.content.Context app() {
        return RuntimeEnvironment.getApplication();
    }
}
