/*
 * Holds one entry of the list: a numeric code, up to four labels, an enabled flag and a priority,
 * plus per-tier progress. read and write use a tagged record of code, field count and pad byte,
 * then per field a tag byte, pad byte and value. reset must run before the progress methods, since
 * it allocates the tier arrays.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class ProgressEntry {
    public int code;
    public boolean enabled;
    private int priority;
    public boolean named;
    public String[] labels = new String[4];
    public int[] levels;
    public byte[] counts;
    public boolean unlocked = true;
    public int uses;
    // Written in place of a missing label
    private static String nullMarker = "n";

    /**
     * Units digit minus one, so code 132 gives 1; without the complete list code 221 gives 1
     * instead of 0.
     */
    public final int getSubLevel() {
        if (!GameController2.completeSonglist && code == 221) {
            return 1;
        }
        return -1 + code % 10;
    }

    /**
     * Hundreds digit minus one with the complete list, so 302 gives 2; otherwise five fixed codes
     * map to 0 to 4 and any other code to 0.
     */
    public final int getCategory() {
        if (!GameController2.completeSonglist) {
            switch (code) {
                case 121:
                    return 0;
                case 131:
                    return 1;
                case 221:
                    return 2;
                case 302:
                    return 3;
                case 503:
                    return 4;
                default:
                    return 0;
            }
        }
        return -1 + code / 100;
    }

    public final boolean read(DataInputStream stream) throws IOException {
        if (stream == null) {
            return false;
        }
        code = stream.readInt();
        byte count = stream.readByte();
        stream.readByte();
        for (int i = 0; i < count; i++) {
            byte tag = stream.readByte();
            stream.readByte();
            // Tags above 6 carry a string that is read and dropped, keeping the stream aligned.
            if (tag > 6) {
                stream.readUTF();
            } else if (tag == 4) {
                enabled = stream.readShort() == 1;
            } else if (tag == 5) {
                priority = stream.readShort();
            } else if (tag == 3) {
                labels[tag] = stream.readUTF();
                // The marker written for a missing name label turns back into null.
                if (labels[3].equals(nullMarker)) {
                    labels[tag] = null;
                }
            } else {
                labels[tag] = stream.readUTF();
            }
        }
        if (labels[3] != null) {
            named = true;
        }
        return true;
    }

    public final void write(DataOutputStream stream) throws IOException {
        if (stream == null) {
            return;
        }
        stream.writeInt(code);
        stream.writeByte(6);
        stream.writeByte(0);
        for (int i = 0; i < 6; i++) {
            // write(int) emits one byte, matching the tag that readByte expects.
            stream.write(i);
            stream.writeByte(0);
            if (i == 4) {
                if (enabled) {
                    stream.writeShort(1);
                } else {
                    stream.writeShort(0);
                }
            } else if (i == 5) {
                stream.writeShort((short) priority);
            } else if (labels[i] != null) {
                stream.writeUTF(labels[i]);
            } else {
                stream.writeUTF(nullMarker);
            }
        }
    }

    public final void reset() {
        levels = new int[3];
        counts = new byte[3];
        for (int i = 0; i < 3; i++) {
            levels[i] = 0;
            counts[i] = 0;
        }
        // Enabled entries start locked; others start unlocked.
        unlocked = !enabled;
        uses = 0;
    }

    public final int maxLevel() {
        if (levels == null) {
            return 0;
        }
        return Math.max(Math.max(levels[0], levels[1]), levels[2]);
    }

    public final int maxCount() {
        // levels and counts are allocated together in reset, so one null check covers both.
        if (levels == null) {
            return 0;
        }
        return Math.max(Math.max(counts[0], counts[1]), counts[2]);
    }

    public final int totalCount() {
        if (levels == null) {
            return 0;
        }
        return counts[0] + counts[1] + counts[2];
    }

    /**
     * Any positive level counts as a use, even when it is no new best. A tier keeps its best level
     * with that run's count: best 3 and level 5 store 5 and return true.
     */
    public final boolean updateLevel(byte tier, int level, byte count) {
        if (level > 0) {
            uses++;
        }
        if (level > levels[tier]) {
            levels[tier] = level;
            counts[tier] = count;
            return true;
        }
        return false;
    }
}
