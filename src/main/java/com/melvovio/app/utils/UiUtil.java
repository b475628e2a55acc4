/*
 * Small view helpers for fonts, tinted drawables, dp-to-pixel conversion and HTML text.
 */
package com.melvovio.app.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.text.HtmlCompat;

public final class UiUtil {

    private UiUtil() {
    }

    /**
     * Sets the app's font, sans-serif, keeping the view's bold or italic style. A null view is
     * left alone.
     */
    public static void applyFont(TextView view) {
        if (null == view) return;
        final Typeface current = view.getTypeface();
        // Typeface.create with the current style keeps bold or italic while the family changes.
        view.setTypeface(Typeface.create("sans-serif", null == current ? Typeface.NORMAL : current.getStyle()));
    }

    public static Drawable getTintedDrawable(Context context, int drawableRes, int color) {
        // mutate gives this drawable its own state, so the tint doesn't spread to other drawables
        // loaded from the same resource; wrap lets DrawableCompat tint on older platforms.
        final Drawable drawable = DrawableCompat.wrap(ContextCompat.getDrawable(context, drawableRes).mutate());
        DrawableCompat.setTint(drawable, color);
        return drawable;
    }

    public static int dpToPx(int dp) {
        // Uses the system display density, not a context's, e.g. 8 dp at density 2.0 is 16 px; the
        // result is rounded to the nearest pixel.
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * Shows text that may hold HTML markup, with its links working; empty text is left as it is.
     */
    public static void formatText(TextView view, String text) {
        if (StringUtil.isEmpty(text)) return;
        // Compact mode separates block elements with single line breaks; LinkMovementMethod makes
        // the links respond to taps.
        view.setText(HtmlCompat.fromHtml(text, HtmlCompat.FROM_HTML_MODE_COMPACT));
        view.setMovementMethod(LinkMovementMethod.getInstance());
    }
}
