/*
 * Robolectric tests for the home screen's lessons tab. They cover playing lesson videos online,
 * from the cache, as an HTML page when there are none, and after a failed download. They also
 * cover taking an exam as a guest who logs in, reviewing and retaking it, resending unsynced
 * attempts, the introductions and the certificate link. Plain unit checks of Quiz scoring and
 * FileCacheMap come last. lessons() finds the pager page that holds the test button. openExam()
 * passes the login result back to QuizActivity, and answer() clicks through question pages found
 * by questionPage(). StubServer records requests and attempts, and DBManager keeps data between
 * launch() calls.
 */
package com.dormerio;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.devbrackets.android.exomedia.EMVideoView;
import com.dormerio.custom.CustomProgress;
import com.dormerio.structure.Course;
import com.dormerio.structure.FinishedQuiz;
import com.dormerio.structure.quiz.Question;
import com.dormerio.structure.quiz.Quiz;
import com.dormerio.util.DBManager;
import com.dormerio.util.FileCacheMap;
import com.dormerio.util.SyncHelper;
import com.dormerio.util.Tools;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The home screen's lessons tab: lesson video, lesson exam, review, introductions, certificate. */
public class LessonsTabTest extends AppTest {

    /**
     * Lesson videos are named by course id and index under this prefix, so V + "101_2.mp4" is the
     * second video of course 101.
     */
    static final String V = "https://videos.example/app/lesson_video/lesson";

    /** The home screen's lessons tab, as the user opens it. */
    static View lessons(MainActivity main) {
        ((ViewGroup) main.findViewById(R.id.container)).getChildAt(0).performClick();
        // The 100 ms idle lets the pager fill after the tab click. The pager can hold neighbouring
        // pages, so the page with a testButton is the one returned.
        idle(100);
        ViewGroup pager = main.findViewById(R.id.pager);
        for (int i = 0; i < pager.getChildCount(); i++)
            if (pager.getChildAt(i).findViewById(R.id.testButton) != null) return pager.getChildAt(i);
        throw new AssertionError("no lessons page");
    }

    static String playing(VideoActivity video) {
        // Returns null when no video URI was set, which the failed-download test relies on.
        return shadowOf((EMVideoView) video.findViewById(R.id.videoView)).getVideoURIString();
    }

    @Test
    public void lessonVideoPlaysItsListWithNextAndPrevious() throws Exception {
        MainActivity main = launch();
        View page = lessons(main);
        // nextCourse moves the page from course 101 to 102, so the video button now plays 102's
        // first video; prevCourse moves back.
        page.findViewById(R.id.nextCourse).performClick();
        page.findViewById(R.id.videoButton).performClick();
        assertEquals(V + "102_1.mp4", playing(startNext(main, VideoActivity.class)));

        page.findViewById(R.id.prevCourse).performClick();
        page.findViewById(R.id.videoButton).performClick();
        VideoActivity video = startNext(main, VideoActivity.class);
        assertEquals(V + "101_1.mp4", playing(video));
        // Course 101 has two videos: on the first the previous button is hidden, and on the second
        // the next button is hidden.
        assertEquals(View.GONE, video.findViewById(R.id.previous).getVisibility());
        video.findViewById(R.id.next).performClick();
        assertEquals(V + "101_2.mp4", playing(video));
        assertEquals(View.GONE, video.findViewById(R.id.next).getVisibility());
        video.findViewById(R.id.previous).performClick();
        assertEquals(V + "101_1.mp4", playing(video));
        // Pausing and then destroying the screen leaves the player in the STOP state.
        instrumentation().callActivityOnPause(video);
        instrumentation().callActivityOnDestroy(video);
        assertEquals(ShadowVideoView.STOP, shadowOf((EMVideoView) video.findViewById(R.id.videoView)).getCurrentVideoState());
    }

    @Test
    public void offlineLessonVideosAreDownloadedFirstThenPlayedFromCache() throws Exception {
        DBManager.setCacheEnabled(app(), true);
        MainActivity main = launch();
        lessons(main).findViewById(R.id.videoButton).performClick();
        final VideoActivity video = startNext(main, VideoActivity.class);
        Dialog loading = ShadowDialog.getLatestDialog();
        // With the cache on, a loading dialog shows the download text before anything plays.
        assertTrue(visibleText(loading.getWindow().getDecorView()).contains("در حال دریافت فایل‌ها"));
        waitUntil(() -> playing(video) != null);
        assertEquals(View.VISIBLE, loading.findViewById(R.id.progress).getVisibility());
        assertFalse(loading.isShowing());
        String local = app().getCacheDir() + "/";
        // Both videos of the course play from files under the cache directory. Moving to the next
        // one opens no new loading dialog.
        assertTrue(playing(video), playing(video).startsWith(local));
        video.findViewById(R.id.next).performClick();
        assertTrue(playing(video).startsWith(local));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /** The next start, with lesson 101 stored with the given videos. */
    static MainActivity relaunchWithVideos(String... videos) throws Exception {
        // The first launch stores the course data; lesson 101's video list is then replaced and
        // saved, and the second launch reads the edited copy.
        launch();
        Course course = DBManager.getCourse(101);
        course.setVideos_array(videos);
        course.save();
        return launch();
    }

    @Test
    public void lessonWithoutVideosShowsItsPage() throws Exception {
        // With no videos, the screen loads the lesson's HTML page in its WebView and hides the
        // video view. A pause and resume are passed on to the WebView.
        MainActivity main = relaunchWithVideos();
        lessons(main).findViewById(R.id.videoButton).performClick();
        VideoActivity video = startNext(main, VideoActivity.class);
        assertEquals("https://lessons-portal.example/app/lesson_html/101.html",
                shadowOf((WebView) video.findViewById(R.id.webView)).getLastLoadedUrl());
        assertEquals(View.GONE, video.findViewById(R.id.videoView).getVisibility());
        instrumentation().callActivityOnPause(video);
        instrumentation().callActivityOnResume(video);
        assertTrue(shadowOf((WebView) video.findViewById(R.id.webView)).wasOnResumeCalled());
    }

    @Test
    public void failedOfflineDownloadShowsItsMessageAndCloses() throws Exception {
        DBManager.setCacheEnabled(app(), true);
        // The first address is a normal lesson video and the second cannot be reached, so the
        // download of the set fails. The error text is shown, the screen finishes after 2000 ms
        // and nothing is played.
        MainActivity main = relaunchWithVideos(V + "101_1.mp4", "https://unreachable.invalid/v.mp4");
        lessons(main).findViewById(R.id.videoButton).performClick();
        final VideoActivity video = startNext(main, VideoActivity.class);
        final Dialog loading = ShadowDialog.getLatestDialog();
        waitUntil(() -> visibleText(loading.getWindow().getDecorView()).contains("خطا در دریافت فایل‌ها"));
        assertFalse(video.isFinishing());
        idle(2000);
        assertTrue(video.isFinishing());
        assertEquals(null, playing(video));
    }

    static boolean allSent() {
        // Returns false while there are no finished quizzes, so waiting on it cannot succeed
        // before the first attempt is saved.
        List<FinishedQuiz> all = DBManager.getAllFinishedQuizes(true);
        return !all.isEmpty() && all.stream().allMatch(f -> f.isSent);
    }

    /** The test button as a guest: the exam asks for a login first, which the user gives. */
    static QuizActivity openExam(View page) throws Exception {
        page.findViewById(R.id.testButton).performClick();
        final QuizActivity quiz = startNext((Activity) page.getContext(), QuizActivity.class);
        final UserActivity user = startNext(quiz, UserActivity.class);
        // As a guest, the exam first starts UserActivity with mode 23.
        assertEquals(23, user.getIntent().getIntExtra("mode", 0));
        ((EditText) user.findViewById(R.id.username)).setText(PHONE);
        ((EditText) user.findViewById(R.id.password)).setText("123456");
        user.findViewById(R.id.submit).performClick();
        waitUntil(user::isFinishing);
        // The login result is handed back by hand with receiveResult, using the user screen's
        // intent and result code. The helper then waits until question 0's page exists.
        shadowOf(quiz).receiveResult(user.getIntent(), shadowOf(user).getResultCode(), null);
        waitUntil(() -> questionPage(quiz, 0) != null);
        return quiz;
    }

    static View questionPage(QuizActivity quiz, int position) {
        ViewGroup pager = quiz.findViewById(R.id.pager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            ViewGroup choices = pager.getChildAt(i).findViewById(R.id.choices);
            // A page is identified by the tag of its first choice row, compared by equals with the
            // boxed position. A page with no choice rows would fail here with an exception.
            if (choices.getChildAt(0).getTag().equals(position)) return pager.getChildAt(i);
        }
        return null;
    }

    /** Picks the given choice on each question in turn and sends it; returns the result text. */
    static String answer(QuizActivity quiz, int... choices) {
        // For each question q, choices[q] is the index of the row to click before pressing set.
        // For example answer(quiz, 0, 1) picks the first row on question 0 and the second on
        // question 1. The result title is read from the last question's page.
        View page = null;
        for (int q = 0; q < choices.length; q++) {
            idle(100);
            page = questionPage(quiz, q);
            ((ViewGroup) page.findViewById(R.id.choices)).getChildAt(choices[q]).performClick();
            page.findViewById(R.id.set).performClick();
        }
        return ((TextView) page.findViewById(R.id.resultTitle)).getText().toString();
    }

    @Test
    public void passedLessonExamIsSavedCountedAndSent() throws Exception {
        QuizActivity quiz = openExam(lessons(launch()));
        String result = answer(quiz, 0, 1);
        // Answers 0 then 1 are both right, giving 2 of 2.
        assertTrue(result, result.startsWith("تبریک") && result.endsWith("نمره شما 2 از 2"));
        waitUntil(LessonsTabTest::allSent);
        StubServer.Attempt attempt = StubServer.attempts().get(0);
        // The attempt is sent with exam 201, correspond id 101 and course 25, plus the ids of the
        // two chosen answers. The stored revision then matches the server's, and the quiz badge
        // count is 1.
        assertEquals(Arrays.asList(201, 101, 25), Arrays.asList(attempt.examId, attempt.correspondId, attempt.courseId));
        assertEquals(Arrays.asList(20111, 20122), attempt.answers);
        assertTrue(attempt.passed && attempt.success);
        assertEquals(StubServer.user(PHONE).rev, SyncHelper.getRevId(app()));
        assertEquals(1, DBManager.BadgeManager.getQuizCount(app()));

        // Only course 101 is marked done. The next launch's video button plays 102, the next
        // unfinished lesson.
        assertEquals(CustomProgress.SUCCESS, DBManager.getCourseStatus(DBManager.getCourse(101)));
        assertEquals(CustomProgress.NOTHING, DBManager.getCourseStatus(DBManager.getCourse(102)));
        MainActivity next = launch();
        lessons(next).findViewById(R.id.videoButton).performClick();
        assertEquals(V + "102_1.mp4", playing(startNext(next, VideoActivity.class)));
    }

    static int colour(QuizActivity review, int question, int choice) {
        View row = ((ViewGroup) questionPage(review, question).findViewById(R.id.choices)).getChildAt(choice);
        // The cast assumes the row's background is a ColorDrawable; any other background fails
        // with an exception.
        return ((ColorDrawable) row.getBackground()).getColor();
    }

    @Test
    public void failedLessonExamIsReviewedAndRetakenFromTheKeptCopy() throws Exception {
        MainActivity main = launch();
        View page = lessons(main);
        QuizActivity quiz = openExam(page);
        String result = answer(quiz, 0, 0);
        // Answers 0 then 0 get question 1 wrong, giving 1 of 2, a fail.
        assertTrue(result, result.startsWith("متاسفم") && result.endsWith("نمره شما 1 از 2"));
        waitUntil(LessonsTabTest::allSent);
        // The review opened from the result page marks the chosen wrong row red and the right row
        // green, and hides the set button.
        questionPage(quiz, 1).findViewById(R.id.button3).performClick();
        QuizActivity review = startNext(quiz, QuizActivity.class);
        assertEquals(app().getColor(R.color.red), colour(review, 1, 0));
        assertEquals(app().getColor(R.color.green), colour(review, 1, 1));
        assertEquals(View.GONE, questionPage(review, 1).findViewById(R.id.set).getVisibility());

        page.findViewById(R.id.testButton).performClick();
        QuizActivity again = startNext(main, QuizActivity.class);
        assertTrue(answer(again, 0, 1).startsWith("تبریک"));
        // The retake uses the kept copy of the exam: its GET reaches the server only once. Of the
        // two sent attempts, the first failed and the second passed.
        assertEquals(1, Collections.frequency(StubServer.requests(), "GET app-server.example/api/v2/exam/201"));
        waitUntil(LessonsTabTest::allSent);
        assertFalse(StubServer.attempts().get(0).passed);
        assertTrue(StubServer.attempts().get(1).passed);
    }

    @Test
    public void passedLessonAndItsResultRowOpenTheReview() throws Exception {
        MainActivity main = launch();
        View page = lessons(main);
        answer(openExam(page), 0, 1);
        waitUntil(LessonsTabTest::allSent);
        page.findViewById(R.id.testButton).performClick();
        // Pressing the test button on a passed lesson shows this toast and opens the review
        // instead of a new exam.
        assertEquals("شما قبلا این جلسه را با موفقیت گذرانده‌اید", ShadowToast.getTextOfLatestToast());
        int green = app().getColor(R.color.green);
        assertEquals(green, colour(startNext(main, QuizActivity.class), 1, 1));

        main.findViewById(R.id.secondaryImageBox).performClick();
        MessagesActvity messages = startNext(main, MessagesActvity.class);
        ((ViewGroup) messages.findViewById(R.id.container)).getChildAt(2).performClick();
        idle(100);
        ListView list = messages.findViewById(R.id.list);
        assertTrue(visibleText(list.getChildAt(0)).contains("نمره : 2 از 2"));
        list.getChildAt(0).performClick();
        QuizActivity review = startNext(messages, QuizActivity.class);
        assertEquals(green, colour(review, 0, 0));
        assertNotEquals(green, colour(review, 0, 1));
    }

    @Test
    public void guestWhoCancelsTheLoginLeavesTheExam() throws Exception {
        MainActivity main = launch();
        lessons(main).findViewById(R.id.testButton).performClick();
        QuizActivity quiz = startNext(main, QuizActivity.class);
        Intent login = shadowOf(quiz).getNextStartedActivityForResult().intent;
        // Cancelling the login finishes the exam at once.
        shadowOf(quiz).receiveResult(login, Activity.RESULT_CANCELED, null);
        assertTrue(quiz.isFinishing());
    }

    @Test
    public void offlineVoiceExamPlaysItsAnswersFromTheCache() throws Exception {
        DBManager.setCacheEnabled(app(), true);
        View page = lessons(launch());
        // This uses course 102's exam, whose answers are voice clips.
        page.findViewById(R.id.nextCourse).performClick();
        QuizActivity quiz = openExam(page);
        String local = FileCacheMap.getLocalAddress("https://quiz-audio.example/app/answer_voice/a202_1_2.mp3");
        assertTrue(local.startsWith(app().getCacheDir().getPath()));
        // Registering a 1000 ms clip for the local path lets the shadow player prepare and play
        // it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(local), new ShadowMediaPlayer.MediaInfo(1000, 0));
        ((ViewGroup) questionPage(quiz, 0).findViewById(R.id.choices)).getChildAt(1).performClick();
        idle(10);
        assertEquals(DataSource.toDataSource(local), shadowOf(quiz.mediaPlayer).getDataSource());
        assertTrue(quiz.mediaPlayer.isPlaying());
        // With the player emulating invalid states, pausing the exam screen resets it to IDLE.
        shadowOf(quiz.mediaPlayer).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        instrumentation().callActivityOnPause(quiz);
        assertEquals(ShadowMediaPlayer.State.IDLE, shadowOf(quiz.mediaPlayer).getState());
    }

    @Test
    public void notSyncedAttemptStartsASyncAndIsResentOnTheNextStart() throws Exception {
        View page = lessons(launch());
        answer(openExam(page), 0, 1);
        waitUntil(LessonsTabTest::allSent);
        // Forgetting the revision means the next attempt starts a sync first: the revision becomes
        // 1, and the attempt is not sent yet.
        DBManager.deleteAllUserBasedData(app()); // signed out: the revision is forgotten
        answer(openExam(page), 0, 1);
        waitUntil(() -> SyncHelper.getRevId(app()) == 1);
        assertEquals(1, StubServer.attempts().size());

        // Once the sync flag is cleared, the next start resends the waiting attempt, giving two on
        // the server.
        SyncHelper.sync = false;
        launch();
        waitUntil(LessonsTabTest::allSent);
        assertEquals(2, StubServer.attempts().size());

        // The id is added as the string "7" and removed as the long 7, and the list ends empty.
        DBManager.addNotSent(app(), "7");
        DBManager.removeFromNotSent(app(), 7L);
        assertTrue(DBManager.getNotSent(app()).isEmpty());
    }

    static IntroductionsActivity intro(MainActivity main, int link, String image) throws Exception {
        lessons(main).findViewById(link).performClick();
        final IntroductionsActivity intro = startNext(main, IntroductionsActivity.class);
        // The wait ends only when the boxes exist and the page's image has been requested.
        waitUntil(() -> {
            idle(200); // Picasso hands finished images over in timed batches
            return ((ViewGroup) intro.findViewById(R.id.boxList)).getChildCount() > 0
                    && StubServer.requests().contains("GET lessons.example/app/" + image);
        });
        return intro;
    }

    @Test
    public void teacherAndLessonIntroductionsShowTheServerText() throws Exception {
        MainActivity main = launch();
        IntroductionsActivity teacher = intro(main, R.id.instructorIntro, "teacher_image/teacher5.png");
        assertEquals("استاد احمد رضایی", ((TextView) teacher.findViewById(R.id.mainTitle)).getText());
        ViewGroup boxes = teacher.findViewById(R.id.boxList);
        assertEquals(2, boxes.getChildCount());
        assertTrue(visibleText(boxes).contains("مدرس قرائت و تجوید با بیست سال سابقه.\n"));
        IntroductionsActivity lesson = intro(main, R.id.lessonIntro, "category_image/cat27.png");
        assertEquals("عنوان درس : نماز بهتر", ((TextView) lesson.findViewById(R.id.mainTitle)).getText());
        boxes = lesson.findViewById(R.id.boxList);
        // Each introduction shows two boxes, and the text of each box ends with a newline.
        assertEquals(2, boxes.getChildCount()); // the empty "related" box is left out
        assertTrue(visibleText(boxes).contains("قرائت درست اذکار و سوره‌های نماز\n"));

        // A single failed request to category 27 is enough to break either introduction. In both
        // cases the loading dialog is dismissed.
        for (int link : new int[]{R.id.lessonIntro, R.id.instructorIntro}) {
            StubServer.failNext("/api/v2/category/27", 1);
            lessons(main).findViewById(link).performClick();
            startNext(main, IntroductionsActivity.class);
            waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        }
    }

    @Test
    public void certificateOpensItsPageInTheBrowser() throws Exception {
        MainActivity main = launch();
        lessons(main).findViewById(R.id.certificate).performClick();
        // The certificate link opens the browser with ACTION_VIEW.
        Intent browser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://services.app-host.example/", browser.getDataString());
    }

    static Question question(boolean rightChosen, boolean wrongChosen) {
        // Answer 0 is the correct one and answer 1 the wrong one; the flags mark which of them the
        // user chose.
        return Tools.getGson().fromJson("{answers:[{is_correct:1,userChosen:" + rightChosen + "},{is_correct:0,userChosen:"
                + wrongChosen + "}]}", Question.class);
    }

    static boolean passes(boolean preLevel, Question... questions) {
        return Quiz.evaluateQuiz(new Quiz(1, "", Quiz.TEXT, questions), preLevel).isSuccess();
    }

    @Test
    public void quizPassesWithMoreThanHalfRightOrAllRightBeforeALevel() {
        // A question counts as right when the correct answer is chosen, even if the wrong one is
        // chosen too.
        assertTrue(Quiz.checkQuestion(question(true, true)));
        assertFalse(Quiz.checkQuestion(question(false, true)));
        // 2 of 3 right passes normally but fails with preLevel set. 2 of 2 passes with preLevel,
        // and 1 of 2 fails without it, so exactly half is not enough.
        assertTrue(passes(false, question(true, false), question(true, false), question(false, false)));
        assertFalse(passes(true, question(true, false), question(true, false), question(false, false)));
        assertTrue(passes(true, question(true, false), question(true, false)));
        assertFalse(passes(false, question(true, false), question(false, true)));
    }

    @Test
    public void cacheMapGivesTheLastLiveCopyOrTheOnlineAddress() throws Exception {
        String url = V + "101_1.mp4";
        File first = File.createTempFile("vid", ".mp4", app().getCacheDir());
        File last = File.createTempFile("vid", ".mp4", app().getCacheDir());
        // A URL with no entry is not cached.
        assertFalse(FileCacheMap.allCachedBefore(new String[]{url}));
        FileCacheMap.setLocalAddress(url, first.getPath());
        FileCacheMap.setLocalAddress(url, last.getPath());
        // After two entries for the same URL, the later path wins, and one missing URL makes the
        // whole set count as not cached.
        assertEquals(last.getPath(), FileCacheMap.getLocalAddress(url));
        assertTrue(FileCacheMap.allCachedBefore(new String[]{url}));
        assertFalse(FileCacheMap.allCachedBefore(new String[]{url, V + "101_2.mp4"}));
        last.delete();
        // Once the last copy's file is deleted, the online URL itself comes back, not the earlier
        // copy's path.
        assertEquals(url, FileCacheMap.getLocalAddress(url));
    }
}
