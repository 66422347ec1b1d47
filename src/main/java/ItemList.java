/**
 * The leaderboard model: one RankPage per song, filled by the leaderboard exchange
 * (Account.exchangeLeaderboard) and paged through by HighScoreScreen.
 */
public final class ItemList {

    /** The pages, in the order the songs were sent. */
    public static RankPage[] items;

    /** The page to open first: the song last chosen, else 0. */
    public static int position;

    private ItemList() {
    }
}
