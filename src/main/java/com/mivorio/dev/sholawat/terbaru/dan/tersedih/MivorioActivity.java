/*
 * Gives every playlist screen the same lifecycle. onCreate has the subclass set its layout and,
 * when enabled, installs the toolbar as the action bar, showing Up only if isParentReachable.
 * onPostCreate reads the theme's colorPrimary, colours the status bar with it for screens that
 * ask, and reports it through onToolbarSwatchReady. onResume schedules onDelayedAdLoad one second
 * later and onPause cancels it, so a screen left within that second never loads its ad.
 */
package com.mivorio.dev.sholawat.terbaru.dan.tersedih;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the playlist screens: it sets the screen's content view, its toolbar and the Up
 * navigation to the parent screen, tells the screen its toolbar colour once it is laid out, and
 * asks it to load its ad a moment after it shows.
 */
public abstract class MivorioActivity extends AppCompatActivity {
    /**
     * The delay between onResume and onDelayedAdLoad.
     */
    private static final long AD_DELAY_MILLIS = 1000L;

    /**
     * Tells whether a screen can go Up to its parent.
     */
    public static class ActivityHelper {
        /**
         * True when the first of the screen's parent class names is a screen of this app. The
         * style names the Up arrow the screen shows; every screen here uses the toolbar's.
         */
        public boolean isReachable(Activity activity, String style) {
            // Requires the activity to be a MivorioActivity; any other activity throws
            // ClassCastException here.
            String[] parents = ((MivorioActivity) activity).getParentClassNamesArray();
            if (parents == null || parents.length == 0) {
                return false;
            }
            try {
                // The ComponentName resolves the class within this app's package. Only a declared
                // activity is found; any other name throws NameNotFoundException and counts as
                // unreachable.
                activity.getPackageManager().getActivityInfo(new ComponentName(activity, parents[0]), 0);
                return true;
            } catch (PackageManager.NameNotFoundException ex) {
                return false;
            }
        }
    }

    /**
     * Created on the thread that builds the activity, so the delayed ad load runs on the main
     * thread.
     */
    private final Handler handler = new Handler();
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            MivorioActivity.this.onDelayedAdLoad();
        }
    };

    /** Sets the screen's layout, which holds a Toolbar with the id toolbar. */
    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isParentReachable();

    /** Class names of the screens Up leads to, the first one first. */
    public abstract String[] getParentClassNamesArray();

    /** True for a screen that colours the status bar itself with its toolbar's colour. */
    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /**
     * The toolbar's colour is known. swatchColor is the toolbar's background and textColor its
     * text colour, each -1 when unknown.
     */
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
    }

    /** Called a moment after the screen shows, so that loading an ad does not slow its start. */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is set first because the toolbar lookup below needs it.
        this.setContentView();
        if (this.isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) this.findViewById(R.id.toolbar);
            if (toolbar != null) {
                this.setSupportActionBar(toolbar);
                ActionBar actionBar = this.getSupportActionBar();
                // setSupportActionBar has just run, so the action bar is present here.
                actionBar.setDisplayHomeAsUpEnabled(this.isParentReachable());
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Only the theme colour is reported; the text colour is passed as -1, unknown.
        int toolbarColor = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
        if (this.getHandleCustomWindowColor()) {
            this.getWindow().setStatusBarColor(toolbarColor);
        }
        this.onToolbarSwatchReady(toolbarColor, -1);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Every resume schedules the load again, and the removal in onPause keeps at most one
        // pending.
        this.handler.postDelayed(this.delayedAdLoad, AD_DELAY_MILLIS);
    }

    @Override
    protected void onPause() {
        this.handler.removeCallbacks(this.delayedAdLoad);
        super.onPause();
    }

    protected void setToolbarTitle(int titleRes) {
        // Falls back to the window title when no toolbar was installed.
        if (this.getSupportActionBar() != null) {
            this.getSupportActionBar().setTitle(titleRes);
        } else {
            this.setTitle(titleRes);
        }
    }

    /**
     * Ends a screen's onCreateOptionsMenu once it has inflated its own menu. The base screen adds no
     * items of its own, so the flag that would show them is not read.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showBaseItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home is handled only when the parent is reachable; otherwise it falls through to the
        // default handling.
        if (item.getItemId() == android.R.id.home && this.isParentReachable()) {
            // Up goes to the first parent class name. FLAG_ACTIVITY_CLEAR_TOP brings an existing
            // instance of it forward and clears the screens above it, and finish removes this one.
            Intent intent = new Intent().setClassName(this, this.getParentClassNamesArray()[0]);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            this.startActivity(intent);
            this.finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
