package com.torvovo.applica;

import android.app.Activity;

/** Plays a user through the onboarding (SetPreferencesActivity): written with the onboarding's job. */
public final class Onboarding {
    private Onboarding() {
    }

    public static Activity complete(Activity onboarding) {
        throw new UnsupportedOperationException("not written yet");
    }
}
