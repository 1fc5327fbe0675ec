/*
 * Keeps a home-screen widget's copy of a pet game's state in one private SharedPreferences file
 * and reads it back as an immutable value. State enters through updateFromWeb, or through
 * updateFromServer, which fills the server's state with locally held values and then hands it to
 * updateFromWeb, so every field passes through the same clamp, clean and normalize helpers before
 * it is stored. load reads every key back with defaults and parses the stored JSON strings into
 * records. Signatures link downloaded files to the sprite, frame and background they were made
 * for: an update drops a cached path when its signature changes, and the setCached methods store a
 * path only while the signature still matches. setBattleInvitation and setInAnotherDevice write
 * only when a value differs and report whether they did.
 */
package games.digitallink.dmweb.widget;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instances come only from load, so each one is a read-only copy of what the preferences held at
 * that moment; later writes do not change an existing snapshot.
 */
public final class WidgetSnapshot {
    /**
     * Name of the one preferences file that every static method opens through stateFile.
     */
    private static final String PREFS = "dmweb_widget_state";
    /**
     * Used as the read default in load and as the fallback when cleanPublicAsset rejects a
     * background path.
     */
    private static final String DEFAULT_GAME_BACKGROUND = "assets/rosters/dmc-v1/background.png";
    /**
     * Used as the read default in load and as the fallback when cleanPublicAsset rejects a frame
     * path.
     */
    private static final String DEFAULT_FRAME_ASSET = "assets/common/Frame/mini.png";

    public final boolean authenticated;
    public final boolean gameReady;
    public final boolean inAnotherDevice;
    public final String name;
    public final String rosterId;
    public final String fieldGuideRosterId;
    public final String fieldGuideRosterName;
    /**
     * Built from the stored JSON by parseFieldGuideEntries, which drops entries without a name or
     * a usable asset.
     */
    public final List<FieldGuideEntry> fieldGuideEntries;
    /**
     * Built by parseVitalRows; each row's kind is one of heart, metric, value, inline or
     * separator.
     */
    public final List<VitalRow> vitalRows;
    public final EvolutionSnapshot evolution;
    public final String asset;
    public final String format;
    public final String action;
    /**
     * Stored clamped to 0..20 by updateFromWeb; load itself applies no range.
     */
    public final int stage;
    /**
     * hunger, strength and conditionHearts are each clamped to 0..4 when written.
     */
    public final int hunger;
    public final int strength;
    public final int conditionHearts;
    public final int energy;
    /**
     * Clamped to at least 1 when written, so a stored value of 0 cannot come from updateFromWeb.
     */
    public final int maxEnergy;
    public final int weight;
    public final int age;
    public final int effort;
    /**
     * Clamped to 0..100 when written; battles and wins allow up to 999999.
     */
    public final int careScore;
    public final int battles;
    public final int wins;
    /**
     * Clamped to 0..99 when written.
     */
    public final int poopCount;
    /**
     * Canvas sides are clamped to 1..256 when written, with 96 as the default.
     */
    public final int canvasWidth;
    public final int canvasHeight;
    public final int uiScale;
    public final int spriteSize;
    public final int movementStep;
    /**
     * Clamped to -256..256, so the position may lie left of the canvas.
     */
    public final int x;
    /**
     * Clamped to 0..255 when written.
     */
    public final int animationFrame;
    /**
     * Read from the preferences key "animationFrames", not "animationClips".
     */
    public final List<AnimationClip> animationClips;
    public final boolean flip;
    public final boolean lightsOn;
    public final boolean isCalling;
    /**
     * Comma-joined, upper-case labels: at most four, with no duplicates; empty when there are
     * none.
     */
    public final String callReasons;
    public final boolean evolutionReady;
    public final boolean battleInvitePending;
    /**
     * Zero whenever no invitation is pending.
     */
    public final long battleInviteId;
    public final String battleInviteFrom;
    public final String battleInviteDigimon;
    public final boolean isEvolving;
    public final boolean isCleaning;
    /**
     * Clamped to -256..256 like x.
     */
    public final int cleaningWaveX;
    public final boolean isRebirthing;
    public final boolean poopDropActive;
    public final boolean moodActive;
    /**
     * moodEmotion is stored in 0..20 and moodFrame in 0..3.
     */
    public final boolean moodVisible;
    public final int moodEmotion;
    public final int moodFrame;
    /**
     * Either "free" or "grid" after normalizePoopStyle.
     */
    public final String poopStyle;
    /**
     * One of "none", "day-lights-off" or "night-lights-on".
     */
    public final String sceneLightEffect;
    /**
     * "MEAT", "PROTEIN" or the empty string.
     */
    public final String foodType;
    /**
     * Absolute path of a downloaded sprite file, or empty; updateFromWeb removes it when the
     * roster-and-asset signature changes.
     */
    public final String cachedSprite;
    public final String gameplayBackground;
    /**
     * Path cached for gameplayBackground, removed whenever the background path changes.
     */
    public final String cachedGameplayBackground;
    public final String frameId;
    public final String frameAsset;
    /**
     * Path cached for the frame, removed when the id-and-asset frame signature changes.
     */
    public final String cachedFrame;

    /**
     * The three list arguments are copied, so passing null for any of them throws
     * NullPointerException from the ArrayList constructor; load never passes null.
     */
    private WidgetSnapshot(
            boolean authenticated,
            boolean gameReady,
            boolean inAnotherDevice,
            String name,
            String rosterId,
            String fieldGuideRosterId,
            String fieldGuideRosterName,
            List<FieldGuideEntry> fieldGuideEntries,
            List<VitalRow> vitalRows,
            EvolutionSnapshot evolution,
            String asset,
            String format,
            String action,
            int stage,
            int hunger,
            int strength,
            int conditionHearts,
            int energy,
            int maxEnergy,
            int weight,
            int age,
            int effort,
            int careScore,
            int battles,
            int wins,
            int poopCount,
            int canvasWidth,
            int canvasHeight,
            int uiScale,
            int spriteSize,
            int movementStep,
            int x,
            int animationFrame,
            List<AnimationClip> animationClips,
            boolean flip,
            boolean lightsOn,
            boolean isCalling,
            String callReasons,
            boolean evolutionReady,
            boolean battleInvitePending,
            long battleInviteId,
            String battleInviteFrom,
            String battleInviteDigimon,
            boolean isEvolving,
            boolean isCleaning,
            int cleaningWaveX,
            boolean isRebirthing,
            boolean poopDropActive,
            boolean moodActive,
            boolean moodVisible,
            int moodEmotion,
            int moodFrame,
            String poopStyle,
            String sceneLightEffect,
            String foodType,
            String cachedSprite,
            String gameplayBackground,
            String cachedGameplayBackground,
            String frameId,
            String frameAsset,
            String cachedFrame) {
        this.authenticated = authenticated;
        this.gameReady = gameReady;
        this.inAnotherDevice = inAnotherDevice;
        this.name = name;
        this.rosterId = rosterId;
        this.fieldGuideRosterId = fieldGuideRosterId;
        this.fieldGuideRosterName = fieldGuideRosterName;
        // Copying before wrapping means later changes to the caller's list do not show through,
        // and callers cannot modify the snapshot's list.
        this.fieldGuideEntries = Collections.unmodifiableList(new ArrayList<>(fieldGuideEntries));
        this.vitalRows = Collections.unmodifiableList(new ArrayList<>(vitalRows));
        this.evolution = evolution;
        this.asset = asset;
        this.format = format;
        this.action = action;
        this.stage = stage;
        this.hunger = hunger;
        this.strength = strength;
        this.conditionHearts = conditionHearts;
        this.energy = energy;
        this.maxEnergy = maxEnergy;
        this.weight = weight;
        this.age = age;
        this.effort = effort;
        this.careScore = careScore;
        this.battles = battles;
        this.wins = wins;
        this.poopCount = poopCount;
        this.canvasWidth = canvasWidth;
        this.canvasHeight = canvasHeight;
        this.uiScale = uiScale;
        this.spriteSize = spriteSize;
        this.movementStep = movementStep;
        this.x = x;
        this.animationFrame = animationFrame;
        this.animationClips = Collections.unmodifiableList(new ArrayList<>(animationClips));
        this.flip = flip;
        this.lightsOn = lightsOn;
        this.isCalling = isCalling;
        this.callReasons = callReasons;
        this.evolutionReady = evolutionReady;
        this.battleInvitePending = battleInvitePending;
        this.battleInviteId = battleInviteId;
        this.battleInviteFrom = battleInviteFrom;
        this.battleInviteDigimon = battleInviteDigimon;
        this.isEvolving = isEvolving;
        this.isCleaning = isCleaning;
        this.cleaningWaveX = cleaningWaveX;
        this.isRebirthing = isRebirthing;
        this.poopDropActive = poopDropActive;
        this.moodActive = moodActive;
        this.moodVisible = moodVisible;
        this.moodEmotion = moodEmotion;
        this.moodFrame = moodFrame;
        this.poopStyle = poopStyle;
        this.sceneLightEffect = sceneLightEffect;
        this.foodType = foodType;
        this.cachedSprite = cachedSprite;
        this.gameplayBackground = gameplayBackground;
        this.cachedGameplayBackground = cachedGameplayBackground;
        this.frameId = frameId;
        this.frameAsset = frameAsset;
        this.cachedFrame = cachedFrame;
    }

    /**
     * Every key has a default, so a fresh install yields an unauthenticated, walking Agumon at
     * stage 3 on a 96x96 canvas with lights on and empty lists.
     */
    public static WidgetSnapshot load(Context context) {
        SharedPreferences preferences = stateFile(context);
        // fieldGuideRosterId falls back to the stored rosterId, then to "dmc-v1". The JSON-string
        // keys go through the parse helpers, which return empty results instead of throwing when
        // the stored text is not valid JSON.
        return new WidgetSnapshot(
                preferences.getBoolean("authenticated", false),
                preferences.getBoolean("gameReady", false),
                preferences.getBoolean("inAnotherDevice", false),
                preferences.getString("name", "Agumon"),
                preferences.getString("rosterId", "dmc-v1"),
                preferences.getString("fieldGuideRosterId", preferences.getString("rosterId", "dmc-v1")),
                preferences.getString("fieldGuideRosterName", "Version 1"),
                parseFieldGuideEntries(preferences.getString("fieldGuideEntries", "[]")),
                parseVitalRows(preferences.getString("vitalRows", "[]")),
                parseEvolution(preferences.getString("evolution", "{}")),
                preferences.getString("asset", "agumon.png"),
                preferences.getString("format", "DMC"),
                preferences.getString("action", "WALKING"),
                preferences.getInt("stage", 3),
                preferences.getInt("hunger", 0),
                preferences.getInt("strength", 0),
                preferences.getInt("conditionHearts", 0),
                preferences.getInt("energy", 0),
                preferences.getInt("maxEnergy", 20),
                preferences.getInt("weight", 0),
                preferences.getInt("age", 0),
                preferences.getInt("effort", 0),
                preferences.getInt("careScore", 0),
                preferences.getInt("battles", 0),
                preferences.getInt("wins", 0),
                preferences.getInt("poopCount", 0),
                preferences.getInt("canvasWidth", 96),
                preferences.getInt("canvasHeight", 96),
                preferences.getInt("uiScale", 2),
                preferences.getInt("spriteSize", 16),
                preferences.getInt("movementStep", 2),
                preferences.getInt("x", 32),
                preferences.getInt("animationFrame", 0),
                parseAnimationClips(preferences.getString("animationFrames", "[]")),
                preferences.getBoolean("flip", false),
                preferences.getBoolean("lightsOn", true),
                preferences.getBoolean("isCalling", false),
                preferences.getString("callReasons", ""),
                preferences.getBoolean("evolutionReady", false),
                preferences.getBoolean("battleInvitePending", false),
                preferences.getLong("battleInviteId", 0L),
                preferences.getString("battleInviteFrom", ""),
                preferences.getString("battleInviteDigimon", ""),
                preferences.getBoolean("isEvolving", false),
                preferences.getBoolean("isCleaning", false),
                preferences.getInt("cleaningWaveX", 0),
                preferences.getBoolean("isRebirthing", false),
                preferences.getBoolean("poopDropActive", false),
                preferences.getBoolean("moodActive", false),
                preferences.getBoolean("moodVisible", false),
                preferences.getInt("moodEmotion", 0),
                preferences.getInt("moodFrame", 0),
                preferences.getString("poopStyle", "grid"),
                preferences.getString("sceneLightEffect", "none"),
                preferences.getString("foodType", ""),
                preferences.getString("cachedSprite", ""),
                preferences.getString("gameplayBackground", DEFAULT_GAME_BACKGROUND),
                preferences.getString("cachedGameplayBackground", ""),
                preferences.getString("frameId", "common"),
                preferences.getString("frameAsset", DEFAULT_FRAME_ASSET),
                preferences.getString("cachedFrame", ""));
    }

    /**
     * Returns true only when the stored value differed and was overwritten; the same value twice
     * returns false the second time and writes nothing.
     */
    public static boolean setInAnotherDevice(Context context, boolean value) {
        SharedPreferences preferences = stateFile(context);
        boolean changed = preferences.getBoolean("inAnotherDevice", false) != value;
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a following load already sees the new value.
        if (changed) preferences.edit().putBoolean("inAnotherDevice", value).apply();
        return changed;
    }

    /**
     * Throws JSONException when the payload is not a JSON object. All values are worked out first
     * and then written through one editor with one apply, so the stored keys change together.
     */
    public static Update updateFromWeb(Context context, String payload) throws JSONException {
        JSONObject object = new JSONObject(payload);
        SharedPreferences preferences = stateFile(context);
        // Disallowed characters are removed, not rejected: "dmc v1!" becomes "dmcv1", and a value
        // with nothing left falls back to "dmc-v1".
        String roster = cleanSegment(object.optString("rosterId", "dmc-v1"), "dmc-v1");
        String name = object.optString("name", "Digimon");
        // A different roster or Digimon discards the stored field guide, vitals and evolution data.
        boolean resetCollection = !roster.equals(preferences.getString("rosterId", "dmc-v1"))
                || !name.equals(preferences.getString("name", "Digimon"));
        // Any path that fails cleanAsset's pattern becomes "agumon.png", so the stored asset is
        // never empty.
        String asset = cleanAsset(object.optString("asset", "agumon.png"));
        // For example "dmc-v1|agumon.png"; the same file name under another roster gives a
        // different signature.
        String signature = roster + "|" + asset;
        // Compared with the stored signature before the editor writes the new one, so the flag
        // reports a change relative to the previous update.
        boolean assetChanged = !signature.equals(preferences.getString("assetSignature", ""));
        boolean dead = object.optBoolean("isDead", false);
        boolean sick = object.optBoolean("isSick", false);
        boolean sleeping = object.optBoolean("isSleeping", false);
        // Status flags take priority in a fixed order, dead, then sick, then sleeping, and only
        // then the reported action: isSick and isSleeping both true gives "SICK".
        String action = dead ? "DEAD" : sick ? "SICK" : sleeping ? "SLEEPING" : normalizeAction(object.optString("currentAction", "WALKING"));

        // The path must keep its assets/ prefix and end in png, jpg, jpeg or webp; anything else
        // is replaced by the default background.
        String gameplayBackground = cleanPublicAsset(
                object.optString("gameplayBackground", DEFAULT_GAME_BACKGROUND),
                DEFAULT_GAME_BACKGROUND,
                "png|jpe?g|webp");
        // The background's signature is its path itself, with no roster or id mixed in.
        boolean backgroundChanged = !gameplayBackground.equals(preferences.getString("gameplayBackgroundSignature", ""));
        // Cleaned the same way as the roster id, with "common" as the fallback.
        String frameId = cleanSegment(object.optString("frameId", "common"), "common");
        String frameAsset = cleanPublicAsset(
                object.optString("frameAsset", DEFAULT_FRAME_ASSET),
                DEFAULT_FRAME_ASSET,
                "png|webp");
        // Combining id and path means a change to either one invalidates the cached frame.
        String frameSignature = frameId + "|" + frameAsset;
        boolean frameChanged = !frameSignature.equals(preferences.getString("frameSignature", ""));
        // A missing key or a non-array value gives "[]", since optJSONArray returns null in both
        // cases.
        String frames = sanitizeAnimationFrames(object.optJSONArray("animationFrames"));
        // Collection fields follow one three-way rule: a key present in the payload wins,
        // otherwise a roster or name change resets it, otherwise the stored value is kept. For the
        // same pet and a payload without fieldGuideRosterId, the stored id stays.
        String fieldGuideRosterId = object.has("fieldGuideRosterId")
                ? cleanSegment(object.optString("fieldGuideRosterId", roster), roster)
                : resetCollection ? roster : preferences.getString("fieldGuideRosterId", roster);
        // On reset with no name supplied, the label falls back to the roster id, for example
        // "dmc-v1".
        String fieldGuideRosterName = object.has("fieldGuideRosterName")
                ? cleanLabel(object.optString("fieldGuideRosterName", fieldGuideRosterId), 48)
                : resetCollection ? fieldGuideRosterId
                : preferences.getString("fieldGuideRosterName", fieldGuideRosterId);
        // A present key whose value is not an array still replaces the stored list, because
        // sanitizeFieldGuideEntries turns null into "[]".
        String fieldGuideEntries = object.has("fieldGuideEntries")
                ? sanitizeFieldGuideEntries(object.optJSONArray("fieldGuideEntries"))
                : resetCollection ? "[]" : preferences.getString("fieldGuideEntries", "[]");
        String vitalRows = object.has("vitalRows")
                ? sanitizeVitalRows(object.optJSONArray("vitalRows"))
                : resetCollection ? "[]" : preferences.getString("vitalRows", "[]");
        // A present "evolution" that is not an object becomes "{}" through sanitizeEvolution's
        // null check.
        String evolution = object.has("evolution")
                ? sanitizeEvolution(object.optJSONObject("evolution"))
                : resetCollection ? "{}" : preferences.getString("evolution", "{}");
        boolean authenticated = object.optBoolean("authenticated", false);
        // gameReady can be true only when authenticated is: {"gameReady":true} with no
        // authenticated key stores false for both.
        boolean gameReady = authenticated && object.optBoolean("gameReady", false);

        // Each number is clamped into a fixed range before storage, for example hunger 7 becomes 4
        // and maxEnergy 0 becomes 1. Booleans missing from the payload take their defaults, so
        // inAnotherDevice becomes false unless it is sent.
        SharedPreferences.Editor editor = preferences.edit()
                .putBoolean("authenticated", authenticated)
                .putBoolean("gameReady", gameReady)
                .putBoolean("inAnotherDevice", object.optBoolean("inAnotherDevice", false))
                .putString("name", name)
                .putString("rosterId", roster)
                .putString("fieldGuideRosterId", fieldGuideRosterId)
                .putString("fieldGuideRosterName", fieldGuideRosterName)
                .putString("fieldGuideEntries", fieldGuideEntries)
                .putString("vitalRows", vitalRows)
                .putString("evolution", evolution)
                .putString("asset", asset)
                .putString("format", object.optString("format", "DMC"))
                .putString("action", action)
                .putInt("stage", clamp(object.optInt("stage", 3), 0, 20))
                .putInt("hunger", clamp(object.optInt("hunger", 0), 0, 4))
                .putInt("strength", clamp(object.optInt("strength", 0), 0, 4))
                .putInt("conditionHearts", clamp(object.optInt("conditionHearts", 0), 0, 4))
                .putInt("energy", clamp(object.optInt("energy", 0), 0, 9999))
                .putInt("maxEnergy", clamp(object.optInt("maxEnergy", 20), 1, 9999))
                .putInt("weight", clamp(object.optInt("weight", 0), 0, 9999))
                .putInt("age", clamp(object.optInt("age", 0), 0, 9999))
                .putInt("effort", clamp(object.optInt("effort", 0), 0, 9999))
                .putInt("careScore", clamp(object.optInt("careScore", 0), 0, 100))
                .putInt("battles", clamp(object.optInt("battles", 0), 0, 999999))
                .putInt("wins", clamp(object.optInt("wins", 0), 0, 999999))
                .putInt("poopCount", clamp(object.optInt("poopCount", 0), 0, 99))
                .putInt("canvasWidth", clamp(object.optInt("canvasWidth", 96), 1, 256))
                .putInt("canvasHeight", clamp(object.optInt("canvasHeight", 96), 1, 256))
                .putInt("uiScale", clamp(object.optInt("uiScale", 2), 1, 8))
                .putInt("spriteSize", clamp(object.optInt("spriteSize", 16), 1, 96))
                .putInt("movementStep", clamp(object.optInt("movementStep", 2), 1, 16))
                .putInt("x", clamp(object.optInt("x", 32), -256, 256))
                .putInt("animationFrame", clamp(object.optInt("animationFrame", 0), 0, 255))
                .putString("animationFrames", frames)
                .putBoolean("flip", object.optBoolean("flip", false))
                .putBoolean("lightsOn", object.optBoolean("lightsOn", true))
                .putBoolean("isCalling", object.optBoolean("isCalling", false))
                .putString("callReasons", sanitizeCallReasons(object.optJSONArray("callReasons")))
                .putBoolean("evolutionReady", object.optBoolean("evolutionReady", false))
                .putBoolean("battleInvitePending", object.optBoolean("battleInvitePending", false))
                .putLong("battleInviteId", Math.max(0L, object.optLong("battleInviteId", 0L)))
                .putString("battleInviteFrom", cleanLabel(object.optString("battleInviteFrom", ""), 48))
                .putString("battleInviteDigimon", cleanLabel(object.optString("battleInviteDigimon", ""), 48))
                .putBoolean("isEvolving", object.optBoolean("isEvolving", false))
                .putBoolean("isCleaning", object.optBoolean("isCleaning", false))
                .putInt("cleaningWaveX", clamp(object.optInt("cleaningWaveX", 0), -256, 256))
                .putBoolean("isRebirthing", object.optBoolean("isRebirthing", false))
                .putBoolean("poopDropActive", object.optBoolean("poopDropActive", false))
                .putBoolean("moodActive", object.optBoolean("moodActive", false))
                .putBoolean("moodVisible", object.optBoolean("moodVisible", false))
                .putInt("moodEmotion", clamp(object.optInt("moodEmotion", 0), 0, 20))
                .putInt("moodFrame", clamp(object.optInt("moodFrame", 0), 0, 3))
                .putString("poopStyle", normalizePoopStyle(object.optString("poopStyle", "grid")))
                .putString("sceneLightEffect", normalizeLightEffect(object.optString("sceneLightEffect", "none")))
                .putString("foodType", normalizeFoodType(object.optString("foodType", "")))
                .putString("assetSignature", signature)
                .putString("gameplayBackground", gameplayBackground)
                .putString("gameplayBackgroundSignature", gameplayBackground)
                .putString("frameId", frameId)
                .putString("frameAsset", frameAsset)
                .putString("frameSignature", frameSignature);
        // The editor has not been applied yet, so getString still returns the previous signature;
        // the old sprite path is removed when the signature differs, and load then reports an
        // empty cachedSprite.
        if (!signature.equals(preferences.getString("assetSignature", ""))) editor.remove("cachedSprite");
        // Same check for the frame: a new id or frame path drops the old cached frame file path.
        if (!frameSignature.equals(preferences.getString("frameSignature", ""))) editor.remove("cachedFrame");
        // And for the gameplay background, keyed by its path.
        if (backgroundChanged) editor.remove("cachedGameplayBackground");
        // The one apply for the whole update; the removals above are part of the same commit as
        // the new signatures.
        editor.apply();
        // The background path is passed as both the path and its signature, matching what was
        // stored under gameplayBackgroundSignature.
        return new Update(roster, asset, signature, assetChanged, gameplayBackground, gameplayBackground,
                backgroundChanged, frameAsset, frameSignature, frameChanged);
    }

    /**
     * Expects {"state":{...}} and throws JSONException when that object is missing. Local values
     * are merged into the state first, and then updateFromWeb does all cleaning and storing, so
     * both entry points share one set of rules.
     */
    public static Update updateFromServer(Context context, String payload) throws JSONException {
        JSONObject object = new JSONObject(payload);
        JSONObject state = object.optJSONObject("state");
        if (state == null) throw new JSONException("Widget response has no state");

        // Must be read before updateFromWeb overwrites the preferences, since the merge below
        // takes its values from this snapshot.
        WidgetSnapshot current = load(context);
        // A missing or blank format keeps the stored one instead of falling to updateFromWeb's
        // "DMC" default.
        if (state.optString("format", "").isBlank()) state.put("format", current.format);
        // Without these two lines, a state lacking the keys would reset the light effect to "none"
        // and inAnotherDevice to false.
        if (!state.has("sceneLightEffect")) state.put("sceneLightEffect", current.sceneLightEffect);
        if (!state.has("inAnotherDevice")) state.put("inAnotherDevice", current.inAnotherDevice);
        // The pending invite comes from the invitation poll; a pet state without one keeps it.
        if (!state.has("battleInvitePending")) {
            // All four invite fields are copied together, so the id, requester and Digimon name
            // stay consistent with the pending flag.
            state.put("battleInvitePending", current.battleInvitePending);
            state.put("battleInviteId", current.battleInviteId);
            state.put("battleInviteFrom", current.battleInviteFrom);
            state.put("battleInviteDigimon", current.battleInviteDigimon);
        }
        // Background and frame are always taken from the stored values, overwriting anything in
        // the server state, so only payloads given straight to updateFromWeb change them.
        state.put("gameplayBackground", current.gameplayBackground);
        state.put("frameId", current.frameId);
        state.put("frameAsset", current.frameAsset);
        // optInt returns the stored value when the key is missing or not a number, so canvas,
        // scale and sprite size survive a state that leaves them out.
        state.put("canvasWidth", state.optInt("canvasWidth", current.canvasWidth));
        state.put("canvasHeight", state.optInt("canvasHeight", current.canvasHeight));
        state.put("uiScale", state.optInt("uiScale", current.uiScale));
        state.put("spriteSize", state.optInt("spriteSize", current.spriteSize));
        // Both flags are forced true, so any accepted server state stores the widget as signed in
        // and ready.
        state.put("authenticated", true);
        state.put("gameReady", true);
        // The merged object is turned back into text because updateFromWeb parses a string
        // payload.
        return updateFromWeb(context, state.toString());
    }

    /**
     * Treats the invitation as pending only when it is non-null, has a positive id and a status
     * equal to "pending" in any case; a missing status counts as pending.
     * {"id":12,"status":"ACCEPTED"} clears the stored invite: id 0 and empty names.
     */
    public static boolean setBattleInvitation(Context context, JSONObject invitation) {
        SharedPreferences preferences = stateFile(context);
        boolean pending = invitation != null
                && invitation.optLong("id", 0L) > 0L
                && "pending".equalsIgnoreCase(invitation.optString("status", "pending"));
        long id = pending ? invitation.optLong("id", 0L) : 0L;
        JSONObject requester = pending ? invitation.optJSONObject("requester") : null;
        JSONObject attacker = pending ? invitation.optJSONObject("attackerSnapshot") : null;
        // Uses the requester's username when its name key is missing; either value is stripped of
        // control characters and cut to 48 characters.
        String requesterName = requester == null ? "" : cleanLabel(requester.optString("name", requester.optString("username", "")), 48);
        String digimonName = attacker == null ? "" : cleanLabel(attacker.optString("name", ""), 48);
        // Compares all four stored fields, so a new requester name under the same id still counts
        // as a change and is written.
        boolean changed = preferences.getBoolean("battleInvitePending", false) != pending
                || preferences.getLong("battleInviteId", 0L) != id
                || !preferences.getString("battleInviteFrom", "").equals(requesterName)
                || !preferences.getString("battleInviteDigimon", "").equals(digimonName);
        if (changed) {
            preferences.edit()
                    .putBoolean("battleInvitePending", pending)
                    .putLong("battleInviteId", id)
                    .putString("battleInviteFrom", requesterName)
                    .putString("battleInviteDigimon", digimonName)
                    .apply();
        }
        // True only when something was written; repeating the same invitation returns false.
        return changed;
    }

    /**
     * Stores the path only if the signature still matches the stored one: a download started for
     * "dmc-v1|a.png" that finishes after the store moved to "dmc-v1|b.png" is ignored.
     */
    public static void setCachedSprite(Context context, String signature, File file) {
        SharedPreferences preferences = stateFile(context);
        if (!signature.equals(preferences.getString("assetSignature", ""))) return;
        preferences.edit().putString("cachedSprite", file.getAbsolutePath()).apply();
    }

    /**
     * Same guard, keyed by the background path stored as its signature by updateFromWeb.
     */
    public static void setCachedGameplayBackground(Context context, String signature, File file) {
        SharedPreferences preferences = stateFile(context);
        if (!signature.equals(preferences.getString("gameplayBackgroundSignature", ""))) return;
        preferences.edit().putString("cachedGameplayBackground", file.getAbsolutePath()).apply();
    }

    /**
     * Same guard for the frame, using the id-and-path frame signature.
     */
    public static void setCachedFrame(Context context, String signature, File file) {
        SharedPreferences preferences = stateFile(context);
        if (!signature.equals(preferences.getString("frameSignature", ""))) return;
        preferences.edit().putString("cachedFrame", file.getAbsolutePath()).apply();
    }

    /**
     * Every method reads and writes through this same private file.
     */
    private static SharedPreferences stateFile(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Trims, turns hyphens and spaces into underscores and upper-cases: " eating-now " becomes
     * "EATING_NOW". Unknown words are kept, not rejected; null or blank gives "WALKING".
     */
    private static String normalizeAction(String value) {
        String action = value == null ? "WALKING" : value.trim().replace('-', '_').replace(' ', '_').toUpperCase(Locale.ROOT);
        return action.isBlank() ? "WALKING" : action;
    }

    /**
     * Only "free" in any case is kept; every other value, null included, becomes "grid".
     */
    private static String normalizePoopStyle(String value) {
        return "free".equalsIgnoreCase(value) ? "free" : "grid";
    }

    /**
     * String.valueOf turns null into "null", which falls to the default "none"; matching ignores
     * case and returns the lower-case form.
     */
    private static String normalizeLightEffect(String value) {
        return switch (String.valueOf(value).toLowerCase(Locale.ROOT)) {
            case "day-lights-off" -> "day-lights-off";
            case "night-lights-on" -> "night-lights-on";
            default -> "none";
        };
    }

    /**
     * Matching ignores case and the result is upper case, so "meat" becomes "MEAT"; anything else,
     * null included, becomes empty.
     */
    private static String normalizeFoodType(String value) {
        String type = String.valueOf(value).toUpperCase(Locale.ROOT);
        return type.equals("MEAT") || type.equals("PROTEIN") ? type : "";
    }

    /**
     * Only the first four elements are looked at, so a fifth reason is never included even when
     * earlier ones are dropped. Duplicates are checked after upper-casing:
     * ["hunger","Hunger","","sick"] gives "HUNGER, SICK".
     */
    private static String sanitizeCallReasons(JSONArray input) {
        if (input == null) return "";
        List<String> reasons = new ArrayList<>();
        int count = Math.min(input.length(), 4);
        for (int i = 0; i < count; i++) {
            String reason = cleanLabel(input.optString(i, ""), 16).toUpperCase(Locale.ROOT);
            if (!reason.isBlank() && !reasons.contains(reason)) reasons.add(reason);
        }
        return String.join(", ", reasons);
    }

    /**
     * Removes disallowed characters instead of rejecting the value, keeping letters, digits,
     * underscore and hyphen: "v1/../x" becomes "v1x".
     */
    private static String cleanSegment(String value, String fallback) {
        String clean = (value == null ? "" : value).replaceAll("[^A-Za-z0-9_-]", "");
        return clean.isBlank() ? fallback : clean;
    }

    /**
     * Control characters are removed and the rest is trimmed before truncation; a 60-character
     * name keeps its first 48 characters.
     */
    private static String cleanLabel(String value, int maxLength) {
        String clean = (value == null ? "" : value).replaceAll("[\\p{Cntrl}]", "").trim();
        return clean.substring(0, Math.min(clean.length(), maxLength));
    }

    /**
     * Backslashes become slashes, leading slashes and one "assets/" prefix are removed, then the
     * path must use allowed characters and end in png, gif or webp in any case.
     * "\assets\mon\a.PNG" becomes "mon/a.PNG"; any path containing ".." becomes "agumon.png".
     */
    private static String cleanAsset(String value) {
        String clean = (value == null ? "" : value).replace('\\', '/').replaceFirst("^/+", "").replaceFirst("^assets/", "");
        if (clean.contains("..") || !clean.matches("[A-Za-z0-9_().%/ +@-]+\\.(?i:png|gif|webp)")) return "agumon.png";
        return clean;
    }

    /**
     * Unlike cleanAsset, this keeps and requires the "assets/" prefix and also rejects "//" and
     * paths over 512 characters. The extension list is placed into the pattern, so
     * "/assets/bg/day.JPEG" with "png|jpe?g|webp" becomes "assets/bg/day.JPEG", while "bg/day.png"
     * gives the fallback.
     */
    private static String cleanPublicAsset(String value, String fallback, String allowedExtensions) {
        String clean = (value == null ? "" : value.trim()).replace('\\', '/').replaceFirst("^/+", "");
        if (!clean.startsWith("assets/") || clean.length() > 512 || clean.contains("//") || clean.contains("..") || !clean.matches("[A-Za-z0-9_().%/ +@-]+\\.(?i:" + allowedExtensions + ")")) return fallback;
        return clean;
    }

    /**
     * clamp(7, 0, 4) is 4 and clamp(-3, 0, 4) is 0; every call here passes min no greater than
     * max.
     */
    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Keeps at most the first 64 elements and skips ones that are not objects. Each rectangle side
     * is clamped, and the mirror rectangle is written only when both mx and my are present. The
     * output uses the keys that parseAnimationClips reads back.
     */
    private static String sanitizeAnimationFrames(JSONArray input) {
        if (input == null) return "[]";
        JSONArray output = new JSONArray();
        int count = Math.min(input.length(), 64);
        for (int i = 0; i < count; i++) {
            JSONObject item = input.optJSONObject(i);
            if (item == null) continue;
            try {
                JSONObject clean = new JSONObject();
                clean.put("x", clamp(item.optInt("x", 0), 0, 4096));
                clean.put("y", clamp(item.optInt("y", 0), 0, 4096));
                clean.put("w", clamp(item.optInt("w", 16), 1, 4096));
                clean.put("h", clamp(item.optInt("h", 16), 1, 4096));
                // The payload gives seconds and storage holds milliseconds: 0.25 becomes 250, 0.01
                // becomes 10 and is raised to 50, and a missing duration gives 500.
                clean.put("durationMs", clamp((int) Math.round(item.optDouble("duration", 0.5) * 1000), 50, 5000));
                if (item.has("mx") && item.has("my")) {
                    clean.put("mx", clamp(item.optInt("mx", 0), 0, 4096));
                    clean.put("my", clamp(item.optInt("my", 0), 0, 4096));
                    clean.put("mw", clamp(item.optInt("mw", 16), 1, 4096));
                    clean.put("mh", clamp(item.optInt("mh", 16), 1, 4096));
                }
                output.put(clean);
            } catch (JSONException ignored) {
            }
        }
        return output.toString();
    }

    /**
     * Looks at up to 128 elements. Entries without a name or a valid asset are dropped, the format
     * is cut to 16 characters and the stage is kept in 1..20.
     */
    private static String sanitizeFieldGuideEntries(JSONArray input) {
        if (input == null) return "[]";
        JSONArray output = new JSONArray();
        int count = Math.min(input.length(), 128);
        for (int i = 0; i < count; i++) {
            JSONObject item = input.optJSONObject(i);
            if (item == null) continue;
            String name = cleanLabel(item.optString("name", ""), 48);
            String asset = cleanOptionalAsset(item.optString("asset", ""));
            if (name.isBlank() || asset.isBlank()) continue;
            JSONObject clean = new JSONObject();
            try {
                clean.put("name", name);
                clean.put("asset", asset);
                clean.put("format", cleanLabel(item.optString("format", "DMC"), 16));
                clean.put("stage", clamp(item.optInt("stage", 1), 1, 20));
                clean.put("unlocked", item.optBoolean("unlocked", false));
                clean.put("owned", item.optBoolean("owned", false));
                output.put(clean);
            } catch (JSONException ignored) {
            }
        }
        return output.toString();
    }

    /**
     * Applies the same limits again on read, so hand-edited or older stored text still yields
     * bounded entries. Stored text that is not a JSON array gives an empty list.
     */
    private static List<FieldGuideEntry> parseFieldGuideEntries(String raw) {
        List<FieldGuideEntry> entries = new ArrayList<>();
        try {
            JSONArray input = new JSONArray(raw == null ? "[]" : raw);
            int count = Math.min(input.length(), 128);
            for (int i = 0; i < count; i++) {
                JSONObject item = input.optJSONObject(i);
                if (item == null) continue;
                String name = cleanLabel(item.optString("name", ""), 48);
                String asset = cleanOptionalAsset(item.optString("asset", ""));
                if (name.isBlank() || asset.isBlank()) continue;
                entries.add(new FieldGuideEntry(
                        name,
                        asset,
                        cleanLabel(item.optString("format", "DMC"), 16),
                        clamp(item.optInt("stage", 1), 1, 20),
                        item.optBoolean("unlocked", false),
                        item.optBoolean("owned", false)));
            }
        } catch (JSONException ignored) {
        }
        return entries;
    }

    /**
     * Looks at up to 64 elements; rows whose kind is not one of the five accepted kinds are
     * dropped, and the other fields are cut to 48 or 16 characters.
     */
    private static String sanitizeVitalRows(JSONArray input) {
        if (input == null) return "[]";
        JSONArray output = new JSONArray();
        int count = Math.min(input.length(), 64);
        for (int i = 0; i < count; i++) {
            JSONObject item = input.optJSONObject(i);
            if (item == null) continue;
            String kind = normalizeVitalKind(item.optString("kind", ""));
            if (kind.isBlank()) continue;
            JSONObject clean = new JSONObject();
            try {
                clean.put("kind", kind);
                clean.put("label", cleanLabel(item.optString("label", ""), 48));
                clean.put("value", cleanLabel(item.optString("value", ""), 48));
                clean.put("buttonText", cleanLabel(item.optString("buttonText", ""), 16));
                clean.put("disabled", item.optBoolean("disabled", false));
                output.put(clean);
            } catch (JSONException ignored) {
            }
        }
        return output.toString();
    }

    /**
     * Mirrors sanitizeVitalRows on read; an unparsable stored string gives an empty list.
     */
    private static List<VitalRow> parseVitalRows(String raw) {
        List<VitalRow> rows = new ArrayList<>();
        try {
            JSONArray input = new JSONArray(raw == null ? "[]" : raw);
            int count = Math.min(input.length(), 64);
            for (int i = 0; i < count; i++) {
                JSONObject item = input.optJSONObject(i);
                if (item == null) continue;
                String kind = normalizeVitalKind(item.optString("kind", ""));
                if (kind.isBlank()) continue;
                rows.add(new VitalRow(
                        kind,
                        cleanLabel(item.optString("label", ""), 48),
                        cleanLabel(item.optString("value", ""), 48),
                        cleanLabel(item.optString("buttonText", ""), 16),
                        item.optBoolean("disabled", false)));
            }
        } catch (JSONException ignored) {
        }
        return rows;
    }

    /**
     * Returns the accepted kind in lower case, so "Heart" becomes "heart"; unknown kinds and null
     * give empty, which both callers use to drop the row.
     */
    private static String normalizeVitalKind(String value) {
        return switch (String.valueOf(value).toLowerCase(Locale.ROOT)) {
            case "heart", "metric", "value", "inline", "separator" -> String.valueOf(value).toLowerCase(Locale.ROOT);
            default -> "";
        };
    }

    /**
     * Keeps up to 32 named candidates, each with up to 64 requirements that have text. A candidate
     * whose asset fails the pattern is kept with an empty asset, unlike field guide entries, which
     * are dropped. A JSONException from any put gives "{}".
     */
    private static String sanitizeEvolution(JSONObject input) {
        if (input == null) return "{}";
        JSONObject output = new JSONObject();
        JSONArray candidates = new JSONArray();
        JSONArray sourceCandidates = input.optJSONArray("candidates");
        // With no candidates array the count is 0, so the output still holds a timeLabel and an
        // empty candidates array.
        int candidateCount = sourceCandidates == null ? 0 : Math.min(sourceCandidates.length(), 32);
        try {
            output.put("timeLabel", cleanLabel(input.optString("timeLabel", ""), 48));
            for (int i = 0; i < candidateCount; i++) {
                JSONObject source = sourceCandidates.optJSONObject(i);
                if (source == null) continue;
                String name = cleanLabel(source.optString("name", ""), 48);
                if (name.isBlank()) continue;
                JSONObject candidate = new JSONObject();
                candidate.put("name", name);
                candidate.put("asset", cleanOptionalAsset(source.optString("asset", "")));
                candidate.put("format", cleanLabel(source.optString("format", "DMC"), 16));
                candidate.put("met", source.optBoolean("met", false));
                candidate.put("locked", source.optBoolean("locked", false));
                candidate.put("percent", clamp(source.optInt("percent", 0), 0, 100));
                JSONArray requirements = new JSONArray();
                JSONArray sourceRequirements = source.optJSONArray("requirements");
                int requirementCount = sourceRequirements == null ? 0 : Math.min(sourceRequirements.length(), 64);
                for (int j = 0; j < requirementCount; j++) {
                    JSONObject sourceRequirement = sourceRequirements.optJSONObject(j);
                    if (sourceRequirement == null) continue;
                    String text = cleanLabel(sourceRequirement.optString("text", ""), 96);
                    if (text.isBlank()) continue;
                    JSONObject requirement = new JSONObject();
                    requirement.put("text", text);
                    requirement.put("summary", cleanLabel(sourceRequirement.optString("summary", ""), 32));
                    requirement.put("kind", normalizeEvolutionRequirementKind(sourceRequirement.optString("kind", "requirement")));
                    requirement.put("met", sourceRequirement.optBoolean("met", false));
                    requirement.put("marker", sourceRequirement.optBoolean("marker", false));
                    requirement.put("indent", clamp(sourceRequirement.optInt("indent", 0), 0, 16));
                    requirements.put(requirement);
                }
                candidate.put("requirements", requirements);
                candidates.put(candidate);
            }
            output.put("candidates", candidates);
        } catch (JSONException ignored) {
            return "{}";
        }
        return output.toString();
    }

    /**
     * Applies the same limits as sanitizeEvolution on read; "{}" gives an empty timeLabel and no
     * candidates.
     */
    private static EvolutionSnapshot parseEvolution(String raw) {
        try {
            JSONObject input = new JSONObject(raw == null ? "{}" : raw);
            JSONArray sourceCandidates = input.optJSONArray("candidates");
            List<EvolutionCandidate> candidates = new ArrayList<>();
            int candidateCount = sourceCandidates == null ? 0 : Math.min(sourceCandidates.length(), 32);
            for (int i = 0; i < candidateCount; i++) {
                JSONObject source = sourceCandidates.optJSONObject(i);
                if (source == null) continue;
                String name = cleanLabel(source.optString("name", ""), 48);
                if (name.isBlank()) continue;
                List<EvolutionRequirement> requirements = new ArrayList<>();
                JSONArray sourceRequirements = source.optJSONArray("requirements");
                int requirementCount = sourceRequirements == null ? 0 : Math.min(sourceRequirements.length(), 64);
                for (int j = 0; j < requirementCount; j++) {
                    JSONObject sourceRequirement = sourceRequirements.optJSONObject(j);
                    if (sourceRequirement == null) continue;
                    String text = cleanLabel(sourceRequirement.optString("text", ""), 96);
                    if (text.isBlank()) continue;
                    requirements.add(new EvolutionRequirement(
                            text,
                            cleanLabel(sourceRequirement.optString("summary", ""), 32),
                            normalizeEvolutionRequirementKind(sourceRequirement.optString("kind", "requirement")),
                            sourceRequirement.optBoolean("met", false),
                            sourceRequirement.optBoolean("marker", false),
                            clamp(sourceRequirement.optInt("indent", 0), 0, 16)));
                }
                candidates.add(new EvolutionCandidate(
                        name,
                        cleanOptionalAsset(source.optString("asset", "")),
                        cleanLabel(source.optString("format", "DMC"), 16),
                        source.optBoolean("met", false),
                        source.optBoolean("locked", false),
                        clamp(source.optInt("percent", 0), 0, 100),
                        requirements));
            }
            return new EvolutionSnapshot(cleanLabel(input.optString("timeLabel", ""), 48), candidates);
        } catch (JSONException ignored) {
            // Unparsable stored text gives the same empty result as "{}".
            return new EvolutionSnapshot("", Collections.emptyList());
        }
    }

    /**
     * Only "group" and "option" are kept, in any case; everything else, null included, becomes
     * "requirement".
     */
    private static String normalizeEvolutionRequirementKind(String value) {
        return switch (String.valueOf(value).toLowerCase(Locale.ROOT)) {
            case "group" -> "group";
            case "option" -> "option";
            default -> "requirement";
        };
    }

    /**
     * Same cleaning and pattern as cleanAsset, but a rejected or blank value gives the empty
     * string instead of "agumon.png", so callers can tell that no asset is available.
     */
    private static String cleanOptionalAsset(String value) {
        String clean = value == null ? "" : value.replace('\\', '/').replaceFirst("^/+", "").replaceFirst("^assets/", "");
        if (clean.isBlank() || clean.contains("..") || !clean.matches("[A-Za-z0-9_().%/ +@-]+\\.(?i:png|gif|webp)")) return "";
        return clean;
    }

    /**
     * Reads the "durationMs" key written by sanitizeAnimationFrames and clamps it to 50..5000 ms,
     * defaulting to 500. {"x":0,"y":16,"w":16,"h":16,"durationMs":250} gives a clip with no mirror
     * and a duration of 250 ms.
     */
    private static List<AnimationClip> parseAnimationClips(String raw) {
        List<AnimationClip> clips = new ArrayList<>();
        try {
            JSONArray input = new JSONArray(raw == null ? "[]" : raw);
            int count = Math.min(input.length(), 64);
            for (int i = 0; i < count; i++) {
                JSONObject item = input.optJSONObject(i);
                if (item == null) continue;
                SpriteFormat.Clip source = new SpriteFormat.Clip(
                        clamp(item.optInt("x", 0), 0, 4096),
                        clamp(item.optInt("y", 0), 0, 4096),
                        clamp(item.optInt("w", 16), 1, 4096),
                        clamp(item.optInt("h", 16), 1, 4096));
                // Mirrored is null unless both mx and my are stored; missing mw or mh default to
                // 16.
                SpriteFormat.Clip mirrored = item.has("mx") && item.has("my")
                        ? new SpriteFormat.Clip(
                        clamp(item.optInt("mx", 0), 0, 4096),
                        clamp(item.optInt("my", 0), 0, 4096),
                        clamp(item.optInt("mw", 16), 1, 4096),
                        clamp(item.optInt("mh", 16), 1, 4096))
                        : null;
                clips.add(new AnimationClip(source, mirrored, clamp(item.optInt("durationMs", 500), 50, 5000)));
            }
        } catch (JSONException ignored) {
        }
        return clips;
    }

    /**
     * Returned by updateFromWeb and updateFromServer: the signatures are the ones to pass later to
     * the matching setCached method, and each flag tells whether that signature differs from the
     * one stored before the update.
     */
    public record Update(
            String rosterId,
            String asset,
            String signature,
            boolean assetChanged,
            String gameplayBackground,
            String gameplayBackgroundSignature,
            boolean gameplayBackgroundChanged,
            String frameAsset,
            String frameSignature,
            boolean frameChanged) {
    }

    /**
     * mirrored is null when the frame has no mirror rectangle; durationMillis is in 50..5000 when
     * built by parseAnimationClips.
     */
    public record AnimationClip(SpriteFormat.Clip source, SpriteFormat.Clip mirrored, int durationMillis) {
    }

    /**
     * stage is in 1..20 and asset is non-empty when built by parseFieldGuideEntries.
     */
    public record FieldGuideEntry(String name, String asset, String format, int stage, boolean unlocked, boolean owned) {
    }

    public record VitalRow(String kind, String label, String value, String buttonText, boolean disabled) {
    }

    /**
     * The compact constructor copies the candidates into an unmodifiable list; a null list throws
     * NullPointerException.
     */
    public record EvolutionSnapshot(String timeLabel, List<EvolutionCandidate> candidates) {
        public EvolutionSnapshot {
            candidates = Collections.unmodifiableList(new ArrayList<>(candidates));
        }
    }

    public record EvolutionCandidate(
            String name,
            String asset,
            String format,
            boolean met,
            boolean locked,
            int percent,
            List<EvolutionRequirement> requirements) {
        /**
         * Requirements are copied the same way, so the nested lists cannot be modified through the
         * snapshot either.
         */
        public EvolutionCandidate {
            requirements = Collections.unmodifiableList(new ArrayList<>(requirements));
        }
    }

    /**
     * kind is "group", "option" or "requirement" and indent is in 0..16 when built by
     * parseEvolution.
     */
    public record EvolutionRequirement(
            String text,
            String summary,
            String kind,
            boolean met,
            boolean marker,
            int indent) {
    }
}
