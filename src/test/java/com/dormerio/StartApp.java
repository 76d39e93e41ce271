package com.dormerio;

import android.app.Activity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (README: mvn test -Dtest=StartApp): the server replacement, then the manifest's
 * launcher activity with HaamimApplication, past the splash and the first-run intro to home,
 * saving a PNG of each screen under target/screens and printing its visible text.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTest {

    @Test
    public void start() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        show(controller.get(), "1-splash");
        // The splash moves on by itself after a delay; three seconds of idle time is enough for it
        // to have started the intro.
        idle(3000);
        IntroActivity intro = startNext(controller.get(), IntroActivity.class);
        show(intro, "2-intro");
        intro.finish();
        MainActivity home = startNext(intro, MainActivity.class);
        waitForHome(home);
        // One more idle second after the load so that the home lists are laid out before the
        // screenshot.
        idle(1000);
        show(home, "3-home");
    }

    private static void show(Activity activity, String name) throws Exception {
        shot(activity, name);
        System.out.println("== " + name + " (" + activity.getClass().getSimpleName() + ")\n"
                + visibleText(activity.getWindow().getDecorView()));
    }
}
