import java.util.Vector;

/**
 * String helpers that CLDC lacks: booleans, splitting, replacing and "%Ns" placeholders.
 */
public final class StringUtil {

    /** True only for "true" (any case) or "1"; null or anything else is false. */
    public static boolean parseBoolean(String s) {
        if (s == null) {
            return false;
        }
        s = s.trim();
        return s.equals("1") || s.toLowerCase().equals("true");
    }

    public static String[] toArray(Vector v) {
        String[] result = new String[v.size()];
        v.copyInto(result);
        return result;
    }

    /** Replaces every occurrence of from, left to right; inserted text is not scanned again. */
    public static String replace(String s, String from, String to) {
        if (s == null || from == null || from.length() == 0) {
            return s;
        }
        if (to == null) {
            to = "";
        }
        int at = s.indexOf(from);
        if (at < 0) {
            return s;
        }
        StringBuffer sb = new StringBuffer();
        int pos = 0;
        while (at >= 0) {
            sb.append(s.substring(pos, at)).append(to);
            pos = at + from.length();
            at = s.indexOf(from, pos);
        }
        sb.append(s.substring(pos));
        return sb.toString();
    }

    /** The pieces between the separator chars, in order; empty pieces are kept. */
    public static String[] split(String s, int sep) {
        Vector parts = new Vector();
        int pos = 0;
        int at;
        while ((at = s.indexOf(sep, pos)) >= 0) {
            parts.addElement(s.substring(pos, at));
            pos = at + 1;
        }
        parts.addElement(s.substring(pos));
        return toArray(parts);
    }

    /** Replaces "%0s", "%1s", ... with args[0], args[1], ... */
    public static String insertAll(String s, String[] args) {
        for (int i = 0; i < args.length; i++) {
            s = replace(s, "%" + i + "s", args[i]);
        }
        return s;
    }

    public static String insert(String s, String arg) {
        return insertAll(s, new String[] { arg });
    }
}
