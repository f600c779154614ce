/*
 * Sets a track as ringtone, notification sound or alarm through each screen's context menu, on
 * every screen from AppHost.screens(). Groups 1 to 3 map to TYPES in that order. setUp grants
 * storage write, allows the Write Settings op, mounts external storage and makes the phone GSM, so
 * the normal path can complete. Each refusal test removes one of these conditions. Robolectric's
 * content resolver records inserts in place of a media store. nextTone predicts the uri of the
 * next inserted row and gives it a stream to receive the copy.
 */
package com.mivorio.dev.sholawat.terbaru.dan.tersedih;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.util.Collection;

/** A track as ringtone, notification sound or alarm (context menu groups 1 to 3) on every screen. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class RingtoneScreensTest {
    @ParameterizedRobolectricTestRunner.Parameters(name = "{1}")
    public static Collection<Object[]> screens() {
        return AppHost.screens();
    }

    /**
     * TYPES[group - 1] is the RingtoneManager type for context menu group 1, 2 or 3.
     */
    private static final int[] TYPES = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};

    private final int title;
    private AppHost host;
    private Activity screen;

    public RingtoneScreensTest(int title, String name) {
        this.title = title;
    }

    @Before
    public void setUp() {
        host = new AppHost();
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        canWriteSettings(true);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        screen = host.open(title).get();
    }

    /** The user's Write Settings grant for the app. */
    private void canWriteSettings(boolean allowed) {
        // true sets MODE_ALLOWED and false sets MODE_ERRORED for this process's uid and the app's
        // package.
        shadowOf((AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), host.app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** The MediaStore row the service adds next; a stream takes what it copies there. */
    private Uri nextTone() {
        // The expected row id is one past the number of inserts recorded so far. After two
        // inserts, the next row is EXTERNAL_CONTENT_URI/3. It must therefore be computed before
        // the menu action that inserts.
        Uri next = Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                String.valueOf(shadowOf(host.app.getContentResolver()).getInsertStatements().size() + 1));
        // The bytes copied into the new row land in this empty stream.
        shadowOf(host.app.getContentResolver()).registerOutputStream(next, new ByteArrayOutputStream());
        return next;
    }

    @Test
    public void eachTypeBecomesTheDefaultAfterTheWriteSettingsAndStoragePermissions() {
        // Without the Write Settings grant, the screen asks for it first and goes on once it is given.
        canWriteSettings(false);
        // The uri is predicted now, while the insert count still excludes this action.
        Uri ringtone = nextTone();
        // With the grant refused, group 1 on row 0 raises a dialog whose positive button must
        // start the Write Settings screen.
        assertTrue(host.contextMenu(screen, 0, 1));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        Intent writeSettings = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, writeSettings.getAction());
        canWriteSettings(true);
        // The grant is allowed before the result arrives, as if the user had turned it on there.
        // The screen must then finish setting the ringtone it was first asked for.
        shadowOf(screen).receiveResult(writeSettings, Activity.RESULT_OK, null);
        host.settle();
        assertEquals(ringtone, RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE));

        // With the grant in place, groups 2 and 3 set the notification and alarm defaults at once,
        // with no dialog.
        for (int group = 2; group <= 3; group++) {
            Uri tone = nextTone();
            assertTrue(host.contextMenu(screen, 0, group));
            assertEquals(tone, RingtoneManager.getActualDefaultRingtoneUri(host.app, TYPES[group - 1]));
        }
    }

    @Test
    public void aStreamMissingStorageOrAPhonelessRingtoneIsRefusedAndADeniedPermissionChangesNothing() {
        // The last row is the live stream, and setting it as notification sound must be refused
        // with a toast naming that type.
        int stream = ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount() - 1;
        host.contextMenu(screen, stream, 2);
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());

        // With storage unmounted, the alarm on row 0 is refused. Storage is remounted straight
        // away, so each later step tests a single cause.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        host.contextMenu(screen, 0, 3);
        assertEquals(screen.getString(R.string.unable_to_set_no_external_storage, screen.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        // With no phone type, contextMenu reports false for group 1. A group-1 item is then passed
        // to onContextItemSelected directly to reach the wifi refusal toast.
        shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertFalse(host.contextMenu(screen, 0, 1));
        RoboMenuItem ringtone = new RoboMenuItem(0);
        ringtone.setGroupId(1);
        screen.onContextItemSelected(ringtone);
        host.settle();
        assertEquals(screen.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());

        // The storage denial is delivered through onRequestPermissionsResult, as it would arrive
        // after the prompt. No type may have a default afterwards.
        shadowOf(host.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        host.contextMenu(screen, 0, 2);
        screen.onRequestPermissionsResult(2, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_DENIED});
        host.settle();
        for (int type : TYPES) {
            assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, type));
        }
        // No insert may have happened, which also holds for every earlier refusal in this test.
        assertTrue(shadowOf(host.app.getContentResolver()).getInsertStatements().isEmpty());
    }
}
