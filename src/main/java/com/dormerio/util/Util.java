/*
 * Static helpers shared across the app: building portal URLs from BaseURL and whichever HaamimApps
 * field equals "namazbehtarkhatam", checking connectivity, opening links, formatting dates,
 * durations and HTML text, loading fonts and images, and sending analytics events. State lives in
 * static fields and in one persisted preference: a splash flag that setShowSplash clears, two
 * public flags other code may set, and "user_finished_all_levels", which userFinishedAllLevels
 * sets once before scheduling repeating finished-level notifications. Errors from browser launches
 * and analytics are caught instead of thrown, and openWebAddress reports its failures through log.
 */
package com.dormerio.util;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.Toast;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.firebase.iid.FirebaseInstanceId;
import com.squareup.picasso.Picasso;
import com.dormerio.AlarmReceiver;
import com.dormerio.R;
import com.dormerio.calendar.JalaliCalendar;
import com.dormerio.structure.Course;
import com.dormerio.structure.Level;

import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class Util {

    /**
     * Root of every portal address in this class; OtherApps, FinishedLevelsPage, getAppWebPage and
     * openHaamimWeb all build on it.
     */
    public static final String BaseURL = "https://lessons-portal.example";
    public static String TAG = "imthetag";

    public static final String API_VERSION = "/api/v2";
    public static final String API_VERSION_1 = "/api/v1";
    public static final String OtherApps = BaseURL + "/page/applications";

    /**
     * Starts true for the process; setShowSplash clears it and nothing here sets it back.
     */
    private static boolean showSplash = true;
    /**
     * Mutable process-wide flags that any code may read or write; nothing in this class uses them.
     */
    public static boolean CATEGORY_ALREADY_SELECTED = false;
    public static boolean MAIN_PAGE_ANIMATION_FINISHED = false;

    public static void setShowSplash() {
        Util.showSplash = false;
    }

    /**
     * Returns false unless HaamimApps.namazbehtarkhatam holds "namazbehtarkhatam"; only then does
     * the splash flag decide.
     */
    public static boolean showSplash() {
        if (!"namazbehtarkhatam".equals(HaamimApps.namazbehtarkhatam)) return false;
        return showSplash;
    }

    public static String getAppWebPage(){
        String appLinkOffset = "";
        // The checks run in order and the first matching field picks the path segment, so the
        // order decides the result if several fields match; if none matches, nothing is appended
        // after "/page/".
        if("namazbehtarkhatam".equals(HaamimApps.namaz)) appLinkOffset = "namaz-behtar";
        else if("namazbehtarkhatam".equals(HaamimApps.talavat)) appLinkOffset = "telavat";
        else if("namazbehtarkhatam".equals(HaamimApps.tajvid)) appLinkOffset = "tajvid";
        else if("namazbehtarkhatam".equals(HaamimApps.rookhani)) appLinkOffset = "rookhani";
        else if("namazbehtarkhatam".equals(HaamimApps.telavatziba)) appLinkOffset = "telavatziba";
        else if("namazbehtarkhatam".equals(HaamimApps.nafsemotmaene)) appLinkOffset = "nafsemotmaene";
        else if("namazbehtarkhatam".equals(HaamimApps.universal)) appLinkOffset = "tafsirtartibi";
        else if("namazbehtarkhatam".equals(HaamimApps.soutvalahn)) appLinkOffset = "soutvalahn";
        else if("namazbehtarkhatam".equals(HaamimApps.namazbehtarkhatam)) appLinkOffset = "namazbehtarkhatam";

        return BaseURL + "/page/" + appLinkOffset;
    }

    public static final String FinishedLevelsPage = BaseURL + "/page/ho";

    public static String getHelpVideoLink() {
        // Three fields have their own video and every other case falls back to the general help
        // video.
        if("namazbehtarkhatam".equals(HaamimApps.nafsemotmaene)) return "https://lessons-portal.example/content/video/nafsemotmaene.mp4";
        if("namazbehtarkhatam".equals(HaamimApps.universal)) return "https://lessons-portal.example/content/video/samane.mp4";
        if("namazbehtarkhatam".equals(HaamimApps.soutvalahn)) return "https://lessons-portal.example/content/video/soutvalahn.mp4";

        return "https://lessons-portal.example/content/video/Help3.mp4";
    }

    /**
     * Builds a new list of five fixed courses on each call, so callers may change it without
     * affecting later calls.
     */
    public static List<Course> getFakeCourseList() {
        List<Course> courses = new LinkedList<>();
        courses.add(new Course(13, 2));
        courses.add(new Course(345, 4));
        courses.add(new Course(5445, 2));
        courses.add(new Course(2344, 12));
        courses.add(new Course(54, 32));
        return courses;
    }

    public static List<Level> getFakeLevelList() {
        List<Level> levels = new LinkedList<>();
        levels.add(new Level(1, "level 1"));
        levels.add(new Level(4, "level 2"));
        levels.add(new Level(345345, "level 3"));
        levels.add(new Level(23, "level 4"));
        levels.add(new Level(89, "level 5"));
        levels.add(new Level(14, "level 6"));
        return levels;
    }

    /**
     * Fixed strings; getUniqueId uses getPackage as its prefix.
     */
    public static String getVersion() {
        return "1.0.0";
    }

    public static String getPackage(){
        return "ir.haamim.namazbehtarkhatam";
    }

    /**
     * check internet connectivity. WARNING: it just checks data connection (e.g: mobile wifi). it will not
     * check weather there is internet connection or not.
     */
    private static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo can return null when no network is active, which is why null is
        // checked before the two status calls.
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isAvailable() & activeNetworkInfo.isConnected();
    }

    /**
     * check internet connectivity. WARNING: it just checks data connection (e.g: mobile wifi). it will not
     * check weather there is internet connection or not.
     */
    public static boolean checkNetwork(Context context) {
        // Same as checkNetwork(context, true), so a toast is shown when offline.
        return checkNetwork(context, true);
    }

    /**
     * check internet connectivity. WARNING: it just checks data connection (e.g: mobile wifi). it will not
     * check weather there is internet connection or not.
     *
     * @param showToast whether should show toast to prompt user to get connected to internet or not
     */
    public static boolean checkNetwork(Context context, boolean showToast) {
        boolean netAvailable = isNetworkAvailable(context);

        if (!netAvailable && showToast) {
            Toast.makeText(context, "لطفا به اینترنت متصل شوید", Toast.LENGTH_SHORT).show();
        }
        return netAvailable;
    }

    public static void openWebAddress(Context context, String url, boolean newActivity) {
        try {
            Intent browser = new Intent(Intent.ACTION_VIEW);
            // FLAG_ACTIVITY_NEW_TASK is needed when context is not an Activity, for example a
            // service or application context.
            if (newActivity)
                browser.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            browser.setData(Uri.parse(url));
            context.startActivity(browser);
        } catch (Exception e) {
            Bundle bundle = new Bundle();
            bundle.putString("url", url);
            Util.log(context, "invalid url", bundle);
        }
    }

    public static void openWebAddress(Context context, String url) {
        openWebAddress(context, url, false);
    }

    public static void openHaamimWeb(Context context) {
        // Opens the portal root without the new-task flag, so context should be an Activity.
        openWebAddress(context, Util.BaseURL);
    }

    /**
     * @return get current date in Jalali format. e.g. 1395/11/2
     */
    public static String getCurrentDate() {
        Calendar calendar = Calendar.getInstance(Locale.US);
        // Calendar.MONTH is zero-based; it is passed unchanged, and only the converted month gets
        // +1 for display.
        int year = calendar.get(Calendar.YEAR), month = calendar.get(Calendar.MONTH), day = calendar.get(Calendar.DAY_OF_MONTH);

        JalaliCalendar.YearMonthDate date = (new JalaliCalendar()).gregorianToJalali(new JalaliCalendar.YearMonthDate(year, month, day));
        return date.getYear() + "/" + (date.getMonth() + 1) + "/" + date.getDate();
    }

    public static void setImage(ImageView imageView, String imageUrl) {
        // Null views, null URLs and empty URLs are ignored without loading anything.
        if (imageView == null || imageUrl == null || imageUrl.length() < 1) return;

        //rewrite development host addresses to https
        if (imageUrl.contains("http://development."))
            imageUrl = imageUrl.replace("http://development.", "https://");

        // Picasso loads the image asynchronously and sets it on the view when it arrives.
        Picasso.with(imageView.getContext())
                .load(imageUrl)
                .into(imageView);
    }

    public static Typeface getPrimaryTypeFace(Context context) {
        // Each call creates a new Typeface from the asset file.
        return Typeface.createFromAsset(context.getAssets(), "fonts/new_yekan.ttf");
    }

    public static Typeface getArabicTypeFace(Context context) {
        return Typeface.createFromAsset(context.getAssets(), "fonts/UthmanicHafs1 Ver09.otf");
    }

    public static Typeface getArabicBoldTypeFace(Context context) {
        return Typeface.createFromAsset(context.getAssets(), "fonts/UthmanicHafs1 Ver09.otf");
    }

    /**
     * Accepts exactly 11 characters that Long.parseLong can parse, so "09123456789" passes and
     * "0912345678" fails on length; a null argument throws NullPointerException at length().
     */
    public static boolean isValidPhoneNumber(String phoneNumber) {
        if (!(phoneNumber.length() == 11)) {
            return false;
        }
        try {
            Long.parseLong(phoneNumber);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static int getScreenWidth(Context context) {
        // The cast requires context to be an Activity, otherwise a ClassCastException is thrown.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((Activity) context).getWindowManager()
                .getDefaultDisplay()
                .getMetrics(displayMetrics);
        return displayMetrics.widthPixels;
    }

    public static String convertHtmlToString(String html) {
        // Html.fromHtml turns block tags into line breaks, and those are all removed, so
        // "<p>a</p><p>b</p>" gives "ab".
        String text = Html.fromHtml(html).toString();
        return text.replaceAll("\n", "");
    }

    public static void log(Context context, String value, Bundle params) {
        try {
            CustomEvent ce = new CustomEvent(value);
            // Each attribute is read with getString, so a value stored under another type gives
            // null.
            if (params != null) {
                for (String key : params.keySet()) {
                    ce.putCustomAttribute(key, params.getString(key));
                }
            }

            Answers.getInstance().logCustom(ce);
        } catch (Exception e) {

        }
    }

    public static void userFinishedAllLevels(Context context) {
        // The persisted flag makes the steps below run only once per install.
        if (isFinishedAllLevels(context)) return;

        DBManager.SharedPrefrenceHelper.saveBooleanValue(context, "user_finished_all_levels", true);

        int count = DBManager.BadgeManager.getPrivateCount(context);
        // Raises the stored private badge count by one.
        DBManager.BadgeManager.setPrivateCount(context, ++count);

        log(context, "levels finished", null);

        //set repeating notifications for finished level messages
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intentAlarm = new Intent(context, AlarmReceiver.class);
        intentAlarm.putExtra(Notifier.FINISHED_LEVELS, true);
        // The request code and the intent together identify this PendingIntent, so a second call
        // with the same ones matches it instead of making another.
        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 34546, intentAlarm, 0);
        // The first alarm fires immediately and then repeats every
        // FINISHED_LEVELS_NOTIFICATION_INTERVAL milliseconds, waking the device.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(),
                Notifier.FINISHED_LEVELS_NOTIFICATION_INTERVAL, alarmIntent);
    }

    public static boolean isFinishedAllLevels(Context context) {
        return DBManager.SharedPrefrenceHelper.getBooleanValue(context, "user_finished_all_levels", false);
    }

    public static void animateView(View view) {
        if (view != null) {
            Animation animation_click = AnimationUtils.loadAnimation(view.getContext(), R.anim.view_click_motion);
            view.startAnimation(animation_click);
        }
    }

    public static String getTimeFormat(int second) {
        // Values under 1 give an empty string, and minutes are not capped at 59: 125 gives "02:05"
        // and 3725 gives "62:05".
        if (second < 1) return "";
        int min = second / 60;
        int sec = second % 60;
        String minS = (min < 10 ? "0" : "") + min;
        String secS = (sec < 10 ? "0" : "") + sec;
        return minS + ":" + secS;
    }

    /**
     * @return instance id of app including package and unique key for device
     */
    public static String getUniqueId() {
        // Joins the package name and the Firebase instance ID, for example
        // "ir.haamim.namazbehtarkhatam_" followed by the ID.
        String instaceId = FirebaseInstanceId.getInstance().getId();
        return getPackage() + "_" + instaceId;
    }

}
