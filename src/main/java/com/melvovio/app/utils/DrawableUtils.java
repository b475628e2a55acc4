/*
 * Returns a tinted drawable by handing the work to UiUtil.getTintedDrawable, which mutates it so
 * other users of the resource keep their colour.
 */
package com.melvovio.app.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;

public final class DrawableUtils {

    private DrawableUtils() {
    }

    public static Drawable getTinted(Context context, int drawableRes, int color) {
        return UiUtil.getTintedDrawable(context, drawableRes, color);
    }
}
