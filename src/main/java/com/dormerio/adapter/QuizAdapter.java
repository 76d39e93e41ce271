/*
 * Drives a paged quiz in which each ViewPager page shows one question and its answer choices, and
 * records the user's pick on the question model. Voice quizzes play an answer's audio through a
 * shared MediaPlayer that the caller supplies. The mode decides the flow: REVIEW only colours
 * stored choices, POST_COURSE advances through every question and grades the whole quiz at the
 * end, and any other mode ends the quiz at the first wrong answer. When a quiz ends, onFinished
 * stores the result and may upload it, then shows a result panel whose buttons start follow-up
 * screens.
 */
package com.dormerio.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dormerio.HaamimApplication;
import com.dormerio.MainActivity;
import com.dormerio.QuizActivity;
import com.dormerio.R;
import com.dormerio.RecordVoiceActivity;
import com.dormerio.structure.Course;
import com.dormerio.structure.FinishedQuiz;
import com.dormerio.structure.Level;
import com.dormerio.structure.quiz.Answer;
import com.dormerio.structure.quiz.EvaluationResult;
import com.dormerio.structure.quiz.Question;
import com.dormerio.structure.quiz.Quiz;
import com.dormerio.util.BundleData;
import com.dormerio.util.DBManager;
import com.dormerio.util.FileCacheMap;
import com.dormerio.util.HaamimApps;
import com.dormerio.util.NetworkManager;
import com.dormerio.util.SyncHelper;
import com.dormerio.util.Util;

public class QuizAdapter extends PagerAdapter {
    /**
     * Must be an Activity, because several handlers cast it to finish the screen after starting
     * another one.
     */
    Context context;
    Quiz quiz;
    /**
     * Target of setCurrentItem when the set button advances; the page-change listener stays on the
     * pager given to the constructor.
     */
    ViewPager pager;
    Handler handler;
    MediaPlayer mediaPlayer;
    /**
     * Compared against BundleData.REVIEW, POST_COURSE and PRE_LEVEL; any other value takes the
     * per-question checking path.
     */
    int mode;
    /**
     * level is read in PRE_LEVEL mode and course in the other modes, by onFinished and openQuiz.
     * The constructor used decides which one is set, so it has to match the mode.
     */
    Level level;
    Course course;

    public QuizAdapter(Context context, Quiz quiz, final ViewPager pager, int mode) {
        this.pager = pager;
        this.quiz = quiz;
        this.context = context;
        this.mode = mode;
        // Every page selection stops the audio, so a clip does not keep playing on the next
        // question. This calls stop(), which uses mediaPlayer, so setMediaPlayer must run before
        // the first swipe.
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i2) {
            }

            @Override
            public void onPageSelected(int i) {
                QuizAdapter.this.stop();
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });
        handler = new Handler();
    }

    public QuizAdapter(Context context, Quiz quiz, ViewPager pager, int mode, Level level) {
        // Delegates so the listener and handler setup happen once, then adds the level needed by
        // PRE_LEVEL mode.
        this(context, quiz, pager, mode);
        this.level = level;
    }

    public QuizAdapter(Context context, Quiz quiz, ViewPager pager, int mode, Course course) {

        // Same shared setup; the course is what onFinished and openQuiz read outside PRE_LEVEL
        // mode.
        this(context, quiz, pager, mode);
        this.course = course;
    }

    /**
     * The adapter never creates a player; stop and play both depend on this having been called.
     */
    public void setMediaPlayer(MediaPlayer mediaPlayer) {
        this.mediaPlayer = mediaPlayer;
    }

    /**
     * Only changes where the set button advances; the page-change listener is not moved to the new
     * pager.
     */
    public void setPager(ViewPager pager) {

        this.pager = pager;
    }

    /**
     * reset after stop returns the player to its idle state, ready for the next setDataSource in
     * play.
     */
    private void stop() {
        mediaPlayer.stop();
        mediaPlayer.reset();
    }

    private void play(String address) {
        // Playback is attempted only when the network check passes or caching is enabled;
        // otherwise the click produces no sound.
        if (Util.checkNetwork(context, false) || DBManager.isCacheEnabled(context)) {

            try {
                // reset is needed first because setDataSource is only valid on an idle player, and
                // the previous clip may still be prepared or playing.
                mediaPlayer.reset();

                mediaPlayer.setDataSource(address);
                // Preparation runs asynchronously and start happens in the prepared callback. Any
                // exception from these calls is caught and dropped, so a bad address simply plays
                // nothing.
                mediaPlayer.prepareAsync();
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mediaPlayer) {
                        mediaPlayer.start();
                    }
                });
            } catch (Exception e) {
            }
        }
    }

    @Override
    public int getCount() {
        // One page per question; instantiateItem indexes the same array by position.
        return this.quiz.getQuestions().length;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        final Question question = this.quiz.getQuestions()[position];
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
        final View inflated = inflater.inflate(R.layout.quiz_question_box, null);

        ((TextView) inflated.findViewById(R.id.question)).setTypeface(Util.getArabicBoldTypeFace(context));
        ((TextView) inflated.findViewById(R.id.question)).setText(question.getTitle());
        ((TextView) inflated.findViewById(R.id.set)).setTypeface(Util.getPrimaryTypeFace(context));
        // Only the last page gets a different label for the set button; earlier pages keep the
        // layout's text.
        if (position == getCount()-1)
            ((TextView) inflated.findViewById(R.id.set)).setText("ثبت نهایی");

        final LinearLayout choices = (LinearLayout) inflated.findViewById(R.id.choices);
        Answer[] answers = question.getAnswers();
        for (int i = 0; i < answers.length; i++) {
            final Answer answer = answers[i];
            View choice = inflater.inflate(R.layout.box_quiz_choice, null);
            // Each choice row spans the full width with a 2-pixel gap below it.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(0, 0, 0, 2);
            // Voice quizzes show only an icon per choice; the answer text is not displayed, but
            // the click handlers use it to build the audio address.
            if (this.quiz.getTheType().equals(Quiz.VOICE)) {
                choice.findViewById(R.id.icon).setVisibility(View.VISIBLE);
            } else {
                choice.findViewById(R.id.text).setVisibility(View.VISIBLE);

                TextView text = ((TextView) choice.findViewById(R.id.text));
                text.setTypeface(Util.getPrimaryTypeFace(context));
                text.setText(answer.getAnswer());
            }
            // The tag holds the question's page index, not the answer index; the click handlers
            // use the captured answerIndex instead.
            choice.setTag(position);
            // Review colours the choices from the stored flags. A chosen correct answer is green,
            // a chosen wrong one is red, and an unchosen correct one is also green. For example,
            // if the user picked B and C was correct, B turns red, C turns green, and the others
            // stay default.
            if (mode == BundleData.REVIEW) {
                if (answer.isCorrect() && answer.isUserChosen())
                    choice.setBackgroundColor(context.getResources().getColor(R.color.green));
                else if (answer.isUserChosen())
                    choice.setBackgroundColor(context.getResources().getColor(R.color.red));
                else if (answer.isCorrect())
                    choice.setBackgroundColor(context.getResources().getColor(R.color.green));
                if (this.quiz.getTheType().equals(Quiz.VOICE)) {
                    // answerIndex captures the loop index so each click plays its own answer's audio
                    // file; the answer text is used as the file name under the audio path.
                    final int answerIndex = i;
                    choice.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Util.animateView(view);
                            play(FileCacheMap.getLocalAddress("https://quiz-audio.example/app/answer_voice/" + question.getAnswers()[answerIndex].getAnswer()));
                        }
                    });
                }
            } else {
                final int answerIndex = i;
                // Choosing clears every flag on the question first, so at most one answer per
                // question is ever marked as chosen.
                choice.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Util.animateView(view);
                        question.resetAllUserChosens();
                        answer.setUserChose(true);
                        // Whitens all rows, then greys only the clicked one, so the highlight
                        // always shows just the latest pick.
                        for (int i = 0; i < choices.getChildCount(); i++)
                            choices.getChildAt(i).setBackgroundColor(Color.WHITE);
                        view.setBackgroundColor(context.getResources().getColor(R.color.gray));
                        if (quiz.getTheType().equals(Quiz.VOICE)) {
                            play(FileCacheMap.getLocalAddress("https://quiz-audio.example/app/answer_voice/" + question.getAnswers()[answerIndex].getAnswer()));
                        }
                    }
                });
            }
            choices.addView(choice, params);
        }
        // With the set button gone, review pages can only be moved between by swiping.
        if (mode == BundleData.REVIEW) {
            inflated.findViewById(R.id.set).setVisibility(View.GONE);
        } else if (mode == BundleData.POST_COURSE) {
            inflated.findViewById(R.id.set).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    stop();
                    if (!question.userHasChosen())
                        Toast.makeText(context, "لطفا گزینه مورد نظر را انتخاب کنید", Toast.LENGTH_SHORT).show();
                    else {
                        // POST_COURSE advances no matter whether the answer is right. Only the
                        // last page grades the whole quiz, and evaluateQuiz's success flag becomes
                        // the pass or fail result.
                        if (position < getCount() - 1)
                            pager.setCurrentItem(position+1);
                        else onFinished(Quiz.evaluateQuiz(quiz, false).isSuccess(), inflated);
                    }
                }
            });
        } else {
            inflated.findViewById(R.id.set).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    stop();
                    if (!question.userHasChosen())
                        Toast.makeText(context, "لطفا گزینه مورد نظر را انتخاب کنید", Toast.LENGTH_SHORT).show();
                    else {
                        // In other modes each submitted answer is checked at once, and a wrong one
                        // ends the quiz as failed. For example, with 5 questions and a wrong
                        // answer on question 2, onFinished(false) runs and questions 3 to 5 are
                        // never shown. A pass needs every question right.
                        if (Quiz.checkQuestion(question)) {
                            if (position < getCount() - 1)
                                pager.setCurrentItem(position + 1);
                            else
                                onFinished(true, inflated);
                        } else
                            onFinished(false, inflated);
                    }
                }
            });
        }

        container.addView(inflated);
        return inflated;
    }

    /**
     * v is the page whose set button was pressed; the result panel and buttons are shown inside
     * that page.
     */
    private void onFinished(boolean hasPassed, View v) {
        quiz.setStatus(hasPassed ? Quiz.PASSED : Quiz.FAILED);
        final FinishedQuiz finishedQuiz = new FinishedQuiz(quiz, mode == BundleData.PRE_LEVEL);
        // Reads level in PRE_LEVEL mode and course otherwise, so the matching field must be
        // non-null here.
        finishedQuiz.correspondId = mode == BundleData.PRE_LEVEL ? level.getTheId() : course.getTheId();
        final String sessionId = DBManager.getSessionId(context);

        finishedQuiz.setDate(Util.getCurrentDate());
        finishedQuiz.courseId = HaamimApplication.courseId;
        finishedQuiz.categoryId = HaamimApplication.categoryId;
        // Saved locally before any upload, so the result is kept even if sending fails. A
        // successful send marks it sent and saves it again.
        DBManager.saveFinishedQuiz(context, finishedQuiz);
        // onError leaves isSent unchanged, so the stored record stays marked unsent.
        if (SyncHelper.isSyncAble(context))
            NetworkManager.sendExamResult(context, sessionId, finishedQuiz, new NetworkManager.OnExamResultSending() {
                @Override
                public void onSucces() {
                    finishedQuiz.isSent = true;
                    finishedQuiz.save();
                }

                @Override
                public void onError() {

                }
            });
        v.findViewById(R.id.resultBox).setVisibility(View.VISIBLE);
        ((ImageView) v.findViewById(R.id.resultImage)).setImageResource(hasPassed ? R.drawable.az_tik : R.drawable.az_zarbdar);
        v.findViewById(R.id.resultCurtain).setBackgroundColor(context.getResources().getColor(hasPassed ? R.color.green : R.color.red));
        v.findViewById(R.id.buttonsBox).setVisibility(View.VISIBLE);
        // Hiding the set button stops the finished quiz from being submitted again from this page.
        v.findViewById(R.id.set).setVisibility(View.GONE);

        TextView title = (TextView) v.findViewById(R.id.resultTitle);
        TextView button1 = (TextView) v.findViewById(R.id.button1);
        TextView button2 = (TextView) v.findViewById(R.id.button2);
        TextView button3 = (TextView) v.findViewById(R.id.button3);
        title.setTypeface(Util.getPrimaryTypeFace(context));
        button1.setTypeface(Util.getPrimaryTypeFace(context));
        button2.setTypeface(Util.getPrimaryTypeFace(context));
        button3.setTypeface(Util.getPrimaryTypeFace(context));
        // Evaluated again here only for the score text. In non-POST_COURSE modes, hasPassed came
        // from the per-question checks, not from this result.
        EvaluationResult evaluationResult = Quiz.evaluateQuiz(quiz, mode == BundleData.PRE_LEVEL);
        if (mode == BundleData.POST_COURSE) {
            Util.log(context, hasPassed ? "user passed lesson exam" : "user failed lesson exam", null);
            // Appends a new line holding the correct count and the total. For example, 4 correct
            // out of 5 gives 4 and 5 around the label words.
            String addText = "\n" + "نمره شما " + evaluationResult.getCorrect() + " " + "از" + " " + evaluationResult.getTotal();
            if (hasPassed) {
                title.setText("تبریک حالا جلسه بعد را ببینید یا خود را تعیین سطح کنید" + addText);
                button1.setText("جلسه بعدی");
                // Hidden for one specific universal value, but its text and click listener are
                // still set below.
                if ("namazbehtarkhatam".equals(HaamimApps.universal))
                    button2.setVisibility(View.GONE);
                button2.setText("تعیین سطح");
                // The next course is looked up once, when the panel is built; if it is null,
                // button1 shows a toast instead of opening anything.
                final Course nextCourse = DBManager.getNextCourse(course);
                button1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (nextCourse == null)
                            Toast.makeText(context, "وجود ندارد", Toast.LENGTH_SHORT).show();
                        else
                            openCourse(nextCourse.getTheId());
                    }
                });
                // Opens the main screen with a level_id extra of 0 and, unlike the other buttons,
                // does not finish this activity.
                button2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(context, MainActivity.class);
                        intent.putExtra("level_id", 0);
                        context.startActivity(intent);
                    }
                });
            } else {
                title.setText("متاسفم جلسه آموزشی را مجدد ببینید" + addText);
                button2.setText("مشاهده دوباره جلسه");
                button1.setText("آزمون مجدد");
                button2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        openCourse(course.getTheId());
                    }
                });
                // Retaking reopens the same quiz id in POST_COURSE mode; openQuiz finishes this
                // screen.
                button1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        openQuiz(BundleData.POST_COURSE, finishedQuiz.getQuiz().getTheId());
                    }
                });
            }
            // button3 is shown only in POST_COURSE mode. It opens the quiz screen for the stored
            // finished quiz and closes this one.
            button3.setVisibility(View.VISIBLE);
            button3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(context, QuizActivity.class);
                    intent.putExtra("finished_quiz_id", finishedQuiz.getId());
                    context.startActivity(intent);
                    ((Activity) context).finish();
                }
            });
        } else if (mode == BundleData.PRE_LEVEL) {
            Util.log(context, hasPassed ? "user passed prelevel exam" : "user failed prelevel exam", null);

            if (hasPassed) {
                title.setText("آفرین اکنون میتوانید صدای خود را ضبط کنید");
                button1.setText("شرکت در دوره آموزشی");
                button2.setText("ورود به بخش ضبط صدا");
                // A missing course makes button1 open course id 0 instead of failing.
                final Course levelCourse = DBManager.getCourse(level.getCourseId());
                button1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        openCourse(levelCourse == null ? 0 : levelCourse.getTheId());
                    }
                });
                // Passing a pre-level quiz leads to the recording screen for the same level.
                button2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(context, RecordVoiceActivity.class);
                        intent.putExtra("level_id", level.getTheId());
                        context.startActivity(intent);
                        ((Activity) context).finish();
                    }
                });
            } else {
                title.setText("متاسفم لازم است ابتدا در دوره آموزشی شرکت کنید");
                button1.setText("شرکت در دوره آموزشی");
                button2.setText("آزمون مجدد");
                // The course is looked up the same way as on pass, so both outcomes offer the
                // level's course.
                final Course levelCourse = DBManager.getCourse(level.getCourseId());
                button1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        openCourse(levelCourse == null ? 0 : levelCourse.getTheId());
                    }
                });
                button2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        openQuiz(BundleData.PRE_LEVEL, finishedQuiz.getQuiz().getTheId());
                    }
                });
            }
        }
    }

    /**
     * Reopens a quiz. It adds course_id in POST_COURSE mode and level_id for any other mode, so
     * the matching field must be set. Finishing this activity keeps the finished quiz screen out
     * of the back stack.
     */
    private void openQuiz(int mode, int quiz_id) {
        Intent intent = new Intent(context, QuizActivity.class);
        intent.putExtra("mode", mode);
        intent.putExtra("quiz_id", quiz_id);
        if (mode == BundleData.POST_COURSE) intent.putExtra("course_id", course.getTheId());
        else intent.putExtra("level_id", level.getTheId());
        context.startActivity(intent);
        ((Activity) context).finish();
    }

    /**
     * Like openQuiz, this closes the current screen after starting the main one with the course
     * id.
     */
    private void openCourse(int courseId) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("course_id", courseId);
        context.startActivity(intent);
        ((Activity) context).finish();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Pages are keyed by their own view, as returned from instantiateItem.
        return view == object;
    }
}
