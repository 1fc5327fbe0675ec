/*
 * Maps a sprite sheet's declared format name, or failing that its pixel size, to a fixed grid of
 * cells, then turns a frame index into the rectangle to crop. detect normalizes the name, guesses
 * a format from width and height when the name is blank, and builds an immutable SpriteFormat;
 * clip then reads only that instance's fields, so one detected format can serve every frame of its
 * sheet.
 */
package games.digitallink.dmweb.widget;

import java.util.Locale;

public final class SpriteFormat {
    public final int cellWidth;
    public final int cellHeight;
    public final int stepX;
    public final int stepY;
    public final int offsetX;
    public final int offsetY;
    public final int columns;
    public final int rows;
    public final String name;

    private SpriteFormat(
        String name,
        int cellWidth,
        int cellHeight,
        int stepX,
        int stepY,
        int offsetX,
        int offsetY,
        int columns,
        int rows
    ) {
        this.name = name;
        this.cellWidth = cellWidth;
        this.cellHeight = cellHeight;
        this.stepX = stepX;
        this.stepY = stepY;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        // Clamping columns and rows to at least 1 keeps the modulo and division in clip from ever
        // dividing by zero.
        this.columns = Math.max(1, columns);
        this.rows = Math.max(1, rows);
    }

    public static SpriteFormat detect(String declaredFormat, int width, int height) {
        String normalized = normalize(declaredFormat);
        // The size checks run in order and the first match wins: 576x48 has a 12:1 ratio but
        // becomes DMC48, and a 16x16 sheet skips the small-image branch and falls through to plain
        // DMC with one column.
        if (normalized.isEmpty()) {
            if (width == 32 && height == 80) {
                normalized = "ACTOR2X5";
            } else if (width == 77 && height == 58) {
                normalized = "GGG";
            } else if (width == 48 && height == 64) {
                normalized = "TORTOISESHELL";
            } else if (width <= 40 && height <= 40 && (width != 16 || height != 16)) {
                normalized = "STATICIMAGE";
            } else if (height == 48 && width >= 48 && width % 48 == 0) {
                normalized = "DMC48";
            } else if (height > 0 && ratioNear((double) width / height, 12.0)) {
                normalized = "PENCHORIZONTAL";
            } else if (width > 0 && ratioNear((double) height / width, 12.0)) {
                normalized = "PENCVERTICAL";
            } else if (width == 16 && height > 16) {
                normalized = "DMCVERTICAL";
            } else {
                normalized = "DMC";
            }
        }
        switch (normalized) {
            case "DMCXW":
            case "DMGZ":
            case "DMC48":
                // Columns come from whole 48-pixel cells, so 144x48 gives 3 columns and any width
                // under 48 still gives 1.
                return new SpriteFormat(displayName(normalized), 48, 48, 48, 48, 0, 0, Math.max(1, width / 48), 1);
            case "PENCVERTICAL": {
                int cell = cellSizeFromRatio(height, 12);
                return new SpriteFormat("PENCVertical", cell, cell, cell, cell, 0, 0, 1, 12);
            }
            case "PENCHORIZONTAL":
            case "PENC": {
                // The cell size is the width over 12, rounded, e.g. 192 wide gives 16-pixel cells;
                // the height is not consulted.
                int cell = cellSizeFromRatio(width, 12);
                return new SpriteFormat("PENCHorizontal", cell, cell, cell, cell, 0, 0, 12, 1);
            }
            case "ACTOR2X5":
                return new SpriteFormat("Actor2x5", 16, 16, 16, 16, 0, 0, 2, 5);
            case "TORTOISESHELL":
                return new SpriteFormat("Tortoiseshell", 16, 16, 16, 16, 0, 0, 3, 4);
            case "GGG":
                // Cells start 2 pixels in and repeat every 19 pixels, leaving a 3-pixel gap
                // between 16-pixel cells.
                return new SpriteFormat("GGG", 16, 16, 19, 19, 2, 2, 4, 3);
            case "DMCVERTICAL":
                return new SpriteFormat("DMCVertical", 16, 16, 16, 16, 0, 0, 1, Math.max(1, height / 16));
            case "STATICIMAGE":
                return new SpriteFormat("StaticImage", Math.max(1, width), Math.max(1, height), Math.max(1, width), Math.max(1, height), 0, 0, 1, 1);
            case "DMC":
            default:
                return new SpriteFormat("DMC", 16, 16, 16, 16, 0, 0, Math.max(1, width / 16), 1);
        }
    }

    /**
     * Indexes are counted row by row, and out-of-range values are clamped to the first or last
     * cell: for GGG, index 5 is column 1, row 1, giving x = 2 + 19 = 21 and y = 21, while index 99
     * clamps to 11.
     */
    public Clip clip(int index) {
        int safeIndex = Math.max(0, Math.min(index, (columns * rows) - 1));
        int column = safeIndex % columns;
        int row = safeIndex / columns;
        return new Clip(
            offsetX + (column * stepX),
            offsetY + (row * stepY),
            cellWidth,
            cellHeight
        );
    }

    private static int cellSizeFromRatio(int extent, int divisions) {
        return Math.max(1, Math.round(extent / (float) divisions));
    }

    private static boolean ratioNear(double value, double target) {
        return value >= target - 0.5d && value <= target + 0.5d;
    }

    private static String displayName(String normalized) {
        return switch (normalized) {
            case "DMCXW" -> "DMCXW";
            case "DMGZ" -> "DMGZ";
            default -> "DMC48";
        };
    }

    private static String normalize(String value) {
        if (value == null) {
            return "";
        }
        // Hyphens and underscores are dropped and the result is upper-cased, so "penc-vertical"
        // and "PENC_VERTICAL" both become "PENCVERTICAL"; names that match no case fall to the DMC
        // default.
        return value.trim().replace("-", "").replace("_", "").toUpperCase(Locale.ROOT);
    }

    public record Clip(int x, int y, int width, int height) {
    }
}
