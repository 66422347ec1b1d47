/**
 * The songs bundled in the jar. The arrays are parallel and indexed by GameController.currentIndex,
 * the index whose code matches the selected progress entry. The codes are the same as in the
 * bundled progress tables 0x0300019E and 0x03000133.
 */
public final class SongTable {

    /** Song code of each bundled song. */
    public static final int[] codes = {121, 131, 221, 302, 503};

    /**
     * Bundled audio resource id of each song, 0 when none. The type bits 0x1F000000 tell the
     * format: 0x0B000000 is MIDI, 0x0A000000 is mp3.
     */
    public static final int[] songSoundIds = {0x0B000300, 0x0B000301, 0x0B000302, 0x0B000303, 0x0B000304};

    /** Chart resource id of each song, in the format LevelPlayer.loadChart reads. */
    public static final int[] chartResourceIds = {0x03000300, 0x03000301, 0x03000302, 0x03000303, 0x03000304};

    private SongTable() {
    }
}
