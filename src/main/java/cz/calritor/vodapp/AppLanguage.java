/*
 * Picks the app's language code, always cs, en or it. A saved "language" preference wins;
 * otherwise the system's first locale keeps en and it and maps every other language to cs.
 */
package cz.calritor.vodapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.util.Locale;

final class AppLanguage {
    static String initial(Locale locale) {
        String language = locale.getLanguage();
        return (language.equals("en") || language.equals("it")) ? language : "cs";
    }

    static String resolve(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("vodapp", Context.MODE_PRIVATE);
        // An empty default fails the check below, so a missing preference falls back to the system
        // locale.
        String saved = preferences.getString("language", "");
        return (saved.equals("cs") || saved.equals("en") || saved.equals("it"))
                ? saved
                : initial(Resources.getSystem().getConfiguration().getLocales().get(0));
    }
}
