import java.io.DataInputStream;
import java.io.IOException;

/**
 * One leaderboard page: the top players of one song and the player's own rank on it, as the
 * server's leaderboard answer gives them. HighScoreScreen shows one page at a time.
 */
public final class RankPage {

    /** Most names the server sends for one song. */
    private static final int MAX_ENTRIES = 10;

    /** Screen title used when paging. */
    public String label;

    /** Font the page is opened with. */
    public Font2 value;

    /** Names of the top players, best first. */
    public String[] entries;

    /** Their scores. */
    public int[] entryValues;

    /** The player's best score on this song; 0 = not ranked. */
    public int count;

    /** The player's rank, as text. */
    public String prefix;

    /** Song code. */
    public int id;

    /** Song title. */
    public String name;

    /**
     * Reads one song of a leaderboard answer: int code, int rank (0 = none), int score, byte k,
     * then k times a UTF name and an int score. label, value and name are left for the caller.
     */
    public static RankPage read(DataInputStream in) throws IOException {
        RankPage page = new RankPage();
        page.id = in.readInt();
        int rank = in.readInt();
        int score = in.readInt();
        int k = in.readByte() & 0xff;
        if (k > MAX_ENTRIES) {
            throw new IOException("Too many names");
        }
        page.entries = new String[k];
        page.entryValues = new int[k];
        for (int i = 0; i < k; i++) {
            page.entries[i] = in.readUTF();
            page.entryValues[i] = in.readInt();
        }
        // A score without a rank counts as unranked, so count and prefix always agree.
        page.count = rank > 0 ? score : 0;
        page.prefix = String.valueOf(rank);
        return page;
    }
}
