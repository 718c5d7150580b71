package com.mivorio.dev661033.app662325;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.AttrRes;
import android.support.annotation.StyleRes;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Theme lookups for the audio screens' controls: the colour of a theme attribute, the style an
 * attribute names (the toolbar style), a context themed with that style, and its active and
 * inactive text colours.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The colour a theme attribute (such as colorPrimary) holds. */
    public static int resolveColor(Context context, @AttrRes int attr) {
        // The TypedArray is recycled in finally so it goes back to the pool on every path.
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        try {
            // 0 (transparent) when the theme lacks the attribute.
            return a.getColor(0, 0);
        } finally {
            a.recycle();
        }
    }

    /** The resource id a theme attribute names (such as toolbar_theme), or 0 if none. */
    public static int getAttrResourceId(Context context, @AttrRes int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs is false, so a reference attribute is not followed and the named id comes
        // back as is.
        if (!context.getTheme().resolveAttribute(attr, value, false)) {
            return 0;
        }
        // A reference keeps its id in data; otherwise the id is in resourceId.
        return value.type == TypedValue.TYPE_REFERENCE ? value.data : value.resourceId;
    }

    public static Context getThemedContext(Context context, @StyleRes int style) {
        // The style is layered on top of the given context's theme.
        return new ContextThemeWrapper(context, style);
    }

    /** The primary text colour of a themed context: the colour of active controls. */
    public static int getTextColor(Context themed) {
        return resolveColor(themed, android.R.attr.textColorPrimary);
    }

    /** The secondary text colour of a themed context, or the active colour if it has none. */
    public static int getSecondaryTextColor(Context themed, int activeColor) {
        TypedArray a = themed.obtainStyledAttributes(new int[] {android.R.attr.textColorSecondary});
        try {
            // activeColor is used only when the theme has no secondary text colour.
            return a.getColor(0, activeColor);
        } finally {
            a.recycle();
        }
    }
}
