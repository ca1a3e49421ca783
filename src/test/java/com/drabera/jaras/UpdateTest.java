package com.drabera.jaras;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.AppServerStub;

public class UpdateTest extends AppTestBase {

    /**
     * This is not a real package; the tests only compare these bytes with the saved file and the
     * provider's stream.
     */
    static final byte[] APK = "PK new release".getBytes();

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void serveRelease() throws Exception {
        folder.newFolder("Applications");
        Files.write(folder.getRoot().toPath().resolve("Applications/Jaras.apk"), APK);
        server.stop();
        server = AppServerStub.start(0, folder.getRoot());
        prefs().edit().putString("AppServerUrl", server.url()).commit();
        register();
        // These grants let a newer version reach the download dialog; tests withdraw them to reach
        // the other dialogs.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        PermissionChecker.downloadAlertDialog = null;
        PermissionChecker.memoryAlertDialog = null;
        PermissionChecker.installUnknownSourceAlertDialog = null;
    }

    /** Publishes the version on the stand-in and starts the app, which checks it. */
    ActivityController<MainActivity> start(int versionCode) throws Exception {
        // The template must contain the text <VersionCode>1<. Otherwise replace changes nothing
        // and the version stays as written.
        Path xml = folder.getRoot().toPath().resolve("Applications/AppVersion.xml");
        Files.writeString(xml, Files.readString(Path.of("stubs/appserver/Applications/AppVersion.xml"))
                .replace("<VersionCode>1<", "<VersionCode>" + versionCode + "<"));
        // GetVersion runs on the AsyncTask pool; the next task it completes is that check.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // The snapshot is only meaningful on an idle pool: a task still running could finish after
        // it and end the wait before the check does.
        waitFor(() -> pool.getActiveCount() == 0);
        long done = pool.getCompletedTaskCount();
        ActivityController<MainActivity> main = launch();
        waitFor(() -> pool.getCompletedTaskCount() > done);
        // Runs what the finished check posted to the main thread, so its dialog exists when start
        // returns.
        idle();
        return main;
    }

    @Test
    public void newerVersionIsOfferedDownloadedAndInstalled() throws Exception {
        start(2);
        assertTrue(PermissionChecker.downloadAlertDialog.isShowing());
        PermissionChecker.downloadAlertDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("com.drabera.jaras.provider", install.getData().getAuthority());
        // Without this grant the installer could not read the content URI.
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertArrayEquals(APK, Files.readAllBytes(storage.toPath().resolve("Download/Jaras.apk")));
        assertArrayEquals(APK, app.getContentResolver().openInputStream(install.getData()).readAllBytes());
    }

    @Test
    public void noOfferForSameVersionAndPromptsForMissingPermissions() throws Exception {
        // Version 1 matches the template, so there is no offer and no dialog. The activity is
        // destroyed before the next launch.
        start(1).pause().stop().destroy();
        assertNull(PermissionChecker.downloadAlertDialog);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
        ActivityController<MainActivity> main = start(2);
        assertTrue(PermissionChecker.installUnknownSourceAlertDialog.isShowing());
        main.pause().stop().destroy();

        // Install permission is still withdrawn here, yet the storage dialog is the one shown, and
        // no download is offered.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                app.getApplicationInfo().uid, app.getPackageName(), AppOpsManager.MODE_ERRORED);
        start(2);
        assertTrue(PermissionChecker.memoryAlertDialog.isShowing());
        assertNull(PermissionChecker.downloadAlertDialog);
    }

    @Test
    public void failedDownloadIsReportedAndNothingInstalled() throws Exception {
        Files.delete(folder.getRoot().toPath().resolve("Applications/Jaras.apk"));
        start(2);
        PermissionChecker.downloadAlertDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Before any toast the text is null; String.valueOf turns it into "null" so contains can
        // run while waiting.
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("HTTP 404"));
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
