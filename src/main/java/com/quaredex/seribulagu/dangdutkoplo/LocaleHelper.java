/*
 * getAppName reads the app's label resource, through a Configuration switched to another of the
 * user's locales when an index above 0 is given. getLocaleIndex always returns 0, so used together
 * the two give the label in the current language.
 */
package com.quaredex.seribulagu.dangdutkoplo;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.LocaleList;

/**
 * The app's name in the user's languages, for share texts.
 */
public final class LocaleHelper {

    private LocaleHelper() {
    }

    /**
     * @return the index, in the user's list of languages, of the one the app's texts are read
     * in: the first
     */
    public static int getLocaleIndex(Context context) {
        return 0;
    }

    /**
     * @return the app's label in the user's language at that index; in the current language
     * when there is no such language
     */
    public static String getAppName(Context context, int localeIndex) {
        ApplicationInfo info = context.getApplicationInfo();
        // A label set as a plain string has no resource id and cannot be looked up per locale.
        if (info.labelRes == 0) {
            return info.loadLabel(context.getPackageManager()).toString();
        }
        Resources resources = context.getResources();
        // LocaleList exists only from API 24. Before that, or for an index past the end of the
        // list, the current language is used.
        if (localeIndex > 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            LocaleList locales = resources.getConfiguration().getLocales();
            if (localeIndex < locales.size()) {
                // Setting the locale on a copy leaves the context's own configuration unchanged.
                Configuration configuration = new Configuration(resources.getConfiguration());
                configuration.setLocale(locales.get(localeIndex));
                resources = context.createConfigurationContext(configuration).getResources();
            }
        }
        return resources.getString(info.labelRes);
    }
}
