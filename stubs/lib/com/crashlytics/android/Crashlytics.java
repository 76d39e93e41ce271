// Stand-in for Crashlytics: the kit given to Fabric.with; crash reporting is not carried out.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
}
