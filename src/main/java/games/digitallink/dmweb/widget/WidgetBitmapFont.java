/*
 * Draws text from a bitmap strip font whose top row marks where each glyph starts and ends. The
 * constructor scans that row once into a character-to-rectangle map and derives a fallback advance
 * for characters it lacks; textWidth and drawText then walk a string with the same advance rules,
 * so a measured width matches what is drawn. Text is copied pixel for pixel, with optional
 * recolouring.
 */
package games.digitallink.dmweb.widget;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;

import java.util.HashMap;
import java.util.Map;

final class WidgetBitmapFont {
    private static final String CHARACTERS =
        "!\"#$%&'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]^_`abcdefghijklmnopqrstuvwxyz\u0420\u0410";
    /**
     * Anti-aliasing, dithering and filtering are off so scaled glyphs keep hard pixel edges.
     */
    private static final Paint PIXEL_PAINT = new Paint();

    static {
        PIXEL_PAINT.setAntiAlias(false);
        PIXEL_PAINT.setDither(false);
        PIXEL_PAINT.setFilterBitmap(false);
    }

    private final Bitmap source;
    private final Map<Character, Rect> glyphs = new HashMap<>();
    private final int spaceWidth;

    /**
     * Glyphs are the runs of pixels in the top row that differ from the separator
     * colour at (0, 0); they are mapped to CHARACTERS in order.
     */
    WidgetBitmapFont(Bitmap source) {
        this.source = source;
        int separator = source.getPixel(0, 0);
        int index = 0;
        int totalWidth = 0;
        for (int x = 1; x < source.getWidth(); x += 1) {
            // Scanning starts at x = 1 because pixel (0, 0) supplies the separator colour itself.
            if (source.getPixel(x, 0) == separator) continue;
            int end = x;
            while (end < source.getWidth() && source.getPixel(end, 0) != separator) {
                end += 1;
            }
            // Runs beyond the character list are counted in index but not stored, so they still
            // lower the average used for spaceWidth.
            if (index < CHARACTERS.length()) {
                // Each glyph rectangle spans the full bitmap height, including the marker row at y
                // = 0.
                Rect glyphRect = new Rect(x, 0, end, source.getHeight());
                glyphs.put(CHARACTERS.charAt(index), glyphRect);
                totalWidth += glyphRect.width();
            }
            index += 1;
            // Jumping to end and then adding 1 skips the separator pixel that closed the run.
            x = end;
        }
        int average = index > 0 ? totalWidth / index : 6;
        // The fallback advance is half the mean glyph width, e.g. 10 runs totalling 50 pixels give
        // 5 and then 2; with no runs it is 6 / 2 = 3.
        spaceWidth = Math.max(1, average / 2);
    }

    int height() {
        return source.getHeight();
    }

    int textWidth(String value) {
        String text = value == null ? "" : value;
        int width = 0;
        for (int index = 0; index < text.length(); index += 1) {
            Rect glyph = glyphs.get(text.charAt(index));
            // Characters with no glyph, including the space, advance by spaceWidth, matching
            // drawText.
            width += glyph == null ? spaceWidth : glyph.width();
        }
        return width;
    }

    void drawText(Canvas canvas, String value, int x, int y, int color) {
        String text = value == null ? "" : value;
        // A copy is taken so the colour filter never lands on the shared static paint.
        Paint paint = new Paint(PIXEL_PAINT);
        if (color != Color.WHITE) {
            // SRC_IN keeps each glyph's alpha and replaces its colour; white skips the filter and
            // draws the glyph as stored.
            paint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        }
        int cursor = x;
        for (int index = 0; index < text.length(); index += 1) {
            Rect glyph = glyphs.get(text.charAt(index));
            if (glyph == null) {
                cursor += spaceWidth;
                continue;
            }
            Rect destination = new Rect(cursor, y, cursor + glyph.width(), y + glyph.height());
            canvas.drawBitmap(source, glyph, destination, paint);
            cursor += glyph.width();
        }
    }
}
