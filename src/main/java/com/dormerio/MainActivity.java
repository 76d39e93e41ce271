/*
 * Drives the app's main screen: it may show a splash and re-enter after a delay, then sends
 * first-time users to IntroActivity and, in the universal variant, users without a category or
 * course to CategoriesActivity. Otherwise it starts once-per-process tasks (update dialog, sync,
 * notifier, FCM token), builds the toolbar, and loads levels and courses from the local store or
 * the server. The two lists arrive independently; setLevels and setCourses use the ready flag and
 * the kept fields so whichever comes second builds the pager through setPage, which then runs the
 * one-time guided tour. Load failures swap the spinner for a retry button that reruns startTrying.
 */
package com.dormerio;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.util.Patterns;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.github.amlcurran.showcaseview.targets.PointTarget;
import com.github.amlcurran.showcaseview.targets.ViewTarget;
import com.google.gson.Gson;
import com.dormerio.adapter.MainPagerAdapter;
import com.dormerio.custom.CustomTabView;
import com.dormerio.response.CourseModel;
import com.dormerio.response.LevelsModel;
import com.dormerio.structure.Course;
import com.dormerio.structure.Level;
import com.dormerio.structure.News;
import com.dormerio.structure.PrivateMessage;
import com.dormerio.util.BundleData;
import com.dormerio.util.DBManager;
import com.dormerio.util.HaamimApps;
import com.dormerio.util.NetworkManager;
import com.dormerio.util.Notifier;
import com.dormerio.util.RequestInterface;
import com.dormerio.util.ShowCaseManager;
import com.dormerio.util.SyncHelper;
import com.dormerio.util.ToolBar;
import com.dormerio.util.Tools;
import com.dormerio.util.Util;

import java.util.LinkedList;
import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.Response;
import retrofit2.Retrofit;

public class MainActivity extends Activity {

    /**
     * False until the first of setLevels or setCourses has run; startTrying resets it at the start
     * of every load attempt.
     */
    boolean ready = false;

    /**
     * Kept as a field so the dialog's own button listeners can dismiss it.
     */
    AlertDialog updateDialoge;

    ViewPager pager;
    ToolBar toolbar;
    MainPagerAdapter adapter;

    /**
     * Whichever list arrives first is parked here until the other arrives and setPage can use
     * both.
     */
    List<Course> keptCourses;
    List<Level> keptLevels;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        runAfterSplash();
    }

    private void runAfterSplash() {
        // When Util.showSplash() is true, shows the splash layout and re-enters this method after
        // 3000 ms, so the same check runs again before the main flow starts.
        if (Util.showSplash()) {
            Util.setShowSplash();
            setContentView(R.layout.layout_splash);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    runAfterSplash();
                }
            }, 3000);
        } else {

            // News and private messages are requested only while their stored flags are unset; a
            // successful response sets the flag and saves the list, so later launches skip the
            // request.
            if (!DBManager.getNewsFlag(this))
                NetworkManager.getMessages(this, new NetworkManager.OnMessagesCallback() {
                    @Override
                    public void onSuccess(List<News> news) {
                        DBManager.setNewsFlag(MainActivity.this, true);
                        DBManager.saveNews(MainActivity.this, news);
                        // toolbar stays null until initializePage runs, and the response can
                        // arrive before that or after this activity has left for IntroActivity or
                        // CategoriesActivity.
                        if (toolbar != null)
                            toolbar.setSecondary();
                    }

                    // A failure leaves the flag unset, so the fetch is tried again on the next
                    // launch.
                    @Override
                    public void onError() {

                    }
                });

            if (!DBManager.getPrivateNewsFlag(this))
                NetworkManager.getPrivateMessages(this, new NetworkManager.OnPrivateMessageCallback() {
                    @Override
                    public void onSuccess(List<PrivateMessage> messages) {
                        DBManager.setPrivateNewsFlag(MainActivity.this, true);
                        DBManager.savePrivateMessages(MainActivity.this, messages);
                        if (toolbar != null)
                            toolbar.setSecondary();
                    }

                    @Override
                    public void onFailed() {

                    }
                });

            // On first run the intro flag is set before leaving, so the next start skips
            // IntroActivity and comes here.
            if (!DBManager.getIntro(this)) {
                DBManager.setIntro(this);
                Intent intent = new Intent(this, IntroActivity.class);
                startActivity(intent);
                finish();
            } else {

                // In the universal variant a categoryId or courseId of -1 sends the user to
                // CategoriesActivity; the return skips all further setup because this activity is
                // finishing.
                if ("namazbehtarkhatam".equals(HaamimApps.universal)) {
                    if (HaamimApplication.categoryId == -1 || HaamimApplication.courseId == -1) {
                        Util.CATEGORY_ALREADY_SELECTED = true;
                        startActivity(new Intent(this, CategoriesActivity.class));
                        finish();
                        return;
                    }
                }

                // SyncHelper.updateDialoge and SyncHelper.sync are static flags, so the update
                // check and the sync run at most once while those fields stay true, even if this
                // activity is recreated.
                if (!SyncHelper.updateDialoge) {
                    SyncHelper.updateDialoge = true;
                    handleUpdateDialoge();
                }
                handleSync();
                Notifier.setNotifier(this);
                NetworkManager.sendFCMToken(this);
                initializePage();

                // A link extra is opened only if it matches Patterns.WEB_URL; a missing or
                // non-matching value is ignored.
                String link = getIntent().getStringExtra("link");
                if (link != null && Patterns.WEB_URL.matcher(link).matches()) {
                    Util.openWebAddress(this, link);
                }
            }
        }
    }

    /**
     * Runs one server sync plus the resend of unsent items, guarded by SyncHelper.sync; if the
     * sync succeeds once the pager exists, the adapter is refreshed, and before setPage the null
     * adapter is skipped.
     */
    private void handleSync() {
        if (!SyncHelper.sync) {
            SyncHelper.sync = true;
            NetworkManager.sync(this, new NetworkManager.OnSyncDone() {
                @Override
                public void onSuccess() {
                    if (adapter != null) {
                        adapter.update();
                    }
                }

                @Override
                public void onFailed() {

                }
            });

            NetworkManager.handleNotSents(this);
        }
    }

    /**
     * Runs the guided tour once: the seen flag is stored before anything is shown, so an
     * interrupted tour is not offered again. The first step targets the secondaryImage view;
     * hiding it chains a list of steps that depends on the variant, and its button opens the help
     * video.
     */
    private void handleShowCase(final CustomTabView tabView) {

        // Any exception thrown while building or showing the tour is caught and ignored, so it
        // never stops setPage from finishing.
        try {
            if (!DBManager.isLevelsSeenShowCase(this)) {
                DBManager.setLevelsSeenShowcase(this);
                ShowCaseManager.showIt(this, new ViewTarget(R.id.secondaryImage, this), getResources().getString(R.string.showcase_first), "اکنون مشاهده می‌کنم", new ShowCaseManager.Callback() {
                    @Override
                    public void onHide() {
                        // Universal variant: four steps, the logo view followed by three screen
                        // points taken from the adapter.
                        if ("namazbehtarkhatam".equals(HaamimApps.universal)) {
                            List<ShowCaseManager.Item> items = new LinkedList<>();
                            ShowCaseManager.Item item1 = new ShowCaseManager.Item(getResources().getString(R.string.show_case_universal_button), getResources().getString(R.string.show_case_ok), new ViewTarget(findViewById(R.id.logo)));
                            ShowCaseManager.Item item2 = new ShowCaseManager.Item(getResources().getString(R.string.show_case_course_video), getResources().getString(R.string.show_case_ok), new PointTarget(adapter.getLessonsVideoPoint()));
                            ShowCaseManager.Item item3 = new ShowCaseManager.Item(getResources().getString(R.string.show_case_exam), getResources().getString(R.string.show_case_ok), new PointTarget(adapter.getExamVoicePoint()));
                            ShowCaseManager.Item item4 = new ShowCaseManager.Item(getResources().getString(R.string.show_case_certificate), getResources().getString(R.string.show_case_ok), new PointTarget(adapter.getCertificatePoint()));
                            items.add(item1);
                            items.add(item2);
                            items.add(item3);
                            items.add(item4);
                            ShowCaseManager.showThem(MainActivity.this, items);
                        } else {
                            // Other variants: six steps, starting at the title of tab 1, then four
                            // adapter points, ending at the title of tab 0.
                            List<ShowCaseManager.Item> items = new LinkedList<>();
                            View levelTitle = tabView.getViewOf(1);
                            View lessonTitle = tabView.getViewOf(0);
                            ShowCaseManager.Item item1 = new ShowCaseManager.Item(getResources().getString(R.string.show_case_levels), getResources().getString(R.string.show_case_ok), new ViewTarget(levelTitle));
                            ShowCaseManager.Item item2 = new ShowCaseManager.Item(getResources().getString(R.string.show_case_levels_video), getResources().getString(R.string.show_case_ok), new PointTarget(adapter.getLevelsVideoPoint()));
                            ShowCaseManager.Item item3 = new ShowCaseManager.Item(getResources().getString(R.string.show_case_sample), getResources().getString(R.string.show_case_ok), new PointTarget(adapter.getSampleVoicePoint()));
                            ShowCaseManager.Item item4 = new ShowCaseManager.Item(getResources().getString(R.string.show_case_record), getResources().getString(R.string.show_case_ok), new PointTarget(adapter.getRecordVoicePoint()));
                            ShowCaseManager.Item item5 = new ShowCaseManager.Item(getResources().getString(R.string.show_case_feedback), getResources().getString(R.string.show_case_ok), new PointTarget(adapter.getFeedbackVoicePoint()));
                            ShowCaseManager.Item item6 = new ShowCaseManager.Item(getResources().getString(R.string.show_case_lessons), getResources().getString(R.string.show_case_ok), new ViewTarget(lessonTitle));
                            items.add(item1);
                            items.add(item2);
                            items.add(item3);
                            items.add(item4);
                            items.add(item5);
                            items.add(item6);
                            ShowCaseManager.showThem(MainActivity.this, items);
                        }
                    }

                    @Override
                    public void onButtonClick() {
                        // Streams the help video by passing its link as url with the STREAM mode.
                        Intent intent = new Intent(MainActivity.this, VideoActivity.class);
                        intent.putExtra("mode", BundleData.STREAM);
                        intent.putExtra("url", Util.getHelpVideoLink());
                        startActivity(intent);
                    }
                });
            }
        } catch (Exception ex) {

        }
    }

    /**
     * Shows the update dialog when the stored latest version is above the version code, 1000, e.g. a
     * stored 1001 shows it and 1000 does not.
     */
    private void handleUpdateDialoge() {
        int lastAvailableVersion = DBManager.getLastAvailableVersion(this);
        int version = BuildConfig.VERSION_CODE;
        if (version < lastAvailableVersion) {

            View vi = getLayoutInflater().inflate(R.layout.update_diaoge, null);

            TextView title = (TextView) vi.findViewById(R.id.title);
            TextView download = (TextView) vi.findViewById(R.id.download);
            TextView later = (TextView) vi.findViewById(R.id.later);

            title.setTypeface(Util.getPrimaryTypeFace(this));
            download.setTypeface(Util.getPrimaryTypeFace(this));
            later.setTypeface(Util.getPrimaryTypeFace(this));

            download.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Util.openWebAddress(MainActivity.this, Util.getAppWebPage());
                    // The listeners are created before updateDialoge is assigned below, hence the
                    // null checks; both buttons close the dialog, and download first opens the
                    // app's web page.
                    if (updateDialoge != null)
                        updateDialoge.dismiss();
                }
            });

            later.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (updateDialoge != null)
                        updateDialoge.dismiss();
                }
            });


            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(vi);
            updateDialoge = builder.create();
            updateDialoge.show();
        }
    }

    private void initializePage() {
        // Reached only once routing has decided to stay on this screen; replaces the splash layout
        // if one was shown.
        setContentView(R.layout.activity_main);

        pager = (ViewPager) findViewById(R.id.pager);
        DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        String title;
        // The universal variant titles the toolbar with the stored category title, others with
        // app_name.
        if ("namazbehtarkhatam".equals(HaamimApps.universal)) {
            title = DBManager.UniversalHelper.getCategoryTitle(this);
        } else {
            title = getResources().getString(R.string.app_name);
        }
        toolbar = new ToolBar();
        toolbar.grab(this, findViewById(R.id.toolbar))
                .setDrawer(drawerLayout)
                .setLogo()
                .setTitle(title)
                .setSecondary();

        // An exit extra of true closes the activity right after the toolbar is built, before any
        // level or course load starts.
        boolean exit = getIntent().getBooleanExtra("exit", false);
        if (exit) {
            finish();
        } else {
            startTrying();
        }
    }

    private void startTrying() {
        // Resetting ready here means only lists delivered during this attempt are paired; a cached
        // list is delivered at once, the other through its request callback.
        ready = false;

        Retrofit retrofit = new Retrofit.Builder().baseUrl("https://learning-portal.example").addConverterFactory(GsonConverterFactory.create()).build();
        RequestInterface retrofitInterface = retrofit.create(RequestInterface.class);

        List<Course> courses = DBManager.getCourses();
        List<Level> levels = DBManager.getLevels();


        // Levels come from the local store when it has any; otherwise they are fetched by
        // categoryId, saved, then handed to setLevels. A parse error or null body lands in the
        // catch and is handled like a network failure.
        if (levels != null && levels.size() > 0) {
            setLevels(levels);
        } else {
            Call<ResponseBody> levelCall = retrofitInterface.getLevels(HaamimApplication.categoryId);
            levelCall.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    try {
                        Gson gson = Tools.getGson();
                        String jsonStr = response.body().string();
                        LevelsModel levelsModel = gson.fromJson(jsonStr, LevelsModel.class);
                        List<Level> levels = levelsModel.result;
                        DBManager.setLevels(levels);
                        setLevels(levels);
                    } catch (Exception e) {
                        onFailed();
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    onFailed();
                }
            });
        }

        // Cached courses are used only when non-empty and DBManager.isLessonsReset is true;
        // otherwise they are fetched by courseId, saved, handed to setCourses, and then
        // setLessonsReset is called.
        if (courses != null && courses.size() > 0 && DBManager.isLessonsReset(this)) {
            setCourses(courses);
        } else {
            Call<ResponseBody> courseCall = retrofitInterface.getCourses(HaamimApplication.courseId);
            courseCall.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    try {
                        Gson gson = Tools.getGson();
                        String jsonStr = response.body().string();
                        CourseModel courseModel = gson.fromJson(jsonStr, CourseModel.class);
                        List<Course> courses = courseModel.result;
                        DBManager.setCources(courses);
                        setCourses(courses);
                        DBManager.setLessonsReset(MainActivity.this);
                    } catch (Exception e) {
                        onFailed();
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    onFailed();
                }
            });
        }
    }

    /**
     * Each failure shows the toast and swaps the loading spinner for a retry button; if both
     * requests fail this runs twice and simply rebinds the same listener. A tap restores the
     * spinner and reruns startTrying, repeating both cache checks and any needed requests.
     */
    private void onFailed() {
        Toast.makeText(this, "خطا در اتصال به اینترنت", Toast.LENGTH_SHORT).show();
        final ProgressBar loadingProgressBar = (ProgressBar) findViewById(R.id.loadingProgressBar);
        final TextView loadingButton = (TextView) findViewById(R.id.loadingButton);
        loadingProgressBar.setVisibility(View.GONE);
        loadingButton.setVisibility(View.VISIBLE);
        loadingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadingProgressBar.setVisibility(View.VISIBLE);
                loadingButton.setVisibility(View.GONE);
                startTrying();
            }
        });
    }

    /**
     * The first caller only stores its list and sets ready; the second sees ready and builds the
     * page with the list the first kept. E.g. cached levels call setLevels at once (ready false,
     * keep, ready true), and when the course request returns setCourses calls setPage(courses,
     * keptLevels).
     */
    private void setLevels(List<Level> levels) {
        if (ready) {
            setPage(keptCourses, levels);
        }
        this.keptLevels = levels;
        ready = true;
    }

    private void setCourses(List<Course> courses) {
        if (ready) {
            setPage(courses, keptLevels);
        }
        this.keptCourses = courses;
        ready = true;
    }

    /**
     * Builds the pager from both lists and hides the loading box. A course_id extra other than -1
     * opens page 0, anything else page 1; the adapter itself is given -1 for both ids.
     */
    private void setPage(List<Course> courses, List<Level> levels) {
        findViewById(R.id.loadingBox).setVisibility(View.GONE);

        int courseId = getIntent().getIntExtra("course_id", -1);
        int levelId = getIntent().getIntExtra("level_id", -1);

        adapter = new MainPagerAdapter(this, courses, levels, -1, -1);
        pager.setAdapter(adapter);
        adapter.setPager(pager);

        if (courseId != -1)
            pager.setCurrentItem(0);
        else
            pager.setCurrentItem(1);

        // Tab strip bound to the pager inside the container; it is hidden in the universal variant
        // but still passed to handleShowCase for the tab title targets.
        CustomTabView tabView = new CustomTabView(this);
        tabView.set(pager, (LinearLayout) findViewById(R.id.container));

        if ("namazbehtarkhatam".equals(HaamimApps.universal))
            tabView.hide();

        handleShowCase(tabView);
    }

    /**
     * Refreshes the pager's data whenever this screen comes back to the front; adapter is null
     * until setPage has run.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (adapter != null)
            adapter.update();
    }

    /**
     * The universal variant returns to CategoriesActivity with FLAG_ACTIVITY_CLEAR_TOP and a
     * zoom/fade transition, then finishes; other variants use the default back behaviour.
     */
    @Override
    public void onBackPressed() {
        if ("namazbehtarkhatam".equals(HaamimApps.universal)) {
            Intent intent = new Intent(this, CategoriesActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            overridePendingTransition(R.anim.zoom_in_enter, android.R.anim.fade_out);
            finish();
        } else {
            super.onBackPressed();
        }
    }
}
