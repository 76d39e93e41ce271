/*
 * Drives the app under Robolectric and checks the start sequence and the home screen's data load.
 * One test walks from splash to intro to home, passing each next activity along with startNext.
 * Others launch home directly, compare what DBManager holds with the server's lessons and levels,
 * make one request fail to exercise the retry button, and test CustomProgress on its own.
 */
package com.dormerio;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.dormerio.custom.CustomProgress;
import com.dormerio.structure.Course;
import com.dormerio.structure.Level;
import com.dormerio.util.DBManager;
import com.dormerio.util.Tools;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.StubServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The start (splash, intro, home) and the home screen's load of lessons and levels. */
public class StartTest extends AppTest {

    @Test
    public void startShowsSplashThenIntroThenHome() throws Exception {
        MainActivity splash = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(visibleText(splash.getWindow().getDecorView()).contains("آموزش نماز و قرائت صحیح"));
        // The splash is expected to finish itself within 3000 ms of idling, before the intro is
        // picked up.
        idle(3000);
        assertTrue(splash.isFinishing());
        IntroActivity intro = startNext(splash, IntroActivity.class);
        ViewPager slides = (ViewPager) intro.findViewById(R.id.pager);
        // Jumps to the third slide without animation, the only slide where the enter button is
        // expected to be visible.
        slides.setCurrentItem(2, false);
        idle(0);
        View enter = null;
        // The pager holds several slide views, each with an enterApp view, and the loop keeps the
        // visible one (the last, if several were visible).
        for (int i = 0; i < slides.getChildCount(); i++) {
            View candidate = slides.getChildAt(i).findViewById(R.id.enterApp);
            if (candidate.getVisibility() == View.VISIBLE) enter = candidate;
        }
        enter.performClick();
        assertTrue(intro.isFinishing());
        final MainActivity home = startNext(intro, MainActivity.class);
        assertTrue(home.findViewById(R.id.drawer_layout) != null);
        waitUntil(() -> home.findViewById(R.id.loadingBox).getVisibility() == View.GONE);
    }

    @Test
    public void homeShowsLessonsAndLevelsOfTheServer() throws Exception {
        MainActivity home = launch();
        assertEquals(View.GONE, home.findViewById(R.id.loadingBox).getVisibility());
        // Two pages, each bar with three steps, to match the server's three lessons and three
        // levels.
        assertEquals("[3, 3]", progressTotals(home).toString());
        List<String> titles = new ArrayList<>();
        for (Course course : DBManager.getCourses()) titles.add(course.title);
        for (Level level : DBManager.getLevels()) titles.add(level.title);
        assertEquals("[درس اول: اذان و اقامه, درس دوم: سوره حمد, درس سوم: رکوع و سجود, "
                + "سطح اول: تکبیرة الاحرام, سطح دوم: سوره حمد, سطح سوم: ذکر رکوع]", titles.toString());

        // The setLevels call with levels 1 and 4 must leave four levels: the three already saved
        // stay and id 1 is not added twice, so 3 + 1 = 4.
        Level fourth = Tools.getGson().fromJson("{\"id\":4,\"category_id\":27,\"phrases\":[]}", Level.class);
        DBManager.setLevels(Arrays.asList(DBManager.getLevel(1), fourth));
        assertEquals(4, DBManager.getLevels().size());
    }

    @Test
    public void failedLoadShowsRetryWhichLoads() throws Exception {
        // The test relies on this making the first levels request fail, so home shows the retry
        // button and the connection-error toast.
        StubServer.failNext("/api/v2/category/27/level", 1);
        MainActivity home = launch();
        View retry = home.findViewById(R.id.loadingButton);
        assertEquals(View.VISIBLE, retry.getVisibility());
        assertEquals("خطا در اتصال به اینترنت", ShadowToast.getTextOfLatestToast());
        retry.performClick();
        waitUntil(() -> DBManager.getLevels().size() == 3 && home.findViewById(R.id.loadingBox).getVisibility() == View.GONE);
        assertEquals("[3, 3]", progressTotals(home).toString());
    }

    @Test
    public void retryAfterAFailedLessonLoadWaitsForTheLessons() throws Exception {
        // Only the lessons request fails while the levels arrive, so after the retry click the
        // loading box must stay up until the lessons also load.
        StubServer.failNext("/api/v2/course/25/lesson", 1);
        MainActivity home = launch();
        waitUntil(() -> DBManager.getLevels().size() == 3);
        home.findViewById(R.id.loadingButton).performClick();
        assertEquals(View.VISIBLE, home.findViewById(R.id.loadingBox).getVisibility());
        waitForHome(home);
        assertEquals("[3, 3]", progressTotals(home).toString());
    }

    @Test
    public void progressBarWithoutAStepStartsAfterThePassedOnes() {
        CustomProgress bar = new CustomProgress(app());
        int[] reported = new int[2];
        bar.setCallback((total, current) -> {
            reported[0] = total;
            reported[1] = current;
        });
        // Three entries give a total of 3, and with step -1 the current position falls after the
        // two passed entries, at 2.
        bar.set(new int[]{1, 1, 0}, -1);
        assertArrayEquals(new int[]{3, 2}, reported);
    }

    /** The number of steps of each page's progress bar (lessons page, levels page). */
    private static List<Integer> progressTotals(MainActivity home) {
        idle(0);
        ViewGroup pager = (ViewGroup) home.findViewById(R.id.pager);
        List<Integer> totals = new ArrayList<>();
        for (int i = 0; i < pager.getChildCount(); i++) {
            View bar = pager.getChildAt(i).findViewById(R.id.progressBar);
            // Pages without a progress bar are skipped, so the list holds one total for each page
            // that has a bar.
            if (bar != null) totals.add(((CustomProgress) bar).total);
        }
        return totals;
    }
}
