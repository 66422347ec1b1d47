import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * Access to the game's bundled resources: texts, images, binary data, int tables and audio.
 *
 * Resource ids: the top byte is the type, the low 16 bits an index. Each id is one file in the
 * jar, "/r/" + 8 lowercase hex digits + an extension given by the type (0x02 .png, 0x03 .bin,
 * 0x0A .mp3, 0x0B .mid, 0x0E .wav, 0x10 .adp, 0x12 .amr, 0x21 and 0x25 .txt).
 * Texts are asked for as 0x21FF0000 | n, where 0xFF means the active language; each language is
 * one strings file, e.g. /r/21000000.txt, with lines "21ff0100=Text" (UTF-8, "\n" = line break,
 * "\\" = backslash, '#' lines and empty lines skipped).
 * Int tables (0x25) are integers separated by whitespace or commas, decimal or 0x hex, with '#'
 * starting a comment.
 */
public final class Resources {

    /** While set, images read by getImage stay cached (a screen loads a batch of them). */
    public static boolean batchLoading;
    /** While set, images read by getImage stay cached (song frames). */
    public static boolean keepLoaded;
    /** Set while the game is paused; bulk loading waits until it is cleared. */
    public static boolean suspended;
    /** Shows missing texts as "[id]" instead of an empty string. */
    public static boolean testLocalisation;

    /** Index of the active language in the three tables below; -1 = none chosen yet. */
    public static int languageIndex = -1;
    /** Locale code, menu name and strings file id of each language. */
    public static String[] localeCodes = {"en"};
    public static String[] languageNames = {"English"};
    public static int[] languageResources = {0x21000000};

    /** Cached resource bytes, id -> byte[]. */
    private static final Hashtable cache = new Hashtable();
    /** Texts of the active language, id -> String; null until a language is loaded. */
    private static Hashtable strings;

    private Resources() {
    }

    /**
     * Empties the byte cache, forgets the chosen language, and loads the first language's texts so
     * that text works before a locale is set.
     */
    public static void init() {
        cache.clear();
        languageIndex = -1;
        strings = readStrings(languageResources[0]);
    }

    /**
     * Activates the language with the given locale code. An unknown or null code sets
     * languageIndex to -1, so the boot opens the language menu.
     */
    public static void setLocale(String code) {
        int index = -1;
        if (code != null) {
            for (int i = 0; i < localeCodes.length; i++) {
                if (localeCodes[i].equalsIgnoreCase(code)) {
                    index = i;
                    break;
                }
            }
        }
        if (index == -1) {
            languageIndex = -1;
            return;
        }
        strings = readStrings(languageResources[index]);
        languageIndex = index;
    }

    /**
     * Loads one resource. A language's strings file id activates that language and stores the
     * choice in record 7 ({index, 1}); any other id is read into the byte cache. 0 does nothing.
     */
    public static void load(int id) {
        if (id == 0) {
            return;
        }
        for (int i = 0; i < languageResources.length; i++) {
            if (languageResources[i] == id) {
                strings = readStrings(id);
                languageIndex = i;
                SaveData.write(7, 1, new byte[] {(byte) i, 1});
                return;
            }
        }
        cacheBytes(id);
    }

    /**
     * Reads every listed resource into the byte cache (0 and cached ids are skipped). While the
     * game is paused it waits before each resource.
     */
    public static void load(int[] ids) {
        if (ids == null) {
            return;
        }
        for (int i = 0; i < ids.length; i++) {
            if (ids[i] == 0 || cache.containsKey(new Integer(ids[i]))) {
                continue;
            }
            while (suspended) {
                ThreadUtil.sleep(50L);
            }
            cacheBytes(ids[i]);
        }
    }

    /** Drops the cached bytes of id. */
    public static void unload(int id) {
        cache.remove(new Integer(id));
    }

    /**
     * Returns the text for id in the active language: null before any language is loaded, "" for
     * an id that has no text (or "[hex id]" while testLocalisation is on).
     */
    public static String getString(int id) {
        Hashtable table = strings;
        if (table == null) {
            return null;
        }
        String text = (String) table.get(new Integer(id));
        if (text != null) {
            return text;
        }
        if (testLocalisation) {
            return "[" + Integer.toHexString(id) + "]";
        }
        return "";
    }

    /**
     * Returns the bytes of an image (PNG) resource, or null if it is missing. Cached bytes are
     * handed out and dropped from the cache; while keepLoaded or batchLoading is set they stay,
     * and freshly read bytes are cached too.
     */
    public static byte[] getImage(int id) {
        Integer key = new Integer(id);
        boolean keep = keepLoaded || batchLoading;
        byte[] data = (byte[]) cache.get(key);
        if (data != null) {
            if (!keep) {
                cache.remove(key);
            }
            return data;
        }
        data = readFile(id);
        if (data != null && keep) {
            cache.put(key, data);
        }
        return data;
    }

    /** Opens a resource for reading, from the cache or the jar; a missing file throws. */
    public static DataInputStream openStream(int id) throws IOException {
        byte[] data = (byte[]) cache.get(new Integer(id));
        if (data != null) {
            return new DataInputStream(new ByteArrayInputStream(data));
        }
        InputStream in = Resources.class.getResourceAsStream(path(id));
        if (in == null) {
            throw new IOException("Missing resource " + path(id));
        }
        return new DataInputStream(in);
    }

    /** Reads an int table (type 0x25); a missing file gives an empty table. */
    public static int[] getResourceIds(int tableId) {
        byte[] data = readFile(tableId);
        if (data == null) {
            return new int[0];
        }
        String text = decode(data);
        int[] values = new int[16];
        int count = 0;
        int pos = 0;
        int length = text.length();
        while (pos < length) {
            char c = text.charAt(pos);
            if (c == '#') {
                // Comment up to the end of the line
                while (pos < length && text.charAt(pos) != '\n') {
                    pos++;
                }
                continue;
            }
            if (c <= ' ' || c == ',' || c == ';') {
                pos++;
                continue;
            }
            int start = pos;
            while (pos < length) {
                c = text.charAt(pos);
                if (c <= ' ' || c == ',' || c == ';' || c == '#') {
                    break;
                }
                pos++;
            }
            if (count == values.length) {
                int[] grown = new int[count * 2];
                System.arraycopy(values, 0, grown, 0, count);
                values = grown;
            }
            values[count++] = parseInt(text.substring(start, pos));
        }
        int[] result = new int[count];
        System.arraycopy(values, 0, result, 0, count);
        return result;
    }

    /** Parses a decimal or 0x hex number; hex values may use all 32 bits. */
    private static int parseInt(String token) {
        boolean negative = token.startsWith("-");
        if (negative) {
            token = token.substring(1);
        }
        long value;
        if (token.startsWith("0x") || token.startsWith("0X")) {
            value = Long.parseLong(token.substring(2), 16);
        } else {
            value = Long.parseLong(token);
        }
        return (int) (negative ? -value : value);
    }

    /** Reads the bytes of id into the cache (a missing file is skipped). */
    private static void cacheBytes(int id) {
        byte[] data = readFile(id);
        if (data != null) {
            cache.put(new Integer(id), data);
        }
    }

    /** Returns the jar path of a resource id. */
    private static String path(int id) {
        String hex = Integer.toHexString(id);
        StringBuffer name = new StringBuffer("/r/");
        for (int i = hex.length(); i < 8; i++) {
            name.append('0');
        }
        name.append(hex).append(extension(id));
        return name.toString();
    }

    /** The file extension of a resource id, chosen by its type byte. */
    private static String extension(int id) {
        switch (id >>> 24) {
            case 0x02:
                return ".png";
            case 0x03:
                return ".bin";
            case 0x0A:
                return ".mp3";
            case 0x0B:
                return ".mid";
            case 0x0E:
                return ".wav";
            case 0x10:
                return ".adp";
            case 0x12:
                return ".amr";
            case 0x21:
            case 0x25:
                return ".txt";
            default:
                return ".bin";
        }
    }

    /** Reads a whole resource file from the jar, or returns null if it is missing. */
    private static byte[] readFile(int id) {
        return readAll(path(id));
    }

    /** Reads a whole jar file by its path, or returns null if it is missing or unreadable. */
    static byte[] readAll(String path) {
        InputStream in = Resources.class.getResourceAsStream(path);
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            return out.toByteArray();
        } catch (IOException e) {
            return null;
        } finally {
            try {
                in.close();
            } catch (IOException e) {
            }
        }
    }

    /** Decodes UTF-8 text and drops a leading byte order mark. */
    private static String decode(byte[] data) {
        String text;
        try {
            text = new String(data, "UTF-8");
        } catch (Exception e) {
            text = new String(data);
        }
        if (text.length() > 0 && text.charAt(0) == '\uFEFF') {
            text = text.substring(1);
        }
        return text;
    }

    /**
     * Reads a language's strings file into a table id -> text. A missing file gives an empty
     * table, so every text is then "".
     */
    private static Hashtable readStrings(int packId) {
        Hashtable table = new Hashtable();
        byte[] data = readFile(packId);
        if (data == null) {
            return table;
        }
        String text = decode(data);
        int pos = 0;
        int length = text.length();
        while (pos < length) {
            int end = text.indexOf('\n', pos);
            if (end == -1) {
                end = length;
            }
            String line = text.substring(pos, end);
            pos = end + 1;
            if (line.endsWith("\r")) {
                line = line.substring(0, line.length() - 1);
            }
            if (line.length() == 0 || line.charAt(0) == '#') {
                continue;
            }
            int split = line.indexOf('=');
            if (split <= 0) {
                continue;
            }
            String key = line.substring(0, split).trim();
            if (key.startsWith("0x") || key.startsWith("0X")) {
                key = key.substring(2);
            }
            int id;
            try {
                id = (int) Long.parseLong(key, 16);
            } catch (NumberFormatException e) {
                continue;
            }
            table.put(new Integer(id), unescape(line.substring(split + 1)));
        }
        return table;
    }

    /** Turns "\n" into a line break and "\\" into a backslash; other text stays as it is. */
    private static String unescape(String value) {
        if (value.indexOf('\\') == -1) {
            return value;
        }
        StringBuffer out = new StringBuffer(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '\\' && i + 1 < value.length()) {
                char next = value.charAt(i + 1);
                if (next == 'n') {
                    out.append('\n');
                    i++;
                    continue;
                }
                if (next == '\\') {
                    out.append('\\');
                    i++;
                    continue;
                }
            }
            out.append(c);
        }
        return out.toString();
    }
}
