/*
 * Covers the home screen's first-run tour, which is made of ShowcaseView overlays, along with the
 * pager's timed hints and the update dialog. tour() searches the window's decor view depth-first
 * with find(), and button() takes the overlay's first Button child. restart() builds a fresh
 * MainActivity over the data stored by earlier launches, standing in for a later start of the app.
 */
package com.dormerio;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.VideoView;

import com.dormerio.util.DBManager;
import com.dormerio.util.SyncHelper;
import com.github.amlcurran.showcaseview.ShowcaseView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HomeTourTest extends AppTest {

    private static ShowcaseView tour(Activity activity) {
        return find(activity.getWindow().getDecorView());
    }

    private static ShowcaseView find(View view) {
        // Only a ShowcaseView that is still showing counts, so dismissed overlays left in the tree
        // are skipped. The search returns null when none is showing.
        if (view instanceof ShowcaseView && ((ShowcaseView) view).isShowing()) return (ShowcaseView) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ShowcaseView found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        return null;
    }

    /**
     * Takes the first Button child of the overlay; an overlay without one fails the test.
     */
    private static Button button(ShowcaseView tour) {
        for (int i = 0; i < tour.getChildCount(); i++)
            if (tour.getChildAt(i) instanceof Button) return (Button) tour.getChildAt(i);
        throw new AssertionError("no tour button");
    }

    /** A later start of the app: the home screen again in a new process. */
    private static MainActivity restart() {
        // The static flag set by the earlier launch would otherwise carry into this start, so it
        // is reset before the rebuild.
        SyncHelper.updateDialoge = false;
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void tourShowsOnceStepsThroughItsItemsAndItsButtonPlaysTheHelpClip() throws Exception {
        MainActivity home = launch();
        // The first launch shows the tour and no update dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        Button watch = button(tour(home));
        assertEquals("اکنون مشاهده می‌کنم", watch.getText().toString());
        watch.performClick();
        VideoActivity video = startNext(home, VideoActivity.class);
        assertEquals("file:///android_asset/Intro.mp4",
                shadowOf((VideoView) video.findViewById(R.id.videoView)).getVideoURIString());
        // Opening the asset fails with an exception if Intro.mp4 is not packaged. The stream is
        // closed at once.
        app().getAssets().open("Intro.mp4").close();
        idle(1000);
        int steps = 0;
        // The loop is capped at 10 steps, so a tour that never ends fails at the count check
        // instead of looping forever. Each OK click is followed by a 1000 ms idle so the next item
        // can appear.
        for (ShowcaseView step; (step = tour(home)) != null && steps < 10; steps++) {
            assertEquals(home.getString(R.string.show_case_ok), button(step).getText().toString());
            button(step).performClick();
            idle(1000);
        }
        assertEquals(6, steps);
        // Stepping through the tour starts no activity, and a restart shows no tour, so it appears
        // only once.
        assertNull(shadowOf(home).getNextStartedActivity());
        assertNull(tour(restart()));
    }

    @Test
    public void pageHintsStopWhenTheHomeScreenIsClosed() throws Exception {
        MainActivity home = launch();
        Object pages = ((ViewPager) home.findViewById(R.id.pager)).getAdapter();
        // handler and runnable are private fields of the pager adapter, read by reflection. The
        // hint runnable is queued while the home screen lives and no longer queued 2000 ms after
        // onDestroy.
        Handler handler = ReflectionHelpers.getField(pages, "handler");
        Runnable hints = ReflectionHelpers.getField(pages, "runnable");
        assertTrue(handler.hasCallbacks(hints));
        instrumentation().callActivityOnDestroy(home);
        idle(2000);
        assertFalse(handler.hasCallbacks(hints));
    }

    @Test
    public void aStoredVersionAbove1000ShowsTheUpdateDialog() throws Exception {
        launch();
        // 1000 shows no dialog and 1001 does, so only a stored version strictly above 1000
        // triggers the update prompt.
        DBManager.setLastAvailableVersion(app(), 1000);
        restart();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        DBManager.setLastAvailableVersion(app(), 1001);
        MainActivity home = restart();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.download).performClick();
        Intent page = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("https://lessons-portal.example/page/namazbehtarkhatam", page.getDataString());
        assertFalse(dialog.isShowing());

        // The dialog is shown again after its download button was used, so choosing download does
        // not stop the prompt. The later button only dismisses it and starts nothing.
        home = restart();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.later).performClick();
        assertFalse(dialog.isShowing());
        assertNull(shadowOf(home).getNextStartedActivity());
    }
}
