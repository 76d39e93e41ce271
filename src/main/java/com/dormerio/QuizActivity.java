/*
 * Shows a quiz in a pager in review, pre-level or post-course mode, taken from the intent's "mode"
 * extra. onCreate opens the login screen for a result when no session id is stored, then loads the
 * quiz: review mode reads a finished quiz from the database, while the other modes use a locally
 * stored copy or download it behind a loading view. For non-text quizzes, the three-argument
 * setQuiz gathers one audio URL per answer and, when caching is on and some file is not yet
 * cached, downloads them before the two-argument setQuiz builds the pager. One MediaPlayer is
 * shared with the adapter; it is stopped and reset on pause and released on destroy.
 */
package com.dormerio;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.dormerio.adapter.QuizAdapter;
import com.dormerio.custom.CustomLoading;
import com.dormerio.custom.CustomProgress;
import com.dormerio.custom.CustomViewPager;
import com.dormerio.structure.Course;
import com.dormerio.structure.Level;
import com.dormerio.structure.quiz.Answer;
import com.dormerio.structure.quiz.Question;
import com.dormerio.structure.quiz.Quiz;
import com.dormerio.util.BundleData;
import com.dormerio.util.DBManager;
import com.dormerio.util.FileCacheMap;
import com.dormerio.util.NetworkManager;
import com.dormerio.util.Util;

import java.util.LinkedList;
import java.util.List;

public class QuizActivity extends AppCompatActivity {

    /**
     * Progress overlay shown only while answer audio files download, separate from the plain
     * loading view that showLoading and hideLoading toggle.
     */
    CustomLoading loading;
    /**
     * Created in onCreate and passed to the QuizAdapter through setMediaPlayer, so the adapter
     * gets this activity's single player.
     */
    MediaPlayer mediaPlayer;
    /**
     * Request code for the login screen; onActivityResult finishes this activity when that request
     * returns anything other than RESULT_OK.
     */
    final int AuthCode=2424;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quiz);
        mediaPlayer=new MediaPlayer();
        loading=new CustomLoading();

        // If the extra is missing, the activity falls back to review mode.
        final int mode = getIntent().getIntExtra("mode", BundleData.REVIEW);

        String sessionId = DBManager.getSessionId(this);
        // onCreate does not return after starting the login screen, so the quiz below still loads
        // while login is open.
        if (sessionId == null) {
            Intent intent = new Intent(this, UserActivity.class);
            intent.putExtra("mode", BundleData.FORCE_FOR_EXAM);
            startActivityForResult(intent, AuthCode);

        }

        // mode 2 shows an already finished quiz from the database
        if (mode == BundleData.REVIEW) {
            long finished_quiz_id = getIntent().getLongExtra("finished_quiz_id", -1);
            Quiz quiz;

            // An id of -1 means no finished quiz id was passed, so the lookup uses the "quiz_id"
            // extra with the first flag set to true.
            if (finished_quiz_id != -1) {
                quiz = DBManager.getLastFinishedQuiz(finished_quiz_id,false,false);
            } else {
                int quiz_id = getIntent().getIntExtra("quiz_id", -1);
                quiz = DBManager.getLastFinishedQuiz(quiz_id,true,false);
            }
            setQuiz(quiz, mode);
        } else {
            final int quiz_id = getIntent().getIntExtra("quiz_id", -1);

            // A quiz already stored on the device skips the network entirely.
            Quiz downloadedQuiz = DBManager.getDownloadedQuiz(quiz_id);

            if (downloadedQuiz != null)
                setQuiz(downloadedQuiz, mode,false);
            else {
                // If the network check fails, the activity finishes without showing anything.
                if (Util.checkNetwork(QuizActivity.this, true)) {
                    showLoading();

                    // Both callbacks hide the loading view first; on error a toast is shown and
                    // the activity closes.
                    NetworkManager.downloadQuiz(QuizActivity.this, quiz_id, new NetworkManager.OnQuizDownload() {
                        @Override
                        public void onSuccess(Quiz downloadedQuiz) {
                            hideLoading();
                            setQuiz(downloadedQuiz, mode,false);
                        }

                        @Override
                        public void onError() {
                            hideLoading();
                            Toast.makeText(QuizActivity.this, "خطا در اتصال به اینترنت", Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    });
                }

                else {
                    finish();
                }
            }
        }
    }

    /**
     * Makes sure answer audio is available before building the pager. Text quizzes go straight to
     * the builder; other types may first download their files.
     */
    private void setQuiz(final Quiz quiz, final int mode,boolean anyway) {

        if (quiz.getTheType().equals(Quiz.TEXT)) {
            setQuiz(quiz,mode);
        } else {
            // Holds one URL per answer, in question order and then answer order; a quiz with no
            // answers gives an empty list.
            List<String> urls = new LinkedList<>();

            for (Question question : quiz.getQuestions()) {
                for (Answer item : question.getAnswers()) {
                    urls.add("https://quiz-audio.example/app/answer_voice/" + item.getAnswer());
                }
            }

            // When caching is off or every URL is already cached, the pager is built at once
            // without a download.
            if (DBManager.isCacheEnabled(QuizActivity.this) && !FileCacheMap.allCachedBefore(urls)) {
                loading.showLoading(QuizActivity.this, getResources().getString(R.string.downloading_resources));

                NetworkManager.downloadFiles(QuizActivity.this, urls, ".mp3", new NetworkManager.OnDownloadFileDone() {
                    @Override
                    public void onSuccess() {
                        // Each download callback posts its work to the UI thread because it
                        // touches views and the loading overlay.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setQuiz(quiz,mode);
                                loading.hideLoading();
                            }
                        });
                    }

                    @Override
                    public void onError() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // On failure the overlay closes with a message and the pager is
                                // never built.
                                loading.hideLoading(getResources().getString(R.string.error_downloading_resources));
                            }
                        });

                    }

                    @Override
                    public void onProgress(long downloaded, long total, final int percent, final String url) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                loading.updateProgress(percent);
                            }
                        });
                    }
                });
            }
            else setQuiz(quiz,mode);
        }

    }

    private void setQuiz(final Quiz quiz, final int mode){


        // Only text quizzes get this fixed title text in the hint view.
        if (quiz.getTheType().equals(Quiz.TEXT)) {
            TextView quizTitle = findViewById(R.id.rahnama_quiz);
            quizTitle.setText("کدام گزینه صحیح است؟");
        }

        // Guided modes show a timed intro curtain through showIt; review mode shows none.
        if (mode == BundleData.PRE_LEVEL) {
            showIt("لطفا پیش از ضبط و ارسال صدا به این سؤالات پاسخ دهید");
        } else if (mode == BundleData.POST_COURSE) {
            showIt("لطفا به این سؤالات پاسخ دهید\n\n" +
                    "تعداد سؤال :" + quiz.getQuestions().length);
        }


        final CustomViewPager pager = findViewById(R.id.pager);

        QuizAdapter pagerAdapter;
        // A post-course quiz gets the Course and a pre-level quiz gets the Level, each read from
        // the database using an id from the intent extras.
        if (mode == BundleData.POST_COURSE) {

            int courseId = getIntent().getIntExtra("course_id", -1);
            Course course = DBManager.getCourse(courseId);

            pagerAdapter = new QuizAdapter(this, quiz, pager, mode, course);

        } else if (mode == BundleData.PRE_LEVEL) {

            int levelId = getIntent().getIntExtra("level_id", -1);
            Level level = DBManager.getLevel(levelId);

            pagerAdapter = new QuizAdapter(this, quiz, pager, mode, level);

        } else pagerAdapter = new QuizAdapter(this, quiz, pager, mode);

        pagerAdapter.setMediaPlayer(mediaPlayer);

        pager.setAdapter(pagerAdapter);

        // In guided modes the progress box is hidden and swiping is turned off, so the user cannot
        // move between questions by swiping.
        if (mode == BundleData.PRE_LEVEL || mode == BundleData.POST_COURSE) {
            findViewById(R.id.progressBox).setVisibility(View.GONE);
            pager.setSwipeEnabled(false);
        }
        else {

            final CustomProgress progress = findViewById(R.id.progressBar);
            final TextView next = findViewById(R.id.nextCourse);
            next.setText("سؤال بعدی");
            final TextView prev = findViewById(R.id.prevCourse);
            prev.setText("سؤال قبلی");

            next.setTypeface(Util.getPrimaryTypeFace(QuizActivity.this));
            prev.setTypeface(Util.getPrimaryTypeFace(QuizActivity.this));

            /*
             *  1 when Quiz.checkQuestion accepts the question, otherwise -1
             */
            final int[] statusArray = new int[quiz.getQuestions().length];
            // Filled once here, and nothing else in this file writes to the array. For example,
            // three questions where only the second passes checkQuestion give {-1, 1, -1}.
            for (int counter = 0; counter < statusArray.length; counter++) {
                statusArray[counter] = Quiz.checkQuestion(quiz.getQuestions()[counter])?1:-1;
            }

            // Tapping a position on the progress bar moves the pager, and the page listener below
            // then calls progress.set for that page.
            progress.setCallback(new CustomProgress.OnProgressBarPositionChanged() {
                @Override
                public void onChanged(int size, int currentPosition) {
                    pager.setCurrentItem(currentPosition);
                }
            });
            // The bar starts on the first question, which matches the pager's initial item.
            progress.set(statusArray, 0);


            prev.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Util.animateView(view);
                    int currentItem = pager.getCurrentItem();
                    // On the first page (item 0), "previous" does nothing.
                    if (currentItem > 0) {
                        pager.setCurrentItem(currentItem - 1);
                        // onPageSelected also calls progress.set for the new page, so the bar is
                        // set twice with the same values.
                        progress.set(statusArray, currentItem - 1);
                    }
                }
            });

            next.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Util.animateView(view);
                    int currentItem = pager.getCurrentItem();
                    // With five pages the last index is 4, so at item 4 the check 4 < 4 fails and
                    // "next" does nothing.
                    if (currentItem < pager.getAdapter().getCount() - 1) {
                        pager.setCurrentItem(currentItem + 1);
                        progress.set(statusArray, currentItem + 1);
                    }
                }
            });

            pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int i, float v, int i1) {

                }

                @Override
                public void onPageSelected(int i) {

                    // Keeps the bar in step when the page changes by swipe as well as by button.
                    progress.set(statusArray, i);
                }

                @Override
                public void onPageScrollStateChanged(int i) {

                }
            });

        }
    }

    /**
     * Shows the curtain with the given text for 2500 ms. The hint box then appears for another
     * 3000 ms, so everything is hidden 5.5 s after the call.
     */
    private void showIt(String text) {
        TextView rahanaText = findViewById(R.id.rahnama_quiz);
        rahanaText.setTypeface(Util.getPrimaryTypeFace(this));
        findViewById(R.id.curtain).setVisibility(View.VISIBLE);
        final TextView curtainText = findViewById(R.id.curtainText);
        curtainText.setTypeface(Util.getPrimaryTypeFace(this));
        curtainText.setText(text);

        // The Handler is created on the calling thread's looper; both callers reach here on the UI
        // thread, so the delayed view changes run there.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.curtain).setVisibility(View.GONE);
                findViewById(R.id.rahanaBox).setVisibility(View.VISIBLE);

                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                findViewById(R.id.rahanaBox).setVisibility(View.GONE);
                            }
                                }

                                , 3000);
                    }
                }

                , 2500);
    }

    /**
     * Used only around the quiz download in onCreate; audio downloads use the CustomLoading
     * overlay instead.
     */
    private void showLoading() {
        (findViewById(R.id.loading)).setVisibility(View.VISIBLE);
    }

    private void hideLoading() {
        (findViewById(R.id.loading)).setVisibility(View.GONE);
    }


    @Override
    protected void onPause() {
        super.onPause();
        // stop ends the audio and reset returns the player to its idle state when the screen
        // leaves the foreground.
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.reset();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // After release the player cannot be used again; onPause's stop and reset only run before
        // this.
        mediaPlayer.release();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the login request is handled. Any other request code, or a successful login, leaves
        // the activity open.
        if ( requestCode== AuthCode && resultCode!= RESULT_OK){
            finish();
        }
    }
}
