/*
 * Looks up colours by resource name through the application context.
 */
package com.melvovio.app.utils;

import androidx.core.content.ContextCompat;

import com.melvovio.app.App;

/**
 * The app's named colours, from its colour resources.
 */
public final class ThemeColors {

    private ThemeColors() {
    }

    public static int get(String name) {
        // A name with no colour resource gives id 0, which getColor rejects with a
        // Resources.NotFoundException.
        return ContextCompat.getColor(App.getContext(), App.getContext().getResources()
                .getIdentifier(name, "color", App.getContext().getPackageName()));
    }
}
