import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Static cache of sprite sheets. Each sheet has one frame table, /r/sheet<N>.spr, shared by all
 * its palettes, and one horizontal image strip per palette, /r/sheet<N>_<P>.png. Sprites keep only
 * the sheet and palette ids and look both up here on every use, so an entry dropped by unload or
 * clearCache is simply read again the next time it is needed.
 */
public final class ImageCache {

    /** Marks a sheet image that is not in the jar, so the jar is not searched again each frame. */
    private static final Object MISSING = new Object();

    /** Sheet id (Integer) to its frame table, see table(int). */
    private static final Hashtable tables = new Hashtable();

    /** Packed (sheet, palette) key (Integer) to its Sprite2 strip, or MISSING. */
    private static final Hashtable images = new Hashtable();

    private ImageCache() {
    }

    private static Integer key(int sheet, int palette) {
        return new Integer((sheet << 16) | (palette & 0xffff));
    }

    /**
     * Loads the frame table of the sheet and the strip image of the (sheet, palette) pair. Calling
     * it again for a pair that is already cached does nothing.
     */
    public static void load(int sheet, int palette) {
        table(sheet);
        image(sheet, palette);
    }

    /**
     * Drops the image of the pair, and the sheet's table once no palette of that sheet is left.
     */
    public static void unload(int sheet, int palette) {
        images.remove(key(sheet, palette));
        Enumeration keys = images.keys();
        while (keys.hasMoreElements()) {
            if ((((Integer) keys.nextElement()).intValue() >> 16) == sheet) {
                return;
            }
        }
        tables.remove(new Integer(sheet));
    }

    /** Drops every cached table and image. */
    public static void clearCache() {
        tables.clear();
        images.clear();
    }

    /**
     * The strip image of the pair, read on demand; null when the jar has no such image.
     */
    static Sprite2 image(int sheet, int palette) {
        Integer k = key(sheet, palette);
        Object entry = images.get(k);
        if (entry == null) {
            byte[] data = Resources.readAll("/r/sheet" + sheet + "_" + palette + ".png");
            if (data == null) {
                entry = MISSING;
            } else {
                entry = new Sprite2(data);
            }
            images.put(k, entry);
        }
        return entry == MISSING ? null : (Sprite2) entry;
    }

    /**
     * The frame table of the sheet, read on demand. table[a] is {durations[n], rects[5n], {loop}},
     * where each rect is (srcX, w, h, dx, dy): the frame's cell in the strip and the offset of its
     * top-left corner from the point the sprite is drawn at. A sheet that is not in the jar gives
     * an empty table.
     */
    static int[][][] table(int sheet) {
        Integer k = new Integer(sheet);
        int[][][] table = (int[][][]) tables.get(k);
        if (table == null) {
            table = readTable("/r/sheet" + sheet + ".spr");
            tables.put(k, table);
        }
        return table;
    }

    /** Parses a .spr file: every field is a big-endian short. */
    private static int[][][] readTable(String path) {
        InputStream stream = ImageCache.class.getResourceAsStream(path);
        if (stream == null) {
            return new int[0][][];
        }
        DataInputStream in = new DataInputStream(stream);
        try {
            int count = in.readShort();
            int[][][] table = new int[count][][];
            for (int a = 0; a < count; a++) {
                int loop = in.readShort();
                int frames = in.readShort();
                int[] durations = new int[frames];
                int[] rects = new int[frames * 5];
                for (int f = 0; f < frames; f++) {
                    // A duration below 1 ms would stop the frame from ever advancing.
                    durations[f] = Math.max(1, (int) in.readShort());
                    for (int i = 0; i < 5; i++) {
                        rects[f * 5 + i] = in.readShort();
                    }
                }
                table[a] = new int[][] {durations, rects, {loop}};
            }
            return table;
        } catch (IOException e) {
            return new int[0][][];
        } finally {
            try {
                in.close();
            } catch (IOException e) {
            }
        }
    }
}
