/*
 * Robolectric tests of the levels tab. Each test launches MainActivity and finds the ViewPager
 * page that holds the sample button. It clicks that page's buttons and follows the activities they
 * start: video, sample audio, recording, quiz and feedback, with StubServer answering the network
 * calls. The shared helpers depend on one ordering rule: tap drains start intents already queued
 * before it clicks, so open and next read only the intent that click produced. The tests check
 * visible text, toasts, the rows DBManager stores, and the submissions and quiz attempts
 * StubServer received.
 */
package com.dormerio;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaRecorder;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.dormerio.fcm.HaamimFirebaseMessagingService;
import com.dormerio.structure.FinishedQuiz;
import com.dormerio.structure.Level;
import com.dormerio.structure.LevelResponse;
import com.dormerio.structure.Recorded;
import com.dormerio.structure.quiz.Answer;
import com.dormerio.structure.quiz.Question;
import com.dormerio.structure.quiz.Quiz;
import com.dormerio.util.DBManager;
import com.dormerio.util.FileCacheMap;
import com.dormerio.util.NetworkManager;
import com.dormerio.util.Util;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowTypeface;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import stubserver.StubServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Uses launch, signIn, synced, idle, waitUntil, startNext and visibleText from AppTest in every
 * test.
 */
public class LevelsTabTest extends AppTest {

    @Before
    public void decoder() {
        // Any data source without its own entry reports a 12500 ms length and no preparation
        // delay; streams overrides this for one url at a time.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(12500, 0));
    }

    /**
     * Several tab pages sit in the pager, and only the levels page contains R.id.sample. The loop
     * returns the first child that has it, and the test fails with an AssertionError if no child
     * does.
     */
    static View levelsPage(MainActivity home) {
        ViewPager pager = home.findViewById(R.id.pager);
        for (int i = 0; i < pager.getChildCount(); i++)
            if (pager.getChildAt(i).findViewById(R.id.sample) != null) return pager.getChildAt(i);
        throw new AssertionError("no levels page");
    }

    /**
     * The while loop below drains every already-queued start intent before the click. Without it,
     * a leftover intent from an earlier step would be taken as the result of this click.
     */
    static void tap(MainActivity home, int button) {
        while (shadowOf(home).getNextStartedActivity() != null) ;
        levelsPage(home).findViewById(button).performClick();
    }

    /**
     * Taps a levels-page button and builds the activity that tap started as type, through
     * AppTest's startNext.
     */
    static <T extends Activity> T open(MainActivity home, int button, Class<T> type) {
        tap(home, button);
        return startNext(home, type);
    }

    /**
     * Pops the next started intent from the from activity and asserts that its component class is
     * type. It returns the intent so callers can check its extras.
     */
    static Intent next(Activity from, Class<?> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    static String text(Activity a) {
        return visibleText(a.getWindow().getDecorView());
    }

    /**
     * Returns an empty string when no dialog has been shown yet, so waitUntil conditions can poll
     * this before the first dialog appears.
     */
    static String dialogText() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d == null ? "" : visibleText(d.getWindow().getDecorView());
    }

    /**
     * After 100 ms, both the data source and the real playing state must match. An app that calls
     * start before prepare completes would fail the isReallyPlaying check.
     */
    static void playing(Object player, String source) {
        idle(100);
        ShadowMediaPlayer shadow = Shadow.extract(player);
        assertEquals(DataSource.toDataSource(source), shadow.getDataSource());
        assertTrue(shadow.isReallyPlaying());
    }

    /** Plays a stream that takes 300 ms to prepare; the player is asked nothing it can't answer before. */
    static void streams(Activity screen, Object player, String url) {
        // Gives only this url a 300 ms preparation delay; the 12500 ms length matches the default
        // provider.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(12500, 300));
        ShadowMediaPlayer shadow = Shadow.extract(player);
        // EMULATE makes calls that are invalid in the player's current state behave as on a
        // device, instead of being accepted silently.
        shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        screen.findViewById(R.id.playerController).performClick();
        // Midway through the 300 ms delay the player must still be PREPARING. It must be playing
        // the url once the next 150 ms have passed.
        idle(150);
        assertEquals(ShadowMediaPlayer.State.PREPARING, shadow.getState());
        idle(150);
        playing(player, url);
    }

    /** Records through the 3-2-1 countdown; the microphone's bytes go to the file the app set. */
    static void record(RecordVoiceActivity rec, String voice) throws Exception {
        // The first click starts a countdown on the curtain. Each of 3, 2 and 1 must be showing
        // for one full second, and the curtain must then be hidden.
        rec.findViewById(R.id.recordButton).performClick();
        TextView curtain = rec.findViewById(R.id.curtain);
        for (String count : new String[]{"3", "2", "1"}) {
            assertEquals(count, curtain.getText().toString());
            idle(1000);
        }
        assertEquals(View.GONE, curtain.getVisibility());
        // Writes voice's bytes to the output path the app gave the MediaRecorder, so a later
        // upload of this take carries exactly these bytes.
        try (FileOutputStream out = new FileOutputStream(shadowOf(rec.mRecorder).getOutputPath())) {
            out.write(voice.getBytes());
        }
        // The take runs 12 s before the second click stops it.
        idle(12000);
        rec.findViewById(R.id.recordButton).performClick();
    }

    static View row(RecordVoiceActivity rec, int i) {
        // Returns row i of the recordings list; row 0 is the first take.
        return ((ViewGroup) rec.findViewById(R.id.list)).getChildAt(i);
    }

    static void upload(RecordVoiceActivity rec, int i, String expect) throws Exception {
        // Clicks upload on row i and waits until the latest dialog's text contains expect.
        row(rec, i).findViewById(R.id.upload).performClick();
        waitUntil(() -> dialogText().contains(expect));
    }

    /** A recitation this account sent from another device. */
    static String sentElsewhere(int level) throws Exception {
        // Builds a multipart form with the level id, the user's current rev read from StubServer,
        // category 27 and a small audio/mpeg voice part.
        RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("level_id", "" + level)
                .addFormDataPart("rev_id", "" + StubServer.user(PHONE).rev)
                .addFormDataPart("voice", "a.mp3", RequestBody.create(MediaType.parse("audio/mpeg"), "voice".getBytes()))
                .addFormDataPart("category_id", "27").build();
        // Sends the session id stored on this device, so the server files the submission under the
        // signed-in account. The response is closed unread.
        new OkHttpClient().newCall(new Request.Builder().url("https://api.example/api/v1/assessment/validate")
                .header("Authorization", DBManager.getSessionId(app())).post(body).build()).execute().close();
        // The newest submission is the one just posted, so its token is returned for giveVerdict.
        List<StubServer.Submission> all = StubServer.submissions();
        return all.get(all.size() - 1).token;
    }

    static int[] bar(MainActivity home) {
        // Reads the progress bar's private statusArray by reflection, one entry per level. For
        // example, {-1, 0, 0} is asserted after a rejection and {1, 1, 1} after every level is
        // accepted.
        return ReflectionHelpers.getField(levelsPage(home).findViewById(R.id.progressBar), "statusArray");
    }

    @Test
    public void levelVideoStreamsOrDownloadsOffline() throws Exception {
        MainActivity home = launch();
        // Moving to the second level makes the video url end in level2.mp4.
        tap(home, R.id.nextCourse);
        VideoActivity stream = open(home, R.id.videoButton, VideoActivity.class);
        ShadowVideoView view = Shadow.extract(stream.videoView);
        assertEquals("https://app-host.example/app/level_video/level2.mp4", view.getVideoURIString());
        // Fires the prepared callback by hand, after which the view must be in the START state.
        view.getOnPreparedListener().onPrepared(null);
        assertEquals(ShadowVideoView.START, view.getCurrentVideoState());

        // With caching on, the first level's video is downloaded. The view then gets the local
        // file from FileCacheMap, and that file must be non-empty.
        DBManager.setCacheEnabled(app(), true);
        tap(home, R.id.prevCourse);
        VideoActivity offline = open(home, R.id.videoButton, VideoActivity.class);
        ShadowVideoView local = Shadow.extract(offline.videoView);
        waitUntil(() -> local.getVideoURIString() != null);
        String url = "https://app-host.example/app/level_video/level1.mp4";
        assertEquals(FileCacheMap.getLocalAddress(url), local.getVideoURIString());
        assertTrue(new File(local.getVideoURIString()).length() > 0);
    }

    @Test
    public void sampleShowsArabicTextAndPlaysAudio() throws Exception {
        MainActivity home = launch();
        SampleVoiceActivity sample = open(home, R.id.sample, SampleVoiceActivity.class);
        TextView content = sample.findViewById(R.id.contentBox);
        // The sample text must appear in the bundled Uthmanic font, checked through the typeface
        // shadow's family name.
        assertEquals("اللَّهُ أَكْبَرُ\n", content.getText().toString());
        assertEquals("fonts/UthmanicHafs1 Ver09.otf",
                ((ShadowTypeface) Shadow.extract(content.getTypeface())).getFontDescription().getFamilyName());
        String url = "https://quran-app.example/app/level_audio/level1.mp3";
        streams(sample, sample.mPlayer, url);
        // The read button opens recording for level 1. The course button returns to MainActivity
        // with course id 101.
        sample.findViewById(R.id.you_read).performClick();
        assertEquals(1, next(sample, RecordVoiceActivity.class).getIntExtra("level_id", -1));
        sample.findViewById(R.id.course).performClick();
        assertEquals(101, next(sample, MainActivity.class).getIntExtra("course_id", -1));
        // Pausing and then destroying the screen must leave its player in the END state, meaning
        // it was released.
        instrumentation().callActivityOnPause(sample);
        instrumentation().callActivityOnDestroy(sample);
        assertEquals(ShadowMediaPlayer.State.END, ((ShadowMediaPlayer) Shadow.extract(sample.mPlayer)).getState());

        DBManager.setCacheEnabled(app(), true);
        // With caching on, playback uses the cached file, whose local address must differ from the
        // remote url.
        SampleVoiceActivity offline = open(home, R.id.sample, SampleVoiceActivity.class);
        waitUntil(() -> offline.mPlayer != null);
        offline.findViewById(R.id.playerController).performClick();
        assertNotEquals(url, FileCacheMap.getLocalAddress(url));
        playing(offline.mPlayer, FileCacheMap.getLocalAddress(url));
    }

    @Test
    public void recordListPlayDeleteAndSend() throws Exception {
        signIn(PHONE, "123456");
        MainActivity home = launch();
        synced();
        RecordVoiceActivity rec = open(home, R.id.record, RecordVoiceActivity.class);
        // An empty list shows its no-recording message.
        assertTrue(text(rec).contains("هنوز صدایی ضبط نکرده‌اید"));
        record(rec, "first take");
        record(rec, "second take");
        // Row 0 shows a length of 00:12 next to today's date from Util.getCurrentDate.
        assertTrue(visibleText(row(rec, 0)).contains("00:12 | " + Util.getCurrentDate()));
        row(rec, 0).findViewById(R.id.playPause).performClick();
        // Playing row 0 must use the path of the first recording DBManager stores for level 1.
        playing(rec.mPlayer, DBManager.getRecordeds(1).get(0).getPath());
        // Deleting row 1 hides it and leaves one stored recording for level 1.
        row(rec, 1).findViewById(R.id.delete).performClick();
        assertEquals(View.GONE, row(rec, 1).getVisibility());
        assertEquals(1, DBManager.getRecordeds(1).size());
        // The upload sends the first take's bytes for level 1, and the token the server returns is
        // saved on the sent file.
        upload(rec, 0, "صدای شما ارسال شد و در حال بررسی است");
        StubServer.Submission sent = StubServer.submissions().get(0);
        assertEquals("first take", new String(sent.bytes));
        assertEquals(1, sent.levelId);
        assertEquals(sent.token, DBManager.getSentFile(1).getSubmissionToken());
        // Four seconds after the upload, the screen starts MainActivity.
        idle(4000);
        next(rec, MainActivity.class);
        // A second open of the recording screen finishes at once with a toast, because a
        // submission is already under review.
        assertTrue(open(home, R.id.record, RecordVoiceActivity.class).isFinishing());
        assertEquals("شما قبلا صدای خود را ارسال کرده‌اید و در حال بررسی است", ShadowToast.getTextOfLatestToast());
    }

    /** A device's recorder: start needs a prepared one, and prepare or stop can be made to fail. */
    @Implements(MediaRecorder.class)
    public static class DeviceRecorder extends ShadowMediaRecorder {
        /**
         * Static switches read by every shadowed recorder. The test that sets them sets each back
         * to false.
         */
        static boolean failPrepare, failStop;

        @Implementation
        protected void prepare() {
            // fail rethrows the checked IOException without a throws clause, as a device's prepare
            // can.
            if (failPrepare) DeviceRecorder.<RuntimeException>fail(new IOException("no storage"));
            super.prepare();
        }

        @Implementation
        protected void start() {
            // Rejects start on a recorder that was not prepared, as a device does.
            if (getState() != STATE_PREPARED) throw new IllegalStateException("not prepared");
            super.start();
        }

        @Implementation
        protected void stop() {
            // Stop throws when failStop is set or when the recorder is not recording.
            if (failStop || getState() != STATE_RECORDING) throw new RuntimeException("stop failed");
            super.stop();
        }

        /**
         * The unchecked cast to E is erased, so fail can throw any Throwable without declaring it.
         */
        @SuppressWarnings("unchecked")
        static <E extends Throwable> void fail(Throwable e) throws E {
            throw (E) e;
        }
    }

    @Test
    @Config(shadows = DeviceRecorder.class)
    public void oneCountdownAtATimeAndAFailedTakeStopsItsTimerAndFreesTheMicrophone() throws Exception {
        RecordVoiceActivity rec = open(launch(), R.id.record, RecordVoiceActivity.class);
        TextView timer = rec.findViewById(R.id.timer);
        // A second click 500 ms into the countdown must not start another countdown. At 5700 ms
        // after the first click, which is 3000 ms of countdown plus 2700 ms of recording, the
        // timer reads 00:02.
        rec.findViewById(R.id.recordButton).performClick();
        idle(500);
        rec.findViewById(R.id.recordButton).performClick();
        idle(5200);
        assertEquals("00:02", timer.getText().toString());

        // Even when stop throws, the take ends: the timer clears and the first recorder is
        // released.
        DeviceRecorder.failStop = true;
        ShadowMediaRecorder first = Shadow.extract(rec.mRecorder);
        rec.findViewById(R.id.recordButton).performClick();
        idle(5000);
        assertEquals("", timer.getText().toString());
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, first.getState());

        DeviceRecorder.failStop = false;
        // When prepare fails, the next take shows the recording-error toast, clears the timer and
        // releases the new recorder.
        DeviceRecorder.failPrepare = true;
        rec.findViewById(R.id.recordButton).performClick();
        idle(5000);
        assertEquals("خطا در ضبط صدا", ShadowToast.getTextOfLatestToast());
        assertEquals("", timer.getText().toString());
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, ((ShadowMediaRecorder) Shadow.extract(rec.mRecorder)).getState());
        DeviceRecorder.failPrepare = false;
    }

    @Test
    public void uploadErrorPaths() throws Exception {
        signIn(PHONE, "123456");
        MainActivity home = launch();
        synced();
        RecordVoiceActivity rec = open(home, R.id.record, RecordVoiceActivity.class);
        record(rec, "one");
        record(rec, "two");
        String session = DBManager.getSessionId(app());
        // With the session expired, the upload signs in again, succeeds and stores a new session
        // id.
        StubServer.expireToken(PHONE);
        upload(rec, 0, "صدای شما ارسال شد");
        assertNotEquals(session, DBManager.getSessionId(app()));
        String first = StubServer.submissions().get(0).token;
        assertEquals("one", new String(StubServer.submissions().get(0).bytes));

        // Row 1 is refused while the first submission is pending.
        upload(rec, 1, "فایل ارسالی قبلی شما در حال بررسی است");

        // Once the server marks the first submission checking, the upload shows the generic error
        // string. The app also stores the checking status and the server's current rev.
        StubServer.giveVerdict(first, "checking", null, null, null);
        upload(rec, 1, app().getString(R.string.error));
        waitUntil(() -> "checking".equals(DBManager.getLevelResponse(first).status));
        assertEquals(StubServer.user(PHONE).rev, DBManager.SharedPrefrenceHelper.getIntegerValue(app(), "rev_id", -1));

        // After row 0 is deleted, the first try at row 1 shows an error and the server marks the
        // old submission canceled. The second try sends take two.
        row(rec, 0).findViewById(R.id.delete).performClick();
        upload(rec, 1, "خطا در ارسال مجددا تلاش کنید");
        assertEquals("canceled", StubServer.submissions().get(0).status);
        upload(rec, 1, "صدای شما ارسال شد");
        assertEquals("two", new String(StubServer.submissions().get(1).bytes));
    }

    @Test
    public void preLevelExamGatesRecording() throws Exception {
        signIn(PHONE, "123456");
        // Level 1 is accepted through a submission from another device, and the test waits until
        // its local status is 1.
        StubServer.giveVerdict(sentElsewhere(1), "accepted", null, null, null);
        MainActivity home = launch();
        waitUntil(() -> DBManager.getLevelStatus(DBManager.getLevel(1)) == 1);
        // Level 3 refuses recording with a toast while level 2 is not yet passed.
        tap(home, R.id.nextCourse);
        tap(home, R.id.nextCourse);
        assertTrue(open(home, R.id.record, RecordVoiceActivity.class).isFinishing());
        assertEquals("ابتدا باید سطوح قبلی را بگذرانید", ShadowToast.getTextOfLatestToast());

        // Level 2 finishes the recording screen and opens its pre-level quiz instead.
        tap(home, R.id.prevCourse);
        RecordVoiceActivity gate = open(home, R.id.record, RecordVoiceActivity.class);
        assertTrue(gate.isFinishing());
        QuizActivity quiz = startNext(gate, QuizActivity.class);
        waitUntil(() -> ((ViewPager) quiz.findViewById(R.id.pager)).getAdapter() != null);
        // A wrong first answer fails the quiz at once. The attempt reaches the server, and the
        // local rev_id catches up with the server's.
        answer(quiz, 0, 0);
        assertTrue(text(quiz).contains("متاسفم لازم است ابتدا در دوره آموزشی شرکت کنید"));
        waitUntil(() -> StubServer.attempts().size() == 1 && StubServer.user(PHONE).rev
                == DBManager.SharedPrefrenceHelper.getIntegerValue(app(), "rev_id", -1));
        // The retry button opens a new quiz, where correct answers to both questions pass it.
        quiz.findViewById(R.id.button2).performClick();
        QuizActivity retry = startNext(quiz, QuizActivity.class);
        answer(retry, 0, 1);
        View last = answer(retry, 1, 0);
        assertTrue(text(retry).contains("آفرین اکنون میتوانید صدای خود را ضبط کنید"));
        waitUntil(() -> StubServer.attempts().size() == 2);
        // The passing attempt reaches the server as a passed pre-exam for level 2 with course id
        // -1.
        StubServer.Attempt passed = StubServer.attempts().get(1);
        assertTrue(passed.preExam && passed.passed);
        assertEquals(Integer.valueOf(-1), passed.courseId);
        assertEquals(2, passed.correspondId);
        // The last page's button opens a recording screen that stays open.
        last.findViewById(R.id.button2).performClick();
        assertFalse(startNext(retry, RecordVoiceActivity.class).isFinishing());
    }

    /** Chooses an answer on a question's page and submits it. */
    static View answer(QuizActivity quiz, int question, int choice) {
        // Page index equals question index. The choice is clicked and then set submits it, and the
        // page is returned so its buttons can be used.
        View page = ((ViewPager) quiz.findViewById(R.id.pager)).getChildAt(question);
        ((ViewGroup) page.findViewById(R.id.choices)).getChildAt(choice).performClick();
        page.findViewById(R.id.set).performClick();
        return page;
    }

    @Test
    public void feedbackInReviewThenVerdictByPushAndFromMessages() throws Exception {
        signIn(PHONE, "123456");
        MainActivity home = launch();
        synced();
        RecordVoiceActivity rec = open(home, R.id.record, RecordVoiceActivity.class);
        record(rec, "take");
        upload(rec, 0, "صدای شما ارسال شد");
        Recorded sent = DBManager.getSentFile(1);
        LevelResponseActivity review = open(home, R.id.feedback, LevelResponseActivity.class);
        // While the submission is queued, the feedback screen hides its buttons.
        waitUntil(() -> text(review).contains("قرائت شما در نوبت بررسی است"));
        assertEquals(View.GONE, review.findViewById(R.id.buttonsBox).getVisibility());
        int badge = DBManager.BadgeManager.getFeedbackCount(app());

        // The server rejects with issues 1 and 2, an operator message and a custom file.
        StubServer.giveVerdict(sent.getSubmissionToken(), "rejected", Arrays.asList("1", "2"), "به مد دقت کنید", "fix.mp3");
        Map<String, String> data = new HashMap<>();
        data.put("title", "نتیجه ارزیابی");
        data.put("data", "{\"type\":\"result\",\"submission_token\":\"" + sent.getSubmissionToken() + "\",\"status\":\"rejected\"}");
        // A result push handed to the messaging service raises the feedback badge by one and posts
        // a notification.
        Robolectric.setupService(HaamimFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(data));
        assertEquals(badge + 1, DBManager.BadgeManager.getFeedbackCount(app()));
        NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Starting the notification's saved intent shows the rejection.
        Intent tapped = shadowOf(shadowOf(notifications).getAllNotifications().get(0).contentIntent).getSavedIntent();
        LevelResponseActivity fb = Robolectric.buildActivity(LevelResponseActivity.class, tapped).setup().get();
        waitUntil(() -> text(fb).contains(app().getString(R.string.failed)));
        ViewGroup details = fb.findViewById(R.id.detailList);
        // There are three detail rows. Row 0 opens issue 1's video and row 2 opens the custom
        // file, and the text includes the operator message.
        assertEquals(3, details.getChildCount());
        assertTrue(visibleText(details).contains("کشیدن بیش از اندازه حروف مد در بِسْمِ اللَّهِ"));
        assertTrue(visibleText(details).contains("به مد دقت کنید"));
        details.getChildAt(0).performClick();
        assertEquals("https://app-server.example/app/issue_video/issue1.mp4", next(fb, VideoActivity.class).getStringExtra("url"));
        details.getChildAt(2).performClick();
        assertEquals("https://app-server.example/app/custom_file/fix.mp3", next(fb, VideoActivity.class).getStringExtra("url"));
        // The player plays the user's own recording from its stored path.
        fb.findViewById(R.id.playerController).performClick();
        playing(fb.mPlayer, sent.getPath());
        // button1 returns to course 101, and button2 returns to MainActivity with no course id
        // (-1).
        fb.findViewById(R.id.button1).performClick();
        assertEquals(101, next(fb, MainActivity.class).getIntExtra("course_id", -1));
        fb.findViewById(R.id.button2).performClick();
        assertEquals(-1, next(fb, MainActivity.class).getIntExtra("course_id", -1));
        assertArrayEquals(new int[]{-1, 0, 0}, bar(launch()));

        // The envelope opens messages, and its first row reopens the stored verdict.
        fb.findViewById(R.id.secondaryImageBox).performClick();
        MessagesActvity messages = startNext(fb, MessagesActvity.class);
        ListView list = messages.findViewById(R.id.list);
        list.getChildAt(0).performClick();
        LevelResponseActivity stored = startNext(messages, LevelResponseActivity.class);
        assertTrue(text(stored).contains(app().getString(R.string.failed)));
    }

    @Test
    public void everyLevelAcceptedFinishesWithMessageAndReminder() throws Exception {
        launch();
        signIn(PHONE, "123456");
        // Levels 1 and 2 are accepted elsewhere and level 3 is pending. The wait lasts until
        // start-up has stored level 3's sent file and set the private news flag.
        StubServer.giveVerdict(sentElsewhere(1), "accepted", null, null, null);
        StubServer.giveVerdict(sentElsewhere(2), "accepted", null, null, null);
        String last = sentElsewhere(3);
        MainActivity home = launch();
        waitUntil(() -> DBManager.getSentFile(3) != null && DBManager.getPrivateNewsFlag(app()));
        int privateBadge = DBManager.BadgeManager.getPrivateCount(app());
        StubServer.giveVerdict(last, "accepted", null, null, null);
        tap(home, R.id.nextCourse);
        tap(home, R.id.nextCourse);
        LevelResponseActivity fb = open(home, R.id.feedback, LevelResponseActivity.class);
        waitUntil(() -> text(fb).contains(app().getString(R.string.afarin)));
        // The accepted last level streams the server copy of the recording, named by its token.
        streams(fb, fb.mPlayer, "https://vendor.example/app/request_audio/" + last + ".mp3");
        // Next on the last level shows a toast and adds one private message. It also schedules an
        // alarm repeating every 3 × 24 × 60 × 60 × 1000 = 259200000 ms, whose intent has
        // finished_levels set.
        fb.findViewById(R.id.button2).performClick();
        assertEquals("سطح آخر، به پیام خصوصی مراجعه کنید", ShadowToast.getTextOfLatestToast());
        assertEquals(privateBadge + 1, DBManager.BadgeManager.getPrivateCount(app()));
        AlarmManager alarms = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm reminder = shadowOf(alarms).getNextScheduledAlarm();
        assertEquals(3L * 24 * 60 * 60 * 1000, reminder.interval);
        assertTrue(shadowOf(reminder.operation).getSavedIntent().getBooleanExtra("finished_levels", false));
        assertArrayEquals(new int[]{1, 1, 1}, bar(launch()));
    }

    @Test
    public void levelStatusSubmissionStatesAndCanSendAudio() throws Exception {
        launch();
        Level two = DBManager.getLevel(2);
        // canSendAudio allows a null level and level 3 on a fresh install.
        assertTrue(DBManager.canSendAudio(app(), null));
        assertTrue(DBManager.canSendAudio(app(), DBManager.getLevel(3)));
        // Level 2 is allowed while a recording for it exists and refused once that recording is
        // removed.
        Recorded kept = new Recorded(2, "kept.mp3");
        DBManager.saveRecorded(kept);
        assertTrue(DBManager.canSendAudio(app(), two));
        DBManager.removeRecorded(kept);
        assertFalse(DBManager.canSendAudio(app(), two));
        Quiz[] lesson = {null};
        // Passing the quiz of level 2's course allows it again. Each answer is chosen exactly when
        // it is correct, and the quiz is saved as a finished quiz that is not pre-level.
        NetworkManager.downloadQuiz(app(), DBManager.getCourse(two.getCourseId()).getExamId(), new NetworkManager.OnQuizDownload() {
            public void onSuccess(Quiz quiz) { lesson[0] = quiz; }
            public void onError() { }
        });
        waitUntil(() -> lesson[0] != null);
        for (Question q : lesson[0].getQuestions())
            for (Answer a : q.getAnswers()) a.setUserChose(a.isCorrect());
        DBManager.saveFinishedQuiz(app(), new FinishedQuiz(lesson[0], false));
        assertTrue(DBManager.canSendAudio(app(), two));

        Recorded sent = new Recorded(1, "sent.mp3");
        sent.setSent(true);
        sent.setSubmissionToken("t1");
        DBManager.saveRecorded(sent);
        // A queued response for level 3 already counts as in progress.
        DBManager.saveLevelResponse(app(), new LevelResponse(3, "", "queue", null, null));
        assertTrue(DBManager.existsInProgress());
        String[] states = {"queue", "checking", "rejected", "accepted"};
        // For token t1, queue and checking count as in progress while rejected and accepted do
        // not. The state string is the assertion message.
        for (int i = 0; i < states.length; i++) {
            DBManager.saveLevelResponse(app(), new LevelResponse(1, "", states[i], "t1", null));
            assertEquals(states[i], i < 2, DBManager.existsInProgress());
        }
        // After t1's acceptance, a rejected response under another token, t2, leaves level 1's
        // status at 1.
        DBManager.saveLevelResponse(app(), new LevelResponse(1, "", "rejected", "t2", null));
        assertEquals(1, DBManager.getLevelStatus(DBManager.getLevel(1)));
    }
}
