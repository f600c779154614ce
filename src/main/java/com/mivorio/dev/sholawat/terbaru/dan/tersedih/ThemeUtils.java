/*
 * Reads colours from a context's theme or from a theme resource. It also mixes packed ARGB colours
 * for player text and inactive controls by per-channel arithmetic that needs no context.
 */
package com.mivorio.dev.sholawat.terbaru.dan.tersedih;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Colours the player controls take from the theme.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The colour a theme attribute of the context's theme holds. */
    public static int getAttrColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, references are followed to the final value. If the attribute is
        // missing, data keeps the new TypedValue's 0.
        context.getTheme().resolveAttribute(attr, value, true);
        return value.data;
    }

    /** The resource a theme attribute refers to, or 0 when the theme has none. */
    public static int getAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs false, data holds the id of the resource the attribute refers to.
        return context.getTheme().resolveAttribute(attr, value, false) ? value.data : 0;
    }

    /** The background colour a theme (such as the toolbar's) draws its text on. */
    public static int getBackgroundColor(Context context, int themeRes) {
        TypedArray attributes = context.obtainStyledAttributes(themeRes, new int[] {android.R.attr.colorBackground});
        int color = attributes.getColor(0, Color.BLACK);
        // The colour is read before recycling, because a recycled TypedArray must not be used
        // again.
        attributes.recycle();
        return color;
    }

    /** White text on a dark background, near-black text on a light one. */
    public static int getTextColor(int backgroundColor) {
        // Weighted brightness from 0 to 1. A #303030 background gives 48/255 ≈ 0.19, so the text
        // is white; pure green gives 0.587, so the text is the near-black 0xDE000000.
        double luminance = (0.299 * Color.red(backgroundColor) + 0.587 * Color.green(backgroundColor)
                + 0.114 * Color.blue(backgroundColor)) / 255;
        return luminance < 0.5 ? Color.WHITE : 0xDE000000;
    }

    /** The dimmer colour of an inactive control: halfway from the active colour to the background. */
    public static int getSecondaryColor(int backgroundColor, int activeColor) {
        // Each channel is halved with integer division, and the active colour's alpha is kept:
        // white on black gives 127,127,127.
        return Color.argb(Color.alpha(activeColor),
                (Color.red(activeColor) + Color.red(backgroundColor)) / 2,
                (Color.green(activeColor) + Color.green(backgroundColor)) / 2,
                (Color.blue(activeColor) + Color.blue(backgroundColor)) / 2);
    }
}
