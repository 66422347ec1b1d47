/*
 * Keeps the static list of entries and answers unlock and progress questions about it. reload
 * builds the list from a bundled resource or, with networking, by merging entries fetched from the
 * account with the bundled ones, saving fetched entries to local storage and falling back to that
 * saved copy. Entry definitions are saved as one record, while per-entry progress travels
 * separately through writeState and readState keyed by code. Most unlock queries call refreshFlags
 * first, so results follow the current levels.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public final class ProgressStore {
    public static ProgressEntry[] entries;
    public static boolean loadComplete = false;
    public static boolean loaded = false;

    /**
     * Applies only with the complete list. Category 0 is always unlocked. Category c unlocks once
     * at least three entries of category c-1 have a level. For example, three played 1xx entries
     * unlock every 2xx entry. unlockAllSongs overrides all of this.
     */
    static void refreshFlags() {
        if (!GameController2.completeSonglist) {
            return;
        }
        // Indexed by category, so only categories 0 to 4, codes 100 to 599, fit; each slot counts
        // entries with some level.
        int[] counts = new int[5];
        for (int i = 0; i < entries.length; i++) {
            ProgressEntry entry;
            counts[(entry = entries[i]).getCategory()] += entry.maxLevel() > 0 ? 1 : 0;
            entry.unlocked = false;
        }
        for (int i = 0; i < entries.length; i++) {
            ProgressEntry entry;
            int category;
            if ((category = (entry = entries[i]).getCategory()) == 0 || counts[category - 1] >= 3) {
                entry.unlocked = true;
            }
        }
        if (LevelPlayer.unlockAllSongs) {
            for (int i = 0; i < entries.length; i++) {
                entries[i].unlocked = true;
            }
        }
    }

    /**
     * Sums every tier count of every entry.
     */
    static int totalUsage() {
        int total = 0;
        for (int i = 0; i < entries.length; i++) {
            total += entries[i].totalCount();
        }
        return total;
    }

    /**
     * True once any tier of any entry holds a count of exactly 5.
     */
    static boolean hasMaxed() {
        for (int i = 0; i < entries.length; i++) {
            if (entries[i].maxCount() == 5) {
                return true;
            }
        }
        return false;
    }

    static boolean anyActive() {
        for (int i = 0; i < entries.length; i++) {
            if (entries[i].maxLevel() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * True once any entry has at least 10 uses.
     */
    static boolean anyHighCount() {
        for (int i = 0; i < entries.length; i++) {
            if (entries[i].uses >= 10) {
                return true;
            }
        }
        return false;
    }

    /**
     * With the short list refreshFlags returns at once, so only the flag of entries[3], set by
     * reset or readState, decides.
     */
    static boolean allUnlocked() {
        refreshFlags();
        if (!GameController2.completeSonglist) {
            if (entries[3].unlocked) {
                return true;
            }
            return false;
        }
        for (int i = 0; i < entries.length; i++) {
            if (!entries[i].unlocked) {
                return false;
            }
        }
        return true;
    }

    /**
     * Complete list: any unlocked category 1 entry; short list: the flag of entries[0].
     */
    static boolean hasUnlockedTier1() {
        if (GameController2.completeSonglist) {
            refreshFlags();
            for (int i = 0; i < entries.length; i++) {
                ProgressEntry entry;
                if ((entry = entries[i]).getCategory() == 1 && entry.unlocked) {
                    return true;
                }
            }
            return false;
        }
        if (entries[0].unlocked) {
            return true;
        }
        return false;
    }

    static boolean hasUnlockedTier3() {
        if (GameController2.completeSonglist) {
            refreshFlags();
            for (int i = 0; i < entries.length; i++) {
                ProgressEntry entry;
                int category = (entry = entries[i]).getCategory();
                // Inside this branch only unlocked category 3 entries qualify.
                if ((!GameController2.completeSonglist || category == 3) && entry.unlocked) {
                    return true;
                }
            }
            return false;
        }
        if (entries[2].unlocked) {
            return true;
        }
        return false;
    }

    /**
     * Reads a short count, then each entry, reset to zero progress, and sorts them by ascending
     * code. A null stream gives null.
     */
    public static ProgressEntry[] readEntries(DataInputStream stream, boolean markUpdated) throws IOException {
        if (stream == null) {
            return null;
        }
        short count;
        ProgressEntry[] result = new ProgressEntry[count = stream.readShort()];
        for (int i = 0; i < count; i++) {
            ProgressEntry entry;
            if (!(entry = new ProgressEntry()).read(stream)) {
                return null;
            }
            entry.reset();
            result[i] = entry;
        }
        // This backward pass carries the smallest code to index 0, which then bounds the insertion
        // sort so pos never passes 1. Codes 302, 121, 221 become 121, 302, 221 here and 121, 221,
        // 302 after the sort.
        for (int i = result.length - 1; i > 0; i--) {
            if (result[i].code < result[i - 1].code) {
                ProgressEntry entry = result[i - 1];
                result[i - 1] = result[i];
                result[i] = entry;
            }
        }
        for (int i = 2; i < result.length; i++) {
            int pos = i;
            ProgressEntry entry = result[i];
            for (; entry.code < result[pos - 1].code; pos--) {
                result[pos] = result[pos - 1];
            }
            result[pos] = entry;
        }
        // Only callers passing true set loadComplete.
        if (markUpdated) {
            loadComplete = true;
        }
        return result;
    }

    /**
     * Fetched entries, when present, are saved; when absent, the saved copy is used. When both
     * sides exist, bundled entries whose code is missing locally are added; when only one exists,
     * it is returned.
     */
    private static ProgressEntry[] mergeEntries(ProgressEntry[] local, ProgressEntry[] bundled) {
        if (local != null && local.length == 0) {
            local = null;
        }
        if (local == null) {
            local = loadSaved();
        } else {
            saveEntries(local);
        }
        if (local == null && bundled == null) {
            return null;
        }
        if (local != null && bundled != null) {
            Vector merged = new Vector<>();
            Vector added = new Vector<>();
            int i = 0;
            int namedCount = 0;
            for (int j = 0; j < bundled.length; j++) {
                int found = 0;
                if (bundled[j].named) {
                    namedCount++;
                }
                for (int k = 0; k < local.length; k++) {
                    if (bundled[j].code == local[k].code) {
                        found = 1;
                        break;
                    }
                }
                if (found == 0) {
                    added.addElement(bundled[j]);
                }
            }
            // Nothing new in the bundle keeps the local list as is.
            if (added.size() == 0) {
                return local;
            }
            // With no named bundled entry, all added entries go in front of local.
            if (namedCount == 0) {
                merged = added;
                for (int j = 0; j < local.length; j++) {
                    merged.addElement(local[j]);
                }
            } else {
                // Otherwise added entries are slotted after named local entries: a named added
                // entry with the same name label starts a run, which takes each following added
                // entry, clearing its name, until a differently named one. Local A named x and B,
                // with added C named x, D and E named y, give A, C, D, B; added entries that no
                // run reaches are left out.
                for (int j = 0; j < local.length; j++) {
                    merged.addElement(local[j]);
                    if (local[j].named) {
                        int matched = 0;
                        for (int k = 0; k < added.size(); k++) {
                            ProgressEntry entry;
                            if ((entry = (ProgressEntry) added.elementAt(k)).named) {
                                if (matched != 0 && !entry.labels[3].equals(local[j].labels[3])) {
                                    break;
                                }
                                if (entry.labels[3].equals(local[j].labels[3])) {
                                    matched = 1;
                                }
                            }
                            if (matched != 0) {
                                // An entry inserted after an earlier local entry ends the run.
                                if (merged.contains(entry)) {
                                    break;
                                }
                                entry.named = false;
                                entry.labels[3] = null;
                                merged.addElement(entry);
                            }
                        }
                    }
                }
            }
            ProgressEntry[] result = new ProgressEntry[merged.size()];
            for (int j = 0; j < result.length; j++) {
                result[j] = (ProgressEntry) merged.elementAt(j);
            }
            return result;
        }
        if (local == null) {
            return bundled;
        }
        return local;
    }

    /**
     * Linear search returning the first entry with the code, or null when there is none or no
     * list.
     */
    public static ProgressEntry findById(int id) {
        if (entries != null) {
            for (int i = 0; i < entries.length; i++) {
                if (entries[i].code == id) {
                    return entries[i];
                }
            }
        }
        return null;
    }

    /**
     * Writes a presence flag, then a short count and each entry's definition, the layout loadSaved
     * and readEntries expect; no entries store just false. The bytes go to SaveData record 1, and
     * an IOException drops the save silently.
     */
    public static void saveEntries(ProgressEntry[] entries) {
        ByteArrayOutputStream buffer = null;
        DataOutputStream out = null;
        try {
            buffer = new ByteArrayOutputStream();
            out = new DataOutputStream(buffer);
            if (entries != null && entries.length > 0) {
                out.writeBoolean(true);
                out.writeShort((short) entries.length);
                for (int i = 0; i < entries.length; i++) {
                    entries[i].write(out);
                }
            } else {
                out.writeBoolean(false);
            }
            // Closing a ByteArrayOutputStream has no effect, so toByteArray still returns the
            // written bytes.
            buffer.close();
            buffer.close();
            SaveData.write(1, 2, buffer.toByteArray());
        } catch (IOException e) {
            try {
                if (buffer != null) {
                    buffer.close();
                }
                if (out != null) {
                    out.close();
                }
                return;
            } catch (IOException e1) {
                return;
            }
        } finally {
            try {
                if (buffer != null) {
                    buffer.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException e1) {
            }
        }
        try {
            buffer.close();
            out.close();
            return;
        } catch (IOException e) {
            return;
        }
    }

    /**
     * Returns null when there is no record, the read gives no bytes, the presence flag is false,
     * or reading throws. Loading never sets the loadComplete flag.
     */
    private static ProgressEntry[] loadSaved() {
        ProgressEntry[] result = null;
        // Without record 1 the result stays null.
        if (SaveData.exists(1)) {
            ByteArrayInputStream buffer = null;
            DataInputStream in = null;
            // Left when the record says no entries were stored
            noEntries: {
                try {
                    byte[] bytes;
                    if ((bytes = SaveData.read(1, 2)) == null) {
                        return null;
                    }
                    buffer = new ByteArrayInputStream(bytes);
                    if (!(in = new DataInputStream(buffer)).readBoolean()) {
                        // A false presence flag exits the block and returns null.
                        break noEntries;
                    }
                    result = readEntries(in, false);
                } catch (IOException e) {
                    try {
                        if (buffer != null) {
                            buffer.close();
                        }
                        if (in != null) {
                            in.close();
                        }
                    } catch (IOException e1) {
                    }
                    return null;
                } finally {
                    try {
                        if (buffer != null) {
                            buffer.close();
                        }
                        if (in != null) {
                            in.close();
                        }
                    } catch (IOException e1) {
                    }
                }
                try {
                    buffer.close();
                    in.close();
                    return result;
                } catch (IOException e) {
                    return result;
                }
            }
            try {
                buffer.close();
                in.close();
            } catch (IOException e) {
            }
            return null;
        }
        return result;
    }

    /**
     * Writes an int count, then per entry its code, unlocked flag, uses and three pairs of level
     * int and count byte. Entries must have been reset so the tier arrays exist; an IOException
     * stops writing and leaves the stream partly written.
     */
    public static void writeState(DataOutputStream stream) {
        try {
            if (entries == null || entries.length == 0) {
                stream.writeInt(0);
                return;
            }
            stream.writeInt(entries.length);
            for (int i = 0; i < entries.length; i++) {
                if (entries[i] != null) {
                    stream.writeInt(entries[i].code);
                    stream.writeBoolean(entries[i].unlocked);
                    stream.writeInt(entries[i].uses);
                    for (int tier = 0; tier < 3; tier++) {
                        stream.writeInt(entries[i].levels[tier]);
                        stream.writeByte(entries[i].counts[tier]);
                    }
                }
            }
            return;
        } catch (IOException e) {
            System.out.println("K3");
            return;
        }
    }

    /**
     * Reads records in writeState's layout and applies each to the entry with that code; entries
     * missing from the stream keep their values. A null list returns true without reading. Any
     * failure returns false, leaving entries read so far updated.
     */
    public static boolean readState(DataInputStream stream) {
        if (entries == null) {
            return true;
        }
        try {
            int readInt;
            if ((readInt = stream.readInt()) == 0) {
                return true;
            }
            for (int i = 0; i < readInt; i++) {
                ProgressEntry entry;
                if ((entry = findById(stream.readInt())) != null) {
                    entry.unlocked = stream.readBoolean();
                    entry.uses = stream.readInt();
                    for (int tier = 0; tier < 3; tier++) {
                        entry.levels[tier] = stream.readInt();
                        entry.counts[tier] = stream.readByte();
                    }
                } else {
                    stream.readBoolean();
                    stream.readInt();
                    for (int tier = 0; tier < 3; tier++) {
                        stream.readInt();
                        stream.readByte();
                    }
                }
            }
            return true;
        } catch (Exception e) {
            System.out.println("K4");
            e.printStackTrace();
            System.out.print(e.toString());
            return false;
        }
    }

    /**
     * From the entry with the given code, takes the first enabled entry at or after it; returns 0
     * when there is none or it is already unlocked. Walking back, every earlier entry up to the
     * nearest named one, or index 0, must have a level, or the result is 0; otherwise that entry's
     * code is returned. With A named and played, B played and C enabled and locked, B's code
     * returns C's code.
     */
    public static int findUnlockedId(int id) {
        int index = -1;
        if (entries == null) {
            return 0;
        }
        ProgressEntry entry = null;
        Object placeholder = null;
        for (int j = 0; j < entries.length; j++) {
            ProgressEntry e1;
            if ((e1 = entries[j]).code == id) {
                index = j;
            }
            if (e1 != null && e1.enabled && index >= 0) {
                entry = e1;
                index = j;
                break;
            }
        }
        if (entry == null) {
            return 0;
        }
        if (entry.unlocked) {
            return 0;
        }
        for (int j = index - 1; j >= 0; j--) {
            ProgressEntry e1;
            if ((e1 = entries[j]).levels == null || e1.maxLevel() == 0) {
                return 0;
            }
            if (e1.named || j == 0) {
                return entry.code;
            }
        }
        return 0;
    }

    /**
     * With feature flag 2 the bundled resource replaces the list directly, and a failure leaves
     * the list unchanged. Otherwise the bundled resource depends on completeSonglist, and a failed
     * read means no bundled entries.
     */
    public static void reload(boolean prompt) {
        Object placeholder = null;
        if (GameController2.featureFlags[2]) {
            try {
                entries = readEntries(Resources.openStream(50331955), false);
                UiState.load(false);
                return;
            } catch (Exception e) {
                return;
            }
        }
        ProgressEntry[] bundled;
        try {
            if (!GameController2.completeSonglist) {
                bundled = readEntries(Resources.openStream(50332062), false);
            } else {
                bundled = readEntries(Resources.openStream(50331955), false);
            }
        } catch (Exception e) {
            bundled = null;
        }
        if (GameController2.networkEnabled) {
            ProgressEntry[] fromServer = null;
            // Entries are fetched only when prompting with an auto play pending; otherwise
            // mergeEntries gets null and uses the saved copy. A progress screen shows unless
            // Account.state is 4.
            if (prompt) {
                if (GameStateMachine.autoPlayPending) {
                    fromServer = Account.fetchEntries();
                }
                if (Account.state != 4) {
                    ProgressScreen.show(Resources.getString(570360159), Resources.getString(570360257), null);
                }
            }
            entries = mergeEntries(fromServer, bundled);
        } else {
            entries = bundled;
        }
        // UI state loads only when some list resulted.
        if (entries != null) {
            UiState.load(false);
        }
    }
}
