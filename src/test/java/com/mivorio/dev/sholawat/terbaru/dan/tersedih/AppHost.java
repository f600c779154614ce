/*
 * Stands in for the Android system around the app in Robolectric tests. The constructor wipes
 * static state left by earlier tests, makes AsyncTasks run inline, fakes every media source as a
 * short track, and creates one AudioCacheService and one AudioService that every bind and start
 * reaches. launch and open resolve intents to activity classes and drive those activities to
 * resume. After each user action, settle idles the main looper, delivers the intents the app
 * passed to startService, and idles the intent services' workers, so a test sees the state after
 * every hand-off has run.
 */
package com.mivorio.dev.sholawat.terbaru.dan.tersedih;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ListView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Does the host's part for the app under Robolectric, as Android would: starts the launcher
 * activity, opens the activities the app starts, binds the playback service, and hands each
 * started service its intent.
 */
final class AppHost {
    /**
     * Duration in ms that every faked media source reports. A 2000 ms track shows as "0:02" and
     * sets the seek bar's maximum.
     */
    static final int TRACK_MILLIS = 2000;

    final Application app = RuntimeEnvironment.getApplication();
    final AudioCacheService cacheService;
    final AudioService audioService;
    /**
     * Intent services other than the two above are created on their first start and kept, so later
     * intents reach the same instance and its worker looper.
     */
    private final Map<Class<?>, IntentService> intentServices = new HashMap<>();

    AppHost() {
        // Must run before the services are built, so they start without the cache maps and
        // broadcast receivers of an earlier test.
        AppHost.newProcess();
        // AsyncTasks run to their end where they are executed, so each step's results are there.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Every data source reports TRACK_MILLIS as its duration, with a 10 ms preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 10));
        this.cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
        // Registered before any screen exists, so a screen's bindService for these actions gets
        // this instance's binder.
        this.bindable(this.cacheService, "AudioCache.action.START");
        this.audioService = Robolectric.buildService(AudioService.class).create().get();
        this.bindable(this.audioService, "audio.action.START", "audio.action.PLAY");
    }

    /**
     * Robolectric keeps static fields from one test to the next; a new process starts with no
     * registered cache maps and no local broadcast receivers of earlier services.
     */
    static void newProcess() {
        // Both fields are set to null by reflection, so LocalBroadcastManager.getInstance builds a
        // fresh manager. A renamed field fails the test with an AssertionError.
        try {
            Field registry = AudioCacheService.class.getDeclaredField("cacheMap");
            registry.setAccessible(true);
            registry.set(null, null);
            Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
            broadcasts.setAccessible(true);
            broadcasts.set(null, null);
        } catch (ReflectiveOperationException ex) {
            throw new AssertionError(ex);
        }
    }

    /** The service that binding an intent with one of these actions connects to. */
    private void bindable(Service service, String... actions) {
        for (String action : actions) {
            // The intent carries the package-prefixed action and the service class; onBind is
            // called once per action.
            Intent intent = new Intent(this.app.getPackageName() + "." + action, null, this.app, service.getClass());
            shadowOf(this.app).setComponentNameAndServiceForBindServiceForIntent(intent,
                    new ComponentName(this.app, service.getClass()), service.onBind(intent));
        }
    }

    /** Starts the activity that the launcher's MAIN/LAUNCHER intent resolves to. */
    ActivityController<? extends Activity> launch() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(this.app.getPackageName());
        // resolveActivity returns null when no launcher activity is declared, and start needs the
        // activity's class name.
        ResolveInfo launcher = this.app.getPackageManager().resolveActivity(main, 0);
        main.setClassName(this.app, launcher.activityInfo.name);
        return this.start(main);
    }

    /** Taps a row of the home screen's list and starts the screen it opens. */
    @SuppressWarnings("unchecked")
    <T extends Activity> ActivityController<T> open(Activity home, int row) {
        // The home screen's content root is taken to hold the ListView as its first child.
        // getChildAt(row) only finds rows already laid out, and the row number doubles as the item
        // id.
        ListView list = (ListView) ((android.view.ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
        list.performItemClick(list.getChildAt(row), row, row);
        // Robolectric only records the click's startActivity, so the recorded intent is started
        // here.
        return (ActivityController<T>) this.start(shadowOf(home).getNextStartedActivity());
    }

    /** Starts the app and opens the playlist screen whose title the home screen lists. */
    <T extends Activity> ActivityController<T> open(int titleRes) {
        Activity home = this.launch().get();
        ListView list = (ListView) ((android.view.ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
        for (int row = 0; row < list.getCount(); row++) {
            // Items are compared as Strings with the title; the first match wins, and no match
            // fails the test.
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
        // setup drives the activity through create, start, post-create, resume and visible; settle
        // then runs whatever those steps started.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(activity, intent).setup();
        this.settle();
        return controller;
    }

    /** The playlist screens, by their title and name, for the tests that run on each. */
    static Collection<Object[]> screens() {
        // Rows of {title string resource, screen name} for parameterized tests.
        return Arrays.asList(new Object[][] {
            {R.string.Audio297247_activity_title, "Audio297247"},
            {R.string.Audio297251_activity_title, "Audio297251"}, {R.string.Audio297259_activity_title, "Audio297259"},
            {R.string.Audio359484_activity_title, "Audio359484"}, {R.string.Audio359532_activity_title, "Audio359532"},
            {R.string.Audio360898_activity_title, "Audio360898"}, {R.string.Audio362860_activity_title, "Audio362860"},
            {R.string.Audio376383_activity_title, "Audio376383"}});
    }

    String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        this.settle();
    }

    void menu(Activity screen, int id) {
        shadowOf(screen).clickMenuItem(id);
        this.settle();
    }

    /** A row of a playlist screen's list, scrolled into view. */
    View row(Activity screen, int position) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        list.scrollToPosition(position);
        // Gives the RecyclerView 50 ms of main-looper time to lay out after the scroll; without
        // it, findViewHolderForAdapterPosition returns null.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Long-presses a row and picks its context menu item of a group, as a user would.
     * @return false when the menu does not offer that group
     */
    boolean contextMenu(Activity screen, int position, int group) {
        boolean offered = this.pick(screen, position, group);
        this.settle();
        return offered;
    }

    /** Picks a context menu item like contextMenu, but leaves what it starts for settle. */
    boolean pick(Activity screen, int position, int group) {
        // A fresh menu is filled by the row's own context menu creation. The first item in the
        // group is then handed to the screen, as selecting it would.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        this.row(screen, position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                screen.onContextItemSelected(menu.getItem(i));
                return true;
            }
        }
        return false;
    }

    /**
     * Runs what is due on the main thread and hands each started service its intents, as Android
     * would, then lets the intent services' workers finish, until all is quiet.
     */
    void settle() {
        // Runs at most 20 rounds. Each round advances the main looper 50 ms and delivers every
        // intent passed to startService, and a round that started nothing ends the loop. Otherwise
        // the intent services' loopers are idled so onHandleIntent runs, and the next round
        // delivers what they posted. For example, a tap that starts service A, whose handling
        // starts B, settles in round three.
        for (int round = 0; round < 20; round++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            boolean started = false;
            for (Intent intent; (intent = shadowOf(this.app).getNextStartedService()) != null; started = true) {
                this.startService(intent);
            }
            if (!started) {
                return;
            }
            for (IntentService service : this.intentServices.values()) {
                shadowOf(this.workerLooper(service)).idle();
            }
        }
    }

    private void startService(Intent intent) {
        Class<?> service;
        try {
            service = Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException ex) {
            throw new AssertionError(ex);
        }
        if (service == AudioService.class) {
            // The two long-lived services get the same instances the bindings reach, so a start
            // and a bind act on one object. startId is always 1 here.
            this.audioService.onStartCommand(intent, 0, 1);
        } else if (service == AudioCacheService.class) {
            this.cacheService.onStartCommand(intent, 0, 1);
        } else {
            // Any other started component is taken to be an IntentService; asSubclass throws for
            // anything else.
            this.intentServices.computeIfAbsent(service, type ->
                    Robolectric.buildIntentService(type.asSubclass(IntentService.class)).create().get())
                    .onStartCommand(intent, 0, 1);
        }
    }

    private Looper workerLooper(IntentService service) {
        try {
            // IntentService queues each started intent on this private looper, so idling it runs
            // onHandleIntent.
            Field looper = IntentService.class.getDeclaredField("mServiceLooper");
            looper.setAccessible(true);
            return (Looper) looper.get(service);
        } catch (ReflectiveOperationException ex) {
            throw new AssertionError(ex);
        }
    }
}
