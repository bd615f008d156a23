/*
 * Stand-in for the ad service: ads are not rebuilt, so no ad is ever loaded or shown. The ad
 * space stays empty and each call is only logged.
 */
package com.quaredex.seribulagu.dangdutkoplo;

import android.app.Activity;
import android.util.Log;
import android.widget.LinearLayout;

/**
 * Only the activity's class name is used; adLayout is never touched.
 */
public final class AdManager {

    private static final String TAG = "AdManager";

    private AdManager() {
    }

    /** Would load a content ad into adLayout; the stand-in leaves it empty. */
    public static void loadContentAd(Activity activity, LinearLayout adLayout) {
        Log.d(TAG, "Stand-in: no ad for " + activity.getClass().getSimpleName());
    }

    /** Would refresh the ads when a screen comes back; the stand-in has none. */
    public static void onActivityRestart() {
        Log.d(TAG, "Stand-in: no ads to refresh");
    }
}
