/*
 * Stores a chosen language code in a private preferences file and applies it to a Context. Reads
 * prefer the stored code and fall back to a default supplied by the caller. applyLanguage saves
 * the code first and then changes both the JVM default locale and the context's configuration. On
 * API 24 and above it returns a new configuration context; on older versions it updates the
 * existing resources in place and returns the same context, so callers must use the Context that
 * is returned.
 */
package com.evretix.easycamscanner.language;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;

import java.util.Locale;

public final class LanguageManager {
    /**
     * Falls back to the device's current default language only when nothing has been saved.
     */
    public static String getSelectedLanguage(final Context context) {
        final Locale locale = Locale.getDefault();
        return loadLanguage(context, locale.getLanguage());
    }

    /**
     * The argument is used only when no language is stored; for example, with "de" saved,
     * changeLanguage(ctx, "en") applies "de".
     */
    public static Context changeLanguage(final Context context, final String fallbackLanguage) {
        return applyLanguage(context, loadLanguage(context, fallbackLanguage));
    }

    private static void saveLanguage(final Context context, final String language) {
        final SharedPreferences.Editor edit = context
                .getSharedPreferences("language_shared_pref", Context.MODE_PRIVATE).edit();
        edit.putString("SELECTED_LANGUAGE", language);
        edit.apply();
    }

    public static Context applyLanguage(final Context context, final String language) {
        saveLanguage(context, language);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return updateConfigurationApi24(context, language);
        }
        return updateConfigurationLegacy(context, language);
    }

    @TargetApi(Build.VERSION_CODES.N)
    private static Context updateConfigurationApi24(final Context context, final String language) {
        final Locale locale = new Locale(language);
        // setDefault changes the locale for the whole process, and getSelectedLanguage later uses
        // that locale as its fallback.
        Locale.setDefault(locale);
        final Configuration configuration = context.getResources().getConfiguration();
        configuration.setLocale(locale);
        configuration.setLayoutDirection(locale);
        // The context passed in keeps its old configuration; only the returned context uses the
        // new locale.
        return context.createConfigurationContext(configuration);
    }

    private static Context updateConfigurationLegacy(final Context context, final String language) {
        final Locale locale = new Locale(language);
        Locale.setDefault(locale);
        final Resources resources = context.getResources();
        final Configuration configuration = resources.getConfiguration();
        configuration.locale = locale;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            configuration.setLayoutDirection(locale);
        }
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        return context;
    }

    private static String loadLanguage(final Context context, final String defaultLanguage) {
        return context
                .getSharedPreferences("language_shared_pref", Context.MODE_PRIVATE).getString("SELECTED_LANGUAGE", defaultLanguage);
    }
}
