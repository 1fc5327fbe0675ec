package games.digitallink.dmweb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import standin.GameServers;

/** APK update: check, prompt, download to cache/updates, PackageInstaller session, UpdateInstallReceiver. */
@RunWith(RobolectricTestRunner.class)
public class ApkUpdateTest {
    @Test
    public void newerVersionIsOfferedDownloadedAndInstalled() throws Exception {
        GameServers.start();
        GameServers.reset();
        Path served = GameServers.dir().resolve("webapp.example/android");
        Path updateInfo = served.resolve("dmweb-update.json");
        String newer = Files.readString(updateInfo);

        // The installed version (the manifest's 22) served: no dialog. The check is answered
        // well within the wait, as the newer case below shows.
        Files.writeString(updateInfo, "{\"versionCode\": 22,"
                + " \"apkUrl\": \"https://webapp.example/android/dmweb-23.apk\"}");
        ActivityController<GameActivity> controller = launch();
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowDialog.getLatestDialog());
        controller.pause().stop().destroy();

        // A newer version served: the dialog offers it.
        Files.writeString(updateInfo, newer);
        controller = launch();
        GameActivity activity = controller.get();
        await(() -> ShadowDialog.getLatestDialog() != null, true);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.update_available_title),
                text(dialog, R.id.update_banner_title));

        // Update, with the install permission granted: the download starts.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        dialog.findViewById(R.id.update_banner_action).performClick();
        assertEquals(activity.getString(R.string.update_downloading_title),
                text(dialog, R.id.update_banner_title));

        // Robolectric's installer sends the status PendingIntent as soon as the session is
        // committed; the broadcast is recorded at once and delivered when the main looper runs.
        // Until then UpdateInstallReceiver has not run, so the APK in updates/ is still there.
        Application app = RuntimeEnvironment.getApplication();
        await(() -> installResult(app) != null, false);
        File apk = new File(new File(activity.getCacheDir(), "updates"), "dmweb-23.apk");
        assertArrayEquals(Files.readAllBytes(served.resolve("dmweb-23.apk")),
                Files.readAllBytes(apk.toPath()));
        Intent result = installResult(app);
        assertEquals(UpdateInstallReceiver.class.getName(), result.getComponent().getClassName());
        assertEquals(apk.getAbsolutePath(),
                result.getStringExtra(UpdateInstallReceiver.EXTRA_APK_PATH));

        // UpdateInstallReceiver takes the broadcast and removes the APK. (Robolectric fills in no
        // EXTRA_STATUS, which the receiver counts as a failure; the APK goes either way.)
        await(() -> !apk.exists(), true);
        assertFalse(dialog.isShowing());
        controller.pause().stop().destroy();
    }

    /** The broadcast sent to the committed session's status PendingIntent, if any yet. */
    private static Intent installResult(Application app) {
        // The list is written from the background thread; the copy is taken under its lock.
        return new ArrayList<>(shadowOf(app).getBroadcastIntents()).stream()
                .filter(i -> UpdateInstallReceiver.ACTION_INSTALL_RESULT.equals(i.getAction()))
                .findFirst().orElse(null);
    }

    private static ActivityController<GameActivity> launch() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("games.digitallink.dmweb", GameActivity.class.getName());
        return Robolectric.buildActivity(GameActivity.class, launch).setup();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** Background work posts to the main looper, which runs only when idled here. */
    private static void await(BooleanSupplier condition, boolean idleMainLooper)
            throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            if (idleMainLooper) shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", condition.getAsBoolean());
    }
}
