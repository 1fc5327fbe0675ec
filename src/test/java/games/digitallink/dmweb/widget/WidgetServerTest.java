package games.digitallink.dmweb.widget;

import static games.digitallink.dmweb.Await.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import games.digitallink.dmweb.GameActivity;
import games.digitallink.dmweb.R;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import standin.GameServers;

/** Widget taps and widget assets, a placed signed-in widget against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class WidgetServerTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final ShadowAppWidgetManager host = shadowOf(AppWidgetManager.getInstance(ctx));
    private final Path assets = GameServers.dir().resolve("assets.example/assets");
    private int id;

    @Before
    public void placeSignedInWidget() throws Exception {
        GameServers.reset();
        id = host.createWidget(DmWebWidgetProvider.class, R.layout.widget_dmweb);
        WidgetInstanceRegistry.markConfigured(ctx, id);
        // The session the page publishes (the bridge's path); the owner is session.json's device.
        WidgetSession.updateFromWeb(ctx, "{\"token\":\"standin-widget-token\","
            + "\"deviceId\":\"dmweb-standin-phone-0001\",\"petId\":7}");
    }

    @After
    public void stop() throws Exception {
        WidgetSessionPoller.stop();
        GameServers.reset();
    }

    @Test
    public void pollDownloadsPetArtAndRevalidatesItEveryFiveMinutes() throws Exception {
        // The page chose the stand-in's background and frame; the game is not ready yet, so the
        // bridge fetched nothing.
        WidgetSnapshot.updateFromWeb(ctx, "{\"authenticated\":true,"
            + "\"gameplayBackground\":\"assets/rosters/standin/background.png\","
            + "\"frameAsset\":\"assets/common/Frame/standin.png\"}");
        assertTrue(WidgetSessionPoller.pollNowBlocking(ctx));
        WidgetSnapshot pet = WidgetSnapshot.load(ctx);
        String[] cached = {pet.cachedSprite, pet.cachedGameplayBackground, pet.cachedFrame};
        Path[] served = {assets.resolve("rosters/dmc-v1/standin.png"),
            assets.resolve("rosters/standin/background.png"), assets.resolve("common/Frame/standin.png")};
        for (int i = 0; i < 3; i++) {
            assertArrayEquals(Files.readAllBytes(served[i]), Files.readAllBytes(Paths.get(cached[i])));
        }
        assertTrue(WidgetRenderer.hasRenderableAssets(pet));

        // The roster page fetches its guide sprites in the background.
        click(R.id.widget_icon_status);
        click(R.id.widget_status_tab_roster);
        assertEquals(2, pet.fieldGuideEntries.size());
        for (WidgetSnapshot.FieldGuideEntry entry : pet.fieldGuideEntries) {
            await(() -> {
                try {
                    return WidgetAssetFetcher.storedFieldGuideAsset(ctx, "dmc-v1", entry) != null;
                } catch (Exception error) {
                    throw new AssertionError(error);
                }
            });
            assertArrayEquals(Files.readAllBytes(assets.resolve("rosters/dmc-v1/" + entry.asset())),
                Files.readAllBytes(WidgetAssetFetcher.storedFieldGuideAsset(ctx, "dmc-v1", entry).toPath()));
        }

        // Within five minutes a poll asks nothing: with the files gone a request would fail and
        // move the check time back for a retry.
        SharedPreferences cache = ctx.getSharedPreferences("dmweb_widget_asset_cache", Context.MODE_PRIVATE);
        long[] checkedAt = new long[3];
        for (int i = 0; i < 3; i++) {
            checkedAt[i] = cache.getLong(key(cached[i]), 0L);
            Files.delete(served[i]);
        }
        assertTrue(WidgetSessionPoller.pollNowBlocking(ctx));
        for (int i = 0; i < 3; i++) assertEquals(checkedAt[i], cache.getLong(key(cached[i]), 0L));

        // Five minutes later. The fetcher reads System.currentTimeMillis, which Robolectric does
        // not fake, so the stored check times are moved back instead.
        SharedPreferences.Editor earlier = cache.edit();
        for (int i = 0; i < 3; i++) {
            earlier.putLong(key(cached[i]), checkedAt[i] - WidgetAssetFetcher.REVALIDATE_INTERVAL_MS);
        }
        earlier.commit();
        GameServers.reset();
        // The local sprite now differs from the served one: a 200 would replace it, a 304 keeps it.
        byte[] local = Files.readAllBytes(assets.resolve("rosters/dmc-v1/guide-one.png"));
        Files.write(Paths.get(pet.cachedSprite), local);
        assertTrue(WidgetSessionPoller.pollNowBlocking(ctx));
        assertArrayEquals(local, Files.readAllBytes(Paths.get(pet.cachedSprite)));
        for (int i = 0; i < 3; i++) {
            assertTrue(cache.getLong(key(cached[i]), 0L) >= checkedAt[i]);
            assertTrue(new File(cached[i]).isFile());
        }
        assertEquals(pet.cachedSprite, WidgetSnapshot.load(ctx).cachedSprite);
    }

    @Test
    public void tapsOpenTheGameWithTheInviteAndSendCareToTheServer() throws Exception {
        assertTrue(WidgetSessionPoller.pollNowBlocking(ctx));
        click(R.id.widget_icon_open_game);
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("41", open.getData().getQueryParameter("battleInvite"));
        GameActivity game = Robolectric.buildActivity(GameActivity.class, open).setup().get();
        WebView web = game.findViewById(R.id.game_webview);
        await(() -> shadowOf(web).getLastLoadedUrl() != null);
        assertEquals("41", Uri.parse(shadowOf(web).getLastLoadedUrl()).getQueryParameter("battleInvite"));

        click(R.id.widget_icon_status);
        assertEquals(WidgetUiState.Screen.STATUS, WidgetUiState.load(ctx).screen);
        click(R.id.widget_status_close);
        click(R.id.widget_icon_food);
        assertEquals(WidgetUiState.Screen.FOOD, WidgetUiState.load(ctx).screen);
        click(R.id.widget_icon_food);
        assertEquals(WidgetUiState.Screen.HOME, WidgetUiState.load(ctx).screen);

        click(R.id.widget_icon_heal);
        await(() -> !pet().optBoolean("isSick", true));
        click(R.id.widget_icon_food);
        click(R.id.widget_food_meat);
        await(() -> pet().optInt("hunger") == 2 && pet().optInt("weight") == 21);
        click(R.id.widget_food_protein);
        await(() -> pet().optInt("strength") == 3 && pet().optInt("weight") == 23);
        click(R.id.widget_icon_sleep);
        await(() -> pet().optBoolean("isSleeping") && !pet().optBoolean("lightsOn"));
        click(R.id.widget_icon_clean);
        await(() -> pet().optInt("poopCount", -1) == 0);
        // The widget shows the answer with the cleaning look, on the home screen.
        await(() -> WidgetSnapshot.load(ctx).isCleaning);
        WidgetSnapshot shown = WidgetSnapshot.load(ctx);
        assertEquals(0, shown.poopCount);
        assertEquals(2, shown.hunger);
        assertEquals("SLEEPING", shown.action);
        // The pending invite survives the action's answer.
        assertEquals(41L, shown.battleInviteId);
        assertEquals(WidgetUiState.Screen.HOME, WidgetUiState.load(ctx).screen);
        assertEquals(View.VISIBLE, host.getViewFor(id).findViewById(R.id.widget_flipper).getVisibility());
        // A regular poll leaves the look playing; the presentation's end fetches the plain state.
        assertTrue(WidgetSessionPoller.pollNowBlocking(ctx));
        assertTrue(WidgetSnapshot.load(ctx).isCleaning);
        await(() -> !WidgetSnapshot.load(ctx).isCleaning);
    }

    private static String key(String cachedFile) {
        return new File(cachedFile).getName().replace(".img", ".checkedAt");
    }

    private JSONObject pet() {
        try {
            return new JSONObject(Files.readString(GameServers.dir()
                .resolve("widget-api.example/pet.json"))).getJSONObject("state");
        } catch (Exception beingWritten) {
            return new JSONObject();
        }
    }

    /** Taps a view of the placed widget as the home screen does: its PendingIntent is sent. */
    private void click(int viewId) {
        host.getViewFor(id).findViewById(viewId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
