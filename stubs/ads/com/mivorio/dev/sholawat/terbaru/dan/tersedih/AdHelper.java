/*
 * Stand-in for the ad service: it lets the screens run and shows no ad.
 * The screens' content-ad layout stays empty and hidden.
 */
package com.mivorio.dev.sholawat.terbaru.dan.tersedih;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Hides only a non-null ad layout it is given; reset does nothing.
 */
public final class AdHelper {
    private AdHelper() {
    }

    public static void loadContentAd(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.setVisibility(View.GONE);
        }
    }

    public static void reset() {
    }
}
