package com.mivorio.dev.sholawat.terbaru.dan.tersedih;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Method;
import java.time.Duration;

/**
 * Does the host's part for the app under Robolectric, as Android would: starts the launcher
 * activity, opens the activities the app starts, binds the playback service, and hands each
 * started service its intent.
 */
final class AppHost {
    static final int TRACK_MILLIS = 2000;

    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audioService = Robolectric.buildService(AudioService.class).create().get();

    AppHost() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 10));
        shadowOf(this.app).setComponentNameAndServiceForBindService(
                new ComponentName(this.app, AudioService.class), this.audioService.onBind(null));
    }

    /** Starts the activity that the launcher's MAIN/LAUNCHER intent resolves to. */
    ActivityController<? extends Activity> launch() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(this.app.getPackageName());
        ResolveInfo launcher = this.app.getPackageManager().resolveActivity(main, 0);
        main.setClassName(this.app, launcher.activityInfo.name);
        return this.start(main);
    }

    /** Taps a row of the home screen's list and starts the screen it opens. */
    @SuppressWarnings("unchecked")
    <T extends Activity> ActivityController<T> open(Activity home, int row) {
        ListView list = (ListView) ((android.view.ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
        list.performItemClick(list.getChildAt(row), row, row);
        return (ActivityController<T>) this.start(shadowOf(home).getNextStartedActivity());
    }

    /** Starts the app and opens the playlist screen whose title the home screen lists. */
    <T extends Activity> ActivityController<T> open(int titleRes) {
        Activity home = this.launch().get();
        ListView list = (ListView) ((android.view.ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
        for (int row = 0; row < list.getCount(); row++) {
            if (home.getString(titleRes).equals(list.getItemAtPosition(row))) {
                return this.open(home, row);
            }
        }
        throw new AssertionError("no screen titled " + home.getString(titleRes));
    }

    @SuppressWarnings("unchecked")
    private ActivityController<? extends Activity> start(Intent intent) {
        Class<? extends Activity> activity;
        try {
            activity = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException ex) {
            throw new AssertionError(ex);
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(activity, intent).setup();
        this.settle();
        return controller;
    }

    /** Runs what is due on the main thread and the services the app started, until all is quiet. */
    void settle() {
        for (int round = 0; round < 20; round++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Intent intent = shadowOf(this.app).getNextStartedService();
            if (intent == null) {
                return;
            }
            this.run(intent);
        }
    }

    private void run(Intent intent) {
        try {
            Class<?> service = Class.forName(intent.getComponent().getClassName());
            if (service == AudioService.class) {
                this.audioService.onStartCommand(intent, 0, 1);
            } else if (IntentService.class.isAssignableFrom(service)) {
                IntentService instance = (IntentService) Robolectric.buildIntentService(service.asSubclass(IntentService.class)).create().get();
                Method handle = service.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(instance, intent);
            }
        } catch (ReflectiveOperationException ex) {
            throw new AssertionError(ex);
        }
    }
}
