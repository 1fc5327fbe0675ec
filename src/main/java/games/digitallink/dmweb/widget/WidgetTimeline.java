/*
 * Builds the nine-frame animation strip a home-screen widget draws for one creature, choosing a
 * sprite frame, an x position and a facing for each frame. The snapshot-based build picks a frame
 * sequence from the action and sprite format, or uses the snapshot's animation clips when there
 * are any. It spreads source frames over output frames by hold count, and on walking actions it
 * steps a small seeded random walk that stays inside a 96-unit-wide area minus the space kept for
 * poop. The string-based build produces the same kind of strip from an action, a format and a seed
 * alone, with no snapshot.
 */
package games.digitallink.dmweb.widget;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public final class WidgetTimeline {
    /**
     * Every build returns exactly this many frames, whatever the sequence length; shorter
     * sequences wrap around.
     */
    public static final int FRAME_COUNT = 9;

    /**
     * Sprite-sheet index tables shared across formats; some branches of sequence return these
     * arrays themselves, so callers must not write into a returned sequence.
     */
    private static final int[] DMC_WALKING = {0, 1, 0, 1, 0, 1, 0, 1, 2};
    private static final int[] INDEXED_WALKING = {0, 1, 0, 1, 0, 1, 0, 1, 0};
    private static final int[] HAPPY = {2, 0, 2, 1};
    private static final int[] ANGRY = {3, 0, 3, 1};
    private static final int[] TRAINING = {4, 5};
    private static final int[] ATTACK = {6, 7};
    private static final int[] EATING = {8, 9, 8, 9, 8, 9, 8, 9};
    private static final int[] REFUSE = {10, 0};
    private static final int[] SLEEPING = {11, 12};
    private static final int[] SICK = {13, 14};
    private static final int[] DEAD = {10};
    /**
     * Normalized sprite keys (as produced by normalizeSpriteKey) whose sleeping and sick frames
     * sit in swapped positions on the PENC sheets.
     */
    private static final Set<String> PENC_INVERTED_STATUS = Set.of(
            "bubbmon", "pabumon", "mochimon", "pitchmon", "pukamon", "mokumon",
            "petimeramon", "nyokimon", "pyocomon", "choromon", "caprimon",
            "yukimibotamon", "nyaromon");

    private WidgetTimeline() {
    }

    public static List<Frame> build(
            Context context,
            WidgetSnapshot snapshot,
            SpriteFormat format,
            int spriteWidth) {
        // The starting position and facing come from WidgetMotionState, so the widget can continue
        // from an earlier walk instead of restarting.
        return build(snapshot, format, spriteWidth, WidgetMotionState.resolve(context, snapshot, spriteWidth));
    }

    public static List<Frame> build(WidgetSnapshot snapshot, SpriteFormat format, int spriteWidth) {
        int maxX = maxX(snapshot, spriteWidth);
        // Without stored motion, the walk starts at the snapshot's x rescaled to 96 units and kept
        // within maxX, and its random state is a hash of roster id, name and asset, so the same
        // creature always walks the same way.
        Motion start = new Motion(
                clamp(scaleX(snapshot.x, snapshot.canvasWidth), 0, maxX),
                snapshot.flip,
                (snapshot.rosterId + "|" + snapshot.name + "|" + snapshot.asset).hashCode());
        return build(snapshot, format, spriteWidth, start);
    }

    static List<Frame> build(
            WidgetSnapshot snapshot,
            SpriteFormat format,
            int spriteWidth,
            Motion startingMotion) {
        // The clip list, when not empty, overrides the standard sequence: its size becomes the
        // cycle length and spriteIndex is -1 for every frame.
        String action = normalizeAction(snapshot.action);
        int[] standardSequence = sequence(action, format.name, snapshot.name, snapshot.asset);
        int usableClipCount = snapshot.animationClips.size();
        int sequenceLength = usableClipCount > 0 ? usableClipCount : standardSequence.length;
        // floorMod keeps a negative or oversized animationFrame inside the cycle, e.g. -1 with 4
        // entries starts at 3.
        int startFrame = Math.floorMod(snapshot.animationFrame, sequenceLength);
        boolean walking = action.equals("WALKING");
        int maxX = maxX(snapshot, spriteWidth);
        int step = scaleMovementStep(snapshot);
        // The supplied motion is clamped again because maxX depends on this snapshot's sprite
        // width and poop count.
        Motion motion = new Motion(clamp(startingMotion.x(), 0, maxX), startingMotion.facingLeft(), startingMotion.randomState());
        // holdFrames is how many output frames show one source frame: the start entry's duration
        // divided by the snapshot's tick interval, at least 1. With no clips and moodVisible set,
        // WALKING gives 500 / 250 = 2, so frames 0 and 1 repeat one source frame and the walk
        // steps only on frames 2, 4, 6 and 8.
        int holdFrames = Math.max(1, Math.round(
                (snapshot.animationClips.isEmpty()
                        ? frameIntervalMillis(snapshot.action)
                        : snapshot.animationClips.get(startFrame).durationMillis()) / (float) frameIntervalMillis(snapshot)));

        List<Frame> output = new ArrayList<>(FRAME_COUNT);
        for (int frame = 0; frame < FRAME_COUNT; frame++) {
            // Frame 0 never steps, so the first frame always sits at the starting position.
            boolean newSourceFrame = frame > 0 && frame % holdFrames == 0;
            if (walking && newSourceFrame) {
                motion = advanceRandomWalkStep(motion, step, maxX);
            }
            // Example: startFrame 3, holdFrames 2, length 4 gives source entries 3, 3, 0, 0, 1, 1,
            // 2, 2, 3.
            int mappedFrame = (startFrame + Math.floorDiv(frame, holdFrames)) % sequenceLength;
            WidgetSnapshot.AnimationClip clip = usableClipCount > 0
                    ? snapshot.animationClips.get(mappedFrame)
                    : null;
            boolean hasClip = clip != null;
            output.add(new Frame(
                    hasClip ? -1 : standardSequence[mappedFrame],
                    motion.x(),
                    // Clips with a prepared mirrored variant are drawn as-is;
                    // only the rest need horizontal mirroring.
                    hasClip ? (!motion.facingLeft() && clip.mirrored() == null && snapshot.stage > 0)
                            : (!motion.facingLeft() && snapshot.stage > 0),
                    motion.facingLeft(),
                    mappedFrame,
                    clip == null
                            ? null
                            : (!motion.facingLeft() && clip.mirrored() != null
                                    ? clip.mirrored()
                                    : clip.source())));
        }
        return output;
    }

    /**
     * Snapshot-free variant: the seed serves as name and asset for the PENC inverted check, its
     * lowest hash bit sets the initial facing, and a null seed gives state 0 facing right.
     */
    public static List<Frame> build(String action, String spriteFormat, String deterministicSeed) {
        String normalizedAction = normalizeAction(action);
        int[] sequence = sequence(normalizedAction, spriteFormat, deterministicSeed, deterministicSeed);
        Motion motion = new Motion(32, (deterministicSeed == null ? 0 : deterministicSeed.hashCode() & 1) != 0,
                deterministicSeed == null ? 0 : deterministicSeed.hashCode());
        List<Frame> output = new ArrayList<>(FRAME_COUNT);
        for (int frame = 0; frame < FRAME_COUNT; frame++) {
            // Here the walk steps on every frame after the first, by 2 units within 0 to 64; other
            // actions stay fixed at x 32.
            if (normalizedAction.equals("WALKING") && frame > 0) {
                motion = advanceRandomWalkStep(motion, 2, 64);
            }
            int localFrame = frame % sequence.length;
            output.add(new Frame(
                    sequence[localFrame],
                    normalizedAction.equals("WALKING") ? motion.x() : 32,
                    !motion.facingLeft(),
                    motion.facingLeft(),
                    localFrame,
                    null));
        }
        return output;
    }

    /**
     * Per-action source-frame duration in milliseconds; the action is normalized first, so
     * "battle-walking" maps to 200 and unknown or null actions to 500.
     */
    public static int frameIntervalMillis(String action) {
        String normalized = normalizeAction(action);
        return switch (normalized) {
            case "BATTLE_WALKING" -> 200;
            case "EATING" -> 300;
            case "HATCHING" -> 1_000;
            case "HATCHING_FINAL" -> 3_000;
            default -> 500;
        };
    }

    /**
     * Tick interval for a snapshot, checked in priority order: cleaning, then mood display, then
     * the current clip's own duration, then the action's default.
     */
    public static int frameIntervalMillis(WidgetSnapshot snapshot) {
        if (snapshot.isCleaning) return 450;
        if (snapshot.moodVisible) return 250;
        if (!snapshot.animationClips.isEmpty()) {
            int frame = Math.floorMod(snapshot.animationFrame, snapshot.animationClips.size());
            return snapshot.animationClips.get(frame).durationMillis();
        }
        return frameIntervalMillis(snapshot.action);
    }

    private static int[] sequence(String action, String spriteFormat, String name, String asset) {
        // A null format becomes empty and falls through every named branch to the standard DMC
        // table with DMC_WALKING.
        String format = spriteFormat == null ? "" : spriteFormat.toUpperCase(Locale.ROOT);
        if (format.equals("STATICIMAGE")) {
            return new int[]{0};
        }
        if (format.equals("ACTOR2X5")) {
            return switch (action) {
                case "SLEEPING" -> new int[]{6, 7};
                case "TRAINING", "ATTACK" -> new int[]{4, 5};
                case "WALKING", "BATTLE_WALKING" -> new int[]{2, 3};
                case "SICK", "DEAD" -> new int[]{8, 9};
                default -> new int[]{0, 1};
            };
        }
        if (format.equals("DMCXW")) {
            return switch (action) {
                case "EATING" -> new int[]{0, 1, 0, 1, 0, 1, 0, 1};
                case "HAPPY", "ANGRY" -> HAPPY;
                case "HATCHING" -> new int[]{0, 1};
                case "HATCHING_FINAL" -> new int[]{2};
                case "BATTLE_WALKING" -> new int[]{0, 1};
                case "TRAINING" -> new int[]{0, 1};
                case "ATTACK" -> new int[]{1, 2};
                case "SLEEPING" -> new int[]{2};
                case "STANDING" -> new int[]{2};
                case "SICK" -> new int[]{2};
                case "DEAD" -> new int[]{2};
                case "REFUSE" -> new int[]{2, 0};
                default -> new int[]{0, 1, 0, 1, 2};
            };
        }
        if (format.equals("PENC") || format.equals("PENCHORIZONTAL") || format.equals("PENCVERTICAL")) {
            // Either the name or the asset file may match, so a renamed creature still gets the
            // swapped layout if its asset path matches.
            boolean inverted = PENC_INVERTED_STATUS.contains(normalizeSpriteKey(name))
                    || PENC_INVERTED_STATUS.contains(normalizeSpriteKey(asset));
            int[] sleepingFrames = inverted ? new int[]{9, 10} : new int[]{4, 5};
            int[] sickFrames = inverted ? new int[]{4, 5} : new int[]{9, 10};
            return switch (action) {
                case "EATING" -> new int[]{2, 3, 2, 3, 2, 3};
                case "HAPPY" -> new int[]{7, 0, 7, 1};
                case "ANGRY" -> new int[]{8, 0, 8, 1};
                case "HATCHING" -> new int[]{0, 1};
                case "HATCHING_FINAL", "STANDING" -> new int[]{0};
                case "BATTLE_WALKING" -> new int[]{0, 1};
                case "TRAINING", "ATTACK" -> new int[]{11, 0};
                case "SLEEPING" -> sleepingFrames;
                case "SICK" -> sickFrames;
                // DEAD reuses the first sick frame, so it follows the inverted swap too.
                case "DEAD" -> new int[]{sickFrames[0]};
                case "REFUSE" -> new int[]{6, 0};
                default -> INDEXED_WALKING;
            };
        }
        if (format.equals("TORTOISESHELL")) {
            return switch (action) {
                case "EATING" -> new int[]{0, 1, 0, 1};
                case "HAPPY" -> new int[]{7, 0, 7, 1};
                case "ANGRY" -> new int[]{8, 0, 8, 1};
                case "HATCHING" -> new int[]{0, 1};
                case "HATCHING_FINAL", "STANDING" -> new int[]{0};
                case "BATTLE_WALKING", "TRAINING" -> new int[]{0, 1};
                case "ATTACK" -> new int[]{8, 1};
                case "SLEEPING" -> new int[]{4, 5};
                case "SICK" -> new int[]{9, 10};
                case "DEAD" -> new int[]{9};
                case "REFUSE" -> new int[]{8, 0};
                default -> INDEXED_WALKING;
            };
        }
        if (format.equals("GGG")) {
            return switch (action) {
                case "EATING" -> new int[]{2, 0, 2, 0, 2, 0};
                case "HAPPY" -> new int[]{3, 0, 3, 1};
                case "ANGRY" -> new int[]{5, 0, 5, 1};
                case "HATCHING" -> new int[]{0, 1};
                case "HATCHING_FINAL", "STANDING" -> new int[]{0};
                case "BATTLE_WALKING" -> new int[]{0, 1};
                case "TRAINING", "ATTACK" -> new int[]{7, 0};
                case "SLEEPING" -> new int[]{10, 11};
                case "SICK" -> new int[]{8, 9};
                case "DEAD" -> new int[]{8};
                case "REFUSE" -> new int[]{4, 0};
                default -> INDEXED_WALKING;
            };
        }
        if (format.equals("DMCVERTICAL")) {
            return switch (action) {
                case "EATING" -> new int[]{8, 9, 8, 9};
                case "TRAINING" -> TRAINING;
                case "ATTACK" -> ATTACK;
                case "HAPPY" -> HAPPY;
                case "ANGRY" -> ANGRY;
                case "HATCHING" -> new int[]{0, 1};
                case "HATCHING_FINAL", "STANDING" -> new int[]{2};
                case "BATTLE_WALKING" -> new int[]{0, 1};
                case "SLEEPING" -> new int[]{11, 11};
                case "SICK" -> new int[]{10, 11};
                case "DEAD" -> new int[]{11};
                case "REFUSE" -> REFUSE;
                default -> DMC_WALKING;
            };
        }
        // Both cases differ only in their walking/default sequence; all other actions share
        // standardDmcAction.
        return switch (format) {
            case "DMGZ" -> standardDmcAction(action, new int[]{0, 1, 0, 1, 2});
            default -> standardDmcAction(action, DMC_WALKING);
        };
    }

    private static int[] standardDmcAction(String action, int[] walking) {
        return switch (action) {
            case "EATING" -> EATING;
            case "HAPPY" -> HAPPY;
            case "ANGRY" -> ANGRY;
            case "HATCHING" -> new int[]{0, 1};
            case "HATCHING_FINAL", "STANDING" -> new int[]{2};
            case "BATTLE_WALKING" -> new int[]{0, 1};
            case "TRAINING" -> TRAINING;
            case "ATTACK" -> ATTACK;
            case "SLEEPING" -> SLEEPING;
            case "SICK" -> SICK;
            case "DEAD" -> DEAD;
            case "REFUSE" -> REFUSE;
            default -> walking;
        };
    }

    static Motion advanceRandomWalkStep(Motion current, int step, int maxX) {
        // Linear congruential step on int: the multiply and add wrap modulo 2^32, and bit 16 of
        // the new state decides the turn.
        int seed = current.randomState() * 1_664_525 + 1_013_904_223;
        boolean flip = current.facingLeft();
        // A zero bit reverses direction, so on average the creature turns on every other step.
        if (((seed >>> 16) & 1) == 0) flip = !flip;
        int next = current.x() + (flip ? -step : step);
        // At an edge the position is pinned and the facing forced to point back inward, e.g. x 0
        // facing left with step 2 would give -2 and returns x 0 facing right.
        if (next < 0) return new Motion(0, false, seed);
        if (next > maxX) return new Motion(maxX, true, seed);
        return new Motion(next, flip, seed);
    }

    static int maxX(WidgetSnapshot snapshot, int spriteWidth) {
        // Width left for the sprite's left edge: e.g. sprite 16, uiScale 1 and four poops give 80
        // minus 18 = 62; the result is never negative.
        int availableWidth = Math.max(0, 96 - spriteWidth);
        int poopWidth = 9 * snapshot.uiScale;
        if (snapshot.poopCount == 3) availableWidth -= poopWidth;
        else if (snapshot.poopCount >= 4) availableWidth -= poopWidth * 2;
        return Math.max(0, availableWidth);
    }

    static int scaleX(int iosX, int iosCanvasWidth) {
        // Rescales a coordinate from the snapshot canvas to 96 units, rounding; e.g. x 160 on a
        // 320-wide canvas gives 48. A width of 0 or less is treated as 1.
        return Math.round((float) (iosX * 96) / Math.max(1, iosCanvasWidth));
    }

    static int scaleMovementStep(WidgetSnapshot snapshot) {
        // Same rescaling for the walk step, but never below 1 so walking always moves; e.g. step 2
        // on a 320-wide canvas is 0.6 and rounds to 1.
        return Math.max(1, Math.round((float) (snapshot.movementStep * 96) / Math.max(1, snapshot.canvasWidth)));
    }

    private static String normalizeAction(String rawAction) {
        // A null action counts as WALKING; " battle-walking" becomes "BATTLE_WALKING", and HIT is
        // treated as SICK.
        String action = rawAction == null ? "WALKING"
                : rawAction.trim().replace('-', '_').replace(' ', '_').toUpperCase(Locale.ROOT);
        return action.equals("HIT") ? "SICK" : action;
    }

    private static String normalizeSpriteKey(String value) {
        if (value == null) return "";
        String normalized = value.replace('\\', '/');
        int slash = normalized.lastIndexOf('/');
        String file = slash >= 0 ? normalized.substring(slash + 1) : normalized;
        // Keeps only the file name without its last extension, alphanumerics only, lowercased:
        // "a\\Foo-Bar.v2.png" becomes "foobarv2".
        return file.replaceFirst("\\.[^./]+$", "").replaceAll("[^A-Za-z0-9]+", "").toLowerCase(Locale.ROOT);
    }

    static int clamp(int value, int min, int max) {
        // Lower bound wins when min exceeds max, so the result is never below min.
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Walk state carried between frames: position in 96-unit space, facing, and the random-walk
     * generator state.
     */
    public record Motion(int x, boolean facingLeft, int randomState) {
    }

    /**
     * spriteIndex is -1 when sourceClip is set; actionFramePosition is the index within the
     * sequence or clip list.
     */
    public record Frame(int spriteIndex, int x, boolean mirrorHorizontally, boolean facingLeft, int actionFramePosition,
            SpriteFormat.Clip sourceClip) {
    }
}
