package games.digitallink.dmweb.widget;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;

import games.digitallink.dmweb.DmWebConnectionState;
import games.digitallink.dmweb.R;

import java.io.File;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Rules the widget jobs (drawing, taps, sync, assets) rest on, one path per case. */
@RunWith(RobolectricTestRunner.class)
public class WidgetRulesTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    private int placeWidget() {
        return shadowOf(AppWidgetManager.getInstance(ctx)).createWidget(DmWebWidgetProvider.class, R.layout.widget_dmweb);
    }

    private WidgetSnapshot snap(String json) throws JSONException {
        WidgetSnapshot.updateFromWeb(ctx, json);
        return WidgetSnapshot.load(ctx);
    }

    @Test
    public void snapshotSanitisesAndClampsWebState() throws Exception {
        WidgetSnapshot s = snap("{\"authenticated\":false,\"gameReady\":true,\"rosterId\":\"dmc v1!\","
            + "\"asset\":\"../etc/x.png\",\"hunger\":7,\"maxEnergy\":0,\"x\":999,\"isSick\":true,"
            + "\"isSleeping\":true,\"callReasons\":[\"hunger\",\"HUNGER\",\"sleep\",\" \",\"late\"],"
            + "\"foodType\":\"meat\",\"poopStyle\":\"FREE\",\"sceneLightEffect\":\"disco\","
            + "\"gameplayBackground\":\"https://evil.example/x.png\","
            + "\"frameAsset\":\"assets/common/../x.png\","
            + "\"animationFrames\":[{\"duration\":0.01},3,{\"x\":-5,\"duration\":9,\"mx\":1,\"my\":2}],"
            + "\"fieldGuideEntries\":[{\"name\":\"A\",\"asset\":\"\"},"
            + "{\"name\":\"\\u0007Gabu\",\"asset\":\"/assets/sprites/gabu.png\",\"stage\":99}],"
            + "\"vitalRows\":[{\"kind\":\"HEART\",\"label\":\"H\"},{\"kind\":\"bogus\"}],"
            + "\"evolution\":{\"candidates\":[{\"name\":\"G\",\"asset\":\"../x.png\",\"percent\":150,"
            + "\"requirements\":[{\"text\":\"\"},{\"text\":\"t\",\"kind\":\"odd\",\"indent\":40}]},"
            + "{\"name\":\" \"}]}}");
        assertFalse(s.authenticated || s.gameReady);
        assertEquals(List.of(4, 1, 256), List.of(s.hunger, s.maxEnergy, s.x));
        assertEquals(List.of("dmcv1", "agumon.png", "SICK", "HUNGER, SLEEP", "MEAT", "free", "none"),
            List.of(s.rosterId, s.asset, s.action, s.callReasons, s.foodType, s.poopStyle, s.sceneLightEffect));
        assertEquals(List.of("assets/rosters/dmc-v1/background.png", "assets/common/Frame/mini.png"),
            List.of(s.gameplayBackground, s.frameAsset));
        assertEquals(50, s.animationClips.get(0).durationMillis());
        assertEquals(5000, s.animationClips.get(1).durationMillis());
        assertNotNull(s.animationClips.get(1).mirrored());
        assertEquals(List.of(new WidgetSnapshot.FieldGuideEntry(
            "Gabu", "sprites/gabu.png", "DMC", 20, false, false)), s.fieldGuideEntries);
        assertEquals(List.of(new WidgetSnapshot.VitalRow("heart", "H", "", "", false)), s.vitalRows);
        WidgetSnapshot.EvolutionCandidate candidate = s.evolution.candidates().get(0);
        assertEquals(1, s.evolution.candidates().size());
        assertEquals(List.of("", 100), List.of(candidate.asset(), candidate.percent()));
        assertEquals(List.of(new WidgetSnapshot.EvolutionRequirement(
            "t", "", "requirement", false, false, 16)), candidate.requirements());
        assertEquals("SLEEPING", snap("{\"isSleeping\":true,\"currentAction\":\"eating\"}").action);
        try {
            WidgetSnapshot.updateFromWeb(ctx, "[1]");
            fail("a non-object payload is rejected");
        } catch (JSONException expected) {
        }
    }

    @Test
    public void snapshotTracksAssetSignaturesCollectionsServerStateAndInvites() throws Exception {
        File file = new File(ctx.getFilesDir(), "sprite.img");
        String first = "{\"rosterId\":\"r1\",\"asset\":\"a.png\",\"name\":\"A\"";
        WidgetSnapshot.Update u = WidgetSnapshot.updateFromWeb(ctx,
            first + ",\"vitalRows\":[{\"kind\":\"value\"}]}");
        assertTrue(u.assetChanged());
        WidgetSnapshot.setCachedSprite(ctx, "r0|a.png", new File("stale"));
        assertEquals("", WidgetSnapshot.load(ctx).cachedSprite);
        WidgetSnapshot.setCachedSprite(ctx, u.signature(), file);
        // An absent collection key keeps the stored rows; the same sprite keeps its cache.
        assertFalse(WidgetSnapshot.updateFromWeb(ctx, first + "}").assetChanged());
        assertEquals(1, WidgetSnapshot.load(ctx).vitalRows.size());
        assertEquals(file.getAbsolutePath(), WidgetSnapshot.load(ctx).cachedSprite);
        // Another Digimon drops the collections; another asset drops the cached sprite.
        assertTrue(snap("{\"rosterId\":\"r1\",\"asset\":\"a.png\",\"name\":\"B\"}").vitalRows.isEmpty());
        assertTrue(WidgetSnapshot.updateFromWeb(ctx,
            "{\"rosterId\":\"r1\",\"asset\":\"b.png\",\"name\":\"B\",\"format\":\"PENC\"}").assetChanged());
        assertEquals("", WidgetSnapshot.load(ctx).cachedSprite);

        WidgetSnapshot.Update server = WidgetSnapshot.updateFromServer(ctx, "{\"state\":{\"name\":\"B\","
            + "\"rosterId\":\"r1\",\"asset\":\"b.png\",\"format\":\" \",\"frameId\":\"gold\","
            + "\"gameplayBackground\":\"assets/x/bg.png\"}}");
        WidgetSnapshot s = WidgetSnapshot.load(ctx);
        assertTrue(s.authenticated && s.gameReady);
        assertEquals("PENC", s.format);
        assertEquals("common", s.frameId);
        assertFalse(server.gameplayBackgroundChanged() || server.frameChanged());
        try {
            WidgetSnapshot.updateFromServer(ctx, "{\"pet\":{}}");
            fail("a reply without state is rejected");
        } catch (JSONException expected) {
        }

        JSONObject invite = new JSONObject("{\"id\":5,\"requester\":{\"username\":\"bob\"}}");
        assertTrue(WidgetSnapshot.setBattleInvitation(ctx, invite));
        assertFalse(WidgetSnapshot.setBattleInvitation(ctx, invite));
        s = WidgetSnapshot.load(ctx);
        assertEquals(List.of(true, 5L, "bob"), List.of(s.battleInvitePending, s.battleInviteId, s.battleInviteFrom));
        assertTrue(WidgetSnapshot.setBattleInvitation(ctx, invite.put("status", "DECLINED")));
        assertEquals(0L, WidgetSnapshot.load(ctx).battleInviteId);
    }

    @Test
    public void spriteFormatIsDetectedFromNameOrSheetSize() {
        assertEquals("DMC48", SpriteFormat.detect(" dmc-48 ", 10, 10).name);
        assertEquals("PENCHorizontal", SpriteFormat.detect("penc", 120, 10).name);
        String[][] bySize = {{"32", "80", "Actor2x5"}, {"77", "58", "GGG"},
            {"48", "64", "Tortoiseshell"}, {"24", "24", "StaticImage"}, {"16", "16", "DMC"},
            {"576", "48", "DMC48"}, {"192", "16", "PENCHorizontal"}, {"16", "190", "PENCVertical"},
            {"16", "64", "DMCVertical"}, {"240", "16", "DMC"}};
        for (String[] c : bySize) {
            assertEquals(c[0] + "x" + c[1], c[2], SpriteFormat.detect(
                null, Integer.parseInt(c[0]), Integer.parseInt(c[1])).name);
        }
        assertEquals(15, SpriteFormat.detect(null, 240, 16).columns);
        SpriteFormat actor = SpriteFormat.detect("ACTOR2X5", 32, 80);
        assertEquals(new SpriteFormat.Clip(16, 16, 16, 16), actor.clip(3));
        assertEquals(new SpriteFormat.Clip(16, 64, 16, 16), actor.clip(99));
        assertEquals(new SpriteFormat.Clip(21, 40, 16, 16), SpriteFormat.detect("GGG", 77, 58).clip(9));
    }

    private static int[] indices(List<WidgetTimeline.Frame> frames) {
        return frames.stream().mapToInt(WidgetTimeline.Frame::spriteIndex).toArray();
    }

    @Test
    public void timelineSequencesHoldsClipsAndWalkEdges() throws Exception {
        assertArrayEquals(new int[]{0, 1, 0, 1, 0, 1, 0, 1, 2}, indices(WidgetTimeline.build("WALKING", "DMC", null)));
        assertArrayEquals(new int[]{13, 14, 13, 14, 13, 14, 13, 14, 13}, indices(WidgetTimeline.build(" hit", "DMC", "x")));
        assertEquals(4, WidgetTimeline.build("SLEEPING", "PENC", "agumon").get(0).spriteIndex());
        assertEquals(9, WidgetTimeline.build("SLEEPING", "PENCVertical", "a/Pabu_mon.png").get(0).spriteIndex());
        assertArrayEquals(new int[9], indices(WidgetTimeline.build("EATING", "StaticImage", "x")));
        assertEquals(200, WidgetTimeline.frameIntervalMillis("battle-walking"));

        // Cleaning beats mood, mood beats clip durations; a 250 ms mood holds each walk frame twice.
        assertEquals(450, WidgetTimeline.frameIntervalMillis(snap("{\"isCleaning\":true,\"moodVisible\":true}")));
        WidgetSnapshot mood = snap("{\"moodVisible\":true,\"x\":32}");
        assertEquals(250, WidgetTimeline.frameIntervalMillis(mood));
        List<WidgetTimeline.Frame> held = WidgetTimeline.build(mood, SpriteFormat.detect("DMC", 48, 16), 32);
        assertArrayEquals(new int[]{0, 0, 1, 1, 0, 0, 1, 1, 0}, indices(held));
        assertEquals(held.get(0).x(), held.get(1).x());

        WidgetSnapshot clips = snap("{\"currentAction\":\"STANDING\",\"animationFrame\":1,"
            + "\"animationFrames\":[{\"x\":0,\"duration\":0.3},{\"x\":16,\"duration\":0.6,\"mx\":32,\"my\":0}]}");
        assertEquals(600, WidgetTimeline.frameIntervalMillis(clips));
        List<WidgetTimeline.Frame> clipFrames = WidgetTimeline.build(clips, SpriteFormat.detect("DMC", 48, 16), 32);
        assertEquals(-1, clipFrames.get(0).spriteIndex());
        assertEquals(new SpriteFormat.Clip(32, 0, 16, 16), clipFrames.get(0).sourceClip());
        assertFalse(clipFrames.get(0).mirrorHorizontally());
        assertEquals(new SpriteFormat.Clip(0, 0, 16, 16), clipFrames.get(1).sourceClip());
        assertTrue(clipFrames.get(1).mirrorHorizontally());

        // Seed 0 turns around on the next step: pinned at the edges, facing back inside.
        assertEquals(new WidgetTimeline.Motion(0, false, 1013904223),
            WidgetTimeline.advanceRandomWalkStep(new WidgetTimeline.Motion(0, false, 0), 2, 10));
        assertEquals(new WidgetTimeline.Motion(10, true, 1013904223),
            WidgetTimeline.advanceRandomWalkStep(new WidgetTimeline.Motion(10, true, 0), 2, 10));
        assertEquals(46, WidgetTimeline.maxX(snap("{\"poopCount\":3}"), 32));
        assertEquals(28, WidgetTimeline.maxX(snap("{\"poopCount\":9}"), 32));
    }

    @Test
    public void motionStateResumesWalkOnlyForTheSamePetAndServerPosition() throws Exception {
        WidgetSnapshot pet = snap("{\"name\":\"A\",\"x\":120,\"canvasWidth\":240,\"movementStep\":5}");
        WidgetTimeline.Motion start = WidgetMotionState.resolve(ctx, pet, 32);
        assertEquals(new WidgetTimeline.Motion(48, false, "dmc-v1|A|agumon.png|120".hashCode()), start);
        assertEquals(start, WidgetMotionState.resolve(ctx, pet, 32));
        Thread.sleep(600);
        WidgetTimeline.Motion walked = WidgetMotionState.resolve(ctx, pet, 32);
        WidgetTimeline.Motion expected = start;
        boolean reached = false;
        for (int step = 1; step < 60 && !reached; step++) {
            expected = WidgetTimeline.advanceRandomWalkStep(expected, 2, 64);
            reached = expected.equals(walked);
        }
        assertTrue("walk continued from the stored motion: " + walked, reached);
        // A new server position restarts from it; a non-walking pet keeps no step backlog.
        WidgetSnapshot moved = snap("{\"name\":\"A\",\"x\":0,\"canvasWidth\":240,\"currentAction\":\"SLEEPING\"}");
        assertEquals(0, WidgetMotionState.resolve(ctx, moved, 32).x());
        Thread.sleep(600);
        WidgetTimeline.Motion resting = WidgetMotionState.resolve(ctx, moved, 32);
        WidgetSnapshot walking = snap("{\"name\":\"A\",\"x\":0,\"canvasWidth\":240}");
        assertEquals(resting, WidgetMotionState.resolve(ctx, walking, 32));
    }

    @Test
    public void uiStatePagesThroughStatusAndContentPages() {
        WidgetUiState.showStatus(ctx, true);
        assertEquals(0, WidgetUiState.load(ctx).statusPage);
        WidgetUiState.showStatus(ctx, true);
        assertEquals(1, WidgetUiState.load(ctx).statusPage);
        WidgetUiState.showStatusPage(ctx, -1);
        assertEquals(3, WidgetUiState.load(ctx).statusPage);
        WidgetUiState.showNextStatusContentPage(ctx);
        WidgetUiState.showNextStatusContentPage(ctx);
        assertEquals(2, WidgetUiState.load(ctx).fieldGuidePage);
        WidgetUiState.showStatus(ctx, true);
        WidgetUiState state = WidgetUiState.load(ctx);
        assertEquals(List.of(0, 0), List.of(state.statusPage, state.fieldGuidePage));
        WidgetUiState.showNextStatusContentPage(ctx);
        WidgetUiState.showStatusPage(ctx, 1);
        WidgetUiState.showNextStatusContentPage(ctx);
        assertEquals(1, WidgetUiState.load(ctx).vitalsPage);
        WidgetUiState.showFood(ctx);
        WidgetUiState.showNextStatusContentPage(ctx);
        WidgetUiState.showStatus(ctx, true);
        state = WidgetUiState.load(ctx);
        assertEquals(List.of(WidgetUiState.Screen.STATUS, 1, 1), List.of(state.screen, state.statusPage, state.vitalsPage));

        // A busy notice stays until it is replaced, a result until its deadline.
        WidgetUiState.showBusy(ctx, "feeding");
        assertTrue(WidgetUiState.load(ctx).busy);
        WidgetUiState.showResult(ctx, "fed");
        state = WidgetUiState.load(ctx);
        assertEquals(List.of(WidgetUiState.Screen.RESULT, "FED"), List.of(state.screen, state.message));
        ctx.getSharedPreferences("dmweb_widget_ui", Context.MODE_PRIVATE).edit().putLong("messageUntil", 1).apply();
        assertEquals(WidgetUiState.Screen.HOME, WidgetUiState.load(ctx).screen);
    }

    @Test
    public void registryKeepsOnlyInstalledConfiguredWidgets() {
        assertArrayEquals(new int[]{3, 5}, WidgetInstanceRegistry.reconcileConfiguredIds(
            new int[]{9, 5, 3, 5}, new int[]{3, 5, 7}));
        int first = placeWidget();
        int second = placeWidget();
        assertFalse(WidgetInstanceRegistry.markConfigured(ctx, second + 100));
        assertFalse(WidgetInstanceRegistry.hasConfiguredWidget(ctx));
        assertTrue(WidgetInstanceRegistry.markConfigured(ctx, first));
        assertFalse(WidgetInstanceRegistry.hasAnotherConfiguredWidget(ctx, first));
        assertTrue(WidgetInstanceRegistry.markConfigured(ctx, second));
        assertTrue(WidgetInstanceRegistry.hasAnotherConfiguredWidget(ctx, first));
        WidgetInstanceRegistry.markDeleted(ctx, new int[]{second});
        assertFalse(WidgetInstanceRegistry.hasAnotherConfiguredWidget(ctx, first));
        assertTrue(WidgetInstanceRegistry.hasConfiguredWidget(ctx));
    }

    @Test
    public void assetFetcherRevalidatesCachedImagesEveryFiveMinutes() throws Exception {
        assertEquals("https://assets.example/assets/rosters/dmc%20v1/a.png",
            WidgetAssetFetcher.resolveUrl("/assets//rosters/dmc v1/a.png"));

        WidgetSnapshot.FieldGuideEntry entry = new WidgetSnapshot.FieldGuideEntry(
            "X", "no-such-test-sprite.png", "DMC", 1, true, true);
        // Nothing cached: the failed download throws and leaves the asset due.
        String name = String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256")
            .digest(WidgetAssetFetcher.fieldGuideCacheKey("r", entry.asset()).getBytes(StandardCharsets.UTF_8))));
        assertFetchFails(entry);
        assertTrue(WidgetAssetFetcher.shouldRevalidate(ctx, name, System.currentTimeMillis()));

        File cached = new File(new File(ctx.getFilesDir(), "widget-sprites"), name + ".img");
        try (InputStream png = ctx.getAssets().open("widget/Grave.png")) {
            Files.write(cached.toPath(), png.readAllBytes());
        }
        // A cached image never checked is revalidated; a failed check is retried one minute later.
        long before = System.currentTimeMillis();
        assertFetchFails(entry);
        long after = System.currentTimeMillis();
        assertFalse(WidgetAssetFetcher.shouldRevalidate(ctx, name, before + 59_000));
        assertTrue(WidgetAssetFetcher.shouldRevalidate(ctx, name, after + 60_000));
        WidgetAssetFetcher.FetchResult result = WidgetAssetFetcher.fetchFieldGuide(ctx, "r", entry);
        assertEquals(cached, result.file());
        assertFalse(result.changed());
    }

    private void assertFetchFails(WidgetSnapshot.FieldGuideEntry entry) {
        try {
            WidgetAssetFetcher.fetchFieldGuide(ctx, "r", entry);
            fail("no server: the fetch fails");
        } catch (Exception expected) {
        }
    }

    @Test
    public void sessionPollerParsesRepliesAndHandlesMissingSession() throws Exception {
        assertTrue(WidgetSessionPoller.parseInAnotherDevice("{\"session\":{\"inAnotherDevice\":true}}"));
        assertEquals(3L, WidgetSessionPoller.parsePendingBattleInvitation("{\"invitation\":{\"id\":3}}").optLong("id"));
        assertEquals("Fed pet", WidgetSessionPoller.parseResultMessage("{\"result\":{\"message\":\" Fed\\npet\"}}", "x"));
        assertEquals("Busy", WidgetSessionPoller.parseResultMessage("{\"error\":\"Busy\"}", "x"));
        assertEquals("x", WidgetSessionPoller.parseResultMessage("{\"result\":{\"message\":\"\\t\"}}", "x"));
        assertEquals(48, WidgetSessionPoller.parseResultMessage("{\"error\":\"" + "e".repeat(60) + "\"}", "x").length());
        assertEquals(5000L, WidgetSessionPoller.parsePresentationDurationMillis("{\"result\":{\"presentation\":{\"durationMs\":12000}}}"));
        assertEquals(100L, WidgetSessionPoller.parsePresentationDurationMillis("{\"result\":{\"presentation\":{}}}"));
        assertEquals(0L, WidgetSessionPoller.parsePresentationDurationMillis("{\"result\":{}}"));

        // A configured widget without a session: the poll marks the connection unknown, an action
        // goes home, and neither touches the network.
        int id = placeWidget();
        WidgetInstanceRegistry.markConfigured(ctx, id);
        DmWebConnectionState.markConnected(ctx);
        assertTrue(WidgetSessionPoller.pollNowBlocking(ctx));
        assertEquals("unknown", DmWebConnectionState.load(ctx));
        WidgetUiState.showFood(ctx);
        assertTrue(WidgetSessionPoller.executeActionBlocking(ctx, "feed-meat"));
        assertEquals(WidgetUiState.Screen.HOME, WidgetUiState.load(ctx).screen);
    }
}
