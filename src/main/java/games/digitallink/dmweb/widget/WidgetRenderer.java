/*
 * Renders the home-screen widget's animated scene as a list of bitmaps, one per timeline frame.
 * Each call loads the background and sprite, from a cached file when one decodes and from a
 * bundled asset otherwise. It then draws one static base image, DISPLAY_SIZE square, holding the
 * background, scene lighting, icon bar and any open menu screen. For every WidgetTimeline frame it
 * copies that base and paints the moving sprite, poop, food, cleaning wave, mood balloon and
 * indicators on top. composeWidgetFrame later places each result inside the WIDGET_SIZE frame
 * chrome that loadFrameChrome prepares with a transparent centre. All bitmap drawing goes through
 * the non-filtering PIXEL_PAINT so scaled art keeps hard pixel edges.
 */
package games.digitallink.dmweb.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public final class WidgetRenderer {
    /**
     * The display sits centred inside the widget, so the border on each side is (160 - 96) / 2 =
     * 32 pixels, as computed in loadFrameChrome and composeWidgetFrame.
     */
    public static final int WIDGET_SIZE = 160;
    public static final int DISPLAY_SIZE = 96;
    /**
     * Roster guide tiles are an 18 px square around a 16 px sprite, spaced 22 px across and 19 px
     * down; tile 5, for example, lands at column 1, row 1, giving x = 5 + 22 = 27 and y = 51 + 19
     * = 70.
     */
    static final int FIELD_GUIDE_SPRITE_SIZE = 16;
    static final int FIELD_GUIDE_TILE_SIZE = FIELD_GUIDE_SPRITE_SIZE + 2;
    private static final int FIELD_GUIDE_TILE_X = 5;
    private static final int FIELD_GUIDE_TILE_Y = 51;
    private static final int FIELD_GUIDE_TILE_X_STRIDE = FIELD_GUIDE_TILE_SIZE + 4;
    private static final int FIELD_GUIDE_TILE_Y_STRIDE = FIELD_GUIDE_TILE_SIZE + 1;

    /**
     * Caps the on-screen sprite at floor(96 * 0.58) = 55 pixels in resolveSpriteDrawSize.
     */
    private static final float MAX_SPRITE_RATIO = 0.58F;
    /**
     * The order sets placement: indices 0 to 2 form the top icon row and 3 to 5 the bottom row,
     * and index 2 is painted in code by drawOpenGameIcon instead of being loaded from assets.
     */
    private static final String[] ICON_NAMES = {"status", "food", "open-game", "clean", "sleep", "heal"};
    /**
     * Tab order matches the status pages drawn in drawStatusScreen: 0 profile, 1 vitals, 2
     * evolution, 3 roster guide.
     */
    private static final String[] STATUS_TAB_ASSETS = {"tab_care.png", "tab_vitals.png", "tab_evolution.png", "tab_album.png"};
    /**
     * These bundled identifiers let usesBundledSprite, usesBundledBackground and usesBundledFrame
     * decide that no cached file is needed for that asset.
     */
    private static final String BUNDLED_SPRITE_ROSTER = "dmc-v1";
    private static final String BUNDLED_SPRITE_ASSET = "agumon.png";
    private static final String BUNDLED_BACKGROUND = "assets/rosters/dmc-v1/background.png";
    private static final String BUNDLED_FRAME = "assets/common/Frame/mini.png";
    /**
     * Food stays visible only while frame index times the frame interval is below this many
     * milliseconds.
     */
    private static final int EATING_PRESENTATION_MILLIS = 2200;
    private static final int THEME_BG = Color.rgb(252, 252, 252);
    private static final int THEME_ACCENT = Color.rgb(61, 174, 233);
    private static final int THEME_TEXT = Color.rgb(35, 38, 41);
    private static final int THEME_TEXT_DIM = Color.rgb(112, 125, 138);
    private static final int THEME_BORDER = Color.rgb(205, 209, 215);
    private static final int THEME_DANGER = Color.rgb(218, 68, 83);
    private static final int THEME_SUCCESS = Color.rgb(39, 174, 96);
    /**
     * Only the static block below configures this paint; every method that needs a colour, alpha
     * or colour filter builds a copy with new Paint(PIXEL_PAINT), so those settings never leak
     * into other draws.
     */
    private static final Paint PIXEL_PAINT = new Paint();

    static {
        // With antialiasing, dithering and bitmap filtering off, scaled bitmaps use
        // nearest-neighbour sampling and rectangles keep crisp single-pixel edges.
        PIXEL_PAINT.setAntiAlias(false);
        PIXEL_PAINT.setDither(false);
        PIXEL_PAINT.setFilterBitmap(false);
    }

    /**
     * Static-only helper; the private constructor prevents instances.
     */
    private WidgetRenderer() {
    }

    public static List<Bitmap> render(Context context, WidgetSnapshot snapshot) throws IOException {
        // Loads the current UI state from the context and delegates to the three-argument
        // overload.
        return render(context, snapshot, WidgetUiState.load(context));
    }

    /**
     * Decodes the background, sprite and overlay sheets once and reuses them for every frame.
     * Because the sprite draw size comes from the first clip only and is handed both to the
     * timeline and to every frame, all frames share one sprite size. An empty timeline yields an
     * empty list. A bundled asset that cannot be opened or decoded surfaces as an IOException from
     * decodeAsset.
     */
    public static List<Bitmap> render(Context context, WidgetSnapshot snapshot, WidgetUiState state) throws IOException {
        Bitmap background = loadGameplayBackground(context, snapshot);
        Bitmap sprite = loadSprite(context, snapshot);
        // The format is chosen from the snapshot's declared format together with the sheet's pixel
        // size, and the clips it produces drive both sizing and per-frame cropping.
        SpriteFormat format = SpriteFormat.detect(snapshot.format, sprite.getWidth(), sprite.getHeight());
        int spriteDrawSize = resolveSpriteDrawSize(format.clip(0), snapshot);
        List<WidgetTimeline.Frame> frames = WidgetTimeline.build(context, snapshot, format, spriteDrawSize);
        // The base is built before the loop, so lighting, icon luminance sampling and menu drawing
        // are done once rather than per frame.
        Bitmap base = renderBase(context, background, sprite, format, spriteDrawSize, snapshot, state);
        Bitmap poop = decodeAsset(context, "widget/Poop.png");
        Bitmap grave = decodeAsset(context, "widget/Grave.png");
        Bitmap balloon = decodeAsset(context, "widget/Balloon.png");
        Bitmap wave = decodeAsset(context, "widget/Wave.png");
        List<Bitmap> rendered = new ArrayList<>(frames.size());
        // The loop index becomes displayFrameIndex, which drives blinking on even/odd frames and
        // the elapsed-time checks for food and the cleaning wave.
        for (int frameIndex = 0; frameIndex < frames.size(); frameIndex++) {
            rendered.add(renderFrame(context, base, sprite, poop, grave, balloon, wave, format,
                    frames.get(frameIndex), snapshot, state, spriteDrawSize, frameIndex));
        }
        return rendered;
    }

    public static Bitmap loadFrameChrome(Context context, WidgetSnapshot snapshot) throws IOException {
        // BitmapFactory returns immutable bitmaps, so the frame is copied to a mutable ARGB_8888
        // bitmap before a Canvas can draw on it.
        Bitmap frame = decodeCachedOrAsset(context, snapshot.cachedFrame, "widget/frame.png")
                .copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(frame);
        int border = Math.floorDiv(WIDGET_SIZE - DISPLAY_SIZE, 2);
        canvas.save();
        // The clip is in the frame bitmap's own pixels, so the cleared hole lines up with the
        // display area only when the frame image is WIDGET_SIZE square.
        canvas.clipRect(border, border, border + DISPLAY_SIZE, border + DISPLAY_SIZE);
        // CLEAR mode zeroes colour and alpha inside the clip, leaving a transparent window through
        // which the display drawn beneath by composeWidgetFrame shows.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        // Restoring drops the clip so later users of this canvas are not confined to the centre.
        canvas.restore();
        return frame;
    }

    public static boolean hasRenderableAssets(WidgetSnapshot snapshot) {
        // Nothing renders until the game reports it is ready, whatever files exist.
        if (!snapshot.gameReady) {
            return false;
        }
        boolean bundledSpriteReady = usesBundledSprite(snapshot);
        boolean bundledBackgroundReady = usesBundledBackground(snapshot);
        boolean bundledFrameReady = usesBundledFrame(snapshot);
        // Each of the three assets must either be the bundled one or have a non-empty cached file;
        // for example roster "dmc-v1" with asset "agumon.png" passes the sprite check even when
        // cachedSprite is blank.
        return (bundledSpriteReady || hasCachedFile(snapshot.cachedSprite))
                && (bundledBackgroundReady || hasCachedFile(snapshot.cachedGameplayBackground))
                && (bundledFrameReady || hasCachedFile(snapshot.cachedFrame));
    }

    public static boolean usesBundledSprite(WidgetSnapshot snapshot) {
        // Both the roster id and the asset name must match; the same asset name under another
        // roster still needs a cached file.
        return BUNDLED_SPRITE_ROSTER.equals(snapshot.rosterId)
                && BUNDLED_SPRITE_ASSET.equals(snapshot.asset);
    }

    public static boolean usesBundledBackground(WidgetSnapshot snapshot) {
        return BUNDLED_BACKGROUND.equals(snapshot.gameplayBackground);
    }

    public static boolean usesBundledFrame(WidgetSnapshot snapshot) {
        // The frame counts as bundled only when the id is "common" and the asset path is the
        // bundled mini frame.
        return "common".equals(snapshot.frameId)
                && BUNDLED_FRAME.equals(snapshot.frameAsset);
    }

    /**
     * The rendered frame is stretched into the 96 px window at offset 32 first, then the chrome is
     * drawn over the whole 160 px canvas; the chrome's opaque border hides anything outside the
     * window, and reversing the order would paint the display over the chrome.
     */
    public static Bitmap composeWidgetFrame(Bitmap frame, Bitmap renderedFrame) {
        Bitmap output = Bitmap.createBitmap(WIDGET_SIZE, WIDGET_SIZE, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        int border = Math.floorDiv(WIDGET_SIZE - DISPLAY_SIZE, 2);
        Rect sourceBounds = new Rect(0, 0, renderedFrame.getWidth(), renderedFrame.getHeight());
        Rect destBounds = new Rect(border, border, border + DISPLAY_SIZE, border + DISPLAY_SIZE);
        canvas.drawBitmap(renderedFrame, sourceBounds, destBounds, PIXEL_PAINT);
        Rect frameBounds = new Rect(0, 0, frame.getWidth(), frame.getHeight());
        Rect widgetBounds = new Rect(0, 0, WIDGET_SIZE, WIDGET_SIZE);
        canvas.drawBitmap(frame, frameBounds, widgetBounds, PIXEL_PAINT);
        return output;
    }

    static Bitmap scaleNearestForWidget(Bitmap bitmap, int baseSize, float scale, int densityDpi) {
        // Size is round(baseSize * scale) with baseSize raised to at least 1 and scale to at least
        // 0.1; for example baseSize 160 at scale 1.5 gives 240, and scale 0 gives 16.
        int size = Math.max(1, Math.round(Math.max(1, baseSize) * Math.max(0.1F, scale)));
        // When the bitmap already has the target size it is returned as is, with its density
        // changed in place instead of on a copy.
        if (bitmap.getWidth() == size && bitmap.getHeight() == size) {
            bitmap.setDensity(Math.max(1, densityDpi));
            return bitmap;
        }
        Bitmap scaled = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        scaled.setDensity(Math.max(1, densityDpi));
        Canvas canvas = new Canvas(scaled);
        Rect sourceBounds = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        Rect outputBounds = new Rect(0, 0, size, size);
        canvas.drawBitmap(bitmap, sourceBounds, outputBounds, PIXEL_PAINT);
        return scaled;
    }

    static int resolveSpriteDrawSize(SpriteFormat.Clip clip, WidgetSnapshot snapshot) {
        // The sprite size is the larger of the UI-scaled base size and the clip's logical size,
        // then capped at 55. Example: uiScale 2, spriteSize 16 and a 16x16 clip give max(32, 16) =
        // 32. A 48x48 clip counts as 16 because it is a whole multiple of at least three times the
        // base, while a 40x40 clip stays 40 and wins over 32.
        int uiScale = Math.max(1, snapshot.uiScale);
        // Sprite sizes below 16 in the snapshot are raised to 16 before any comparison.
        int baseSpriteSize = Math.max(16, snapshot.spriteSize);
        int logicalSpriteSize = Math.max(
                resolveLogicalDimension(clip.width(), baseSpriteSize),
                resolveLogicalDimension(clip.height(), baseSpriteSize));
        int spriteSize = Math.max(uiScale * baseSpriteSize, logicalSpriteSize);
        // Floors 96 * 0.58 = 55.68 to 55, the largest size this method returns.
        int maxSpriteSize = Math.max(1, (int) Math.floor(DISPLAY_SIZE * MAX_SPRITE_RATIO));
        return Math.max(1, Math.min(maxSpriteSize, spriteSize));
    }

    private static Bitmap renderBase(Context context, Bitmap background, Bitmap sprite,
                                     SpriteFormat format, int spriteDrawSize, WidgetSnapshot snapshot,
                                     WidgetUiState uiState) throws IOException {
        // The base is drawn in display coordinates (0 to 96); the widget border is added later by
        // composeWidgetFrame.
        Bitmap output = Bitmap.createBitmap(DISPLAY_SIZE, DISPLAY_SIZE, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Rect sourceBounds = new Rect(0, 0, background.getWidth(), background.getHeight());
        Rect destBounds = new Rect(0, 0, DISPLAY_SIZE, DISPLAY_SIZE);
        // The background is stretched to fill the whole display regardless of its own size.
        canvas.drawBitmap(background, sourceBounds, destBounds, PIXEL_PAINT);
        // Lighting comes before the icons so icons are not dimmed, and drawIcons then samples
        // luminance from the lit image to pick a readable icon set.
        drawSceneLightEffect(canvas, snapshot.sceneLightEffect);
        // A pending call or battle invite keeps the open-game icon fully opaque and adds a badge
        // to it.
        boolean callPending = snapshot.isCalling || snapshot.battleInvitePending;
        drawIcons(context, canvas, output, callPending, WidgetUiState.selectedIcon(uiState.screen));

        // Menu screens are drawn last so their panels cover the icons and scene beneath.
        drawNativeScreen(context, canvas, sprite, format, spriteDrawSize, snapshot, uiState);
        return output;
    }

    private static Bitmap renderFrame(Context context, Bitmap base, Bitmap sprite,
                                      Bitmap poop, Bitmap grave, Bitmap balloon, Bitmap wave,
                                      SpriteFormat format,
                                      WidgetTimeline.Frame frame,
                                      WidgetSnapshot snapshot,
                                      WidgetUiState uiState,
                                      int spriteDrawSize,
                                      int displayFrameIndex) throws IOException {
        // Each frame starts from a fresh mutable copy of the shared base, so per-frame drawing
        // never accumulates across frames.
        Bitmap output = base.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(output);
        // On any screen other than HOME, or before the game is ready, the frame is an unchanged
        // copy of the base.
        if (uiState.screen == WidgetUiState.Screen.HOME && snapshot.gameReady) {
            // The sprite square is centred vertically; with a 32 px sprite, groundY = (96 - 32) /
            // 2 = 32.
            int groundY = Math.floorDiv(DISPLAY_SIZE - spriteDrawSize, 2);
            // Poop is drawn before the sprite so the sprite covers any poop it overlaps.
            drawPoop(canvas, poop, snapshot, spriteDrawSize, groundY, displayFrameIndex);
            Rect destBounds = new Rect(frame.x(), groundY, frame.x() + spriteDrawSize,
                    groundY + spriteDrawSize);
            // A dead pet shows the grave image stretched over the sprite square instead of the
            // sprite.
            if ("DEAD".equals(snapshot.action)) {
                Rect sourceBounds = new Rect(0, 0, grave.getWidth(), grave.getHeight());
                canvas.drawBitmap(grave, sourceBounds, destBounds, PIXEL_PAINT);
            } else {
                // A frame may name its own source clip; otherwise the clip for its sprite index in
                // the detected format is used.
                SpriteFormat.Clip sourceClip = frame.sourceClip() != null
                        ? frame.sourceClip()
                        : format.clip(frame.spriteIndex());
                // Clamping keeps the crop inside the sheet even when the format predicts more
                // cells than the image holds.
                sourceClip = clampClipToBitmap(sourceClip, sprite);
                Rect sourceBounds = new Rect(sourceClip.x(), sourceClip.y(),
                        sourceClip.x() + sourceClip.width(), sourceClip.y() + sourceClip.height());
                // The crop is fitted into the square without distortion, centred, so non-square
                // cells keep their aspect ratio.
                Rect fittedDestBounds = containSpriteRect(sourceClip, destBounds);
                if (frame.mirrorHorizontally()) {
                    canvas.save();
                    // Scaling by -1 around the fitted rectangle's centre mirrors the sprite in
                    // place; save and restore keep the flip from affecting later draws.
                    canvas.scale(-1F, 1F, fittedDestBounds.centerX(), fittedDestBounds.centerY());
                    canvas.drawBitmap(sprite, sourceBounds, fittedDestBounds, PIXEL_PAINT);
                    // The poop-drop tint is a second pass of the same sprite under a translucent
                    // pink filter, drawn inside the mirrored transform so it lines up with the
                    // flipped sprite.
                    if (snapshot.poopDropActive) {
                        canvas.drawBitmap(sprite, sourceBounds, fittedDestBounds, poopDropPaint());
                    }
                    canvas.restore();
                } else {
                    canvas.drawBitmap(sprite, sourceBounds, fittedDestBounds, PIXEL_PAINT);
                    if (snapshot.poopDropActive) {
                        canvas.drawBitmap(sprite, sourceBounds, fittedDestBounds, poopDropPaint());
                    }
                }
            }
            // Food needs the EATING action, a non-blank food type and a frame still inside the
            // 2200 ms presentation window.
            if ("EATING".equals(snapshot.action) && !snapshot.foodType.isBlank()
                    && isFoodVisible(snapshot, displayFrameIndex)) {
                drawFood(context, canvas, snapshot, frame, spriteDrawSize, groundY);
            }
            if (snapshot.isCleaning) {
                // The wave is drawn after the sprite and food so it passes in front of them.
                drawCleaningWave(canvas, wave, snapshot, spriteDrawSize, groundY, displayFrameIndex);
            }
            // Balloons are suppressed while eating or cleaning; a pending battle invite then takes
            // precedence and always shows emotion 2.
            if (!"EATING".equals(snapshot.action) && !snapshot.isCleaning) {
                boolean sickWithoutMood = "SICK".equals(snapshot.action) && !snapshot.moodActive;
                if (snapshot.battleInvitePending) {
                    drawMoodBalloon(canvas, balloon, snapshot, frame, spriteDrawSize, groundY,
                            displayFrameIndex, 2);
                } else if (snapshot.moodVisible || sickWithoutMood) {
                    // Sickness without an active mood shows emotion 8.
                    drawMoodBalloon(canvas, balloon, snapshot, frame, spriteDrawSize, groundY,
                            displayFrameIndex, sickWithoutMood ? 8 : snapshot.moodEmotion);
                }
            }
            // Rebirth and evolution effects are drawn around the sprite square after everything
            // else so they sit on top.
            if (snapshot.isRebirthing) {
                drawRebirthPulse(canvas, destBounds, displayFrameIndex);
            }
            if (snapshot.isEvolving) {
                drawEvolutionFlash(canvas, destBounds, displayFrameIndex);
            }
            // The battle banner and the evolution banner share the top-right corner, so only one
            // is drawn and the battle invite wins.
            if (snapshot.battleInvitePending) {
                drawBattleInvitationIndicator(canvas, displayFrameIndex);
            } else if (snapshot.evolutionReady) {
                drawEvolutionIndicator(canvas, displayFrameIndex);
            }
        }
        return output;
    }

    private static Paint poopDropPaint() {
        // A new paint is built on each call from PIXEL_PAINT; alpha 154 of 255 keeps the sprite
        // visible beneath the tint.
        Paint paint = new Paint(PIXEL_PAINT);
        paint.setAlpha(154);
        // SRC_ATOP colours only the sprite's non-transparent pixels, so the pink follows the
        // sprite outline.
        paint.setColorFilter(new PorterDuffColorFilter(Color.rgb(255, 105, 180),
                PorterDuff.Mode.SRC_ATOP));
        return paint;
    }

    private static void drawCleaningWave(Canvas canvas, Bitmap wave, WidgetSnapshot snapshot, int spriteDrawSize,
                                         int groundY, int displayFrameIndex) {
        // Only the first 8x32 source pixels of the wave sheet are used, or less if the sheet is
        // smaller, and they are stretched to the destination.
        int waveSourceWidth = Math.min(8, wave.getWidth());
        int waveSourceHeight = Math.min(32, wave.getHeight());
        Rect sourceBounds = new Rect(0, 0, waveSourceWidth, waveSourceHeight);
        canvas.drawBitmap(wave, sourceBounds, cleaningWaveDestination(snapshot, spriteDrawSize,
                displayFrameIndex), PIXEL_PAINT);
    }

    static Rect cleaningWaveDestination(WidgetSnapshot snapshot, int spriteDrawSize, int displayFrameIndex) {
        // The wave rectangle is 8 * uiScale wide and twice the sprite height tall, centred on the
        // display's vertical middle; with a 32 px sprite it spans y 16 to 80.
        int waveDisplayX = cleaningWaveDisplayX(snapshot, displayFrameIndex);
        int waveDisplayWidth = Math.max(1, snapshot.uiScale) * 8;
        int top = DISPLAY_SIZE / 2 - spriteDrawSize;
        return new Rect(waveDisplayX, top, waveDisplayX + waveDisplayWidth, top + spriteDrawSize * 2);
    }

    static int cleaningWaveDisplayX(WidgetSnapshot snapshot, int displayFrameIndex) {
        // The wave starts at cleaningWaveX in game canvas units and moves left 120 units per
        // second, then is mapped to display pixels by 96 / canvasWidth. Example: x 200, canvas
        // 240, 100 ms interval, frame 5 gives 0.5 s, so (200 - 60) * 96 / 240 = 56.
        float elapsedSeconds = displayFrameIndex * WidgetTimeline.frameIntervalMillis(snapshot) / 1000F;
        return Math.round((snapshot.cleaningWaveX - elapsedSeconds * 120F) * DISPLAY_SIZE
                / Math.max(1, snapshot.canvasWidth));
    }

    static int cleaningPoopDisplayX(WidgetSnapshot snapshot, int displayFrameIndex, int poopX) {
        // Outside cleaning, poop keeps its resting x.
        if (!snapshot.isCleaning) {
            return poopX;
        }
        int waveDisplayX = cleaningWaveDisplayX(snapshot, displayFrameIndex);
        // Taking the smaller x means the wave pushes each poop left once it has passed that poop's
        // resting position.
        return Math.min(poopX, waveDisplayX);
    }

    static boolean isFoodVisible(WidgetSnapshot snapshot, int displayFrameIndex) {
        if (!"EATING".equals(snapshot.action) || snapshot.foodType.isBlank()) {
            return false;
        }
        // The cast to long keeps the product from overflowing on large frame indices. Example: a
        // 250 ms interval shows food on frames 0 to 8 (8 * 250 = 2000) and hides it from frame 9
        // (2250).
        long displayElapsedMillis = (long) displayFrameIndex
                * WidgetTimeline.frameIntervalMillis(snapshot);
        return displayElapsedMillis < EATING_PRESENTATION_MILLIS;
    }

    private static void drawRebirthPulse(Canvas canvas, Rect destBounds, int displayFrameIndex) {
        // A new paint per call; the outline is drawn 2 px outside the sprite square, 2 px white on
        // even frames and 1 px yellow on odd frames, so it pulses.
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(displayFrameIndex % 2 == 0 ? 2 : 1);
        paint.setColor(displayFrameIndex % 2 == 0 ? Color.WHITE : Color.rgb(255, 224, 96));
        canvas.drawRect(
                destBounds.left - 2,
                destBounds.top - 2,
                destBounds.right + 2,
                destBounds.bottom + 2,
                paint);
    }

    private static void drawEvolutionFlash(Canvas canvas, Rect destBounds, int displayFrameIndex) {
        Paint flash = new Paint();
        // A translucent white wash over the sprite square alternates between alpha 88 and 36 on
        // even and odd frames.
        flash.setColor(displayFrameIndex % 2 == 0 ? Color.argb(88, 255, 255, 255) : Color.argb(36, 255, 255, 255));
        canvas.drawRect(destBounds, flash);

        Paint sparkle = new Paint();
        sparkle.setColor(displayFrameIndex % 2 == 0 ? Color.WHITE : Color.rgb(255, 230, 72));
        // The sparkle bars beside the sprite grow by 0, 1 or 2 pixels as the frame index cycles
        // through mod 3.
        int offset = displayFrameIndex % 3;
        canvas.drawRect(destBounds.left - 4 - offset, destBounds.top + 3, destBounds.left - 1, destBounds.top + 5, sparkle);
        canvas.drawRect(destBounds.right + 1, destBounds.bottom - 6 - offset, destBounds.right + 4 + offset, destBounds.bottom - 4, sparkle);
    }

    private static void drawEvolutionIndicator(Canvas canvas, int displayFrameIndex) {
        // Skipping every fourth frame makes the banner blink while the colour alternates on the
        // others.
        if (displayFrameIndex % 4 == 3) {
            return;
        }
        Paint background = new Paint();
        background.setColor(Color.BLACK);
        // A black box at x 72 to 95, y 19 to 29 sits in the top-right corner below the top icon
        // row.
        canvas.drawRect(72, 19, 95, 29, background);

        Paint border = new Paint();
        border.setStyle(Paint.Style.STROKE);
        border.setStrokeWidth(1);
        border.setColor(displayFrameIndex % 2 == 0 ? Color.WHITE : Color.rgb(255, 220, 48));
        canvas.drawRect(72, 19, 95, 29, border);

        // The three letters start 3 px in from the box edge and reuse the border colour of this
        // frame.
        drawPixelWord(canvas, "EVO", 75, 21, border.getColor());
    }

    private static void drawBattleInvitationIndicator(Canvas canvas, int displayFrameIndex) {
        // Same blink pattern as the evolution banner, with a wider box starting at x 57 to hold
        // six letters of 5 px each.
        if (displayFrameIndex % 4 == 3) {
            return;
        }
        Paint background = new Paint();
        background.setColor(Color.BLACK);
        canvas.drawRect(57, 19, 95, 29, background);

        Paint border = new Paint();
        border.setStyle(Paint.Style.STROKE);
        border.setStrokeWidth(1);
        border.setColor(displayFrameIndex % 2 == 0 ? Color.rgb(255, 246, 148) : Color.rgb(255, 96, 80));
        canvas.drawRect(57, 19, 95, 29, border);
        drawPixelWord(canvas, "BATTLE", 60, 21, border.getColor());
    }

    private static void drawPixelWord(Canvas canvas, String word, int left, int top, int color) {
        Paint pixel = new Paint();
        pixel.setColor(color);
        int cursor = left;
        for (int letterIndex = 0; letterIndex < word.length(); letterIndex++) {
            // Each glyph is five rows of three bits, with bit 2 as the leftmost column; characters
            // without a case draw nothing but still advance the cursor.
            int[] rows = switch (word.charAt(letterIndex)) {
                case 'B' -> new int[] {0b110, 0b101, 0b110, 0b101, 0b110};
                case 'E' -> new int[] {0b111, 0b100, 0b110, 0b100, 0b111};
                case 'L' -> new int[] {0b100, 0b100, 0b100, 0b100, 0b111};
                case 'A' -> new int[] {0b010, 0b101, 0b111, 0b101, 0b101};
                case 'O' -> new int[] {0b010, 0b101, 0b101, 0b101, 0b010};
                case 'T' -> new int[] {0b111, 0b010, 0b010, 0b010, 0b010};
                case 'V' -> new int[] {0b101, 0b101, 0b101, 0b101, 0b010};
                default -> new int[] {0, 0, 0, 0, 0};
            };
            for (int row = 0; row < rows.length; row++) {
                for (int column = 0; column < 3; column++) {
                    // Tests the bit for this column, each set bit becoming one 1x1 pixel.
                    if ((rows[row] & (1 << (2 - column))) != 0) {
                        int pixelLeft = cursor + column;
                        int pixelTop = top + row;
                        canvas.drawRect(pixelLeft, pixelTop, pixelLeft + 1, pixelTop + 1, pixel);
                    }
                }
            }
            // Glyphs are 3 px wide, so advancing 5 leaves a 2 px gap between letters.
            cursor += 5;
        }
    }

    private static void drawPoop(Canvas canvas, Bitmap poop, WidgetSnapshot snapshot,
                                 int spriteDrawSize, int groundY, int displayFrameIndex) {
        // A dead pet shows no poop, and a count of zero or less draws nothing.
        if ("DEAD".equals(snapshot.action) || snapshot.poopCount <= 0) {
            return;
        }
        // Poop is 8 * uiScale pixels square with a uiScale gap between piles, and at most six are
        // drawn however large the count.
        int poopSize = Math.max(1, snapshot.uiScale) * 8;
        int poopGap = Math.max(1, snapshot.uiScale);
        int poopStep = poopSize + poopGap;
        // The stacked layout starts its lowest row 16 * uiScale + 3 pixels above the display
        // bottom; with uiScale 1 that is y = 96 - 19 = 77.
        int firstRow = DISPLAY_SIZE - (Math.max(1, snapshot.uiScale) * 16 + 3);
        int firstFreeX = 10;
        int freeY = groundY + spriteDrawSize - poopSize;
        int poopLimit = Math.min(snapshot.poopCount, 6);
        // The sheet holds two 8 px animation frames side by side, alternated on even and odd
        // display frames.
        int animationFrame = displayFrameIndex % 2;
        for (int index = 0; index < poopLimit; index++) {
            int x;
            int y;
            if ("free".equals(snapshot.poopStyle)) {
                // The "free" style lines piles up from x 10 along the sprite's bottom edge, 2 px
                // apart.
                x = firstFreeX + index * (poopSize + 2);
                y = freeY;
            } else {
                // Other styles stack two piles per row from the right edge upward. With uiScale 1
                // (size 8, step 9), pile 3 is column 1, row 1: x = 96 - 8 - 9 = 79, y = 77 - 9 =
                // 68.
                int column = index % 2;
                int row = index / 2;
                x = DISPLAY_SIZE - poopSize - column * poopStep;
                y = firstRow - row * poopStep;
            }
            // While cleaning, the pile's x is pulled left to the wave's position once the wave
            // reaches it.
            int drawX = cleaningPoopDisplayX(snapshot, displayFrameIndex, x);
            Rect sourceBounds = new Rect(animationFrame * 8, 0, animationFrame * 8 + 8, 8);
            canvas.drawBitmap(poop, sourceBounds, new Rect(drawX, y, drawX + poopSize, y + poopSize), PIXEL_PAINT);
        }
    }

    private static void drawFood(Context context, Canvas canvas, WidgetSnapshot snapshot,
                                 WidgetTimeline.Frame frame, int spriteDrawSize, int groundY) throws IOException {
        // The food bite stage advances every two action frames and is capped at 3 for protein and
        // 4 for anything else; action position 5 gives step 3, so "widget/Meat3.png" for meat.
        int step = 1 + (frame.actionFramePosition() / 2);
        int clampedStep = "PROTEIN".equals(snapshot.foodType) ? Math.min(step, 3) : Math.min(step, 4);
        // Any food type other than "MEAT" uses the Protein images.
        String prefix = "MEAT".equals(snapshot.foodType) ? "Meat" : "Protein";
        // The food image is decoded from assets on every frame that shows it.
        Bitmap food = decodeAsset(context, "widget/" + prefix + clampedStep + ".png");
        int foodSize = Math.max(1, snapshot.uiScale) * 8;
        // Food sits beside the sprite on the side it faces, overlapping by 2 px less twice the raw
        // uiScale; facing right with x 40, size 32 and uiScale 1 gives 40 + 32 - 2 - 2 = 68.
        int foodX = frame.facingLeft()
                ? frame.x() - foodSize + 2 - snapshot.uiScale * 2
                : frame.x() + spriteDrawSize - 2 - snapshot.uiScale * 2;
        // Food is bottom-aligned with the sprite square.
        int foodY = groundY + spriteDrawSize - foodSize;
        Rect sourceBounds = new Rect(0, 0, food.getWidth(), food.getHeight());
        Rect destBounds = new Rect(foodX, foodY, foodX + foodSize, foodY + foodSize);
        canvas.drawBitmap(food, sourceBounds, destBounds, PIXEL_PAINT);
    }

    private static void drawMoodBalloon(Canvas canvas, Bitmap balloon, WidgetSnapshot snapshot,
                                        WidgetTimeline.Frame frame, int spriteDrawSize, int groundY,
                                        int displayFrameIndex, int emotion) {
        // The balloon is 16 * uiScale pixels, never below 16.
        int balloonSize = Math.max(16, Math.max(1, snapshot.uiScale) * 16);
        // The balloon sheet has four 16 px animation columns; floorMod keeps the column in 0 to 3
        // even if moodFrame is negative.
        int balloonFrame = Math.floorMod(snapshot.moodFrame + displayFrameIndex, 4);
        // Emotions are clamped to rows 0 to 20, and the draw is skipped when the sheet is too
        // small for the chosen cell.
        int emotionIndex = Math.max(0, Math.min(20, emotion));
        int sourceLeft = balloonFrame * 16;
        int sourceTop = emotionIndex * 16;
        if (sourceLeft + 16 > balloon.getWidth() || sourceTop + 16 > balloon.getHeight()) {
            return;
        }

        int destX;
        int destY;
        boolean mirror;
        // Emotion 7 sits left of the sprite's centre at head height and emotion 12 is centred just
        // above the sprite; neither is mirrored nor drawn with the balloon body.
        if (emotionIndex == 7) {
            mirror = false;
            destX = frame.x()
                    + Math.floorDiv(spriteDrawSize, 2) - balloonSize + 4;
            destY = groundY - Math.floorDiv(balloonSize, 2);
        } else if (emotionIndex == 12) {
            mirror = false;
            destX = frame.x() + Math.floorDiv(spriteDrawSize - balloonSize, 2);
            destY = groundY - balloonSize;
        } else {
            // Other emotions go on the side the sprite faces, mirrored when on that front side,
            // and fall back to the other side as described below.
            boolean foreSide = !frame.facingLeft();
            int foreX = frame.x() + spriteDrawSize - 4;
            int backX = frame.x() - balloonSize + 4;
            destX = foreSide ? foreX : backX;
            mirror = foreSide;
            // Switch sides only when the other side fits on the display.
            if (destX < 0 || destX + balloonSize > DISPLAY_SIZE) {
                int otherX = foreSide ? backX : foreX;
                if (otherX >= 0 && otherX + balloonSize <= DISPLAY_SIZE) {
                    destX = otherX;
                    mirror = !foreSide;
                }
            }
            destY = groundY - Math.floorDiv(balloonSize, 2);
        }

        // The final position is clamped so the whole balloon stays on the display.
        int maxX = DISPLAY_SIZE - balloonSize;
        int clampedX = Math.max(0, Math.min(maxX, destX));
        int clampedY = Math.max(0, Math.min(maxX, destY));
        Rect destBounds = new Rect(clampedX, clampedY, clampedX + balloonSize, clampedY + balloonSize);

        // The body from row 0 is drawn first, mirrored as chosen; the emotion row is drawn on top
        // and never mirrored.
        if (emotionIndex != 7 && emotionIndex != 12) {
            drawBalloonLayer(canvas, balloon, new Rect(sourceLeft, 0, sourceLeft + 16, 16),
                    destBounds, mirror);
        }
        // Emotion row 0 draws only the balloon body.
        if (emotionIndex != 0) {
            drawBalloonLayer(canvas, balloon, new Rect(sourceLeft, sourceTop,
                    sourceLeft + 16, sourceTop + 16), destBounds, false);
        }
    }

    private static void drawBalloonLayer(Canvas canvas, Bitmap balloon, Rect source, Rect destination,
                                         boolean mirror) {
        if (!mirror) {
            canvas.drawBitmap(balloon, source, destination, PIXEL_PAINT);
            return;
        }
        canvas.save();
        // Mirroring flips around the destination's centre so the layer stays in the same place.
        canvas.scale(-1F, 1F, destination.centerX(), destination.centerY());
        canvas.drawBitmap(balloon, source, destination, PIXEL_PAINT);
        canvas.restore();
    }

    private static void drawSceneLightEffect(Canvas canvas, String sceneLightEffect) {
        // Lights off in daytime dims the whole display with half-alpha black and stops there.
        if ("day-lights-off".equals(sceneLightEffect)) {
            Paint dim = new Paint();
            dim.setColor(Color.argb(128, 0, 0, 0));
            canvas.drawRect(0, 0, DISPLAY_SIZE, DISPLAY_SIZE, dim);
            return;
        }
        // Any value other than the two known effects leaves the scene unchanged.
        if (!"night-lights-on".equals(sceneLightEffect)) {
            return;
        }

        Paint glow = new Paint();
        // SCREEN blending only lightens, so both glow passes brighten the scene without darkening
        // any pixel.
        glow.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SCREEN));
        glow.setColor(Color.argb(31, 255, 210, 128));
        canvas.drawRect(0, 0, DISPLAY_SIZE, DISPLAY_SIZE, glow);

        // The radial glow is centred horizontally near the top (x 48, y about 11.5) with a radius
        // of about 88 px, fading from a bright warm centre to a faint edge.
        float centerX = DISPLAY_SIZE / 2F;
        float centerY = DISPLAY_SIZE * 0.12F;
        float radius = DISPLAY_SIZE * 0.92F;
        glow.setShader(new RadialGradient(centerX, centerY, radius,
                new int[] {
                    Color.argb(184, 255, 246, 204),
                    Color.argb(107, 255, 219, 145),
                    Color.argb(10, 255, 188, 88)
                },
                new float[] {0F, 0.45F, 1F},
                Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, DISPLAY_SIZE, DISPLAY_SIZE, glow);
    }

    private static void drawIcons(Context context, Canvas canvas, Bitmap display,
                                  boolean callPending,
                                  int selectedIndex) throws IOException {
        // The icon set is chosen once from the average luminance of the top and bottom bands of
        // the already-lit display; a dark scene (0.179 or less) gets the light icons.
        String iconSet = averageRelativeLuminance(display) <= 0.179F ? "light" : "dark";
        // Icons land at x 9, 39 and 69 across, with the top row at y 0 and the bottom row at y 78
        // (96 - 18).
        int xInset = Math.floorDiv(6, 2);
        for (int index = 0; index < ICON_NAMES.length; index++) {
            Bitmap icon = index == 2
                    ? drawOpenGameIcon(iconSet)
                    : decodeAsset(context, "widget/icon_" + ICON_NAMES[index] + "_" + iconSet + ".png");
            int column = index % 3;
            int row = index / 3;
            int x = xInset + column * 30 + Math.floorDiv(12, 2);
            int y = row == 0 ? 0 : DISPLAY_SIZE - 18;
            Paint iconPaint = new Paint(PIXEL_PAINT);
            // Unselected icons are drawn at alpha 88; the selected icon, and the open-game icon
            // while a call is pending, are fully opaque.
            iconPaint.setAlpha(index == selectedIndex || (index == 2 && callPending) ? 255 : 88);
            canvas.drawBitmap(icon, x, y, iconPaint);
            if (index == 2 && callPending) {
                drawCallBadge(canvas, x, y);
            }
        }
    }

    private static Bitmap drawOpenGameIcon(String iconSet) {
        // Builds an 18x18 icon in white for the light set and black for the dark set: a 2 px
        // square outline plus four filled bars toward the top-right corner.
        Bitmap icon = Bitmap.createBitmap(18, 18, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(icon);
        Paint stroke = new Paint(PIXEL_PAINT);
        stroke.setStyle(Paint.Style.STROKE);
        stroke.setStrokeWidth(2);
        stroke.setColor("light".equals(iconSet) ? Color.WHITE : Color.BLACK);
        canvas.drawRect(3, 4, 13, 14, stroke);
        stroke.setStyle(Paint.Style.FILL);
        canvas.drawRect(9, 2, 16, 4, stroke);
        canvas.drawRect(14, 2, 16, 9, stroke);
        canvas.drawRect(11, 5, 14, 7, stroke);
        canvas.drawRect(9, 7, 12, 9, stroke);
        return icon;
    }

    private static void drawCallBadge(Canvas canvas, int iconLeft, int iconTop) {
        Paint paint = new Paint(PIXEL_PAINT);
        paint.setColor(Color.rgb(220, 32, 32));
        // A red 6x8 block covers the icon's top-right corner, with a pale 2x4 bar and a 2x2 dot
        // below it drawn inside.
        canvas.drawRect(iconLeft + 12, iconTop, iconLeft + 18, iconTop + 8, paint);
        paint.setColor(Color.rgb(255, 245, 160));
        canvas.drawRect(iconLeft + 14, iconTop + 1, iconLeft + 16, iconTop + 5, paint);
        canvas.drawRect(iconLeft + 14, iconTop + 6, iconLeft + 16, iconTop + 8, paint);
    }

    private static void drawNativeScreen(Context context, Canvas canvas, Bitmap sprite,
                                         SpriteFormat format, int spriteDrawSize,
                                         WidgetSnapshot snapshot, WidgetUiState uiState) throws IOException {
        // The home screen adds no panels to the base.
        if (uiState.screen == WidgetUiState.Screen.HOME) {
            return;
        }

        // The font sheet is decoded on every non-home render.
        WidgetBitmapFont font = new WidgetBitmapFont(decodeAsset(context, "widget/TinyFont.png"));
        if (uiState.screen == WidgetUiState.Screen.STATUS) {
            drawStatusScreen(context, canvas, font, sprite, format, spriteDrawSize, snapshot,
                    uiState.statusPage, uiState.fieldGuidePage, uiState.vitalsPage,
                    uiState.evolutionPage);
        } else if (uiState.screen == WidgetUiState.Screen.FOOD) {
            drawFoodScreen(context, canvas, font);
        } else {
            // Any screen other than STATUS and FOOD shows a notice panel titled SYNC while busy
            // and NOTICE otherwise, with the message defaulting to DONE.
            drawTitledPanel(canvas, font, 2, 24, 92, 48, uiState.busy ? "SYNC" : "NOTICE");
            String message = uiState.message.isBlank() ? "DONE" : uiState.message;
            drawWrappedCenteredText(canvas, font, message, 47, THEME_TEXT);
        }
    }

    private static void drawStatusScreen(Context context, Canvas canvas, WidgetBitmapFont font,
                                         Bitmap sprite, SpriteFormat format, int spriteDrawSize,
                                         WidgetSnapshot snapshot,
                                         int statusPage, int fieldGuidePage, int vitalsPage,
                                         int evolutionPage) throws IOException {
        // An outer panel with title and close button is drawn first, then the 88x57 content panel
        // at y 33 that each page draws into.
        drawPixelRoundedRect(canvas, 2, 4, 92, 88, 2, THEME_BG);
        strokePixelRoundedRect(canvas, 2, 4, 92, 88, 2, THEME_BORDER);
        font.drawText(canvas, "STATUS", 7, 8, THEME_TEXT);
        drawPixelCloseButton(canvas, 80, 6);

        drawPixelRoundedRect(canvas, 4, 33, 88, 57, 2, THEME_BG);
        strokePixelRoundedRect(canvas, 4, 33, 88, 57, 2, THEME_BORDER);

        // The highlighted tab and the page drawn wrap statusPage into the range 0 to 3.
        int selectedStatusPage = Math.floorMod(statusPage, STATUS_TAB_ASSETS.length);
        for (int index = 0; index < STATUS_TAB_ASSETS.length; index++) {
            // Tabs are 20 px wide at x 6, 27, 48 and 69. The selected tab starts higher and is
            // taller (y 17, height 17, against y 19, height 14), so its bottom reaches the content
            // panel.
            int tabX = 4 + index * 21 + 2;
            int tabY = index == selectedStatusPage ? 17 : 19;
            int tabHeight = index == selectedStatusPage ? 17 : 14;
            drawPixelRoundedRect(canvas, tabX, tabY, 20, tabHeight, 2, index == selectedStatusPage
                    ? THEME_BG
                    : Color.argb(209, 226, 233, 231));
            strokePixelRoundedRect(canvas, tabX, tabY, 20, tabHeight, 2, THEME_BORDER);
            if (index == selectedStatusPage) {
                Paint erase = new Paint(PIXEL_PAINT);
                erase.setColor(THEME_BG);
                // Erasing row 33 inside the selected tab removes both the tab's bottom border and
                // the panel's top border there, so the tab opens into the panel.
                canvas.drawRect(tabX + 1, 33, tabX + 19, 34, erase);
            }
            Bitmap tabIcon = decodeAsset(context, "widget/" + STATUS_TAB_ASSETS[index]);
            canvas.drawBitmap(tabIcon, new Rect(0, 0, tabIcon.getWidth(), tabIcon.getHeight()),
                    new Rect(tabX + 2, tabY, tabX + 18, tabY + 16), PIXEL_PAINT);
        }

        if (selectedStatusPage == 0) {
            drawStatusProfile(canvas, font, sprite, format, spriteDrawSize, snapshot, 4, 33, 88);
        } else if (selectedStatusPage == 1) {
            drawVitalsPage(context, canvas, font, snapshot, vitalsPage);
        } else if (selectedStatusPage == 2) {
            drawEvolutionPage(context, canvas, font, sprite, snapshot, evolutionPage);
        } else {
            drawFieldGuidePage(context, canvas, font, sprite, snapshot, fieldGuidePage);
        }
    }

    private static void drawVitalsPage(Context context, Canvas canvas, WidgetBitmapFont font,
                                       WidgetSnapshot snapshot, int vitalsPage) throws IOException {
        // Snapshot rows are used when present; otherwise five default rows are built from the
        // snapshot's numbers.
        List<WidgetSnapshot.VitalRow> rows = snapshot.vitalRows.isEmpty()
                ? fallbackVitalRows(snapshot)
                : snapshot.vitalRows;
        // Content height is 27 px of care header plus each row's height, and the same
        // vitalRowHeight values are used when laying the rows out, so scrolling matches the
        // drawing.
        int contentHeight = 27;
        for (WidgetSnapshot.VitalRow row : rows) {
            contentHeight += vitalRowHeight(row);
        }
        int viewportTop = 35;
        int viewportHeight = 54;
        int maxScroll = Math.max(0, contentHeight - viewportHeight);
        // Pages scroll in 42 px steps with one extra page for the top. Example: five default rows
        // give 27 + 105 = 132, so maxScroll is 78, pageCount is ceil(78 / 42) + 1 = 3, and page 2
        // scrolls min(78, 84) = 78.
        int pageCount = Math.max(1, (int) Math.ceil(maxScroll / 42D) + 1);
        int offset = Math.min(maxScroll, Math.floorMod(vitalsPage, pageCount) * 42);
        drawVitalsScrollbar(canvas, 87, viewportTop, 3, viewportHeight, offset, maxScroll, contentHeight);
        canvas.save();
        // Everything below is shifted up by the offset and clipped to x 6 to 86 and y 35 to 89, so
        // rows scrolled out of view are cut off.
        canvas.clipRect(6, viewportTop, 86, viewportTop + viewportHeight);

        int y = 38 - offset;
        font.drawText(canvas, "CARE", 9, y, THEME_TEXT);

        Paint frame = new Paint(PIXEL_PAINT);
        frame.setColor(THEME_BORDER);
        // The care dial is a 78 px bordered bar filled with a red-to-yellow-to-green gradient.
        canvas.drawRect(8, 48 - offset, 86, 54 - offset, frame);
        Paint dial = new Paint(PIXEL_PAINT);
        dial.setShader(new LinearGradient(9, 49 - offset, 85, 49 - offset,
                new int[] {THEME_DANGER, Color.rgb(255, 255, 68), THEME_SUCCESS},
                new float[] {0F, 0.5F, 1F}, Shader.TileMode.CLAMP));
        canvas.drawRect(9, 49 - offset, 85, 53 - offset, dial);

        Paint tick = new Paint(PIXEL_PAINT);
        tick.setColor(Color.argb(77, 0, 0, 0));
        for (int index = 1; index <= 3; index++) {
            // Ticks divide the 76 px gradient into quarters at offsets 19, 38 and 57.
            int tickX = Math.floorDiv(76 * index, 4);
            canvas.drawRect(9 + tickX, 49 - offset, 9 + tickX + 1, 53 - offset, tick);
        }
        // The marker maps careScore 0 to 100 onto 0 to 76 px; a score of 50 gives 38.
        int markerX = Math.floorDiv(76 * snapshot.careScore, 100);
        Paint marker = new Paint(PIXEL_PAINT);
        marker.setColor(THEME_TEXT);
        canvas.drawRect(8 + markerX, 47 - offset, 11 + markerX, 55 - offset, marker);
        marker.setColor(THEME_BG);
        canvas.drawRect(9 + markerX, 48 - offset, 9 + markerX + 1, 54 - offset, marker);

        Bitmap full = decodeAsset(context, "widget/full.png");
        Bitmap empty = decodeAsset(context, "widget/empty.png");
        // Rows begin at y 59, just below the dial.
        int contentY = 59 - offset;
        for (WidgetSnapshot.VitalRow row : rows) {
            // Unrecognised row kinds draw nothing, and vitalRowHeight gives them zero height.
            if ("separator".equals(row.kind())) {
                Paint rule = new Paint(PIXEL_PAINT);
                rule.setColor(THEME_BORDER);
                canvas.drawRect(7, contentY + 2, 86, contentY + 3, rule);
            } else if ("metric".equals(row.kind())) {
                drawFittedText(canvas, font, row.label(), 7, contentY, 78, THEME_TEXT_DIM);
                drawFittedText(canvas, font, row.value(), 7, contentY + 10, 78, THEME_TEXT);
            } else if ("inline".equals(row.kind())) {
                drawFittedText(canvas, font, row.label() + " " + row.value(), 9, contentY, 75, THEME_TEXT_DIM);
            } else if ("heart".equals(row.kind())) {
                drawFittedText(canvas, font, row.label(), 9, contentY, 75, THEME_TEXT);
                // Heart rows show the value as four counters, with the text value clamped to 0 to
                // 4.
                drawVitalCounters(canvas, full, empty, parseCounter(row.value()), 9, contentY + 10);
            } else if ("value".equals(row.kind())) {
                drawFittedText(canvas, font, row.label(), 9, contentY, 75, THEME_TEXT);
                drawFittedText(canvas, font, row.value(), 9, contentY + 10, 75, THEME_TEXT_DIM);
            }
            contentY += vitalRowHeight(row);
        }
        canvas.restore();
    }

    private static List<WidgetSnapshot.VitalRow> fallbackVitalRows(WidgetSnapshot snapshot) {
        List<WidgetSnapshot.VitalRow> rows = new ArrayList<>();
        rows.add(vitalRow("heart", "Hunger:", snapshot.hunger));
        rows.add(vitalRow("heart", "Strength:", snapshot.strength));
        rows.add(vitalRow("heart", "Effort:", snapshot.effort));
        rows.add(vitalRow("heart", "Condition:", snapshot.conditionHearts));
        // Energy is shown as text, "energy/maxEnergy", instead of counters.
        rows.add(new WidgetSnapshot.VitalRow(
                "value", "Energy:", snapshot.energy + "/" + snapshot.maxEnergy, "", false));
        return rows;
    }

    private static WidgetSnapshot.VitalRow vitalRow(String kind, String label, int value) {
        return new WidgetSnapshot.VitalRow(kind, label, String.valueOf(value), "", false);
    }

    private static int vitalRowHeight(WidgetSnapshot.VitalRow row) {
        // Heights must match the spacing used when drawing each kind; unknown kinds take no space.
        if ("separator".equals(row.kind())) {
            return 8;
        }
        if ("metric".equals(row.kind())) {
            return 20;
        }
        if ("inline".equals(row.kind())) {
            return 15;
        }
        if ("heart".equals(row.kind()) || "value".equals(row.kind())) {
            return 21;
        }
        return 0;
    }

    private static int parseCounter(String value) {
        try {
            // Values are clamped to 0 to 4, and text that is not a number gives 0.
            return Math.max(0, Math.min(4, Integer.parseInt(value)));
        } catch (NumberFormatException exception) {
            return 0;
        }
    }

    private static void drawVitalCounters(Canvas canvas, Bitmap full, Bitmap empty, int filled,
                                          int left, int top) {
        // Four 8 px icons are drawn 9 px apart, the first `filled` ones full and the rest empty.
        for (int index = 0; index < 4; index++) {
            Bitmap icon = index < filled ? full : empty;
            canvas.drawBitmap(icon, new Rect(0, 0, icon.getWidth(), icon.getHeight()),
                    new Rect(left + index * 9, top, left + index * 9 + 8, top + 8), PIXEL_PAINT);
        }
    }

    private static void drawVitalsScrollbar(Canvas canvas, int left, int top, int width, int height,
                                            int scroll, int maxScroll, int contentHeight) {
        Paint track = new Paint(PIXEL_PAINT);
        track.setColor(Color.rgb(238, 240, 242));
        // The track is always drawn; the thumb appears only when the content can scroll.
        canvas.drawRect(left, top, left + width, top + height, track);
        if (maxScroll <= 0) {
            return;
        }
        // The thumb height is the viewport's share of the content, at least 8 px. With height 54
        // and content 132 it is floor(2916 / 132) = 22, and scrolling 78 of 78 moves it down 32
        // px, so its bottom meets the track's bottom.
        int thumbHeight = Math.max(8, Math.floorDiv(height * height, contentHeight));
        int thumbOffset = Math.round((float) (Math.max(0, height - thumbHeight) * scroll) / maxScroll);
        Paint thumb = new Paint(PIXEL_PAINT);
        thumb.setColor(THEME_TEXT_DIM);
        canvas.drawRect(left, top + thumbOffset, left + width, top + thumbOffset + thumbHeight, thumb);
    }

    private static void drawFittedText(Canvas canvas, WidgetBitmapFont font, String text, int x,
                                       int y, int maxWidth, int color) {
        // Null text becomes empty, then trailing characters are dropped until the font width fits;
        // no ellipsis is added.
        String fitted = (text == null ? "" : text);
        while (!fitted.isEmpty() && font.textWidth(fitted) > maxWidth) {
            fitted = fitted.substring(0, fitted.length() - 1);
        }
        font.drawText(canvas, fitted, x, y, color);
    }

    private static void drawEvolutionPage(Context context, Canvas canvas, WidgetBitmapFont font,
                                          Bitmap sprite, WidgetSnapshot snapshot,
                                          int evolutionPage) throws IOException {
        int viewportTop = 36;
        int viewportHeight = 53;
        int cardX = 6;
        int cardWidth = 80;
        List<EvolutionCard> cards = new ArrayList<>();
        int contentHeight = 12;
        for (WidgetSnapshot.EvolutionCandidate candidate : snapshot.evolution.candidates()) {
            List<EvolutionDisplayLine> lines = evolutionDisplayLines(
                    font, candidate, cardWidth - 3);
            // Card height is 36 px of header plus 8 px per requirement line, never below 44.
            int height = Math.max(44, 36 + lines.size() * 8);
            cards.add(new EvolutionCard(candidate, lines, height));
            // Content height starts at 12 px for the time label and adds each card plus a 2 px
            // gap. One card with two lines is 52 px, so 66 in total, maxScroll 13 and two pages;
            // page 1 scrolls min(13, 42) = 13.
            contentHeight += height + 2;
        }
        // Without candidates, 16 px is reserved for the final-stage message.
        if (cards.isEmpty()) {
            contentHeight += 16;
        }
        int maxScroll = Math.max(0, contentHeight - viewportHeight);
        int pageCount = Math.max(1, (int) Math.ceil(maxScroll / 42D) + 1);
        int scroll = Math.min(maxScroll, Math.floorMod(evolutionPage, pageCount) * 42);
        drawVitalsScrollbar(canvas, 87, viewportTop, 3, viewportHeight, scroll, maxScroll, contentHeight);
        canvas.save();
        canvas.clipRect(6, viewportTop, 86, viewportTop + viewportHeight);

        // A blank time label shows placeholder text; otherwise it is prefixed with "IN ".
        String timeLabel = snapshot.evolution.timeLabel().isBlank() ? "TIME --:--"
                : "IN " + snapshot.evolution.timeLabel();
        drawCenteredTextInWidth(canvas, font, timeLabel, cardX, 37 - scroll, cardWidth, THEME_TEXT);

        int y = 49 - scroll;
        if (cards.isEmpty()) {
            drawCenteredTextInWidth(canvas, font, "STAGE FINAL", cardX, 54 - scroll, cardWidth,
                    THEME_TEXT_DIM);
            canvas.restore();
            return;
        }
        for (int index = 0; index < cards.size(); index++) {
            EvolutionCard card = cards.get(index);
            // Cards wholly outside the viewport are skipped, so their sprites are never loaded.
            if (y + card.height() >= viewportTop && y <= viewportTop + viewportHeight) {
                drawEvolutionCandidateCard(context, canvas, font, sprite, snapshot,
                        card, cardX, y, cardWidth, index);
            }
            y += card.height() + 2;
        }
        canvas.restore();
    }

    private static void drawEvolutionCandidateCard(Context context, Canvas canvas, WidgetBitmapFont font,
                                                   Bitmap sprite, WidgetSnapshot snapshot,
                                                   EvolutionCard card, int cardX, int y, int cardWidth,
                                                   int index) throws IOException {
        WidgetSnapshot.EvolutionCandidate candidate = card.candidate();
        // A met candidate gets a green card; the first candidate, when unmet and unlocked, gets an
        // amber highlight; all others get a plain white card with the normal border.
        int fill = candidate.met()
                ? Color.argb(41, 39, 174, 96)
                : index == 0 && !candidate.locked()
                        ? Color.argb(38, 255, 209, 102)
                        : Color.argb(148, 255, 255, 255);
        int stroke = candidate.met()
                ? THEME_SUCCESS
                : index == 0 && !candidate.locked() ? Color.rgb(255, 209, 102) : THEME_BORDER;
        drawPixelRoundedRect(canvas, cardX, y, cardWidth, card.height(), 2, fill);
        strokePixelRoundedRect(canvas, cardX, y, cardWidth, card.height(), 2, stroke);

        // The card lays out a 16 px sprite at (x + 2, y + 7), the name at y + 3, the percent at y
        // + 13, a 4 px progress bar at y + 24, a divider at y + 31, and requirement lines from y +
        // 34 every 8 px, matching the height set in drawEvolutionPage.
        drawEvolutionCandidateSprite(context, canvas, sprite, snapshot, candidate,
                cardX + 2, y + 7, FIELD_GUIDE_SPRITE_SIZE);

        // Text starts 20 px in, right of the sprite tile, and gets 80 - 21 = 59 px of width.
        int textX = cardX + FIELD_GUIDE_TILE_SIZE + 2;
        int textWidth = cardWidth - (FIELD_GUIDE_TILE_SIZE + 3);
        drawFittedText(canvas, font, candidate.name(), textX, y + 3, textWidth, THEME_TEXT);
        drawFittedText(canvas, font, candidate.percent() + "%", textX, y + 13, textWidth,
                candidate.met() ? THEME_SUCCESS : THEME_TEXT_DIM);
        drawEvolutionProgressBar(canvas, textX, y + 24, textWidth, 4, candidate.percent(),
                candidate.met() ? THEME_SUCCESS : Color.rgb(255, 209, 102));

        Paint divider = new Paint(PIXEL_PAINT);
        divider.setColor(THEME_BORDER);
        canvas.drawRect(cardX + 1, y + 31, cardX + cardWidth - 1, y + 32, divider);

        int rowY = y + 34;
        for (EvolutionDisplayLine requirement : card.lines()) {
            drawEvolutionRequirementLine(canvas, font, requirement, cardX + 2, rowY, cardWidth - 3);
            rowY += 8;
        }
    }

    private static void drawEvolutionCandidateSprite(Context context, Canvas canvas, Bitmap sprite,
                                                    WidgetSnapshot snapshot,
                                                    WidgetSnapshot.EvolutionCandidate candidate,
                                                    int x, int y, int size) throws IOException {
        // Locked candidates, and those with no asset, show the lock image.
        if (candidate.locked() || candidate.asset().isBlank()) {
            Bitmap lock = decodeAsset(context, "widget/lock.png");
            canvas.drawBitmap(lock, new Rect(0, 0, lock.getWidth(), lock.getHeight()),
                    new Rect(x, y, x + size, y + size), PIXEL_PAINT);
            return;
        }

        // Finds the roster guide entry with the same asset so the guide's stored image can be
        // reused for the candidate.
        WidgetSnapshot.FieldGuideEntry entry = null;
        for (WidgetSnapshot.FieldGuideEntry guideEntry : snapshot.fieldGuideEntries) {
            if (guideEntry.asset().equals(candidate.asset())) {
                entry = guideEntry;
                break;
            }
        }
        // The pet's own sprite is reused when the candidate is the current asset; otherwise the
        // guide entry's image is loaded, and the lock is shown when neither is available.
        Bitmap candidateSprite = candidate.asset().equals(snapshot.asset)
                ? sprite
                : entry == null ? null : loadFieldGuideSprite(context, snapshot, entry, sprite);
        if (candidateSprite == null) {
            Bitmap lock = decodeAsset(context, "widget/lock.png");
            canvas.drawBitmap(lock, new Rect(0, 0, lock.getWidth(), lock.getHeight()),
                    new Rect(x, y, x + size, y + size), PIXEL_PAINT);
            return;
        }
        SpriteFormat format = SpriteFormat.detect(candidate.format(),
                candidateSprite.getWidth(), candidateSprite.getHeight());
        // Only the first clip of the candidate's sheet is shown, fitted into the square.
        SpriteFormat.Clip clip = clampClipToBitmap(format.clip(0), candidateSprite);
        Rect source = new Rect(clip.x(), clip.y(), clip.x() + clip.width(), clip.y() + clip.height());
        Rect destination = containSpriteRect(clip, new Rect(x, y, x + size, y + size));
        canvas.drawBitmap(candidateSprite, source, destination, PIXEL_PAINT);
    }

    private static void drawEvolutionProgressBar(Canvas canvas, int x, int y, int width, int height,
                                                 int percent, int color) {
        Paint track = new Paint(PIXEL_PAINT);
        track.setColor(Color.argb(41, 35, 38, 41));
        canvas.drawRect(x, y, x + width, y + height, track);
        // Percent is clamped to 0 to 100 before scaling, so 50% of a 59 px bar fills floor(2950 /
        // 100) = 29 px; at zero only the track shows.
        int filled = Math.floorDiv(Math.max(0, Math.min(100, percent)) * width, 100);
        filled = Math.max(0, Math.min(width, filled));
        if (filled <= 0) {
            return;
        }
        Paint value = new Paint(PIXEL_PAINT);
        value.setColor(color);
        canvas.drawRect(x, y, x + filled, y + height, value);
    }

    private static List<EvolutionDisplayLine> evolutionDisplayLines(
            WidgetBitmapFont font, WidgetSnapshot.EvolutionCandidate candidate, int maxWidth) {
        List<EvolutionDisplayLine> lines = new ArrayList<>();
        for (WidgetSnapshot.EvolutionRequirement requirement : candidate.requirements()) {
            // Option requirements stay on one line and are cut to width when drawn, rather than
            // wrapped.
            if ("option".equals(requirement.kind())) {
                lines.add(new EvolutionDisplayLine(
                        requirement.text(), requirement.summary(), requirement.kind(),
                        requirement.met(), false, requirement.indent(), false));
                continue;
            }
            // Wrap width subtracts the indent and 3 px for a check mark, but never goes below 10.
            int markerWidth = requirement.marker() ? 3 : 0;
            int wrapWidth = maxWidth - requirement.indent() - markerWidth;
            List<String> wrapped = wrapBitmapText(font, requirement.text(), Math.max(10, wrapWidth));
            for (int index = 0; index < wrapped.size(); index++) {
                lines.add(new EvolutionDisplayLine(
                        wrapped.get(index), requirement.summary(), requirement.kind(),
                        requirement.met(), requirement.marker(), requirement.indent(), index > 0));
            }
        }
        if (lines.isEmpty()) {
            // A candidate with no requirements shows a single met, marked "Automatic" line.
            lines.add(new EvolutionDisplayLine("Automatic", "", "requirement", true, true, 0, false));
        }
        return lines;
    }

    private static List<String> wrapBitmapText(WidgetBitmapFont font, String text, int maxWidth) {
        // Runs of whitespace collapse to single spaces; empty text, or text that already fits,
        // comes back as one line.
        String source = (text == null ? "" : text).replaceAll("\\s+", " ").trim();
        if (source.isEmpty() || font.textWidth(source) <= maxWidth) {
            return List.of(source);
        }
        List<String> lines = new ArrayList<>();
        String line = "";
        // Greedy word wrap: words join the current line while it fits, and the line is pushed when
        // the next word would overflow.
        for (String word : source.split(" ")) {
            String candidate = line.isEmpty() ? word : line + " " + word;
            if (font.textWidth(candidate) <= maxWidth) {
                line = candidate;
                continue;
            }
            if (!line.isEmpty()) {
                lines.add(line);
            }
            // A word wider than the limit is split into the longest prefix that fits; keeping at
            // least one character per piece ensures progress even if a single character is too
            // wide.
            while (!word.isEmpty() && font.textWidth(word) > maxWidth) {
                int length = word.length();
                while (length > 1 && font.textWidth(word.substring(0, length)) > maxWidth) {
                    length--;
                }
                lines.add(word.substring(0, length));
                word = word.substring(length);
            }
            // The remainder of a split word starts the next line.
            line = word;
        }
        if (!line.isEmpty()) {
            lines.add(line);
        }
        return lines;
    }

    private static void drawEvolutionRequirementLine(Canvas canvas, WidgetBitmapFont font,
                                                     EvolutionDisplayLine requirement,
                                                     int x, int y, int maxWidth) {
        // Group headings are drawn in the accent colour with no marker.
        if ("group".equals(requirement.kind())) {
            drawFittedText(canvas, font, requirement.text(), x, y, maxWidth, THEME_ACCENT);
            return;
        }

        if ("option".equals(requirement.kind())) {
            // Option lines get a tinted band, green when met and amber otherwise, with the summary
            // right-aligned and the text cut to the space left of it (at least 8 px).
            Paint fill = new Paint(PIXEL_PAINT);
            fill.setColor(requirement.met()
                    ? Color.argb(36, 39, 174, 96)
                    : Color.argb(31, 216, 148, 22));
            canvas.drawRect(x, y - 1, x + maxWidth, y + 7, fill);
            int summaryWidth = font.textWidth(requirement.summary());
            int textWidth = Math.max(8, maxWidth - summaryWidth - 4);
            drawFittedText(canvas, font, requirement.text(), x + 2, y, textWidth, THEME_TEXT);
            font.drawText(canvas, requirement.summary(), x + maxWidth - summaryWidth - 1, y,
                    requirement.met() ? THEME_SUCCESS : THEME_TEXT_DIM);
            return;
        }

        int indentedX = x + requirement.indent();
        // The check mark is a five-pixel chevron 3 px wide, drawn only on a requirement's first
        // line; continuation lines still shift 3 px so their text aligns with it.
        if (requirement.marker() && !requirement.continuation()) {
            Paint check = new Paint(PIXEL_PAINT);
            check.setColor(requirement.met() ? THEME_SUCCESS : Color.rgb(216, 148, 22));
            canvas.drawRect(indentedX, y + 1, indentedX + 1, y + 2, check);
            canvas.drawRect(indentedX + 1, y + 2, indentedX + 2, y + 3, check);
            canvas.drawRect(indentedX + 2, y + 3, indentedX + 3, y + 4, check);
            canvas.drawRect(indentedX + 1, y + 4, indentedX + 2, y + 5, check);
            canvas.drawRect(indentedX, y + 5, indentedX + 1, y + 6, check);
            indentedX += 3;
        } else if (requirement.marker()) {
            indentedX += 3;
        }
        // Text is cut to the space left after the indent and marker, never below 8 px.
        int textWidth = Math.max(8, x + maxWidth - indentedX);
        drawFittedText(canvas, font, requirement.text(), indentedX, y, textWidth,
                requirement.met() ? THEME_SUCCESS : THEME_TEXT);
    }

    private static void drawCenteredTextInWidth(Canvas canvas, WidgetBitmapFont font, String text, int x, int y,
                                                int width, int color) {
        String trimmed = (text == null ? "" : text);
        // Text is trimmed from the end until it fits the width, then centred within it.
        while (!trimmed.isEmpty() && font.textWidth(trimmed) > width) {
            trimmed = trimmed.substring(0, trimmed.length() - 1);
        }
        int printedWidth = font.textWidth(trimmed);
        int textX = x + Math.max(0, Math.floorDiv(width - printedWidth, 2));
        font.drawText(canvas, trimmed, textX, y, color);
    }

    private static void drawFieldGuidePage(Context context, Canvas canvas, WidgetBitmapFont font,
                                           Bitmap currentSprite, WidgetSnapshot snapshot,
                                           int fieldGuidePage) {
        List<WidgetSnapshot.FieldGuideEntry> entries = snapshot.fieldGuideEntries;
        int total = entries.size();
        // Counts unlocked entries for the "unlocked/total" header.
        int unlocked = 0;
        for (WidgetSnapshot.FieldGuideEntry entry : entries) {
            if (entry.unlocked()) {
                unlocked++;
            }
        }
        font.drawText(canvas, "ROSTER GUIDE", 7, 36, THEME_TEXT);
        font.drawText(canvas, unlocked + "/" + total, 7, 43, THEME_TEXT_DIM);

        if (entries.isEmpty()) {
            drawCenteredText(canvas, font, "NO ROSTER DATA", 57, THEME_TEXT_DIM);
            return;
        }

        // Eight entries fit per page. With 19 entries there are 3 pages; a fieldGuidePage of 4
        // wraps to page 1 and shows entries 8 to 15, and page 2 shows 16 to 18.
        int pageCount = Math.max(1, (int) Math.ceil(total / 8D));
        int activePage = Math.floorMod(fieldGuidePage, pageCount);
        // The page counter appears, right-aligned to x 89, only when there is more than one page.
        String pageText = pageCount > 1 ? (activePage + 1) + "/" + pageCount : "";
        if (!pageText.isEmpty()) {
            font.drawText(canvas, pageText, 89 - font.textWidth(pageText), 43, THEME_TEXT_DIM);
        }
        int first = activePage * 8;
        int last = Math.min(total, first + 8);
        for (int absoluteIndex = first; absoluteIndex < last; absoluteIndex++) {
            int localIndex = absoluteIndex - first;
            WidgetSnapshot.FieldGuideEntry entry = entries.get(absoluteIndex);
            Rect tile = fieldGuideTileRect(localIndex);
            int tileX = tile.left;
            int tileY = tile.top;
            // Owned entries get a green tile and border; each tile background is drawn 1 px
            // outside the 18 px tile rectangle, making it 20 px square.
            int tileFill = entry.owned() ? Color.rgb(220, 244, 229) : Color.rgb(238, 240, 242);
            drawPixelRoundedRect(canvas, tileX - 1, tileY - 1, 20, 20, 1, tileFill);
            strokePixelRoundedRect(canvas, tileX - 1, tileY - 1, 20, 20, 1,
                    entry.owned() ? THEME_SUCCESS : THEME_BORDER);

            Bitmap sprite = loadFieldGuideSprite(context, snapshot, entry, currentSprite);
            // Entries whose image cannot be loaded show a "?" in the tile.
            if (sprite == null) {
                drawCenteredTextInWidth(canvas, font, "?", tileX, tileY + 5, FIELD_GUIDE_TILE_SIZE,
                        THEME_TEXT_DIM);
                continue;
            }
            SpriteFormat format = SpriteFormat.detect(entry.format(), sprite.getWidth(), sprite.getHeight());
            SpriteFormat.Clip clip = clampClipToBitmap(format.clip(0), sprite);
            Rect source = new Rect(clip.x(), clip.y(), clip.x() + clip.width(), clip.y() + clip.height());
            Rect destination = containSpriteRect(clip, fieldGuideSpriteRect(localIndex));
            Paint spritePaint = new Paint(PIXEL_PAINT);
            if (!entry.unlocked()) {
                // SRC_IN replaces every visible pixel with dark grey while keeping the sprite's
                // alpha, so locked entries show as silhouettes.
                spritePaint.setColorFilter(new PorterDuffColorFilter(Color.rgb(56, 63, 68), PorterDuff.Mode.SRC_IN));
            }
            canvas.drawBitmap(sprite, source, destination, spritePaint);
        }
    }

    static Rect fieldGuideTileRect(int localIndex) {
        // Indices outside 0 to 7 are rejected because a page holds only eight tiles, in four
        // columns and two rows.
        if (localIndex < 0 || localIndex >= 8) {
            throw new IllegalArgumentException("Roster Guide tile index must be between 0 and 7");
        }
        int column = localIndex % 4;
        int row = localIndex / 4;
        int tileX = FIELD_GUIDE_TILE_X + column * FIELD_GUIDE_TILE_X_STRIDE;
        int tileY = FIELD_GUIDE_TILE_Y + row * FIELD_GUIDE_TILE_Y_STRIDE;
        return new Rect(tileX, tileY, tileX + FIELD_GUIDE_TILE_SIZE, tileY + FIELD_GUIDE_TILE_SIZE);
    }

    static Rect fieldGuideSpriteRect(int localIndex) {
        Rect tile = fieldGuideTileRect(localIndex);
        // The 16 px sprite is inset (18 - 16) / 2 = 1 px inside its tile.
        int offsetX = Math.floorDiv(tile.width() - FIELD_GUIDE_SPRITE_SIZE, 2);
        int offsetY = Math.floorDiv(tile.height() - FIELD_GUIDE_SPRITE_SIZE, 2);
        return new Rect(tile.left + offsetX, tile.top + offsetY,
                tile.left + offsetX + FIELD_GUIDE_SPRITE_SIZE,
                tile.top + offsetY + FIELD_GUIDE_SPRITE_SIZE);
    }

    private static Bitmap loadFieldGuideSprite(Context context, WidgetSnapshot snapshot,
                                               WidgetSnapshot.FieldGuideEntry entry, Bitmap currentSprite) {
        // The current sprite is reused only when both the asset and the roster match the pet's
        // own.
        if (entry.asset().equals(snapshot.asset)
                && snapshot.fieldGuideRosterId.equals(snapshot.rosterId)) {
            return currentSprite;
        }
        try {
            // Other entries are decoded from the stored roster guide file on every call; a missing
            // file, a failed decode or any exception yields null.
            File file = WidgetAssetFetcher.storedFieldGuideAsset(
                    context, snapshot.fieldGuideRosterId, entry);
            return file == null ? null : BitmapFactory.decodeFile(file.getAbsolutePath());
        } catch (Exception exception) {
            return null;
        }
    }

    private static void drawStatusProfile(Canvas canvas, WidgetBitmapFont font, Bitmap sprite,
                                          SpriteFormat format, int spriteDrawSize,
                                          WidgetSnapshot snapshot, int panelX, int panelY,
                                          int panelWidth) {
        SpriteFormat.Clip clip = clampClipToBitmap(format.clip(0), sprite);
        // The profile sprite is between 24 and 36 px, centred horizontally just below the panel
        // top.
        int spriteSize = Math.min(36, Math.max(24, spriteDrawSize));
        int spriteX = panelX + Math.floorDiv(panelWidth - spriteSize, 2);
        int spriteY = panelY + 1;
        Rect source = new Rect(clip.x(), clip.y(), clip.x() + clip.width(), clip.y() + clip.height());
        Rect destination = containSpriteRect(
                clip, new Rect(spriteX, spriteY, spriteX + spriteSize, spriteY + spriteSize));
        canvas.drawBitmap(sprite, source, destination, PIXEL_PAINT);

        // The name (uppercased, at most 18 characters) and stage are centred 38 and 48 px below
        // the panel top.
        drawCenteredText(canvas, font, trimText(snapshot.name, 18), panelY + 38, THEME_TEXT);
        drawCenteredText(canvas, font, "STAGE " + snapshot.stage, panelY + 48, THEME_TEXT_DIM);
    }

    private static void drawFoodScreen(Context context, Canvas canvas, WidgetBitmapFont font) throws IOException {
        drawTitledPanel(canvas, font, 2, 24, 92, 48, "FEED");
        Bitmap meat = decodeAsset(context, "widget/Meat1.png");
        // The feed menu always shows MEAT as the selected option and PROTEIN as unselected.
        drawCareOption(canvas, font, meat, 4, 38, 88, 14, "MEAT", true, THEME_SUCCESS);
        Bitmap protein = decodeAsset(context, "widget/Protein1.png");
        drawCareOption(canvas, font, protein, 4, 54, 88, 14, "PROTEIN", false, Color.rgb(241, 201, 107));
    }

    private static void drawTitledPanel(Canvas canvas, WidgetBitmapFont font, int x, int y, int width,
                                       int height, String title) {
        drawPixelRoundedRect(canvas, x, y, width, height, 2, THEME_BG);
        strokePixelRoundedRect(canvas, x, y, width, height, 2, THEME_BORDER);
        font.drawText(canvas, title, x + 5, y + 4, THEME_TEXT);
        // The close button sits 14 px in from the panel's right edge.
        drawPixelCloseButton(canvas, x + width - 14, y + 2);
    }

    private static void drawCareOption(Canvas canvas, WidgetBitmapFont font, Bitmap icon, int x, int y,
                                       int width, int height, String title, boolean selected, int tint) {
        // Selected options use a light green fill and a tinted border.
        int fill = selected ? Color.rgb(234, 248, 244) : Color.WHITE;
        int stroke = selected ? tint : THEME_BORDER;
        drawPixelRoundedRect(canvas, x, y, width, height, 2, fill);
        strokePixelRoundedRect(canvas, x, y, width, height, 2, stroke);

        Rect source = new Rect(0, 0, icon.getWidth(), icon.getHeight());
        Rect destination = new Rect(x + 4, y + 3, x + 12, y + 11);
        canvas.drawBitmap(icon, source, destination, PIXEL_PAINT);
        // The title is centred vertically using the font height, and a 6x1 indicator bar at the
        // right edge shows the tint when selected.
        font.drawText(canvas, title, x + 16, y + Math.floorDiv(height - font.height(), 2),
                selected ? THEME_TEXT : THEME_TEXT_DIM);
        Paint indicator = new Paint(PIXEL_PAINT);
        indicator.setColor(selected ? tint : THEME_BORDER);
        canvas.drawRect(x + width - 10, y + Math.floorDiv(height, 2), x + width - 4,
                y + Math.floorDiv(height, 2) + 1, indicator);
    }

    private static void drawLabelValue(Canvas canvas, WidgetBitmapFont font, String label,
                                       String value, int y) {
        font.drawText(canvas, label, 8, y, THEME_TEXT);
        // Label is drawn at x 8 and the value right-aligned to x 88.
        font.drawText(canvas, value, 88 - font.textWidth(value), y, THEME_TEXT);
    }

    private static void drawCenteredText(Canvas canvas, WidgetBitmapFont font, String text, int y, int color) {
        // Text is uppercased and cut to 18 characters, then centred on the 96 px display with its
        // left edge at least at x 2.
        String trimmed = trimText(text, 18);
        int x = Math.max(2, Math.floorDiv(DISPLAY_SIZE - font.textWidth(trimmed), 2));
        font.drawText(canvas, trimmed, x, y, color);
    }

    private static void drawWrappedCenteredText(Canvas canvas, WidgetBitmapFont font, String text,
                                                int firstY, int color) {
        // The message is cut to 48 characters. If it is longer than 16, it breaks at the last
        // space at or before index 16, or at 16 when that space falls before index 4. "SYNC FAILED
        // PLEASE RETRY" splits at index 11 into "SYNC FAILED" and "PLEASE RETRY", drawn 5 px above
        // and 6 px below firstY.
        String content = trimText(text, 48);
        int maxChars = 16;
        if (content.length() <= maxChars) {
            drawCenteredText(canvas, font, content, firstY, color);
            return;
        }
        int breakIndex = content.lastIndexOf(' ', maxChars);
        if (breakIndex < 4) {
            breakIndex = maxChars;
        }
        drawCenteredText(canvas, font, content.substring(0, breakIndex), firstY - 5, color);
        // The second line is not wrapped again; drawCenteredText cuts it to 18 characters.
        drawCenteredText(canvas, font, content.substring(breakIndex).trim(), firstY + 6, color);
    }

    private static void drawPixelRoundedRect(Canvas canvas, int x, int y, int width, int height,
                                             int radius, int color) {
        Paint paint = new Paint(PIXEL_PAINT);
        paint.setColor(color);
        // Radius 2 is built from five bands that step in 2 px and 1 px at the corners; any other
        // radius gives a plain rectangle.
        if (radius == 2) {
            canvas.drawRect(x + 2, y, x + width - 2, y + 1, paint);
            canvas.drawRect(x + 1, y + 1, x + width - 1, y + 2, paint);
            canvas.drawRect(x, y + 2, x + width, y + height - 2, paint);
            canvas.drawRect(x + 1, y + height - 2, x + width - 1, y + height - 1, paint);
            canvas.drawRect(x + 2, y + height - 1, x + width - 2, y + height, paint);
        } else {
            canvas.drawRect(x, y, x + width, y + height, paint);
        }
    }

    private static void strokePixelRoundedRect(Canvas canvas, int x, int y, int width, int height,
                                               int radius, int color) {
        Paint paint = new Paint(PIXEL_PAINT);
        paint.setColor(color);
        // Radius 2 draws a 1 px outline with a single diagonal pixel at each corner; any other
        // radius gives a square outline.
        if (radius == 2) {
            canvas.drawRect(x + 2, y, x + width - 2, y + 1, paint);
            canvas.drawRect(x + 2, y + height - 1, x + width - 2, y + height, paint);
            canvas.drawRect(x, y + 2, x + 1, y + height - 2, paint);
            canvas.drawRect(x + width - 1, y + 2, x + width, y + height - 2, paint);
            canvas.drawRect(x + 1, y + 1, x + 2, y + 2, paint);
            canvas.drawRect(x + width - 2, y + 1, x + width - 1, y + 2, paint);
            canvas.drawRect(x + 1, y + height - 2, x + 2, y + height - 1, paint);
            canvas.drawRect(x + width - 2, y + height - 2, x + width - 1, y + height - 1, paint);
        } else {
            canvas.drawRect(x, y, x + width, y + 1, paint);
            canvas.drawRect(x, y + height - 1, x + width, y + height, paint);
            canvas.drawRect(x, y, x + 1, y + height, paint);
            canvas.drawRect(x + width - 1, y, x + width, y + height, paint);
        }
    }

    private static void drawPixelCloseButton(Canvas canvas, int x, int y) {
        // The 8x8 button layers a dark border, a red fill, a light top-left highlight and a darker
        // bottom-right shadow, then a white cross of two four-pixel diagonals.
        Paint border = new Paint(PIXEL_PAINT);
        border.setColor(Color.rgb(143, 38, 48));
        canvas.drawRect(x, y, x + 8, y + 8, border);
        Paint fill = new Paint(PIXEL_PAINT);
        fill.setColor(THEME_DANGER);
        canvas.drawRect(x + 1, y + 1, x + 7, y + 7, fill);
        Paint highlight = new Paint(PIXEL_PAINT);
        highlight.setColor(Color.rgb(255, 154, 160));
        canvas.drawRect(x + 1, y + 1, x + 7, y + 2, highlight);
        canvas.drawRect(x + 1, y + 1, x + 2, y + 7, highlight);
        Paint shadow = new Paint(PIXEL_PAINT);
        shadow.setColor(Color.rgb(181, 51, 63));
        canvas.drawRect(x + 6, y + 1, x + 7, y + 7, shadow);
        canvas.drawRect(x + 1, y + 6, x + 7, y + 7, shadow);
        Paint cross = new Paint(PIXEL_PAINT);
        cross.setColor(Color.WHITE);
        for (int offset = 2; offset < 6; offset++) {
            canvas.drawRect(x + offset, y + offset, x + offset + 1, y + offset + 1, cross);
            canvas.drawRect(x + offset, y + 7 - offset, x + offset + 1, y + 8 - offset, cross);
        }
    }

    private static String hearts(int count, int max) {
        // The count is clamped to 0 to max; hearts(3, 4) gives "OOO-".
        int filled = Math.max(0, Math.min(max, count));
        int empty = Math.max(0, max - filled);
        return "O".repeat(filled) + "-".repeat(empty);
    }

    private static String trimText(String text, int maxChars) {
        // Null becomes empty; text is trimmed, uppercased with the default locale and cut to
        // maxChars characters.
        String safeText = (text == null ? "" : text).trim().toUpperCase();
        int end = Math.min(safeText.length(), maxChars);
        return safeText.substring(0, end);
    }

    private static float averageRelativeLuminance(Bitmap display) {
        int width = display.getWidth();
        int height = display.getHeight();
        // Only the top and bottom 18 rows, where the icons sit, are sampled, at every second
        // column; on the 96 px display that is 36 rows times 48 columns, or 1728 samples.
        int edgeHeight = Math.min(18, height);
        double total = 0;
        long count = 0;

        for (int y = 0; y < height; y++) {
            if (y >= edgeHeight && y < height - edgeHeight) {
                continue;
            }
            for (int x = 0; x < width; x += 2) {
                int pixel = display.getPixel(x, y);
                float red = Color.red(pixel) / 255F;
                float green = Color.green(pixel) / 255F;
                float blue = Color.blue(pixel) / 255F;
                // Each sample's sRGB channels are linearised and weighted into relative luminance;
                // alpha is ignored.
                total += linear(red) * 0.2126D + linear(green) * 0.7152D + linear(blue) * 0.0722D;
                count++;
            }
        }
        // A bitmap with no samples counts as fully bright, which selects the dark icon set.
        return count == 0 ? 1F : (float) (total / count);
    }

    private static double linear(float component) {
        // Standard sRGB decoding: a linear segment for small values and a 2.4 power curve above.
        return component <= 0.04045F ? component / 12.92D : Math.pow((component + 0.055D) / 1.055D, 2.4D);
    }

    private static int resolveLogicalDimension(int sourceDimension, int baseSize) {
        int dimension = Math.max(1, sourceDimension);
        int base = Math.max(1, baseSize);
        // A dimension that is at least three times the base and a whole multiple of it counts as
        // the base size. With base 16, 64 gives 16, while 40 and 32 are kept as they are.
        if (dimension >= base * 3 && dimension % base == 0) {
            return base;
        }
        return dimension;
    }

    private static SpriteFormat.Clip clampClipToBitmap(SpriteFormat.Clip clip, Bitmap bitmap) {
        // The origin is kept inside the bitmap, and width and height are trimmed to the edge but
        // never below 1. A clip (40, 0, 16, 16) on a 32 px bitmap becomes (31, 0, 1, 16).
        int x = Math.max(0, Math.min(clip.x(), bitmap.getWidth() - 1));
        int y = Math.max(0, Math.min(clip.y(), bitmap.getHeight() - 1));
        int width = Math.max(1, Math.min(clip.width(), bitmap.getWidth() - x));
        int height = Math.max(1, Math.min(clip.height(), bitmap.getHeight() - y));
        return new SpriteFormat.Clip(x, y, width, height);
    }

    static Rect containSpriteRect(SpriteFormat.Clip clip, Rect container) {
        int clipWidth = Math.max(1, clip.width());
        int clipHeight = Math.max(1, clip.height());
        int containerWidth = Math.max(1, container.width());
        int containerHeight = Math.max(1, container.height());

        // Reducing by the GCD lets sprites grow in whole-pixel steps. A 24x16 clip reduces to 3:2,
        // so a 32 px square takes scale min(10, 16) = 10, giving 30x20 centred at offset (1, 6).
        int divisor = greatestCommonDivisor(clipWidth, clipHeight);
        // Prefer a whole-number multiple of the reduced aspect ratio; otherwise fit proportionally.
        int ratioWidth = clipWidth / divisor;
        int ratioHeight = clipHeight / divisor;
        int integerScale = Math.min(containerWidth / ratioWidth, containerHeight / ratioHeight);
        int scaledWidth;
        int scaledHeight;
        if (integerScale > 0) {
            scaledWidth = ratioWidth * integerScale;
            scaledHeight = ratioHeight * integerScale;
        } else if ((long) clipWidth * containerHeight > (long) clipHeight * containerWidth) {
            scaledHeight = Math.max(1, Math.min(containerHeight,
                    Math.round((float) clipHeight * containerWidth / clipWidth)));
            scaledWidth = containerWidth;
        } else {
            scaledWidth = Math.max(1, Math.min(containerWidth,
                    Math.round((float) clipWidth * containerHeight / clipHeight)));
            scaledHeight = containerHeight;
        }

        // The result is centred; floorDiv puts any odd spare pixel on the right or bottom.
        int left = container.left + Math.floorDiv(containerWidth - scaledWidth, 2);
        int top = container.top + Math.floorDiv(containerHeight - scaledHeight, 2);
        return new Rect(left, top, left + scaledWidth, top + scaledHeight);
    }

    private static int greatestCommonDivisor(int a, int b) {
        // Euclid's algorithm, with inputs below 1 raised to 1 so the divisor is at least 1 and the
        // divisions in containSpriteRect cannot divide by zero.
        int first = Math.max(1, a);
        int second = Math.max(1, b);
        while (second != 0) {
            int next = first % second;
            first = second;
            second = next;
        }
        return first;
    }

    private static Bitmap loadSprite(Context context, WidgetSnapshot snapshot) throws IOException {
        // Falls back to the bundled sprite asset when no cached sprite decodes.
        return decodeCachedOrAsset(context, snapshot.cachedSprite, "widget/agumon.png");
    }

    private static Bitmap loadGameplayBackground(Context context, WidgetSnapshot snapshot) throws IOException {
        return decodeCachedOrAsset(context, snapshot.cachedGameplayBackground, "widget/background.png");
    }

    private static Bitmap decodeCachedOrAsset(Context context, String cachedPath,
                                              String bundledAsset) throws IOException {
        // A cached file is used only if the path is non-blank, names a regular file and decodes;
        // anything else falls back to the bundled asset.
        if (cachedPath != null && !cachedPath.isBlank()) {
            File cache = new File(cachedPath);
            Bitmap bitmap = cache.isFile() ? BitmapFactory.decodeFile(cache.getAbsolutePath()) : null;
            if (bitmap != null) {
                return bitmap;
            }
        }
        return decodeAsset(context, bundledAsset);
    }

    private static boolean hasCachedFile(String cachedPath) {
        if (cachedPath == null || cachedPath.isBlank()) {
            return false;
        }
        File cache = new File(cachedPath);
        // Only checks that a non-empty regular file exists; it does not test whether the file
        // decodes.
        return cache.isFile() && cache.length() > 0;
    }

    private static Bitmap decodeAsset(Context context, String assetName) throws IOException {
        // try-with-resources closes the asset stream; a missing asset throws from open and an
        // undecodable one throws below, so callers never receive null.
        try (InputStream inputStream = context.getAssets().open(assetName)) {
            Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
            if (bitmap == null) {
                throw new IOException("Cannot decode " + assetName);
            }
            return bitmap;
        }
    }

    /**
     * Holds a candidate with its wrapped lines and precomputed height so the scroll sizing pass
     * and the drawing pass agree on layout.
     */
    private record EvolutionCard(
            WidgetSnapshot.EvolutionCandidate candidate,
            List<EvolutionDisplayLine> lines,
            int height) {
    }

    /**
     * One drawn requirement line; continuation is true for the wrapped lines after the first,
     * which suppresses a repeated check mark.
     */
    private record EvolutionDisplayLine(
            String text,
            String summary,
            String kind,
            boolean met,
            boolean marker,
            int indent,
            boolean continuation) {
    }
}
