/*
 * Robolectric tests of BackupActivity. They seed the route table directly through RouteDatabase,
 * drive the screen's buttons, confirmation dialog and document-picker result, and then check the
 * hint text and the routes read back. A second handle on the database stays open throughout the
 * first test.
 */
package com.privilia.android.chinadriving;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import com.privilia.android.chinadriving.bean.MyRouteBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

/**
 * Backup and restore of the database through the backup screen: the backup is an encrypted copy in
 * the chosen document; a restore puts it back, and a file that is no backup leaves the data as it was.
 */
@RunWith(RobolectricTestRunner.class)
public class BackupTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Replaces all rows of tRoute with one route per name. Each gets a pair of times an hour after
     * the previous route's, the second a minute after the first.
     */
    private static void setRoutes(String... names) {
        RouteDatabase db = new RouteDatabase(RuntimeEnvironment.getApplication());
        db.open();
        db.execSql("DELETE FROM tRoute");
        for (int i = 0; i < names.length; i++) {
            long id = db.saveRouteStart(names[i]);
            db.updateRouteInfo(id, names[i], "", 1105, 1600000000000L + i * 3600000L,
                    1600000000000L + i * 3600000L + 60000L, 0, 100f, 10f, 5f);
        }
        db.close();
    }

    /**
     * Route names, separated by spaces, in the order getRecentRoutes(0) returns them.
     */
    private static String routeNames() {
        RouteDatabase db = new RouteDatabase(RuntimeEnvironment.getApplication());
        db.open();
        StringBuilder names = new StringBuilder();
        for (MyRouteBean route : db.getRecentRoutes(0)) {
            names.append(route.getRouteName()).append(' ');
        }
        db.close();
        return names.toString().trim();
    }

    /** Clicks the button, confirms its dialog and answers the document request with the file. */
    private static String run(BackupActivity screen, int button, File file) throws Exception {
        screen.findViewById(button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent request = shadowOf(screen).getNextStartedActivityForResult().intent;
        // A backup asks to create a document, while a restore asks to pick existing content.
        assertEquals(button == R.id.btnBackup ? Intent.ACTION_CREATE_DOCUMENT : Intent.ACTION_GET_CONTENT,
                request.getAction());
        // The picker's answer is faked with a Uri of a local file.
        shadowOf(screen).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        // the task works on a background thread and reports on the main looper; a restore then
        // reopens the database a second later
        for (int i = 0; i < 1500 && !screen.findViewById(R.id.btnBackup).isEnabled(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Two seconds of main-looper time covers the one-second delayed reopen after a restore.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return ((TextView) screen.findViewById(R.id.tvHint)).getText().toString();
    }

    @Test
    public void databaseIsBackedUpRestoredAndSurvivesAWrongFile() throws Exception {
        // the screens under the settings keep the database open while it is backed up and restored
        RouteDatabase held = new RouteDatabase(app);
        held.open();
        setRoutes("Kept");
        // The backup file is named with the "crd" extension in the cache folder.
        File backup = new File(app.getCacheDir(), "chinaDriving.crd");
        File notABackup = new File(app.getCacheDir(), "notes.txt");
        Files.write(notABackup.toPath(), "not a backup".getBytes(StandardCharsets.UTF_8));
        BackupActivity screen = Robolectric.buildActivity(BackupActivity.class).setup().get();

        assertEquals(app.getString(R.string.message_backup_success, backup.getPath()),
                run(screen, R.id.btnBackup, backup));
        String saved = new String(Files.readAllBytes(backup.toPath()), StandardCharsets.ISO_8859_1);
        // A plain copy of an SQLite file would begin with its header text; the backup must not.
        assertFalse(saved.startsWith("SQLite format"));
        // the database's many equal blocks (empty space) don't show as equal blocks of the backup
        Set<String> blocks = new HashSet<>();
        // The file is cut into whole 16-byte chunks, and the check below requires every chunk to
        // be different.
        for (int i = 0; i + 16 <= saved.length(); i += 16) {
            blocks.add(saved.substring(i, i + 16));
        }
        assertEquals(saved.length() / 16, blocks.size());

        // Adding "Later" after the backup means a successful restore must drop it again.
        setRoutes("Kept", "Later");
        // Both flags are cleared first, so the later check proves that the restore set them.
        MyApplication.routeListDirty = false;
        MyApplication.routeListChanged = false;
        assertEquals(app.getString(R.string.message_restore_success), run(screen, R.id.btnRestore, backup));
        assertEquals("Kept", routeNames());
        // the route lists reload
        assertTrue(MyApplication.routeListDirty && MyApplication.routeListChanged);

        assertEquals(app.getString(R.string.message_restore_fail), run(screen, R.id.btnRestore, notABackup));
        assertEquals("Kept", routeNames());
        // nor does an empty file, which decrypts to nothing
        Files.write(notABackup.toPath(), new byte[0]);
        assertEquals(app.getString(R.string.message_restore_fail), run(screen, R.id.btnRestore, notABackup));
        assertEquals("Kept", routeNames());
        // After a failed restore the restore button is usable again.
        assertTrue(screen.findViewById(R.id.btnRestore).isEnabled());
        // the screen that held it open still reads it, and closes it as before
        assertEquals(1, held.getRecentRoutes(0).size());
        held.close();
        assertEquals("Kept", routeNames());
    }

    @Test
    public void restoreIsBlockedAfterTheTrial() {
        // The install time is set 61 days in the past, so the trial has run out.
        ChinaDrivingUtils.saveLongPref(app, "APP_INSTALL_TIME", System.currentTimeMillis() - 61 * 86400000L);
        BackupActivity screen = Robolectric.buildActivity(BackupActivity.class).setup().get();
        screen.findViewById(R.id.btnRestore).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // No confirmation dialog appears; a snackbar shows the expired hint instead.
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(app.getString(R.string.hint_expired), ((TextView) screen.findViewById(
                com.google.android.material.R.id.snackbar_text)).getText().toString());
    }
}
