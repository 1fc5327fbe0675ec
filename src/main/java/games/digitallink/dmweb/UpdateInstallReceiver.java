package games.digitallink.dmweb;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.io.File;

/**
 * Receives the PackageInstaller result, launching the system confirmation UI when required and
 * removing the cached APK once the install has finished.
 */
public final class UpdateInstallReceiver extends BroadcastReceiver {
    public static final String ACTION_INSTALL_RESULT = "games.digitallink.dmweb.action.APK_UPDATE_RESULT";
    public static final String EXTRA_APK_PATH = "apk_path";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!ACTION_INSTALL_RESULT.equals(intent.getAction())) return;
        // A missing status counts as failure, so the APK is deleted and the failure toast is
        // shown.
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS,
                PackageInstaller.STATUS_FAILURE);
        // While the user still has to confirm, the install is not finished. The APK is therefore
        // kept, and the method returns before deleting it. Without a confirmation intent, it falls
        // through to deletion and the failure toast.
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            final Intent confirm = getConfirmationIntent(intent);
            if (confirm != null) {
                // A receiver context has no activity task, so starting an activity from it needs a
                // new task.
                confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(confirm);
                return;
            }
        }

        // No further install step follows, so the cached APK copy is no longer needed.
        deleteCachedApk(intent.getStringExtra(EXTRA_APK_PATH));

        if (status != PackageInstaller.STATUS_SUCCESS) {
            // Posted to the main looper because the toast must be shown from the main thread.
            new Handler(Looper.getMainLooper()).post(
                    () -> Toast.makeText(context, R.string.update_failed, Toast.LENGTH_LONG).show());
        }
    }

    @SuppressWarnings("deprecation")
    private static Intent getConfirmationIntent(Intent result) {
        // The typed getParcelableExtra exists from API 33, where the untyped form is deprecated.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return result.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        }
        return result.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    private static void deleteCachedApk(String path) {
        if (path == null || path.isBlank()) return;
        File apk = new File(path);
        File parent = apk.getParentFile();
        // Only files inside an "updates" directory are deleted.
        if (parent != null && "updates".equals(parent.getName())) apk.delete();
    }
}
