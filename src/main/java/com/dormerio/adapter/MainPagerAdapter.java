/*
 * Builds the pages of the main screen's ViewPager: page 0 lets the user step through courses with
 * a CustomProgress bar and open each course's video, intro screens and quiz, and page 1 does the
 * same for levels with sample, record and feedback actions. Both pages read per-item status from
 * DBManager to fill their progress bars, and update() later refreshes those bars through the
 * fields captured while instantiateItem built them. A Handler runnable, started by the constructor
 * unless Util.MAIN_PAGE_ANIMATION_FINISHED is already set, reveals the guide hints on whichever
 * page is current, tick by tick. After that, tapping a page shows its hints again for TIME
 * milliseconds. The runnable skips its work while pager is null, but the page tap handlers and the
 * point getters read pager, courseView and levelView directly, so setPager and page creation must
 * come first.
 */
package com.dormerio.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dormerio.IntroductionsActivity;
import com.dormerio.LevelResponseActivity;
import com.dormerio.QuizActivity;
import com.dormerio.R;
import com.dormerio.RecordVoiceActivity;
import com.dormerio.SampleVoiceActivity;
import com.dormerio.VideoActivity;
import com.dormerio.custom.CustomProgress;
import com.dormerio.structure.Course;
import com.dormerio.structure.Level;
import com.dormerio.util.BundleData;
import com.dormerio.util.DBManager;
import com.dormerio.util.HaamimApps;
import com.dormerio.util.Util;

import java.util.List;

public class MainPagerAdapter extends PagerAdapter {

    /**
     * Cast to Activity inside the runnable, so it must be an Activity; it also starts every screen
     * opened from the pages.
     */
    Context context;
    /**
     * Set when instantiateItem builds a page and null before that; the update methods check for
     * null before refreshing either bar.
     */
    CustomProgress levelsProgssBar, coursesProgress;
    List<Course> courses;
    List<Level> levels;
    /**
     * Assigned at the end of instantiateItem for positions 0 and 1; read by the hint runnable, the
     * page tap handlers and the point getters.
     */
    View courseView, levelView;
    ViewPager pager;
    public View sRecord, sSample, sLevelsVideo, sFeedback;

    Handler handler;
    Runnable runnable;
    /**
     * Per-adapter progress of the guided hints; once both are true the runnable sets the static
     * Util.MAIN_PAGE_ANIMATION_FINISHED and stops re-posting.
     */
    boolean courseAnimatingFinished = false, levelAnimatingFinished = false;
    /**
     * Milliseconds, 2000, used both as the interval between hint ticks and as how long a tapped
     * page keeps its hints visible.
     */
    int TIME = 2 * 1000;
    /**
     * Initial selected positions handed to the course and level progress bars on every set call.
     */
    int courseIndex, levelIndex;

    public MainPagerAdapter(Context context, List<Course> courses, List<Level> levels, int courseIndex, int levelIndex) {
        this.context = context;
        this.courses = courses;
        this.levels = levels;
        this.courseIndex = courseIndex;
        this.levelIndex = levelIndex;
        // A page that is never built has no hints to wait for.
        courseAnimatingFinished = courses == null || courses.size() < 1;
        // With one page, getCount returns 1, so the level hints are counted as already done and
        // only the course hints run.
        levelAnimatingFinished = getCount() < 2 || levels == null || levels.size() < 1;

        handler = new Handler();
        // steps through the guide hints, one per tick, until both pages have shown theirs
        runnable = new Runnable() {
            @Override
            public void run() {
                // Once both pages have finished, the shared flag is set and the task stops
                // re-posting itself, so no further ticks are scheduled. It also stops when the
                // screen is gone.
                if (levelAnimatingFinished && courseAnimatingFinished) {
                    Util.MAIN_PAGE_ANIMATION_FINISHED = true;
                    return;
                }
                // A destroyed Activity ends the loop without re-posting, so the handler stops
                // holding this runnable.
                if (((Activity) context).isDestroyed())
                    return;
                if (pager != null && pager.isShown()) {
                    int pos = pager.getCurrentItem();
                    // Any position other than 0 is treated as the level page. When getCount
                    // returns 1, there is no level page and levelAnimatingFinished starts true.
                    if (pos == 0) // course view
                    {
                        if (courseView != null && !courseAnimatingFinished) {
                            // Course hints take two ticks: the first makes the hint visible, the
                            // next hides it and marks the page done, so it stays up for one TIME
                            // interval of 2 seconds.
                            final View rahanamCourse = courseView.findViewById(R.id.rahnama_course);
                            if (rahanamCourse.getVisibility() != View.VISIBLE) {
                                rahanamCourse.setVisibility(View.VISIBLE);
                            } else {
                                rahanamCourse.setVisibility(View.GONE);
                                courseAnimatingFinished = true;
                            }
                        }
                    } else if (levelView != null && !levelAnimatingFinished) { // level view
                        final View rahnamaSample = levelView.findViewById(R.id.rahnama_sample);
                        final View rahnamaRecord = levelView.findViewById(R.id.rahnama_record);
                        final View rahnamaFeedback = levelView.findViewById(R.id.rahnama_feedback);
                        // Level hints take four ticks on this page: sample, then record, then
                        // feedback become visible one per tick, and the fourth hides all three and
                        // marks the page done, about 8 seconds in all.
                        if (rahnamaSample.getVisibility() != View.VISIBLE) {
                            rahnamaSample.setVisibility(View.VISIBLE);
                        } else if (rahnamaRecord.getVisibility() != View.VISIBLE) {
                            rahnamaRecord.setVisibility(View.VISIBLE);
                        } else if (rahnamaFeedback.getVisibility() != View.VISIBLE) {
                            rahnamaFeedback.setVisibility(View.VISIBLE);
                        } else {
                            rahnamaSample.setVisibility(View.GONE);
                            rahnamaRecord.setVisibility(View.GONE);
                            rahnamaFeedback.setVisibility(View.GONE);
                            levelAnimatingFinished = true;
                        }
                    }
                }
                // The task re-posts until both flags are true. It also keeps running while the
                // user sits on a page that has already finished.
                handler.postDelayed(this, TIME);
            }
        };
        // The flag is static, so after one adapter finishes its hints, adapters made later skip
        // the guided run entirely.
        if (!Util.MAIN_PAGE_ANIMATION_FINISHED)
            handler.postDelayed(runnable, TIME);
    }

    @Override
    public int getCount() {
        // One page, courses only, when HaamimApps.universal equals this value; two pages
        // otherwise, and the second is the levels page.
        if ("namazbehtarkhatam".equals(HaamimApps.universal))
            return 1;
        else
            return 2;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The object returned by instantiateItem is the page view itself, so removing it from the
        // container is all cleanup needs.
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Pages are identified by identity, matching instantiateItem returning the very view it
        // added.
        return view == object;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Position 0 gets the courses title and any other position the levels title; which label
        // set is used depends on HaamimApps.nafsemotmaene.
        switch (position) {
            case 0:
                if ("namazbehtarkhatam".equals(HaamimApps.nafsemotmaene)) {
                    return "تفسیر";
                } else {
                    return "جلسات آموزشی";
                }
            default:
                if ("namazbehtarkhatam".equals(HaamimApps.nafsemotmaene)) {
                    return "تلاوت";
                } else {
                    return "تعیین سطح";
                }
        }
    }

    /**
     * Returns the view's centre in window coordinates; for a view at (100, 40) sized 60 by 21 the
     * result is (130, 50), since the integer division drops the half pixel.
     */
    private Point getViewPoint(View view) {
        int[] location = new int[2];
        view.getLocationInWindow(location);
        return new Point(location[0] + view.getWidth() / 2,
                location[1] + view.getHeight() / 2);
    }

    /**
     * This and the other level getters need levelView built, and the course getters need
     * courseView; before instantiateItem has run for that page the field is null.
     */
    public Point getSampleVoicePoint() {
        return getViewPoint(levelView.findViewById(R.id.sample));
    }

    public Point getLevelsVideoPoint() {
        return getViewPoint(levelView.findViewById(R.id.videoButton));
    }

    public Point getLessonsVideoPoint() {
        return getViewPoint(courseView.findViewById(R.id.videoButton));
    }

    public Point getRecordVoicePoint() {
        return getViewPoint(levelView.findViewById(R.id.record));
    }

    public Point getFeedbackVoicePoint() {
        return getViewPoint(levelView.findViewById(R.id.feedback));
    }

    public Point getExamVoicePoint() {
        return getViewPoint(courseView.findViewById(R.id.testButton));
    }

    public Point getCertificatePoint() {
        return getViewPoint(courseView.findViewById(R.id.certificate));
    }

    public void setPager(ViewPager pager) {
        this.pager = pager;
    }

    /**
     * Levels are refreshed before courses; any exception is swallowed, and one thrown in the
     * levels step skips the courses step.
     */
    public void update() {
        try {
            updateLevelsProgressBar();
            updateCoursesProgressBar();
        } catch (Exception ex) {
        }
    }

    /**
     * Recomputes the level statuses the same way instantiateItem does and pushes them to the bar
     * with the constructor's levelIndex.
     */
    private void updateLevelsProgressBar() {
        int[] array = new int[levels.size()];
        for (int i = 0; i < array.length; i++) {
            final int status = DBManager.getLevelStatus(levels.get(i));

            // A level status of 2 is shown as CustomProgress.NOTHING; every other value is passed
            // to the bar unchanged.
            array[i] = status == 2 ? CustomProgress.NOTHING : status;
        }
        if (levelsProgssBar != null) levelsProgssBar.set(array, levelIndex);

        try {
            // Returns at the first level not at SUCCESS, so the finished flag is written only when
            // all are SUCCESS; an empty list passes the loop and also writes it.
            for (int i = 0; i < array.length; i++) {
                if (array[i] != CustomProgress.SUCCESS) {
                    return;
                }
            }
            // The true argument selects the levels flag; it is checked first, so the write happens
            // once per flag.
            if (!DBManager.isAllFinishedSent(context, true)) {
                DBManager.setAllFinishedSent(context, true);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Same pattern as the level refresh, but course statuses are passed through without remapping
     * and the flag uses false.
     */
    public void updateCoursesProgressBar() {
        int[] array = new int[courses.size()];
        for (int i = 0; i < array.length; i++) {
            final int status = DBManager.getCourseStatus(courses.get(i));

            array[i] = status;
        }
        if (coursesProgress != null) coursesProgress.set(array, courseIndex);

        try {
            for (int i = 0; i < array.length; i++) {
                if (array[i] != CustomProgress.SUCCESS) {
                    return;
                }
            }
            // Once all courses succeed, the flag is set and the "lessons finished" event is
            // logged, both only the first time.
            if (!DBManager.isAllFinishedSent(context, false)) {
                DBManager.setAllFinishedSent(context, false);
                Util.log(context, "lessons finished", null);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Builds page 0 as the course page and any other position as the level page, adds it to the
     * container and returns it as the page key.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = null;
        if (position == 0) {
            // With no courses, an empty TextView stands in and is returned early, so courseView
            // stays null and the certificate setup below is skipped.
            if (courses == null || courses.size() < 1) {
                TextView tv = new TextView(context);
                tv.setText("");
                container.addView(tv);
                return tv;
            }
            view = inflater.inflate(R.layout.page_course, null);
            final TextView rahnamaCourse = (TextView) view.findViewById(R.id.rahnama_course);
            rahnamaCourse.setTypeface(Util.getPrimaryTypeFace(context));
            TextView nextCourse = (TextView) view.findViewById(R.id.nextCourse);
            TextView prevCourse = (TextView) view.findViewById(R.id.prevCourse);
            final CustomProgress progressBar = (CustomProgress) view.findViewById(R.id.progressBar);
            // Kept so update() can refresh this bar after the page is built.
            coursesProgress = progressBar;
            final ImageView videoButton = (ImageView) view.findViewById(R.id.videoButton);
            final TextView instructorIntro = (TextView) view.findViewById(R.id.instructorIntro);
            final TextView lessonIntro = (TextView) view.findViewById(R.id.lessonIntro);
            final View testButton = view.findViewById(R.id.testButton);
            nextCourse.setTypeface(Util.getPrimaryTypeFace(context));
            prevCourse.setTypeface(Util.getPrimaryTypeFace(context));
            instructorIntro.setTypeface(Util.getPrimaryTypeFace(context));
            lessonIntro.setTypeface(Util.getPrimaryTypeFace(context));

            instructorIntro.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Util.animateView(v);
                    Intent intent = new Intent(context, IntroductionsActivity.class);
                    intent.putExtra("intro_mode", BundleData.INTRO_INSTRUCTOR);
                    context.startActivity(intent);
                }
            });

            lessonIntro.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Util.animateView(v);
                    Intent intent = new Intent(context, IntroductionsActivity.class);
                    intent.putExtra("intro_mode", BundleData.INTRO_LESSON);
                    context.startActivity(intent);
                }
            });

            // Whenever the bar's position changes, the video button shows the cover image of the
            // course at progressBar.current; it is registered before set is called below.
            progressBar.setCallback(new CustomProgress.OnProgressBarPositionChanged() {
                @Override
                public void onChanged(int len, int index) {
                    final Course course = courses.get(progressBar.current);
                    Util.setImage(videoButton, "https://app-host.example/app/lesson_image/" + course.getCoverImage());
                }
            });

            // The same statuses updateCoursesProgressBar computes, without the all-finished check.
            int[] array = new int[courses.size()];
            for (int i = 0; i < array.length; i++) {
                array[i] = DBManager.getCourseStatus(courses.get(i));
            }
            progressBar.set(array, courseIndex);
            nextCourse.setText("جلسه بعدی");
            prevCourse.setText("جلسه قبلی");

            nextCourse.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Util.animateView(v);
                    progressBar.moveNext();
                }
            });
            prevCourse.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Util.animateView(v);
                    progressBar.movePrevious();
                }
            });

            // With no network and the cache disabled, nothing opens and only the "unavailable"
            // state is logged; otherwise the selected course's video screen opens and "available
            // or cache" is logged.
            videoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle bundle = new Bundle();
                    if (!Util.checkNetwork(context, true) && !DBManager.isCacheEnabled(context)) {
                        bundle.putString("network state", "unavailable");
                    } else {
                        bundle.putString("network state", "available or cache");

                        Util.animateView(v);
                        final Course course = courses.get(progressBar.current);

                        Intent intent = new Intent(context, VideoActivity.class);
                        String[] array = course.getVideoArray();
                        // A course with a null or empty video array opens its HTML file in web
                        // view mode; otherwise the whole array is streamed.
                        if (array == null || array.length < 1) {
                            intent.putExtra("mode", BundleData.WEB_VIEW);
                            intent.putExtra("url", course.getHtmlFileAddress());
                        } else {
                            intent.putExtra("mode", BundleData.STREAM);
                            intent.putExtra("url_array", array);
                        }

                        context.startActivity(intent);
                    }
                    Util.log(context, "user clicked video lesson", bundle);
                }
            });

            // A course already at SUCCESS opens its quiz in REVIEW mode after a toast; any other
            // status opens it in POST_COURSE mode, both with the same exam and course ids.
            testButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Util.animateView(v);
                    final Course course = courses.get(progressBar.current);
                    if (DBManager.getCourseStatus(course) == CustomProgress.SUCCESS) {
                        // user has already passed this course
                        Toast.makeText(context, "شما قبلا این جلسه را با موفقیت گذرانده‌اید", Toast.LENGTH_SHORT).show();

                        Intent intent = new Intent(context, QuizActivity.class);
                        intent.putExtra("quiz_id", course.getExamId());
                        intent.putExtra("mode", BundleData.REVIEW);
                        intent.putExtra("course_id", course.getTheId());

                        context.startActivity(intent);
                    } else {
                        // quiz not passed yet
                        Intent intent = new Intent(context, QuizActivity.class);
                        intent.putExtra("quiz_id", course.getExamId());
                        intent.putExtra("mode", BundleData.POST_COURSE);
                        intent.putExtra("course_id", course.getTheId());

                        context.startActivity(intent);
                    }
                }
            });

            // After the guided run has finished, a tap on the course page shows its hint again and
            // hides it after TIME; each tap posts its own hide.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (pager.getCurrentItem() == 0 && courseAnimatingFinished) {
                        // courseView is this same view, assigned at the end of instantiateItem
                        // before any tap can arrive.
                        final View rahanamCourse = courseView.findViewById(R.id.rahnama_course);
                        rahanamCourse.setVisibility(View.VISIBLE);
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                rahanamCourse.setVisibility(View.GONE);
                            }
                        }, TIME);
                    }
                }
            });
        } else {
            // With no levels, a plain TextView stands in, so levelView stays null and the level
            // runnable branch and getters have nothing to work on.
            if (levels == null || levels.size() < 1) {
                TextView tv = new TextView(context);
                tv.setText("no levels");
                container.addView(tv);
                return tv;
            }
            view = inflater.inflate(R.layout.page_level, null);
            ((TextView) view.findViewById(R.id.rahnama_sample)).setTypeface(Util.getPrimaryTypeFace(context));
            ((TextView) view.findViewById(R.id.rahnama_record)).setTypeface(Util.getPrimaryTypeFace(context));
            ((TextView) view.findViewById(R.id.rahnama_feedback)).setTypeface(Util.getPrimaryTypeFace(context));
            final CustomProgress progressBar = (CustomProgress) view.findViewById(R.id.progressBar);
            // Kept so update() can refresh this bar after the page is built.
            levelsProgssBar = progressBar;
            final ImageView videoButton = (ImageView) view.findViewById(R.id.videoButton);
            TextView nextLevel = (TextView) view.findViewById(R.id.nextCourse);
            TextView prevLevel = (TextView) view.findViewById(R.id.prevCourse);
            final View sample = view.findViewById(R.id.sample);
            final View record = view.findViewById(R.id.record);
            final View feedback = view.findViewById(R.id.feedback);
            nextLevel.setTypeface(Util.getPrimaryTypeFace(context));
            prevLevel.setTypeface(Util.getPrimaryTypeFace(context));

            // Keeps the video button's cover image in step with the level at the bar's current
            // position.
            progressBar.setCallback(new CustomProgress.OnProgressBarPositionChanged() {
                @Override
                public void onChanged(int len, int index) {
                    final Level level = levels.get(progressBar.current);
                    Util.setImage(videoButton, "https://app-host.example/app/level_image/" + level.getCoverImage());
                }
            });

            // Status 2 is remapped to NOTHING here exactly as in updateLevelsProgressBar, so both
            // paths show the same bar.
            int[] array = new int[levels.size()];
            for (int i = 0; i < array.length; i++) {
                final int status = DBManager.getLevelStatus(levels.get(i));
                array[i] = status == 2 ? CustomProgress.NOTHING : status;
            }
            progressBar.set(array, levelIndex);
            nextLevel.setText("سطح بعدی");
            prevLevel.setText("سطح قبلی");

            // Unlike the course button, the tap animation runs even when no network or cache is
            // available, and a level always streams a single URL built from getVideoUrl.
            videoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Util.animateView(v);
                    Bundle bundle = new Bundle();
                    if (!Util.checkNetwork(context, true) && !DBManager.isCacheEnabled(context)) {
                        bundle.putString("network state", "unavailable");
                    } else {
                        bundle.putString("network state", "available or cache");

                        final Level level = levels.get(progressBar.current);
                        Intent intent = new Intent(context, VideoActivity.class);
                        intent.putExtra("mode", BundleData.STREAM);
                        intent.putExtra("url", "https://app-host.example/app/level_video/" + level.getVideoUrl());
                        context.startActivity(intent);
                    }
                    Util.log(context, "user clicked video level", bundle);
                }
            });

            nextLevel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Util.animateView(v);
                    progressBar.moveNext();
                }
            });
            prevLevel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Util.animateView(v);
                    progressBar.movePrevious();
                }
            });

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Checks page index 1, the only index the level page can have, then shows all
                    // three hints at once for TIME.
                    if (pager.getCurrentItem() == 1 && levelAnimatingFinished) {
                        final View rahnamaSample = levelView.findViewById(R.id.rahnama_sample);
                        final View rahnamaRecord = levelView.findViewById(R.id.rahnama_record);
                        final View rahnamaFeedback = levelView.findViewById(R.id.rahnama_feedback);
                        rahnamaSample.setVisibility(View.VISIBLE);
                        rahnamaRecord.setVisibility(View.VISIBLE);
                        rahnamaFeedback.setVisibility(View.VISIBLE);
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                rahnamaSample.setVisibility(View.GONE);
                                rahnamaRecord.setVisibility(View.GONE);
                                rahnamaFeedback.setVisibility(View.GONE);
                            }
                        }, TIME);
                    }
                }
            });

            // Sample, record and feedback each open their screen for the level at the bar's
            // current position, so changing the selection changes which level they act on.
            sample.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Util.animateView(v);
                    final Level level = levels.get(progressBar.current);
                    Intent intent = new Intent(context, SampleVoiceActivity.class);
                    intent.putExtra("level_id", level.getTheId());
                    context.startActivity(intent);
                }
            });

            record.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Util.animateView(v);
                    final Level level = levels.get(progressBar.current);
                    Intent intent = new Intent(context, RecordVoiceActivity.class);
                    intent.putExtra("level_id", level.getTheId());
                    context.startActivity(intent);
                }
            });

            feedback.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Util.animateView(v);
                    final Level level = levels.get(progressBar.current);
                    Intent intent = new Intent(context, LevelResponseActivity.class);
                    intent.putExtra("level_id", level.getTheId());
                    // Only the feedback screen is given a mode extra besides the level id.
                    intent.putExtra("mode", BundleData.LEVEL_RESPONSE_PAGE);
                    context.startActivity(intent);
                }
            });
        }
        // Both inflated layouts must contain the certificate view; the placeholder pages return
        // earlier and never get here.
        view.findViewById(R.id.certificate).setVisibility(View.VISIBLE);
        view.findViewById(R.id.certificate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Util.openWebAddress(context, "http://services.app-host.example/");
            }
        });

        // Stores the page for the hint runnable, tap handlers and point getters; building the same
        // position again replaces the stored view.
        if (position == 0) courseView = view;
        else levelView = view;

        // The page must be added to the container before it is returned, since the pager only
        // shows views the adapter adds itself.
        container.addView(view);
        return view;
    }
}
