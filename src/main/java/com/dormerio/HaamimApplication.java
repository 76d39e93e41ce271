/*
 * Application entry point: it starts Crashlytics through Fabric, then sets the static categoryId
 * and courseId that other screens read. The pair is chosen by the build flavor.
 */
package com.dormerio;

import com.activeandroid.app.Application;
import com.crashlytics.android.Crashlytics;
import com.dormerio.util.HaamimApps;

import io.fabric.sdk.android.Fabric;

public class HaamimApplication extends Application {

    /**
     * The defaults 2 and 1 stay in place for any flavor that no branch below matches.
     */
    public static int categoryId = 2;
    public static int courseId = 1;
    @Override
    public void onCreate() {
        super.onCreate();
        Fabric.with(this, new Crashlytics());

        // Pick the category and course that belong to this build flavor
        if(BuildConfig.FLAVOR.equals(HaamimApps.rookhani)){
            categoryId = 3;
            courseId = 2;
        } else if(BuildConfig.FLAVOR.equals(HaamimApps.tajvid)) {
            categoryId = 4;
            courseId = 3;
        } else if(BuildConfig.FLAVOR.equals(HaamimApps.talavat)) {
            categoryId = 18;
            courseId = 16;
        } else if(BuildConfig.FLAVOR.equals(HaamimApps.telavatziba)) {
            categoryId = 19;
            courseId = 17;
        } else if(BuildConfig.FLAVOR.equals(HaamimApps.nafsemotmaene)) {
            categoryId = 14;
            courseId = 12;
        } else if(BuildConfig.FLAVOR.equals(HaamimApps.universal)) {
            // -1 for both marks the universal flavor, and IntroductionsActivity then passes -1 to
            // its NetworkManager requests.
            categoryId = -1;
            courseId = -1;
        } else if(BuildConfig.FLAVOR.equals(HaamimApps.soutvalahn)) {
            categoryId = 26;
            courseId = 24;
        } else if(BuildConfig.FLAVOR.equals(HaamimApps.namazbehtarkhatam)) {
            categoryId = 27;
            courseId = 25;
        }
    }
}
