/*
 * Robolectric tests that drive the home screen's side drawer and the screens its rows open: the
 * contact form, the about-us page, the settings switch and the support page, plus the drawer's own
 * opening and closing, share and exit rows. Most tests start from launch(), click a labelled row
 * with drawerRow, then take the started activity with startNext. The contact tests read validation
 * toasts and the result dialog through Robolectric shadows. They check what StubServer recorded,
 * or make it fail with failNext. The settings test checks the DBManager stored value on both sides
 * of the screen.
 */
package com.dormerio;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.widget.DrawerLayout;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.dormerio.util.DBManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DrawerScreensTest extends AppTest {

    /** Clicks the drawer row with this label, opening the drawer from the menu button first. */
    static void drawerRow(Activity activity, String label) {
        // The menu button is clicked before every search, so callers never open the drawer
        // themselves. Rows are matched by the exact text of their R.id.text child, and the first
        // match is clicked.
        activity.findViewById(R.id.menu).performClick();
        ViewGroup list = activity.findViewById(R.id.drawer_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // The cast assumes every row holds a TextView with id text; a row without one fails
            // here with an exception rather than being skipped.
            if (((TextView) row.findViewById(R.id.text)).getText().toString().equals(label)) {
                row.performClick();
                return;
            }
        }
        // Reaching the end means no row had this label, so the test fails with the label in its
        // message.
        throw new AssertionError("no drawer row " + label);
    }

    /**
     * The contact screen is reached through the home drawer, not built directly, so every contact
     * test also covers the drawer row that opens it.
     */
    private static ContactActivity openContact() throws Exception {
        MainActivity home = launch();
        drawerRow(home, "ارتباط با ما");
        return startNext(home, ContactActivity.class);
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /**
     * Returns the newest toast after the pending work has been run. If this click showed no toast,
     * that can be one left from an earlier submit.
     */
    private static String submit(Activity a) {
        a.findViewById(R.id.submit).performClick();
        idle(0);
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Reads the R.id.text view of the newest dialog of any kind. It assumes that dialog has such a
     * TextView.
     */
    private static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(R.id.text)).getText().toString();
    }

    @Test
    public void contactFormIsSentAndTheScreenCloses() throws Exception {
        ContactActivity contact = openContact();
        // Each empty required field is reported in a fixed order: name, last name, email, message.
        // Filling one field moves the toast on to the next.
        assertEquals("لطفا نام خود را وارد کنید", submit(contact));
        type(contact, R.id.name, "سارا");
        assertEquals("لطفا نام خانوادگی خود را وارد کنید", submit(contact));
        type(contact, R.id.lastName, "احمدی");
        assertEquals("لطفا ایمیل خود را وارد کنید", submit(contact));
        type(contact, R.id.mail, "sara@example.com");
        assertEquals("لطفا پیام خود را وارد کنید", submit(contact));
        // No dialog appears while validation still fails, so the result dialog can only come from
        // the full submit below.
        assertNull(ShadowDialog.getLatestDialog());

        type(contact, R.id.message, "سلام");
        submit(contact);
        // Sending finishes later than the click, so the test waits until the dialog text is filled
        // before checking it.
        waitUntil(() -> dialogText().length() > 0);
        assertEquals("پیام شما با موفقیت ارسال شد", dialogText());
        // The server fields differ from the view ids: lastName is sent as last_name and message as
        // description.
        Map<String, String> sent = StubServer.contactMessages().get(0);
        assertEquals("سارا", sent.get("name"));
        assertEquals("احمدی", sent.get("last_name"));
        assertEquals("sara@example.com", sent.get("email"));
        assertEquals("سلام", sent.get("description"));
        // The screen stays open right after success and has finished once 2000 ms of simulated
        // time have run.
        assertFalse(contact.isFinishing());
        idle(2000);
        assertTrue(contact.isFinishing());
    }

    @Test
    public void aServerErrorIsShownAndTheFormStaysFilled() throws Exception {
        ContactActivity contact = openContact();
        type(contact, R.id.name, "سارا");
        type(contact, R.id.lastName, "احمدی");
        type(contact, R.id.mail, "sara@example.com");
        type(contact, R.id.message, "سلام");
        // Only the next single request to the form endpoint fails, so later tests are not
        // affected.
        StubServer.failNext("/api/v2/requestForm", 1);
        submit(contact);
        waitUntil(() -> dialogText().length() > 0);
        assertEquals(contact.getString(R.string.error), dialogText());
        // Unlike success, the error path leaves the screen open after the same 2000 ms. It keeps
        // the typed message, and the server recorded nothing.
        idle(2000);
        assertFalse(contact.isFinishing());
        assertEquals("سلام", ((EditText) contact.findViewById(R.id.message)).getText().toString());
        assertTrue(StubServer.contactMessages().isEmpty());
    }

    /** Runs the drawer's slide frames, as the device's renderer would. */
    private static void frames(DrawerLayout drawer) {
        // 40 steps of 20 ms give 800 ms of simulated time. Calling computeScroll after each step
        // advances the drawer's slide, so isDrawerOpen sees the settled position.
        for (int i = 0; i < 40; i++) {
            idle(20);
            drawer.computeScroll();
        }
    }

    private static String font(View view) {
        // The shadow of the view's typeface reports the asset path the typeface was loaded from,
        // which the test compares as the family name.
        return shadowOf(((TextView) view).getTypeface()).getFontDescription().getFamilyName();
    }

    @Test
    public void aboutUsTextIsInTheAppFontAndItsIconsOpenTheSocialPages() throws Exception {
        MainActivity home = launch();
        drawerRow(home, "درباره ما");
        AboutUsActivity about = startNext(home, AboutUsActivity.class);
        ViewGroup content = about.findViewById(R.id.contentBox);
        // This guard keeps an empty content box from passing the font loop with no checks at all.
        assertTrue(content.getChildCount() > 0);
        for (int i = 0; i < content.getChildCount(); i++)
            assertEquals("fonts/new_yekan.ttf", font(content.getChildAt(i)));
        ViewGroup icons = about.findViewById(R.id.imagesBox);
        // ids and pages are parallel arrays: the icon at index i must open the page at index i.
        // getNextStartedActivity takes the intent off the queue, so each click is checked on its
        // own.
        int[] ids = {R.id.twitter, R.id.facebook, R.id.telegram, R.id.instagram, R.id.aparat};
        String[] pages = {"https://twitter.com/example_school", "https://www.facebook.com/example_school/",
                "https://telegram.me/example_school", "https://www.instagram.com/example_school/",
                "http://www.aparat.com/example_school"};
        for (int i = 0; i < ids.length; i++) {
            icons.findViewById(ids[i]).performClick();
            assertBrowser(shadowOf(about).getNextStartedActivity(), pages[i]);
        }
    }

    @Test
    public void settingsSwitchStartsFromTheStoredValueAndSavesEachChange() throws Exception {
        MainActivity home = launch();
        // The stored value is set before the settings screen opens, so a checked switch proves it
        // was read from storage. Each click flips the switch and is saved at once, in both
        // directions.
        DBManager.setCacheEnabled(app(), true);
        drawerRow(home, "تنظیمات");
        SettingsActivity settings = startNext(home, SettingsActivity.class);
        Switch offline = settings.findViewById(R.id.offlineSwitch);
        assertTrue(offline.isChecked());
        offline.performClick();
        assertFalse(DBManager.isCacheEnabled(app()));
        offline.performClick();
        assertTrue(DBManager.isCacheEnabled(app()));
    }

    @Test
    public void supportTextLinksWorkAndTheButtonOpensThePaymentPage() throws Exception {
        // The support screen is built on its own, not through the drawer. Its body must hold
        // exactly one URLSpan, and clicking that span with the body as the widget starts the
        // browser.
        SupportActivity support = Robolectric.buildActivity(SupportActivity.class).setup().get();
        TextView body = support.findViewById(R.id.body);
        URLSpan[] links = ((Spanned) body.getText()).getSpans(0, body.getText().length(), URLSpan.class);
        assertEquals(1, links.length);
        links[0].onClick(body);
        assertBrowser(shadowOf(support).getNextStartedActivity(), "https://haamim.example");
        support.findViewById(R.id.button).performClick();
        assertBrowser(shadowOf(support).getNextStartedActivity(), "https://idpay.ir/example-app");
    }

    @Test
    public void drawerRowsOpenTheirScreensAndExitClosesTheApp() throws Exception {
        MainActivity home = launch();
        DrawerLayout drawer = home.findViewById(R.id.drawer_layout);
        // The menu button toggles the right-hand drawer, so the first click opens it and the
        // second click closes it.
        home.findViewById(R.id.menu).performClick();
        frames(drawer);
        assertTrue(drawer.isDrawerOpen(Gravity.RIGHT));
        home.findViewById(R.id.menu).performClick();
        frames(drawer);
        assertFalse(drawer.isDrawerOpen(Gravity.RIGHT));

        // The home row on the home screen only closes the drawer and starts nothing.
        drawerRow(home, "خانه");
        frames(drawer);
        assertFalse(drawer.isDrawerOpen(Gravity.RIGHT));
        assertNull(shadowOf(home).getNextStartedActivity());
        drawerRow(home, "پیام‌ها و سوابق آموزشی");
        startNext(home, MessagesActvity.class);
        drawerRow(home, "تنظیمات");
        SettingsActivity settings = startNext(home, SettingsActivity.class);
        // The same home row on another screen starts MainActivity instead.
        drawerRow(settings, "خانه");
        assertEquals(MainActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        drawerRow(home, "درباره ما");
        startNext(home, AboutUsActivity.class);
        drawerRow(home, "ارتباط با ما");
        startNext(home, ContactActivity.class);
        drawerRow(home, "سایر محصولات");
        assertBrowser(shadowOf(home).getNextStartedActivity(), "https://vendor.example/page/applications");

        // The share row sends ACTION_SEND text that names the app and ends with a newline and the
        // download link.
        drawerRow(home, "اشتراک گذاری");
        Intent share = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains(home.getString(R.string.app_name)));
        assertTrue(text, text.endsWith("\nhttps://lessons-portal.example/page/namazbehtarkhatam"));

        // The exit row asks for confirmation first; its positive button starts MainActivity with
        // FLAG_ACTIVITY_CLEAR_TOP.
        drawerRow(settings, "خروج از برنامه");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        Intent exit = shadowOf(settings).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), exit.getComponent().getClassName());
        assertTrue((exit.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        // A MainActivity built from that exit intent is already finishing after setup. That is how
        // the exit row closes the app.
        assertTrue(Robolectric.buildActivity(MainActivity.class, exit).setup().get().isFinishing());
    }
}
