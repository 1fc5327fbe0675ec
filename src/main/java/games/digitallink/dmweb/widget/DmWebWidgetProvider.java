/*
 * Drives the game's home-screen widget: it draws a pet view into RemoteViews and turns taps on
 * that view back into broadcasts it handles itself. Lifecycle callbacks record instances in
 * WidgetInstanceRegistry and start or stop WidgetPresenceScheduler and WidgetSessionPoller. A tap
 * arrives in onReceive, which changes WidgetUiState or asks the poller to run a care action, then
 * usually redraws every instance through updateAll. buildRemoteViews loads WidgetSnapshot and
 * WidgetUiState, sizes the layout from the widget's options, renders frames and overlays, and
 * binds each clickable view to a PendingIntent with its own data URI and request code.
 */
package games.digitallink.dmweb.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import games.digitallink.dmweb.GameActivity;
import games.digitallink.dmweb.R;

import java.util.List;

/**
 * Keeps no instance state: everything it shows is reloaded from WidgetSnapshot and WidgetUiState
 * on each build, so every instance shows the same snapshot at its own size.
 */
public final class DmWebWidgetProvider extends AppWidgetProvider {
    /**
     * Each action string is matched in onReceive. Only ICON, CARE, FIELD_GUIDE_NEXT and
     * STATUS_TARGET are put on intents built in this class; REFRESH and PIN_SUCCESS are only
     * received here.
     */
    public static final String ACTION_REFRESH = "games.digitallink.dmweb.action.REFRESH_WIDGET";
    public static final String ACTION_ICON = "games.digitallink.dmweb.action.WIDGET_ICON";
    public static final String ACTION_CARE = "games.digitallink.dmweb.action.WIDGET_CARE";
    public static final String ACTION_FIELD_GUIDE_NEXT = "games.digitallink.dmweb.action.WIDGET_FIELD_GUIDE_NEXT";
    public static final String ACTION_STATUS_TARGET = "games.digitallink.dmweb.action.WIDGET_STATUS_TARGET";
    public static final String ACTION_PIN_SUCCESS = "games.digitallink.dmweb.action.PIN_WIDGET_SUCCESS";
    private static final String TAG = "DmWebWidget";
    /**
     * Nine flipper slots. Rendered frames are dealt into them cyclically, so four frames fill
     * slots 0 to 8 as 0,1,2,3,0,1,2,3,0.
     */
    private static final int[] FRAME_IDS = {
            R.id.widget_frame_0, R.id.widget_frame_1, R.id.widget_frame_2, R.id.widget_frame_3,
            R.id.widget_frame_4, R.id.widget_frame_5, R.id.widget_frame_6, R.id.widget_frame_7,
            R.id.widget_frame_8
    };
    /**
     * The array index is the icon number carried in EXTRA_ICON and switched on in handleIcon: 0
     * status, 1 food, 2 opens GameActivity, 3 clean, 4 sleep, 5 heal. Reordering it changes what
     * each view does.
     */
    private static final int[] ICON_VIEW_IDS = {
            R.id.widget_icon_status, R.id.widget_icon_food, R.id.widget_icon_open_game,
            R.id.widget_icon_clean, R.id.widget_icon_sleep, R.id.widget_icon_heal
    };
    /**
     * The array index is the status target sent with ACTION_STATUS_TARGET; onReceive accepts only
     * 0 through 3 as a page number.
     */
    private static final int[] STATUS_TAB_VIEW_IDS = {
            R.id.widget_status_tab_profile, R.id.widget_status_tab_vitals,
            R.id.widget_status_tab_evolution, R.id.widget_status_tab_roster
    };
    private static final String EXTRA_ICON = "widget_icon";
    private static final String EXTRA_CARE_ACTION = "widget_care_action";
    private static final String EXTRA_STATUS_TARGET = "widget_status_target";
    /**
     * Bounds for resolveContentSizeDp. 160 dp, used throughout as a default and as the divisor for
     * scale, is the size at which the layout values below are drawn 1:1.
     */
    private static final int MIN_CONTENT_SIZE_DP = 102;
    private static final int MAX_CONTENT_SIZE_DP = 320;
    private static final int WIDGET_PADDING_DP = 8;

    @Override
    public void onEnabled(Context context) {
        // Runs when the first instance is added. The poll refreshes the snapshot; the drawing
        // itself is left to onUpdate.
        WidgetPresenceScheduler.schedule(context);
        WidgetSessionPoller.refreshNow(context);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            // Redraws only the ids passed in, each at its own size, before making sure polling and
            // scheduling are running.
            manager.updateAppWidget(appWidgetId, buildRemoteViews(context, appWidgetId));
        }
        WidgetPresenceScheduler.schedule(context);
        WidgetSessionPoller.refreshNow(context);
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager manager,
                                          int appWidgetId, Bundle newOptions) {
        // A size or options change counts as the instance being in use, so it is marked
        // configured; only this id is rebuilt because only its size changed.
        WidgetInstanceRegistry.markConfigured(context, appWidgetId);
        manager.updateAppWidget(appWidgetId, buildRemoteViews(context, appWidgetId));
        WidgetSessionPoller.refreshNow(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The superclass must run first so framework broadcasts reach onUpdate, onDeleted and the
        // other callbacks; custom actions then fall through to the checks below.
        super.onReceive(context, intent);
        String action = intent.getAction();
        if (ACTION_PIN_SUCCESS.equals(action)) {
            // A missing id extra yields 0, which is still passed to markConfigured; its result is
            // only logged.
            int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
            boolean configured = WidgetInstanceRegistry.markConfigured(context, appWidgetId);
            Log.i(TAG, "Pin success id=" + appWidgetId + " configured=" + configured);
            updateAll(context);
            WidgetPresenceScheduler.schedule(context);
            WidgetSessionPoller.refreshNow(context);
            return;
        }
        // Any tap built by this class marks its instance configured, so a widget that has been
        // used counts for hasConfiguredWidget when others are deleted.
        if (isWidgetInteraction(action)) {
            WidgetInstanceRegistry.markConfigured(context,
                    intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        }
        // Logged for every action; absent extras show as -1 and null.
        Log.d(TAG, "Received action=" + action
                + " icon=" + intent.getIntExtra(EXTRA_ICON, -1)
                + " care=" + intent.getStringExtra(EXTRA_CARE_ACTION));
        if (ACTION_REFRESH.equals(action)) {
            updateAll(context);
            WidgetSessionPoller.refreshNow(context);
            return;
        }
        if (ACTION_ICON.equals(action)) {
            // A missing icon extra becomes -1, which handleIcon treats like any unknown icon and
            // returns to home.
            handleIcon(context, intent.getIntExtra(EXTRA_ICON, -1));
            return;
        }
        if (ACTION_CARE.equals(action)) {
            String careAction = intent.getStringExtra(EXTRA_CARE_ACTION);
            // Null or blank care actions are dropped. Unlike the other branches, this one does not
            // call updateAll.
            if (careAction != null && !careAction.isBlank()) {
                WidgetSessionPoller.executeAction(context, careAction);
            }
            return;
        }
        if (ACTION_FIELD_GUIDE_NEXT.equals(action)) {
            WidgetUiState.showNextStatusContentPage(context);
            updateAll(context);
            return;
        }
        if (ACTION_STATUS_TARGET.equals(action)) {
            // Targets 0 to 3 open that status page and -2 returns home. Any other value, including
            // the -1 sent by the status guard, changes no state and only redraws, so a tap on the
            // guard is absorbed.
            int statusTarget = resolveStatusTarget(intent);
            Log.d(TAG, "Status target=" + statusTarget + " uri=" + intent.getData());
            if (statusTarget >= 0 && statusTarget < STATUS_TAB_VIEW_IDS.length) {
                WidgetUiState.showStatusPage(context, statusTarget);
            } else if (statusTarget == -2) {
                WidgetUiState.showHome(context);
            }
            updateAll(context);
        }
    }

    static int resolveStatusTarget(Intent intent) {
        Uri data = intent.getData();
        String lastSegment = data == null ? null : data.getLastPathSegment();
        if (lastSegment != null) {
            try {
                return Integer.parseInt(lastSegment);
            } catch (NumberFormatException ignored) {
                // Not numeric; fall back to the extra.
            }
        }
        return intent.getIntExtra(EXTRA_STATUS_TARGET, -1);
    }

    /**
     * Rebuilds every placed instance of this provider. Each one reloads the snapshot and UI state
     * and reads its own size options.
     */
    public static void updateAll(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        int[] ids = manager.getAppWidgetIds(new ComponentName(context, DmWebWidgetProvider.class));
        for (int id : ids) {
            manager.updateAppWidget(id, buildRemoteViews(context, id));
        }
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        // Polling and scheduling stop only when no configured instance is left; deleting one of
        // several widgets leaves them running.
        WidgetInstanceRegistry.markDeleted(context, appWidgetIds);
        if (!WidgetInstanceRegistry.hasConfiguredWidget(context)) {
            WidgetSessionPoller.stop();
            WidgetPresenceScheduler.cancel(context);
        }
    }

    /**
     * Builds the whole widget view for one instance. Drawing happens inside a try, so a rendering
     * failure leaves only the layout defaults, but the click bindings after the catch are still
     * attached.
     */
    static RemoteViews buildRemoteViews(Context context, int appWidgetId) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_dmweb);
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        // An invalid id keeps the 160 dp baseline and skips the size-based layout changes.
        int contentSizeDp = 160;
        if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
            Bundle options = manager.getAppWidgetOptions(appWidgetId);
            contentSizeDp = resolveContentSizeDp(options);
            applyResponsiveSize(views, options);
        }
        try {
            WidgetSnapshot snapshot = WidgetSnapshot.load(context);
            WidgetUiState uiState = WidgetUiState.load(context);
            // Called on every build, before any frame is drawn.
            WidgetFieldGuideAssets.refreshAsync(context, snapshot, uiState);
            Bitmap frameChrome = WidgetRenderer.loadFrameChrome(context, snapshot);
            // Frames are 96/160 of the content size: 160 gives 96, the 102 minimum gives
            // round(61.2) = 61, and the 320 maximum gives 192. This matches frameSize and
            // fittedFrameSize in applyResponsiveSize.
            int baselineFrameSize = Math.round(contentSizeDp * 96f / 160f);
            int currentFrameSize = Math.max(1, baselineFrameSize);
            float density = context.getResources().getDisplayMetrics().density;
            int densityDpi = context.getResources().getDisplayMetrics().densityDpi;
            boolean hasSnapshotAssets = WidgetRenderer.hasRenderableAssets(snapshot);
            // The chrome covers the full content square; only the frames inside it use the smaller
            // frame size.
            views.setImageViewBitmap(R.id.widget_frame, WidgetRenderer.scaleNearestForWidget(
                    frameChrome, contentSizeDp, density, densityDpi));
            if (hasSnapshotAssets) {
                List<Bitmap> frames = WidgetRenderer.render(context, snapshot, uiState);
                for (int i = 0; i < FRAME_IDS.length; i++) {
                    // An empty frame list makes the modulo throw ArithmeticException, which the
                    // catch below logs, leaving the flipper slots unset.
                    Bitmap source = frames.get(i % frames.size());
                    views.setImageViewBitmap(FRAME_IDS[i], WidgetRenderer.scaleNearestForWidget(
                            source,
                            currentFrameSize,
                            density,
                            densityDpi));
                }
            }
            views.setInt(R.id.widget_flipper, "setFlipInterval", WidgetTimeline.frameIntervalMillis(snapshot));
            // During cleaning, eating or walking the flipper is reset to its first child, so the
            // animation restarts from frame 0 on each rebuild.
            if (snapshot.isCleaning || "EATING".equals(snapshot.action) || "WALKING".equals(snapshot.action)) {
                views.setDisplayedChild(R.id.widget_flipper, 0);
            }
            // Without renderable assets the flipper is hidden and the inactive background shown.
            // The start button shows only when there are no assets and the user is not
            // authenticated. Takeover is always hidden here.
            views.setViewVisibility(R.id.widget_flipper, hasSnapshotAssets ? View.VISIBLE : View.GONE);
            views.setViewVisibility(R.id.widget_frame, View.VISIBLE);
            views.setViewVisibility(R.id.widget_inactive_background,
                    hasSnapshotAssets ? View.GONE : View.VISIBLE);
            views.setViewVisibility(R.id.widget_start,
                    hasSnapshotAssets || snapshot.authenticated ? View.GONE : View.VISIBLE);
            views.setViewVisibility(R.id.widget_takeover, View.GONE);
            views.setTextViewText(R.id.widget_start, context.getString(R.string.widget_start));
            views.setTextViewText(R.id.widget_takeover,
                    context.getString(R.string.widget_in_another_device));
            // Both food choices are shown only on the FOOD screen with assets present; their click
            // intents are bound in every case.
            boolean foodOverlayVisible = hasSnapshotAssets && uiState.screen == WidgetUiState.Screen.FOOD;
            views.setViewVisibility(R.id.widget_food_meat,
                    foodOverlayVisible ? View.VISIBLE : View.GONE);
            views.setViewVisibility(R.id.widget_food_protein,
                    foodOverlayVisible ? View.VISIBLE : View.GONE);
            // The next button appears only when the current status page has content to page
            // through. Page 1 always has rows (without vitalRows the renderer draws its five
            // fallback rows); page 3 needs more than 8 field guide entries.
            boolean fieldGuideNextVisible = hasSnapshotAssets
                    && uiState.screen == WidgetUiState.Screen.STATUS
                    && (uiState.statusPage == 1
                    || uiState.statusPage == 2 && !snapshot.evolution.candidates().isEmpty()
                    || uiState.statusPage == 3 && snapshot.fieldGuideEntries.size() > 8);
            views.setViewVisibility(R.id.widget_field_guide_next,
                    fieldGuideNextVisible ? View.VISIBLE : View.GONE);
            // The guard, tabs and close button share one condition; bindIconActions computes the
            // same flag to disable the icons beneath them.
            boolean statusOverlayVisible = hasSnapshotAssets
                    && uiState.screen == WidgetUiState.Screen.STATUS;
            views.setViewVisibility(R.id.widget_status_guard,
                    statusOverlayVisible ? View.VISIBLE : View.GONE);
            views.setViewVisibility(R.id.widget_status_tabs,
                    statusOverlayVisible ? View.VISIBLE : View.GONE);
            views.setViewVisibility(R.id.widget_status_close,
                    statusOverlayVisible ? View.VISIBLE : View.GONE);
            views.setContentDescription(R.id.widget_root,
                    context.getString(R.string.widget_description));
        } catch (Exception error) {
            // Any failure in snapshot loading, rendering or view setup is only logged; the views
            // are still returned with whatever was set before the throw.
            Log.e(TAG, "Unable to render widget", error);
        }
        // Snapshot and UI state are loaded again outside the try so that click bindings are made
        // even when rendering failed. These loads are not guarded, so an exception here escapes to
        // the caller.
        WidgetSnapshot snapshot = WidgetSnapshot.load(context);
        WidgetUiState uiState = WidgetUiState.load(context);
        // Start and takeover get no click action.
        views.setOnClickPendingIntent(R.id.widget_start, null);
        views.setOnClickPendingIntent(R.id.widget_takeover, null);
        bindIconActions(context, views, appWidgetId, snapshot, uiState);
        return views;
    }

    /**
     * While the status overlay is visible, the six icons get no click intent and are INVISIBLE,
     * which keeps their layout space, unlike GONE, so taps land on the overlay. Icon 2 launches
     * GameActivity directly instead of broadcasting.
     */
    private static void bindIconActions(Context context, RemoteViews views, int appWidgetId,
                                        WidgetSnapshot snapshot, WidgetUiState uiState) {
        boolean statusOverlayVisible = WidgetRenderer.hasRenderableAssets(snapshot)
                && uiState.screen == WidgetUiState.Screen.STATUS;
        for (int icon = 0; icon < ICON_VIEW_IDS.length; icon++) {
            PendingIntent clickIntent = statusOverlayVisible ? null
                    : icon == 2 ? gamePendingIntent(context, appWidgetId, snapshot, 102)
                    : iconPendingIntent(context, appWidgetId, icon);
            views.setOnClickPendingIntent(ICON_VIEW_IDS[icon], clickIntent);
            views.setViewVisibility(ICON_VIEW_IDS[icon], statusOverlayVisible ? View.INVISIBLE : View.VISIBLE);
        }
        // Request codes 201 and 202 keep the two food intents apart from the icon codes, which run
        // from 1 to 6.
        views.setOnClickPendingIntent(R.id.widget_food_meat,
                carePendingIntent(context, appWidgetId, "feed-meat", 201));
        views.setOnClickPendingIntent(R.id.widget_food_protein,
                carePendingIntent(context, appWidgetId, "feed-protein", 202));
        views.setOnClickPendingIntent(R.id.widget_field_guide_next,
                fieldGuidePendingIntent(context, appWidgetId));
        // The guard uses target -1, tabs 0 to 3 use codes 311 to 314, and close uses -2 with code
        // 315, matching the values onReceive checks.
        views.setOnClickPendingIntent(R.id.widget_status_guard,
                statusTargetPendingIntent(context, appWidgetId, -1, 310));
        for (int tab = 0; tab < STATUS_TAB_VIEW_IDS.length; tab++) {
            views.setOnClickPendingIntent(STATUS_TAB_VIEW_IDS[tab],
                    statusTargetPendingIntent(context, appWidgetId, tab, 311 + tab));
        }
        views.setOnClickPendingIntent(R.id.widget_status_close,
                statusTargetPendingIntent(context, appWidgetId, -2, 315));
    }

    /**
     * The request code is appWidgetId*100 + icon + 1; widget 7, icon 3 gives 704. The per-icon
     * data URI also makes the intents differ under Intent.filterEquals, so FLAG_UPDATE_CURRENT
     * never merges two icons or two instances into one PendingIntent.
     */
    private static PendingIntent iconPendingIntent(Context context, int appWidgetId, int icon) {
        Intent intent = new Intent(context, DmWebWidgetProvider.class)
                .setAction(ACTION_ICON)
                .setData(Uri.parse("dmweb://widget/" + appWidgetId + "/icon/" + icon))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                .putExtra(EXTRA_ICON, icon);
        // FLAG_IMMUTABLE stops the host from filling in or changing the intent's extras.
        return PendingIntent.getBroadcast(context, appWidgetId * 100 + icon + 1, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * The care action string goes in both the URI, which keeps the intents distinct, and the
     * extra, which onReceive actually reads.
     */
    private static PendingIntent carePendingIntent(Context context, int appWidgetId, String action,
                                                   int requestCode) {
        Intent intent = new Intent(context, DmWebWidgetProvider.class)
                .setAction(ACTION_CARE)
                .setData(Uri.parse("dmweb://widget/" + appWidgetId + "/care/" + action))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                .putExtra(EXTRA_CARE_ACTION, action);
        return PendingIntent.getBroadcast(context, appWidgetId * 100 + requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static PendingIntent fieldGuidePendingIntent(Context context, int appWidgetId) {
        Intent intent = new Intent(context, DmWebWidgetProvider.class)
                .setAction(ACTION_FIELD_GUIDE_NEXT)
                .setData(Uri.parse("dmweb://widget/" + appWidgetId + "/field-guide/next"))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // There is one next button per instance, so a fixed offset of 303 is enough.
        return PendingIntent.getBroadcast(context, appWidgetId * 100 + 303, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * The target appears in the URI path, where resolveStatusTarget reads it first, and in the
     * extra as a fallback.
     */
    private static PendingIntent statusTargetPendingIntent(Context context, int appWidgetId,
                                                           int target, int requestCode) {
        Intent intent = new Intent(context, DmWebWidgetProvider.class)
                .setAction(ACTION_STATUS_TARGET)
                .setData(Uri.parse("dmweb://widget/" + appWidgetId + "/status/" + target))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                .putExtra(EXTRA_STATUS_TARGET, target);
        return PendingIntent.getBroadcast(context, appWidgetId * 100 + requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static PendingIntent gamePendingIntent(Context context, int appWidgetId, WidgetSnapshot snapshot,
                                                   int requestCode) {
        Uri.Builder dataUri = Uri.parse("dmweb://widget/" + appWidgetId).buildUpon();
        if (snapshot.battleInvitePending && snapshot.battleInviteId > 0L) {
            dataUri.appendQueryParameter("battleInvite", String.valueOf(snapshot.battleInviteId));
        }
        Intent intent = new Intent(context, GameActivity.class)
                .setData(dataUri.build())
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return PendingIntent.getActivity(context, appWidgetId * 100 + requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Until the snapshot is both authenticated and game-ready, every icon only returns to home.
     * Otherwise icons 0 and 1 toggle UI screens, 3 to 5 send a session action without changing the
     * screen, and anything else, including 2 and -1, goes home; all paths end in a redraw.
     */
    private static void handleIcon(Context context, int icon) {
        WidgetSnapshot snapshot = WidgetSnapshot.load(context);
        if (!snapshot.authenticated || !snapshot.gameReady) {
            WidgetUiState.showHome(context);
            updateAll(context);
            return;
        }
        WidgetUiState state = WidgetUiState.load(context);
        switch (icon) {
            // The flag tells showStatus whether the status screen is already shown.
            case 0 -> WidgetUiState.showStatus(context,
                    state.screen == WidgetUiState.Screen.STATUS);
            case 1 -> {
                if (state.screen == WidgetUiState.Screen.FOOD) {
                    WidgetUiState.showHome(context);
                } else {
                    WidgetUiState.showFood(context);
                }
            }
            case 3 -> WidgetSessionPoller.executeAction(context, "clean");
            case 4 -> WidgetSessionPoller.executeAction(context, "toggle-sleep");
            case 5 -> WidgetSessionPoller.executeAction(context, "heal");
            default -> {
                // Any other icon returns to the home screen.
                WidgetUiState.showHome(context);
            }
        }
        updateAll(context);
    }

    /**
     * Takes the smaller of the minimum width and height, subtracts padding and clamps to 102..320.
     * A 250x180 widget gives 172, 110x110 gives 102, and 400x500 gives 320. Missing or
     * non-positive values count as 160, which gives 152.
     */
    static int resolveContentSizeDp(Bundle options) {
        int minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 160);
        int minHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 160);
        int requestedWidth = minWidth > 0 ? minWidth : 160;
        int requestedHeight = minHeight > 0 ? minHeight : 160;
        return Math.max(MIN_CONTENT_SIZE_DP,
                Math.min(MAX_CONTENT_SIZE_DP,
                        Math.min(requestedWidth, requestedHeight) - WIDGET_PADDING_DP));
    }

    @Override
    public void onDisabled(Context context) {
        // Runs once the last instance is gone, so the registry is cleared outright instead of per
        // id.
        WidgetInstanceRegistry.clear(context);
        WidgetSessionPoller.stop();
        WidgetPresenceScheduler.cancel(context);
    }

    /**
     * These are exactly the actions carried by the tap intents built in this class; REFRESH and
     * PIN_SUCCESS are excluded.
     */
    private static boolean isWidgetInteraction(String action) {
        return ACTION_ICON.equals(action)
                || ACTION_CARE.equals(action)
                || ACTION_FIELD_GUIDE_NEXT.equals(action)
                || ACTION_STATUS_TARGET.equals(action);
    }

    /**
     * Every size is a 160 dp design value times scale = contentSize/160. At 172, scale is 1.075,
     * so the start button becomes 73x34 dp. The floors keep small widgets usable: at 102, scale
     * 0.6375 would give width 43, which is raised to 48.
     */
    private static void applyResponsiveSize(RemoteViews views, Bundle options) {
        int contentSize = resolveContentSizeDp(options);
        float scale = contentSize / 160f;
        int startWidth = Math.max(48, Math.round(68 * scale));
        int startHeight = Math.max(24, Math.round(32 * scale));
        float startText = Math.max(10f, 13f * scale);
        int frameSize = Math.max(61, Math.round(96 * scale));
        float takeoverText = Math.max(6f, 9f * scale);
        // Setting layout size and margins through RemoteViews needs API 31 (S). On older versions
        // only the two text sizes below change and the layout keeps its XML sizes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            views.setViewLayoutWidth(R.id.widget_content,
                    contentSize, android.util.TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutHeight(R.id.widget_content,
                    contentSize, android.util.TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutWidth(R.id.widget_start,
                    startWidth, android.util.TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutHeight(R.id.widget_start,
                    startHeight, android.util.TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutWidth(R.id.widget_takeover,
                    frameSize, android.util.TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutHeight(R.id.widget_takeover,
                    frameSize, android.util.TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutWidth(R.id.widget_inactive_background,
                    96f * scale, android.util.TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutHeight(R.id.widget_inactive_background,
                    96f * scale, android.util.TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutWidth(R.id.widget_icon_row_top,
                    90f * scale, android.util.TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutHeight(R.id.widget_icon_row_top,
                    18f * scale, android.util.TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutMargin(R.id.widget_icon_row_top, RemoteViews.MARGIN_TOP,
                    32f * scale, android.util.TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutWidth(R.id.widget_icon_row_bottom,
                    90f * scale, android.util.TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutHeight(R.id.widget_icon_row_bottom,
                    18f * scale, android.util.TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutMargin(R.id.widget_icon_row_bottom, RemoteViews.MARGIN_BOTTOM,
                    32f * scale, android.util.TypedValue.COMPLEX_UNIT_DIP);
            for (int id : ICON_VIEW_IDS) {
                views.setViewLayoutWidth(id, 30f * scale, android.util.TypedValue.COMPLEX_UNIT_DIP);
                views.setViewLayoutHeight(id, 18f * scale, android.util.TypedValue.COMPLEX_UNIT_DIP);
            }
            // Integer division truncates, so 172 gives 16512/160 = 103. It agrees with the rounded
            // baselineFrameSize for these inputs, keeping frame views and frame bitmaps the same
            // size.
            int fittedFrameSize = contentSize * 96 / 160;
            for (int frameId : FRAME_IDS) {
                views.setViewLayoutWidth(frameId,
                        fittedFrameSize, android.util.TypedValue.COMPLEX_UNIT_DIP);
                views.setViewLayoutHeight(frameId,
                        fittedFrameSize, android.util.TypedValue.COMPLEX_UNIT_DIP);
            }
            // The two choices are stacked, with protein 16 design dp below meat.
            scaleFoodChoice(views, R.id.widget_food_meat, scale, 70);
            scaleFoodChoice(views, R.id.widget_food_protein, scale, 86);
            views.setViewLayoutWidth(R.id.widget_status_guard,
                    96f * scale, android.util.TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutHeight(R.id.widget_status_guard,
                    96f * scale, android.util.TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutWidth(R.id.widget_status_tabs,
                    84f * scale, android.util.TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutHeight(R.id.widget_status_tabs,
                    18f * scale, android.util.TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutMargin(R.id.widget_status_tabs, RemoteViews.MARGIN_START,
                    38f * scale, android.util.TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutMargin(R.id.widget_status_tabs, RemoteViews.MARGIN_TOP,
                    49f * scale, android.util.TypedValue.COMPLEX_UNIT_DIP);
            for (int id : STATUS_TAB_VIEW_IDS) {
                views.setViewLayoutWidth(id, 21f * scale,
                        android.util.TypedValue.COMPLEX_UNIT_DIP);
                views.setViewLayoutHeight(id, 18f * scale,
                        android.util.TypedValue.COMPLEX_UNIT_DIP);
            }
            views.setViewLayoutWidth(R.id.widget_status_close,
                    16f * scale, android.util.TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutHeight(R.id.widget_status_close,
                    16f * scale, android.util.TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutMargin(R.id.widget_status_close, RemoteViews.MARGIN_START,
                    108f * scale, android.util.TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutMargin(R.id.widget_status_close, RemoteViews.MARGIN_TOP,
                    34f * scale, android.util.TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutWidth(R.id.widget_field_guide_next,
                    84f * scale, android.util.TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutHeight(R.id.widget_field_guide_next,
                    30f * scale, android.util.TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutMargin(R.id.widget_field_guide_next, RemoteViews.MARGIN_TOP,
                    94f * scale, android.util.TypedValue.COMPLEX_UNIT_DIP);
        }
        // Text sizes are applied on every API level, in sp, so they also follow the user's font
        // scale.
        views.setTextViewTextSize(R.id.widget_start, android.util.TypedValue.COMPLEX_UNIT_SP,
                startText);
        views.setTextViewTextSize(R.id.widget_takeover, android.util.TypedValue.COMPLEX_UNIT_SP,
                takeoverText);
    }

    /**
     * Gives one food choice an 88x14 box at the scaled top offset. It is only called from the API
     * 31 branch.
     */
    private static void scaleFoodChoice(RemoteViews views, int id, float scale, int topDp) {
        views.setViewLayoutWidth(id, 88f * scale, android.util.TypedValue.COMPLEX_UNIT_DIP);
        views.setViewLayoutHeight(id, 14f * scale, android.util.TypedValue.COMPLEX_UNIT_DIP);
        views.setViewLayoutMargin(id, RemoteViews.MARGIN_TOP,
                topDp * scale, android.util.TypedValue.COMPLEX_UNIT_DIP);
    }
}
