import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * The persistent player profile: play statistics, earned achievements, the registered account
 * id and the player's name. Stored in record 1, field 1.
 */
public final class UiState {

    /** Songs finished, and finished per difficulty (indexed by GameController.difficulty). */
    public static int playCount;
    public static int[] stagePlays = new int[3];
    /** Running totals over every song played. */
    public static int totalBoosts;
    public static int totalHits;
    public static int totalScore;
    public static int bestCombo;
    /** One bit per earned achievement. */
    public static int achievements;
    /** Server account id; -1 = not registered. */
    public static int accountId = -1;
    /** Name typed in the name entry; null until set. */
    public static String playerName;

    private static boolean loaded = false;

    private UiState() {
    }

    /** Sets every field to its default, in memory only. */
    public static synchronized void reset() {
        playCount = 0;
        for (int i = 0; i < stagePlays.length; i++) {
            stagePlays[i] = 0;
        }
        totalBoosts = 0;
        totalHits = 0;
        totalScore = 0;
        bestCombo = 0;
        achievements = 0;
        accountId = -1;
        playerName = null;
    }

    /** Resets the profile, and stores the empty profile too when persist is true. */
    public static void clear(boolean persist) {
        reset();
        // The song progress is part of the profile.
        for (int i = 0; ProgressStore.entries != null && i < ProgressStore.entries.length; i++) {
            ProgressStore.entries[i].reset();
        }
        if (persist) {
            save();
        }
    }

    /** Writes the profile to record 1, field 1. */
    public static synchronized void save() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(playCount);
            out.writeByte(stagePlays.length);
            for (int i = 0; i < stagePlays.length; i++) {
                out.writeInt(stagePlays[i]);
            }
            out.writeInt(totalBoosts);
            out.writeInt(totalHits);
            out.writeInt(totalScore);
            out.writeInt(bestCombo);
            out.writeInt(achievements);
            out.writeInt(accountId);
            out.writeBoolean(playerName != null);
            if (playerName != null) {
                out.writeUTF(playerName);
            }
            out.close();
            SaveData.write(1, 1, bytes.toByteArray());
            // The song progress (best score and stars per difficulty, plays, unlock) goes to
            // field 3; kept as it is while no song table is loaded.
            if (ProgressStore.entries != null) {
                bytes = new ByteArrayOutputStream();
                ProgressStore.writeState(new DataOutputStream(bytes));
                SaveData.write(1, 3, bytes.toByteArray());
            }
        } catch (Exception e) {
        }
    }

    /**
     * Reads the profile from record 1, field 1. Does nothing once loaded unless force is set, so
     * the in-memory values are kept. A missing, short or bad record leaves the defaults.
     */
    public static synchronized void load(boolean force) {
        // The song table is read afresh from the jar on every reload, so its saved progress is
        // applied each time.
        byte[] progress = SaveData.read(1, 3);
        if (ProgressStore.entries != null && progress != null && progress.length > 0) {
            ProgressStore.readState(new DataInputStream(new ByteArrayInputStream(progress)));
        }
        if (loaded && !force) {
            return;
        }
        reset();
        loaded = true;
        byte[] data = SaveData.read(1, 1);
        if (data == null || data.length == 0) {
            return;
        }
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            int plays = in.readInt();
            int[] perStage = new int[stagePlays.length];
            int count = in.readUnsignedByte();
            for (int i = 0; i < count; i++) {
                int value = in.readInt();
                if (i < perStage.length) {
                    perStage[i] = value;
                }
            }
            int perfect = in.readInt();
            int hits = in.readInt();
            int score = in.readInt();
            int combo = in.readInt();
            int earned = in.readInt();
            int account = in.readInt();
            String name = in.readBoolean() ? in.readUTF() : null;
            in.close();
            // Applied only once the whole record has been read.
            playCount = plays;
            for (int i = 0; i < perStage.length; i++) {
                stagePlays[i] = perStage[i];
            }
            totalBoosts = perfect;
            totalHits = hits;
            totalScore = score;
            bestCombo = combo;
            achievements = earned;
            accountId = account;
            playerName = name;
        } catch (Exception e) {
            reset();
        }
    }
}
