/*
 * Drives GameActivity through Robolectric from a launcher intent and checks three behaviours:
 * which screen a launch shows, that adding a home-screen widget leaves exactly one configured
 * instance, and that a network capability change redraws a placed widget only when the stored
 * connection state changes. Each test builds a fresh activity with launch(), and the shadow
 * AppWidgetManager acts as the launcher's widget host for pinning, binding and drawing widgets.
 */
package games.digitallink.dmweb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import games.digitallink.dmweb.widget.DmWebWidgetProvider;
import games.digitallink.dmweb.widget.WidgetConfigureActivity;
import games.digitallink.dmweb.widget.WidgetInstanceRegistry;
import games.digitallink.dmweb.widget.WidgetSnapshot;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    /**
     * The application context, shared by the activity, the widget classes and the checks, so state
     * written through it is visible to all of them.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Shadow of the real AppWidgetManager; its settings are made before launch() so the activity
     * already sees them.
     */
    private final ShadowAppWidgetManager home =
        shadowOf(AppWidgetManager.getInstance(context));

    /**
     * setup() runs the activity through create, start, post-create, resume and visible, so views
     * and callbacks registered in those steps exist when a test reads them.
     */
    private ActivityController<GameActivity> launch() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClassName(context, GameActivity.class.getName());
        return Robolectric.buildActivity(GameActivity.class, launch).setup();
    }

    @Test
    public void launcherIntentShowsStartScreen() throws Exception {
        GameActivity activity = launch().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.start_screen).getVisibility());
        // With no snapshot the game WebView is not in the hierarchy at all, so findViewById
        // returns null rather than a hidden view.
        assertEquals(null, activity.findViewById(R.id.game_webview));

        // An authenticated widget snapshot skips the start screen.
        WidgetSnapshot.updateFromWeb(context, "{\"authenticated\":true}");
        // The snapshot written above is read when this second activity is created; the first
        // activity is left as it was.
        activity = launch().get();
        assertEquals(View.GONE, activity.findViewById(R.id.start_screen).getVisibility());
        assertTrue(activity.findViewById(R.id.game_webview) instanceof WebView);
    }

    @Test
    public void addWidgetPinsOneConfiguredWidget() {
        // Pinning is reported as supported so the button's pin request reaches the shadow
        // launcher.
        home.setRequestPinAppWidgetSupported(true);
        ActivityController<GameActivity> controller = launch();
        Button addWidget = controller.get().findViewById(R.id.add_widget_button);
        addWidget.performClick();
        // The pin result reaches the provider through work posted on the main looper, so that work
        // is drained before the registry is checked.
        shadowOf(Looper.getMainLooper()).idle();
        // The launcher bound the widget and sent the pin-success callback to the provider.
        assertTrue(WidgetInstanceRegistry.hasConfiguredWidget(context));
        // The pause/resume cycle gives the activity a chance to re-read the registry before the
        // button's enabled state and label are checked.
        controller.pause().resume();
        assertFalse(addWidget.isEnabled());
        assertEquals(context.getString(R.string.widget_added), addWidget.getText().toString());

        // A second request, here through the pin_widget extra, is refused.
        controller.newIntent(new Intent(context, GameActivity.class)
            .putExtra(GameActivity.EXTRA_PIN_WIDGET, true));
        assertEquals(context.getString(R.string.widget_single_instance),
            ShadowToast.getTextOfLatestToast());
        // The refused request must not have bound a second id for the provider.
        assertEquals(1, AppWidgetManager.getInstance(context).getAppWidgetIds(
            new ComponentName(context, DmWebWidgetProvider.class)).length);

        // The configure activity refuses another widget and accepts the placed one again.
        int placed = AppWidgetManager.getInstance(context).getAppWidgetIds(
            new ComponentName(context, DmWebWidgetProvider.class))[0];
        // Binds a second, real widget id to the same provider without marking it configured, so
        // the configure activity sees a valid id it has to refuse.
        home.bindAppWidgetId(placed + 1, new ComponentName(context, DmWebWidgetProvider.class));
        assertEquals(Activity.RESULT_CANCELED, configure(placed + 1));
        assertEquals(Activity.RESULT_OK, configure(placed));
    }

    /**
     * Returns the result code the configure activity set during setup for the given id:
     * RESULT_CANCELED for an id other than the configured one, RESULT_OK for that one, as the
     * asserts above show.
     */
    private int configure(int appWidgetId) {
        WidgetConfigureActivity activity = Robolectric.buildActivity(WidgetConfigureActivity.class,
            new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)).setup().get();
        return shadowOf(activity).getResultCode();
    }

    @Test
    public void connectionFlipRedrawsWidget() {
        // Each update now builds new views, so a different View object proves an update happened
        // and the same object proves none did.
        home.setAlwaysRecreateViewsDuringUpdate(true);
        int widgetId = home.createWidget(DmWebWidgetProvider.class, R.layout.widget_dmweb);
        launch();
        ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        // Takes the first callback the activity registered with the ConnectivityManager during
        // launch; the test relies on at least one being there.
        ConnectivityManager.NetworkCallback callback =
            shadowOf(connectivity).getNetworkCallbacks().iterator().next();
        // No capabilities at all, so this one reads as offline; the online one carries both
        // INTERNET and VALIDATED.
        NetworkCapabilities offline = ShadowNetworkCapabilities.newInstance();
        NetworkCapabilities online = ShadowNetworkCapabilities.newInstance();
        shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);

        // The first call stores "disconnected"; before is captured only after it, so the
        // comparison isolates the offline-to-online flip.
        callback.onCapabilitiesChanged(connectivity.getActiveNetwork(), offline);
        assertEquals("disconnected", DmWebConnectionState.load(context));
        View before = home.getViewFor(widgetId);
        callback.onCapabilitiesChanged(connectivity.getActiveNetwork(), online);
        assertEquals("connected", DmWebConnectionState.load(context));
        View redrawn = home.getViewFor(widgetId);
        assertNotSame(before, redrawn);
        // The same state again does not redraw.
        callback.onCapabilitiesChanged(connectivity.getActiveNetwork(), online);
        assertSame(redrawn, home.getViewFor(widgetId));
    }
}
