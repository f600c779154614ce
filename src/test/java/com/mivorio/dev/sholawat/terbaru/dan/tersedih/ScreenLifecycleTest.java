/*
 * Checks, on every screen from AppHost.screens(), that a closed screen no longer blinks the paused
 * time. It plays and pauses row 0, takes the activity through pause, stop and destroy, and expects
 * no visibility change over 1.5 s of main-looper time. setUp keeps the ActivityController rather
 * than only the activity, so the test can drive those lifecycle steps.
 */
package com.mivorio.dev.sholawat.terbaru.dan.tersedih;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Collection;

/** What every playlist screen lets go of when it is closed. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenLifecycleTest {
    @ParameterizedRobolectricTestRunner.Parameters(name = "{1}")
    public static Collection<Object[]> screens() {
        return AppHost.screens();
    }

    private final int title;
    private AppHost host;
    private ActivityController<Activity> controller;

    public ScreenLifecycleTest(int title, String name) {
        this.title = title;
    }

    @Before
    public void setUp() {
        host = new AppHost();
        // The controller from open() is kept, because the test needs it to run the lifecycle down.
        controller = host.open(title);
    }

    @Test
    public void aClosedScreenStopsBlinkingThePausedTime() {
        Activity screen = controller.get();
        host.row(screen, 0).performClick();
        host.settle();
        host.click(screen, R.id.pause);

        // The blink has already started from the pause above, so a change after destroy could only
        // come from work the screen left scheduled.
        controller.pause().stop().destroy();
        View time = screen.findViewById(R.id.time_current);
        int before = time.getVisibility();
        // 1500 ms is three times the half second that flips the view while the screen is open.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(before, time.getVisibility());
    }
}
