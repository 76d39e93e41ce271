/*
 * Checks the category chooser's two tabs against the stub server. The first tab lists every
 * category and opens the chosen one's home. The second lists the signed-in user's own categories
 * with their progress, or offers a login to a guest. Page 0 is taken as the all tab and page 1 as
 * the mine tab, read as the ViewPager's children in order. The list helper polls until the
 * RecyclerView holds the expected number of rows, since rows arrive from network replies.
 */
package com.dormerio;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.dormerio.adapter.CategoryMyItemAdapter;
import com.dormerio.structure.MyCategory;
import com.dormerio.util.DBManager;
import com.dormerio.util.NetworkManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CategoriesTest extends AppTest {

    private static View page(CategoriesActivity chooser, int position) {
        return ((ViewPager) chooser.findViewById(R.id.pager)).getChildAt(position);
    }

    private static RecyclerView list(CategoriesActivity chooser, int position, int rows) throws Exception {
        RecyclerView list = page(chooser, position).findViewById(R.id.recycler);
        waitUntil(() -> list.getChildCount() == rows);
        return list;
    }

    private static String title(View row) {
        return ((TextView) row.findViewById(R.id.title)).getText().toString();
    }

    @Test
    public void allTabListsTheServersCategoriesAndChoosingOneOpensItsHome() throws Exception {
        // With the intro flag set, the MainActivity built from the chooser's intent stays open
        // instead of finishing into the intro.
        DBManager.setIntro(app());
        CategoriesActivity chooser = Robolectric.buildActivity(CategoriesActivity.class).setup().get();
        RecyclerView all = list(chooser, 0, 3);
        assertEquals("نماز بهتر", title(all.getChildAt(0)));
        assertEquals("روخوانی قرآن", title(all.getChildAt(1)));
        assertEquals("تجوید", title(all.getChildAt(2)));

        // The next request for category 29's courses fails once. So the first click on the third
        // row only shows the error toast and starts nothing, and the second click succeeds.
        StubServer.failNext("/api/v2/category/29/course", 1);
        all.getChildAt(2).findViewById(R.id.mainView).performClick();
        waitUntil(() -> chooser.getString(R.string.error).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(chooser).getNextStartedActivity());
        all.getChildAt(2).findViewById(R.id.mainView).performClick();
        waitUntil(() -> shadowOf(chooser).peekNextStartedActivity() != null);
        Intent open = shadowOf(chooser).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        MainActivity home = Robolectric.buildActivity(MainActivity.class, open).setup().get();
        // Moves the looper past the 3 s splash before waiting for the home's load to end.
        idle(3000);
        waitUntil(() -> home.findViewById(R.id.loadingBox).getVisibility() != View.VISIBLE);
        // The home has loaded the levels of the chosen category 29 and the lessons of its course
        // 30.
        assertTrue(StubServer.requests().contains("GET learning-portal.example/api/v2/category/29/level"));
        assertTrue(StubServer.requests().contains("GET learning-portal.example/api/v2/course/30/lesson"));
    }

    @Test
    public void mineTabAsksAGuestToLogIn() throws Exception {
        CategoriesActivity chooser = Robolectric.buildActivity(CategoriesActivity.class).setup().get();
        TextView login = page(chooser, 1).findViewById(R.id.loadingButton);
        assertEquals(View.VISIBLE, login.getVisibility());
        assertEquals("ورود به حساب کاربری", login.getText().toString());
        login.performClick();
        // The login button opens UserActivity in mode 34354 and finishes the chooser.
        assertEquals(34354, startNext(chooser, UserActivity.class).getIntent().getIntExtra("mode", -1));
        assertTrue(chooser.isFinishing());
    }

    @Test
    public void mineTabListsASignedInUsersCategoriesWithProgress() throws Exception {
        signIn(PHONE, "123456");
        // Posts an exam for lesson 101 straight through the Retrofit interface, so the server
        // already counts one taken exam when the app syncs.
        String exam = "{\"preexam\":false,\"success\":true,\"exam_id\":201,\"lesson_id\":101,\"answers\":[20111,20122]}";
        assertTrue(NetworkManager.getRetrofitInterface().sendExam(DBManager.getSessionId(app()), exam, "0", 25)
                .execute().isSuccessful());
        launch();
        synced();
        CategoriesActivity chooser = Robolectric.buildActivity(CategoriesActivity.class).setup().get();
        // Chooses the first category, then builds a second chooser so that its mine tab is read
        // from scratch.
        list(chooser, 0, 3).getChildAt(0).findViewById(R.id.mainView).performClick();
        waitUntil(() -> shadowOf(chooser).peekNextStartedActivity() != null);

        CategoriesActivity again = Robolectric.buildActivity(CategoriesActivity.class).setup().get();
        View row = list(again, 1, 1).getChildAt(0);
        assertEquals("نماز بهتر", title(row));
        assertEquals("آزمون داده شده : 1", ((TextView) row.findViewById(R.id.quizes)).getText().toString());
        View progress = row.findViewById(R.id.progress);
        assertEquals(View.VISIBLE, progress.getVisibility());
        StringBuilder drawn = new StringBuilder();
        // The progress view draws its label as text, so a Canvas that only records drawText calls
        // captures the label without rendering anything.
        progress.draw(new Canvas() {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                drawn.append(text);
            }
        });
        assertEquals("درس 1 از 3", drawn.toString());

        // The category with id 99 has no progress and hides the bar. Binding the stored category
        // into the same holder afterwards shows the bar again, so its visibility is set on every
        // bind.
        MyCategory unstarted = new MyCategory();
        unstarted.id = 99;
        CategoryMyItemAdapter adapter = new CategoryMyItemAdapter(again, Arrays.asList(unstarted, DBManager.getMyCategories().get(0)), null);
        CategoryMyItemAdapter.CategoryViewHolder cell = adapter.onCreateViewHolder(list(again, 1, 1), 0);
        adapter.onBindViewHolder(cell, 0);
        assertEquals(View.GONE, cell.itemView.findViewById(R.id.progress).getVisibility());
        adapter.onBindViewHolder(cell, 1);
        assertEquals(View.VISIBLE, cell.itemView.findViewById(R.id.progress).getVisibility());
    }

    @Test
    public void offlineTheStoredCategoryShowsAndAllOffersARetry() throws Exception {
        MyCategory stored = new MyCategory();
        stored.id = 27;
        stored.title = "نماز بهتر";
        DBManager.saveMyCategoreis(Arrays.asList(stored));
        ConnectivityManager network = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = network.getActiveNetworkInfo();
        // A null active network makes the app act offline; the real network info is kept so it can
        // be restored later.
        shadowOf(network).setActiveNetworkInfo(null);
        CategoriesActivity chooser = Robolectric.buildActivity(CategoriesActivity.class).setup().get();
        // While offline, the mine tab still shows the category stored in the database.
        assertEquals("نماز بهتر", title(list(chooser, 1, 1).getChildAt(0)));
        View retry = page(chooser, 0).findViewById(R.id.loadingButton);
        assertEquals(View.VISIBLE, retry.getVisibility());
        shadowOf(network).setActiveNetworkInfo(online);
        // With the network back, the retry button loads the server's three categories.
        retry.performClick();
        list(chooser, 0, 3);
    }
}
