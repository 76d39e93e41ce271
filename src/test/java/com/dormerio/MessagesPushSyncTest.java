/*
 * Robolectric tests of message lists and badges, push handling, device registration on token
 * refresh, the reminder after all levels are finished, and sync with StubServer. Some tests launch
 * MainActivity and drive MessagesActvity by tapping on-screen text. Others call DBManager,
 * NetworkManager and SyncHelper directly. They assert on stored rows, badge counts, posted
 * notifications and the request paths StubServer logged. Helpers build push payloads, post as
 * another device on the same session, and reset launch-time statics to model a fresh process
 * start.
 */
package com.dormerio;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dormerio.fcm.HaamimFirebaseInstanceIdService;
import com.dormerio.fcm.HaamimFirebaseMessagingService;
import com.dormerio.structure.FinishedQuiz;
import com.dormerio.structure.News;
import com.dormerio.structure.PrivateMessage;
import com.dormerio.structure.Recorded;
import com.dormerio.structure.Sync;
import com.dormerio.structure.quiz.Quiz;
import com.dormerio.util.DBManager;
import com.dormerio.util.NetworkManager;
import com.dormerio.util.SyncHelper;
import com.dormerio.util.Util;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Messages and badges, push messages, token refresh, the finished-levels reminder and sync. */
public class MessagesPushSyncTest extends AppTest {

    @Test
    public void startFetchesMessagesOnceAndTheBadgeOpensTheirTabs() throws Exception {
        signIn(PHONE, "123456");
        final MainActivity main = launch();
        synced();
        // Waits until the badge shows 3 after the start-up fetch, with two news items stored.
        waitUntil(() -> "3".equals(text(main, R.id.notifIndicator)));
        assertEquals(2, DBManager.getNews(app()).size());
        main.findViewById(R.id.secondaryImageBox).performClick();
        Activity messages = startNext(main, MessagesActvity.class);
        idle(100);
        View root = messages.getWindow().getDecorView();
        // With no history, the feedback and quiz tabs show their empty-state strings.
        assertTrue(visibleText(root).contains(app().getString(R.string.no_level_response)));
        assertTrue(visibleText(root).contains(app().getString(R.string.no_quiz_result)));

        // The private tab's first item and a public item each open the portal page in the browser.
        tap(root, "پیام خصوصی");
        tap(root, "خوش آمدید");
        assertBrowser(shadowOf(messages).getNextStartedActivity(), "https://lessons-portal.example/page/namazbehtarkhatam");
        tap(root, "پیام عمومی");
        assertTrue(visibleText(root).contains("دوره جدید نماز بهتر"));
        tap(root, "مسابقه قرائت");
        assertBrowser(shadowOf(messages).getNextStartedActivity(), "https://lessons-portal.example/page/namazbehtarkhatam");
        // Viewing the tabs clears every badge.
        assertEquals(0, DBManager.BadgeManager.allNotificationsCount(app()));

        // After a restart the app syncs once more but does not fetch either message list again,
        // and news stays at two.
        int fetches = count("/get_messages") + count("/api/v2/privateMessage");
        int syncs = count("/api/v2/sync");
        restart();
        waitUntil(() -> count("/api/v2/sync") == syncs + 1);
        assertEquals(fetches, count("/get_messages") + count("/api/v2/privateMessage"));
        assertEquals(2, DBManager.getNews(app()).size());
    }

    /** Duplicates are found by server id; only new items are stored and counted. */
    @Test
    public void storedMessagesAreCountedOnceEach() throws Exception {
        // Ids 7, 7 and 8 across two saves leave two news rows, and the duplicate private id 4
        // leaves one message.
        News video = new News();
        video.id = 7;
        video.title = "فیلم";
        video.video_link = "https://videos.example/app/news_video/news1.mp4";
        News again = new News();
        again.id = 7;
        News other = new News();
        other.id = 8;
        DBManager.saveNews(app(), Arrays.asList(video));
        DBManager.saveNews(app(), Arrays.asList(again, other));
        PrivateMessage message = new PrivateMessage();
        message.theID = 4;
        PrivateMessage copy = new PrivateMessage();
        copy.theID = 4;
        DBManager.savePrivateMessages(app(), Arrays.asList(message));
        DBManager.savePrivateMessages(app(), Arrays.asList(copy));
        assertEquals(2, DBManager.getNews(app()).size());
        assertEquals(1, DBManager.getPrivateMessages().size());
        // The public badge counts the 2 new news items. The total of 3 adds the one private
        // message.
        assertEquals(2, DBManager.BadgeManager.getPublicCount(app()));
        assertEquals(3, DBManager.BadgeManager.allNotificationsCount(app()));

        Activity messages = Robolectric.buildActivity(MessagesActvity.class).setup().get();
        View root = messages.getWindow().getDecorView();
        tap(root, "پیام عمومی");
        // A news item with a video link opens VideoActivity with that url and mode 1.
        tap(root, "فیلم");
        Intent play = shadowOf(messages).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(video.video_link, play.getStringExtra("url"));
        assertEquals(1, play.getIntExtra("mode", -1));
    }

    @Test
    public void resultPushStoresTheVerdictOfTheSignedInUsersRecording() throws Exception {
        signIn(PHONE, "123456");
        sentRecording(2, "st-2");
        // A result for another username is ignored: no notification is posted and no response is
        // stored.
        push(result("st-2", "09129999999", "ACCEPTED"));
        assertEquals(0, notifications().size());
        assertTrue(DBManager.getAllLevelResponses().isEmpty());

        // For the signed-in phone, "ACCEPTED" is stored as "accepted" and marked not complete, and
        // the feedback badge counts it. The notification opens LevelResponseActivity in mode 2 for
        // that token.
        push(result("st-2", PHONE, "ACCEPTED"));
        assertEquals("accepted", DBManager.getLevelResponse("st-2").status);
        assertTrue(DBManager.getLevelResponse("st-2").notComplete);
        assertEquals(1, DBManager.BadgeManager.getFeedbackCount(app()));
        Intent open = opened(notifications().get(0));
        assertEquals(LevelResponseActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(2, open.getIntExtra("mode", -1));
        assertEquals("st-2", open.getStringExtra("submission_token"));
    }

    @Test
    public void messagePushesMakeTheNextStartFetchAgain() throws Exception {
        signIn(PHONE, "123456");
        final MainActivity main = launch();
        waitUntil(() -> "3".equals(text(main, R.id.notifIndicator)));
        int news = count("/get_messages");
        int privates = count("/api/v2/privateMessage");
        // Public and private message pushes both post notifications that open MainActivity.
        // Starting it fetches each list once more.
        push(message("public_message"));
        push(message("private_message"));
        Intent open = opened(notifications().get(0));
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        Robolectric.buildActivity(MainActivity.class, open).setup();
        waitUntil(() -> count("/get_messages") == news + 1 && count("/api/v2/privateMessage") == privates + 1);
    }

    @Test
    public void linkPushOpensTheBrowserThroughMainActivity() throws Exception {
        // A push with a link and no type carries the link to MainActivity. Once the intro is set,
        // MainActivity opens the browser within 3 s.
        Map<String, String> data = message(null);
        data.put("link", "https://lessons-portal.example/page/namazbehtarkhatam");
        push(data);
        Intent open = opened(notifications().get(0));
        assertEquals(data.get("link"), open.getStringExtra("link"));
        DBManager.setIntro(app());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, open).setup().get();
        idle(3000);
        assertBrowser(shadowOf(main).getNextStartedActivity(), data.get("link"));
    }

    @Test
    public void tokenRefreshRegistersTheDeviceEachTime() throws Exception {
        HaamimFirebaseInstanceIdService service =
                Robolectric.buildService(HaamimFirebaseInstanceIdService.class).create().get();
        // The first refresh posts the current FCM token and an imei built from a fixed prefix and
        // the instance id.
        service.onTokenRefresh();
        waitUntil(() -> StubServer.devices().size() == 1);
        Map<String, String> device = StubServer.devices().get(0);
        assertEquals(FirebaseInstanceId.getInstance().getToken(), device.get("registration_token"));
        assertEquals("ir.haamim.namazbehtarkhatam_" + FirebaseInstanceId.getInstance().getId(), device.get("imei"));
        // Once the device counts as registered, a second refresh still calls add_device, for two
        // calls in all.
        waitUntil(() -> DBManager.isGCMUsername(null));
        service.onTokenRefresh();
        waitUntil(() -> count("/add_device") == 2);
    }

    @Test
    public void finishingAllLevelsRemindsUntilThePageIsSeen() throws Exception {
        launch();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
        // No alarm exists before the third level's acceptance. These results carry an empty
        // username and are stored.
        for (int level = 1; level <= 3; level++) {
            assertNull(alarms.peekNextScheduledAlarm());
            sentRecording(level, "st-" + level);
            push(result("st-" + level, "", "accepted"));
        }
        // Finishing all three levels adds one private message.
        assertEquals(1, DBManager.BadgeManager.getPrivateCount(app()));
        notificationManager().cancelAll();
        // Firing the alarm posts a notification with the expected title.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        idle(100);
        assertEquals("درخواست همکاری", notifications().get(0).extras.getString(Notification.EXTRA_TITLE));

        // Opening that notification sends the browser to the page. After that, firing the alarm
        // posts nothing.
        notifications().get(0).contentIntent.send();
        idle(100);
        assertBrowser(shadowOf((Application) app()).getNextStartedActivity(), "https://learning-portal.example/page/ho");
        notificationManager().cancelAll();
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        idle(100);
        assertEquals(0, notifications().size());
    }

    @Test
    public void signingInOnANewPhoneSyncsTheUsersHistory() throws Exception {
        launch();
        signIn(PHONE, "123456");
        // Another device posts a passed post-course quiz for exam 201, then a level 1 recording,
        // which the server rejects with issue 1.
        otherDevice("app-server", "/api/v2/quiz/submit", new FormBody.Builder().add("rev_id", "0").add("course_id", "25")
                .add("data", "{\"preexam\":false,\"success\":true,\"exam_id\":201,\"lesson_id\":101,\"answers\":[20111,20122]}").build());
        String token = new JSONObject(otherDevice("api", "/api/v1/assessment/validate", new MultipartBody.Builder()
                .setType(MultipartBody.FORM).addFormDataPart("level_id", "1").addFormDataPart("rev_id", "1")
                .addFormDataPart("category_id", "27")
                .addFormDataPart("voice", "a.mp3", RequestBody.create(MediaType.parse("audio/mpeg"), new byte[]{1, 2, 3}))
                .build())).getString("result");
        StubServer.giveVerdict(token, "rejected", Arrays.asList("1"), "دوباره بخوانید", null);
        StubServer.setLatestVersion(1001);

        // A fresh MainActivity syncs. It reports app version 1000, stores 1001 as the latest
        // version, and rebuilds the sent recording with its server audio url and rejected verdict.
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        synced();
        assertEquals(1000, StubServer.user(PHONE).appVersion);
        assertEquals(1001, DBManager.getLastAvailableVersion(app()));
        Recorded recorded = DBManager.getSentFile(1);
        assertEquals("https://vendor.example/app/request_audio/" + token + ".mp3", recorded.getPath());
        assertEquals("rejected", DBManager.getLevelResponse(token).status);
        assertEquals("دوباره بخوانید", DBManager.getLevelResponse(token).operator_message);

        main.findViewById(R.id.secondaryImageBox).performClick();
        Activity messages = startNext(main, MessagesActvity.class);
        idle(100);
        View root = messages.getWindow().getDecorView();
        // The feedback row opens mode 1 for the token, and the 2-of-2 score row reopens the synced
        // finished quiz.
        tap(root, "قرائت سطح اول: تکبیرة الاحرام/صدای " + recorded.getId());
        Intent feedback = shadowOf(messages).getNextStartedActivity();
        assertEquals(LevelResponseActivity.class.getName(), feedback.getComponent().getClassName());
        assertEquals(1, feedback.getIntExtra("mode", -1));
        assertEquals(token, feedback.getStringExtra("submission_token"));
        tap(root, "نمره : 2 از 2");
        Intent review = shadowOf(messages).getNextStartedActivity();
        assertEquals(QuizActivity.class.getName(), review.getComponent().getClassName());
        assertEquals((long) DBManager.getAllPostCourseFinishedQuizes().get(0).getId(), review.getLongExtra("finished_quiz_id", -1));

        // On restart with version 1002, the update dialog appears and 1002 is stored. The synced
        // quiz is neither uploaded again nor duplicated locally.
        StubServer.setLatestVersion(1002);
        restart();
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.download));
        waitUntil(() -> DBManager.getLastAvailableVersion(app()) == 1002);
        assertEquals(1, StubServer.attempts().size());
        assertEquals(1, DBManager.getAllPostCourseFinishedQuizes().size());
    }

    @Test
    public void syncErrorsReloginOrStopSyncing() throws Exception {
        signIn(PHONE, "123456");
        // An expired session makes launch log in again, bringing the count of login calls to 2
        // with signIn's call, and sync stays enabled.
        DBManager.setPrivateNewsFlag(app(), true);
        String expired = DBManager.getSessionId(app());
        StubServer.expireToken(PHONE);
        launch();
        waitUntil(() -> count("/api/v2/auth/login") == 2 && !expired.equals(DBManager.getSessionId(app())));
        assertTrue(SyncHelper.isSyncAble(app()));

        // A second user registered with sync_able set to "no" turns syncing off after signing in
        // and starting the app.
        otherDevice("app-server", "/api/v2/auth/register", new FormBody.Builder().add("first_name", "رضا")
                .add("last_name", "کریمی").add("phone_number", "09121111111").add("password", "654321")
                .add("gender", "male").add("sync_able", "no").build());
        signIn("09121111111", "654321");
        Robolectric.buildActivity(MainActivity.class).setup();
        waitUntil(() -> !SyncHelper.isSyncAble(app()));

        // One failing sync request is reported through onFailed.
        StubServer.failNext("/api/v2/sync", 1);
        String[] done = {null};
        NetworkManager.sync(app(), new NetworkManager.OnSyncDone() {
            public void onSuccess() { done[0] = "synced"; }
            public void onFailed() { done[0] = "failed"; }
        });
        waitUntil(() -> done[0] != null);
        assertEquals("failed", done[0]);
    }

    /** The app's fetch of private messages: "ok" or "failed". */
    static String fetchPrivate() throws Exception {
        // The one-element array lets the callback record the outcome for waitUntil to see.
        String[] done = {null};
        NetworkManager.getPrivateMessages(app(), new NetworkManager.OnPrivateMessageCallback() {
            public void onSuccess(List<PrivateMessage> list) { done[0] = "ok"; }
            public void onFailed() { done[0] = "failed"; }
        });
        waitUntil(() -> done[0] != null);
        return done[0];
    }

    @Test
    public void privateMessagesSignInAgainOnEachExpiryAndReportOtherErrors() throws Exception {
        signIn(PHONE, "123456");
        // Each expiry is met by signing in again, so both fetches succeed. Only a server failure
        // reports failed.
        StubServer.expireToken(PHONE);
        assertEquals("ok", fetchPrivate());
        StubServer.expireToken(PHONE);
        assertEquals("ok", fetchPrivate());
        StubServer.failNext("/api/v2/privateMessage", 1);
        assertEquals("failed", fetchPrivate());
    }

    @Test
    public void syncConvertsExamsBothWays() throws Exception {
        // Exam 201 is downloaded first so the conversion can find its questions, and an unknown
        // exam such as 999 gives null.
        download(201);
        assertNull(SyncHelper.convertExamToFinishedQuiz(answers(999, 20111)));
        // Answer 30112 is absent from the output, and with one answer wrong the result has success
        // false and lesson_id 0.
        FinishedQuiz finished = SyncHelper.convertExamToFinishedQuiz(answers(201, 20111, 20121, 30112));
        assertEquals(new JSONObject("{\"preexam\":false,\"success\":false,\"exam_id\":201,\"lesson_id\":0,"
                + "\"answers\":[20111,20121]}").toString(), SyncHelper.convertFinishedQuizToString(finished));
        // Two correct answers on a pre-level quiz give preexam true, success true and level_id 2
        // in place of lesson_id.
        finished = SyncHelper.convertExamToFinishedQuiz(answers(201, 20111, 20122));
        finished.isPreLevel = true;
        finished.correspondId = 2;
        assertEquals(new JSONObject("{\"preexam\":true,\"success\":true,\"exam_id\":201,\"level_id\":2,"
                + "\"answers\":[20111,20122]}").toString(), SyncHelper.convertFinishedQuizToString(finished));
    }

    // ------------------------------------------------------------------ helpers

    static Quiz download(int id) throws Exception {
        // Blocks through waitUntil until onSuccess fills the array, so an error never ends the
        // wait.
        final Quiz[] quiz = {null};
        NetworkManager.downloadQuiz(app(), id, new NetworkManager.OnQuizDownload() {
            @Override
            public void onSuccess(Quiz downloaded) {
                quiz[0] = downloaded;
            }

            @Override
            public void onError() {
            }
        });
        waitUntil(() -> quiz[0] != null);
        return quiz[0];
    }

    static Sync.UserAnswer[] answers(int exam, int... ids) {
        // Builds one UserAnswer per id, each with the same exam id.
        Sync.UserAnswer[] answers = new Sync.UserAnswer[ids.length];
        for (int i = 0; i < ids.length; i++) {
            answers[i] = new Sync.UserAnswer();
            answers[i].exam_id = exam;
            answers[i].answer_id = ids[i];
        }
        return answers;
    }

    /** Another phone of the user's, sending to the server with the same account. */
    static String otherDevice(String host, String path, RequestBody body) throws Exception {
        Request request = new Request.Builder().url("https://" + host + ".example" + path)
                .header("Authorization", DBManager.getSessionId(app())).post(body).build();
        return new OkHttpClient().newCall(request).execute().body().string();
    }

    static void sentRecording(int level, String token) {
        // Saves a recording already marked sent with the given token, as a result push expects to
        // find.
        Recorded recorded = new Recorded(level, "/sdcard/haamim/a_demouser" + level + ".mp3");
        recorded.setSent(true);
        recorded.setSubmissionToken(token);
        DBManager.saveRecorded(recorded);
    }

    /** The push service hands a delivered message to the app's service. */
    static void push(Map<String, String> data) {
        // Each push builds and creates a new service instance.
        Robolectric.buildService(HaamimFirebaseMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage(data));
    }

    static Map<String, String> message(String type) {
        Map<String, String> data = new HashMap<>();
        data.put("title", "حامیم");
        data.put("body", "پیام تازه");
        // With a null type the map has no data key, as in a plain or link-only push.
        if (type != null) data.put("data", "{\"type\":\"" + type + "\"}");
        return data;
    }

    static Map<String, String> result(String token, String username, String status) {
        // The data JSON is built by concatenation, so the token, status and username must not
        // contain quotes.
        Map<String, String> data = message(null);
        data.put("data", "{\"type\":\"result\",\"submission_token\":\"" + token + "\",\"status\":\"" + status
                + "\",\"username\":\"" + username + "\"}");
        return data;
    }

    static List<Notification> notifications() {
        return shadowOf(notificationManager()).getAllNotifications();
    }

    static NotificationManager notificationManager() {
        return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * The intent the notification would start when tapped.
     */
    static Intent opened(Notification notification) {
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    /** The next start of the app in a new process: its statics as at start, then the launcher. */
    static MainActivity restart() throws Exception {
        // Resets the splash flag and SyncHelper's sync and update-dialog flags, then launches
        // again.
        setStatic(Util.class, "showSplash", true);
        SyncHelper.sync = false;
        SyncHelper.updateDialoge = false;
        return launch();
    }

    static int count(String path) {
        int n = 0;
        // Matches by suffix, so "/api/v2/sync" counts every logged request ending with that path.
        for (String request : StubServer.requests()) if (request.endsWith(path)) n++;
        return n;
    }

    /** Taps the view holding this text, as a finger would: the nearest view that takes clicks. */
    static void tap(View root, String text) {
        // Climbs from the matching text view to the nearest ancestor with a click listener, clicks
        // it, then lets 100 ms pass.
        View view = find(root, text);
        assertNotNull(text, view);
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        view.performClick();
        idle(100);
    }

    static View find(View view, String text) {
        // Depth-first search in child order that returns the first TextView whose whole text
        // equals text, or null.
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }
}
