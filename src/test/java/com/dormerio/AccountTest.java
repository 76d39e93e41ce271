/*
 * Drives the account screens end to end against the stub server: signing up, logging in,
 * recovering a password, editing the profile and signing out. Each test acts through views as a
 * user would. It then checks both what the screens show and what the server recorded, such as
 * stored names, changed passwords and registered devices. The static helpers at the bottom find
 * the login and signup pages inside UserActivity's pager and fill their fields, so a test must
 * have a UserActivity set up before calling them.
 */
package com.dormerio;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.dormerio.structure.FinishedQuiz;
import com.dormerio.structure.LevelResponse;
import com.dormerio.structure.Recorded;
import com.dormerio.util.DBManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.Map;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AccountTest extends AppTest {

    @Test
    public void signUpFromDrawer() throws Exception {
        MainActivity home = launch();
        UserActivity user = openUser(home);
        ((ViewGroup) user.findViewById(R.id.container)).getChildAt(1).performClick();
        // All five fields are valid and the terms box is ticked, so no local check stops the form
        // and the request reaches the server.
        View page = signupForm(user, "رضا", "احمدی", "09121112233", "secret1", true);
        page.findViewById(R.id.submit).performClick();
        // Success finishes UserActivity after it has started MainActivity; the drawer of that new
        // MainActivity shows the full name and the sign-out label.
        waitUntil(user::isFinishing);
        MainActivity next = startNext(user, MainActivity.class);
        assertEquals("رضا احمدی", text(next, R.id.user));
        assertEquals("خروج از کاربری", text(next, R.id.login_signup));
        StubServer.User account = StubServer.user("09121112233");
        assertEquals("رضا", account.firstName);
        assertEquals("احمدی", account.lastName);
        assertEquals("secret1", account.password);
        // Device registration is a separate request that can land after the screen has changed, so
        // it is polled rather than asserted once.
        waitUntil(() -> registered("09121112233"));
    }

    @Test
    public void signupChecksRunInOrderThenServerRefusesKnownNumber() throws Exception {
        UserActivity user = Robolectric.buildActivity(UserActivity.class).setup().get();
        // Each row holds first name, last name, phone, password and the expected toast. Each row
        // breaks one check while a later check would also fail, so the toast shown proves which
        // check runs first. For example, row 2 has a four-digit phone and a five-character
        // password, and the length message is shown rather than the phone one.
        String[][] cases = {
                {"", "احمدی", "09121112233", "secret1", "نام و نام خانوادگی الزامی است"},
                {"رضا", "احمدی", "", "12", "تلفن همراه و رمز عبور الزامی است"},
                {"رضا", "احمدی", "0912", "12345", "کلمه عبور باید حداقل 6 کاراکتر باشد"},
                {"رضا", "احمدی", "0912", "secret1", "قوانین و ضوابط را تایید نکرده‌اید"},
                {"رضا", "احمدی", "0912111223", "secret1", "شماره تلفن نامعتبر است"},
        };
        for (int i = 0; i < cases.length; i++) {
            String[] c = cases[i];
            // Terms are unticked only for row 3, whose phone "0912" is also invalid, so the terms
            // check runs before the phone check.
            signupForm(user, c[0], c[1], c[2], c[3], i != 3).findViewById(R.id.submit).performClick();
            assertEquals(c[4], ShadowToast.getTextOfLatestToast());
        }
        // No loading dialog has appeared, so none of the five rows sent a request.
        assertNull(ShadowDialog.getLatestDialog());
        // PHONE is already seeded on the server, so this form passes every local check and the
        // server's refusal shows in the loading dialog; no session is stored and the seeded
        // password stays as it was.
        signupForm(user, "رضا", "احمدی", PHONE, "secret1", true).findViewById(R.id.submit).performClick();
        assertEquals("این شماره موبایل قبلا ثبت شده است", loadingMessage());
        assertNull(DBManager.getSessionId(user));
        assertEquals("123456", StubServer.user(PHONE).password);
    }

    @Test
    public void logInFromDrawer() throws Exception {
        MainActivity home = launch();
        UserActivity user = openUser(home);
        login(user, PHONE, "123456");
        waitUntil(user::isFinishing);
        Intent next = shadowOf(user).peekNextStartedActivity();
        // The started intent carries the clear-top flag and no other flag bits.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, next.getFlags());
        MainActivity main = startNext(user, MainActivity.class);
        // The name comes from the server's record for PHONE, since the login form has no name
        // fields.
        assertEquals("علی محمدی", text(main, R.id.user));
        assertEquals(PHONE, DBManager.getUsername(main));
        waitUntil(() -> registered(PHONE));
    }

    @Test
    public void loginForExamReturnsOk() throws Exception {
        // In mode 23 a successful login sets RESULT_OK and starts no other activity.
        Intent intent = new Intent(app(), UserActivity.class).putExtra("mode", 23);
        UserActivity user = Robolectric.buildActivity(UserActivity.class, intent).setup().get();
        login(user, PHONE, "123456");
        waitUntil(user::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(user).getResultCode());
        assertNull(shadowOf(user).getNextStartedActivity());
    }

    @Test
    public void wrongPasswordShowsServerErrorAndClearsUserData() throws Exception {
        signIn(PHONE, "123456");
        // A recording for id 1 is stored while signed in, to show that a failed login deletes it
        // along with the session and username.
        DBManager.saveRecorded(new Recorded(1, "/sdcard/haamim/a.mp3"));
        UserActivity user = Robolectric.buildActivity(UserActivity.class).setup().get();
        login(user, PHONE, "654321");
        assertEquals("شماره موبایل یا رمز عبور اشتباه است", loadingMessage());
        assertNull(DBManager.getSessionId(user));
        assertNull(DBManager.getUsername(user));
        assertTrue(DBManager.getRecordeds(1).isEmpty());
        // The failed login leaves UserActivity open.
        assertTrue(!user.isFinishing());
    }

    @Test
    public void forgotPasswordFromLoginPage() throws Exception {
        MainActivity home = launch();
        UserActivity user = openUser(home);
        forgot(user, PHONE);
        assertEquals("رمز عبور جدید برای شماره " + PHONE + " پیامک شد", loadingMessage());
        // The server has replaced the seeded password with a new one.
        assertNotEquals("123456", StubServer.user(PHONE).password);
    }

    @Test
    public void forgotPasswordOfUnknownNumberShowsError() throws Exception {
        UserActivity user = Robolectric.buildActivity(UserActivity.class).setup().get();
        forgot(user, "09129999999");
        assertEquals("کاربری با این شماره موبایل یافت نشد", loadingMessage());
    }

    @Test
    public void profileUpdateFromDrawer() throws Exception {
        signIn(PHONE, "123456");
        MainActivity home = launch();
        home.findViewById(R.id.profileBox).performClick();
        ProfileActivity profile = startNext(home, ProfileActivity.class);
        assertEquals("پست الکترونیک", ((EditText) profile.findViewById(R.id.email)).getHint().toString());
        submitProfile(profile);
        assertEquals("پروفایل شما به روز شد", loadingMessage());
        StubServer.User account = StubServer.user(PHONE);
        assertEquals("حسن", account.firstName);
        assertEquals("رضایی", account.lastName);
        assertEquals("h@example.com", account.email);
        // ProfileActivity finishes by itself after the update; 2000 ms of looper time is enough
        // for that here.
        idle(2000);
        assertTrue(profile.isFinishing());
    }

    @Test
    public void profileUpdateSignsInAgainOnExpiredToken() throws Exception {
        signIn(PHONE, "123456");
        String oldSession = DBManager.getSessionId(app());
        // The server now rejects the stored token, so the first profile request fails. The app
        // then signs in again, gets a new session and repeats the request, which leaves two
        // identical POSTs in the server's log.
        StubServer.expireToken(PHONE);
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        submitProfile(profile);
        assertEquals("پروفایل شما به روز شد", loadingMessage());
        assertEquals("حسن", StubServer.user(PHONE).firstName);
        assertEquals("h@example.com", StubServer.user(PHONE).email);
        assertNotEquals(oldSession, DBManager.getSessionId(app()));
        assertEquals(2, Collections.frequency(StubServer.requests(), "POST app-server.example/api/v2/auth/change-profile-info"));
    }

    @Test
    public void signOutDeletesUserDataAndDrawerTurnsGuest() throws Exception {
        signIn(PHONE, "123456");
        DBManager.saveRecorded(new Recorded(1, "/sdcard/haamim/a.mp3"));
        DBManager.saveFinishedQuiz(app(), new FinishedQuiz());
        // A recording, a finished quiz and a level response stand for the per-user data that
        // sign-out must delete.
        new LevelResponse(1, "مرحله ۱", "accepted", "tok", null).save();
        MainActivity home = launch();
        assertEquals("خروج از کاربری", text(home, R.id.login_signup));
        home.findViewById(R.id.login_signup).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Gives the main looper 100 ms of its clock before the data and the drawer are checked.
        idle(100);
        assertTrue(DBManager.getRecordeds(1).isEmpty());
        assertTrue(DBManager.getAllFinishedQuizes(false).isEmpty());
        assertTrue(DBManager.getAllLevelResponses().isEmpty());
        assertNull(DBManager.getSessionId(home));
        assertEquals("مهمان", text(home, R.id.user));
        assertEquals("ورود/عضویت", text(home, R.id.login_signup));
        // As a guest, the same drawer item now opens UserActivity instead of the sign-out dialog.
        home.findViewById(R.id.login_signup).performClick();
        startNext(home, UserActivity.class);
    }

    static UserActivity openUser(MainActivity home) {
        home.findViewById(R.id.login_signup).performClick();
        return startNext(home, UserActivity.class);
    }

    /**
     * Only the signup page has a first-name field, so with signup true this returns the first
     * child that has one, otherwise the first child that lacks one. It fails the test when no
     * child matches.
     */
    static View page(UserActivity user, boolean signup) {
        ViewGroup pager = user.findViewById(R.id.pager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            if ((page.findViewById(R.id.firstName) != null) == signup) return page;
        }
        throw new AssertionError("no page");
    }

    /**
     * Fills the signup page without submitting it and returns the page, so the caller can click
     * its submit button.
     */
    static View signupForm(UserActivity user, String first, String last, String phone, String password, boolean terms) {
        View page = page(user, true);
        set(page, R.id.firstName, first);
        set(page, R.id.lastName, last);
        set(page, R.id.username, phone);
        set(page, R.id.password, password);
        ((CheckBox) page.findViewById(R.id.checkBox)).setChecked(terms);
        return page;
    }

    static void login(UserActivity user, String phone, String password) {
        View page = page(user, false);
        set(page, R.id.username, phone);
        set(page, R.id.password, password);
        page.findViewById(R.id.submit).performClick();
    }

    /**
     * The forgot box must become visible after its item is clicked; only then is its phone field
     * filled and sent.
     */
    static void forgot(UserActivity user, String phone) {
        View page = page(user, false);
        page.findViewById(R.id.forgotItem).performClick();
        assertEquals(View.VISIBLE, page.findViewById(R.id.forgotBox).getVisibility());
        set(page, R.id.phoneNumberForgot, phone);
        page.findViewById(R.id.submitForgot).performClick();
    }

    static void submitProfile(ProfileActivity profile) {
        set(profile.getWindow().getDecorView(), R.id.name, "حسن");
        set(profile.getWindow().getDecorView(), R.id.lastName, "رضایی");
        set(profile.getWindow().getDecorView(), R.id.email, "h@example.com");
        profile.findViewById(R.id.submit).performClick();
    }

    static void set(View root, int id, String value) {
        ((EditText) root.findViewById(id)).setText(value);
    }

    /** The message the loading dialog turns to when a request ends. */
    static String loadingMessage() throws Exception {
        // The dialog's text view becomes visible only after the reply arrives from another thread,
        // so it is polled. With no dialog shown, message() throws a NullPointerException.
        waitUntil(() -> message().getVisibility() == View.VISIBLE);
        return message().getText().toString();
    }

    static TextView message() {
        return ShadowDialog.getLatestDialog().findViewById(R.id.text);
    }

    /**
     * True once the stub server holds a device whose username equals the given phone.
     */
    static boolean registered(String phone) {
        for (Map<String, String> device : StubServer.devices())
            if (phone.equals(device.get("username"))) return true;
        return false;
    }
}
