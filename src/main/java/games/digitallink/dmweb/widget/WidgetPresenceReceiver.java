/*
 * After the app is replaced or the device boots, reloads connection state, redraws all widgets,
 * reschedules the presence job and triggers an immediate session refresh; any other intent, or a
 * null one, is ignored.
 */
package games.digitallink.dmweb.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import games.digitallink.dmweb.DmWebConnectionState;

/** Reschedules the persisted presence Job after app replacement or boot. */
public final class WidgetPresenceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent == null ? null : intent.getAction();
        if (!Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)
                && !Intent.ACTION_BOOT_COMPLETED.equals(action)) return;
        DmWebConnectionState.load(context);
        DmWebWidgetProvider.updateAll(context);
        WidgetPresenceScheduler.schedule(context);
        WidgetSessionPoller.refreshNow(context);
    }
}
