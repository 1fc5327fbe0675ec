/*
 * Places one widget in Robolectric's shadow widget host and steps it through its screens by
 * updating WidgetSnapshot and sending intents straight to the provider's onReceive. After each
 * step the test reads the host's current view for that widget and checks which views are VISIBLE
 * or GONE, the flipper interval and the pixel widths of the drawn bitmaps. The widget id is a
 * field set on creation, and send, view and assertVisible all use it. WidgetSessionPoller is
 * stopped after the test so it does not outlive it.
 */
package games.digitallink.dmweb.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import games.digitallink.dmweb.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLog;

/** Widget drawing: the placed widget draws its inactive look, home frames, status pages and food screen. */
@RunWith(RobolectricTestRunner.class)
public class WidgetDrawingTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final ShadowAppWidgetManager host = shadowOf(AppWidgetManager.getInstance(ctx));
    /**
     * Nine pet frame views, matching the nine frames render is expected to return.
     */
    private final int[] frameIds = {R.id.widget_frame_0, R.id.widget_frame_1, R.id.widget_frame_2,
        R.id.widget_frame_3, R.id.widget_frame_4, R.id.widget_frame_5, R.id.widget_frame_6,
        R.id.widget_frame_7, R.id.widget_frame_8};
    private int id;

    @After
    public void stopPoller() {
        // Stops the poller the provider may have started, so it does not run into later tests.
        WidgetSessionPoller.stop();
    }

    @Test
    public void placedWidgetDrawsInactiveHomeStatusPagesAndFood() throws Exception {
        // A newly created widget draws at once, showing the inactive look with its start button.
        id = host.createWidget(DmWebWidgetProvider.class, R.layout.widget_dmweb);
        assertVisible(true, R.id.widget_start, R.id.widget_inactive_background);
        assertVisible(false, R.id.widget_flipper);

        // Signed in but the game not ready yet: no start button, still no pet.
        WidgetSnapshot.updateFromWeb(ctx, "{\"authenticated\":true,\"gameReady\":false}");
        Bundle options = new Bundle();
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 250);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 180);
        // The options are stored on the manager and also carried in the broadcast; 250 by 180 dp
        // set the sizes checked further down.
        AppWidgetManager.getInstance(ctx).updateAppWidgetOptions(id, options);
        send(new Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, options));
        assertVisible(false, R.id.widget_start, R.id.widget_flipper);
        assertVisible(true, R.id.widget_inactive_background);

        StringBuilder guide = new StringBuilder();
        // Builds nine field guide entries, Pet0 to Pet8: even indices are unlocked, and only the
        // last uses a different asset.
        for (int i = 0; i < 9; i++) {
            guide.append(i == 0 ? "" : ",").append("{\"name\":\"Pet").append(i)
                .append("\",\"asset\":\"").append(i == 8 ? "gabumon.png" : "agumon.png")
                .append("\",\"unlocked\":").append(i % 2 == 0).append('}');
        }
        WidgetSnapshot.updateFromWeb(ctx, "{\"authenticated\":true,\"gameReady\":true,"
            + "\"name\":\"Agumon\",\"rosterId\":\"dmc-v1\",\"asset\":\"agumon.png\",\"poopCount\":2,"
            + "\"evolution\":{\"timeLabel\":\"1H\",\"candidates\":[{\"name\":\"Greymon\","
            + "\"asset\":\"greymon.png\",\"percent\":40,\"requirements\":[{\"text\":\"WIN 10\"}]}]},"
            + "\"fieldGuideEntries\":[" + guide + "]}");
        DmWebWidgetProvider.updateAll(ctx);
        WidgetSnapshot snapshot = WidgetSnapshot.load(ctx);
        // The renderer returns one frame per pet frame view: nine.
        assertEquals(9, WidgetRenderer.render(ctx, snapshot, WidgetUiState.load(ctx)).size());
        assertVisible(true, R.id.widget_flipper);
        assertVisible(false, R.id.widget_start, R.id.widget_inactive_background,
            R.id.widget_status_tabs, R.id.widget_food_meat);
        assertEquals(500, ((ViewFlipper) view(R.id.widget_flipper)).getFlipInterval());
        // 250x180 dp options: content 172 dp, frame chrome 172 dp, pet frames 103 dp.
        float density = ctx.getResources().getDisplayMetrics().density;
        // The pixel width is dp times density, rounded: at density 2, 172 dp gives 344 px.
        assertEquals(Math.round(172 * density), view(R.id.widget_content).getLayoutParams().width);
        assertEquals(Math.round(172 * density), bitmapWidth(R.id.widget_frame));
        for (int frameId : frameIds) assertEquals(Math.round(103 * density), bitmapWidth(frameId));

        // Status pages 0..3 through the tab targets; "next" only where the page has more to show.
        // With no vitalRows the vitals page pages through the renderer's fallback rows.
        boolean[] next = {false, true, true, true};
        for (int page = 0; page < 4; page++) {
            send(new Intent(DmWebWidgetProvider.ACTION_STATUS_TARGET)
                .setData(Uri.parse("dmweb://widget/" + id + "/status/" + page)));
            assertEquals(page, WidgetUiState.load(ctx).statusPage);
            assertVisible(true, R.id.widget_status_tabs, R.id.widget_status_close,
                R.id.widget_status_guard, R.id.widget_flipper);
            assertVisible(next[page], R.id.widget_field_guide_next);
        }
        // "Next" moves the field guide from page 0 to page 1.
        send(new Intent(DmWebWidgetProvider.ACTION_FIELD_GUIDE_NEXT));
        assertEquals(1, WidgetUiState.load(ctx).fieldGuidePage);
        // Page -2 closes the status screen and hides its tabs.
        send(new Intent(DmWebWidgetProvider.ACTION_STATUS_TARGET)
            .setData(Uri.parse("dmweb://widget/" + id + "/status/-2")));
        assertVisible(false, R.id.widget_status_tabs);

        // Icon 1 opens the food screen.
        send(new Intent(DmWebWidgetProvider.ACTION_ICON).putExtra("widget_icon", 1));
        assertVisible(true, R.id.widget_food_meat, R.id.widget_food_protein);

        // The texts come out of TinyFont: its strip parses into glyphs wider than a blank.
        WidgetBitmapFont font = new WidgetBitmapFont(
            BitmapFactory.decodeStream(ctx.getAssets().open("widget/TinyFont.png")));
        String used = "STATUSFEEDMEAT0123456789/%";
        // The combined width of these glyphs must exceed the string length times the width of a
        // blank, so the strip is not parsed as empty glyphs.
        assertTrue(font.textWidth(used) > used.length() * font.textWidth(" "));
        // Fails if anything was logged at error level during the whole test.
        assertTrue(ShadowLog.getLogs().stream().noneMatch(item -> item.type >= Log.ERROR));
    }

    private void send(Intent intent) {
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        // Delivers the intent directly and synchronously to the provider instance bound to this
        // id, with no system broadcast.
        host.getAppWidgetProviderFor(id).onReceive(ctx, intent);
    }

    private View view(int viewId) {
        return host.getViewFor(id).findViewById(viewId);
    }

    private int bitmapWidth(int viewId) {
        // Assumes an ImageView holding a BitmapDrawable; any other drawable makes the cast throw.
        return ((BitmapDrawable) ((ImageView) view(viewId)).getDrawable()).getBitmap().getWidth();
    }

    private void assertVisible(boolean visible, int... viewIds) {
        for (int viewId : viewIds) {
            // The resource entry name is the failure message; INVISIBLE matches neither VISIBLE
            // nor GONE, so it fails either way.
            assertEquals(ctx.getResources().getResourceEntryName(viewId),
                visible ? View.VISIBLE : View.GONE, view(viewId).getVisibility());
        }
    }
}
