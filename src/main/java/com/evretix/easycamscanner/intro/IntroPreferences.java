/*
 * Remembers whether the intro should be shown, in a private preference file. shouldShowIntro reads
 * true until markIntroShown stores false, and apply saves that write in the background.
 */
package com.evretix.easycamscanner.intro;

import android.content.Context;

public final class IntroPreferences {
    public static final Companion Companion = new Companion();

    public static final class Companion {
        private Companion() {
        }

        public final boolean shouldShowIntro(Context context) {
            return context.getSharedPreferences("intro_shared_pref", Context.MODE_PRIVATE).getBoolean("intro_key", true);
        }

        public final void markIntroShown(Context context) {
            context.getSharedPreferences("intro_shared_pref", Context.MODE_PRIVATE).edit().putBoolean("intro_key", false).apply();
        }
    }
}
