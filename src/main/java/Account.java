import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * The network client: song table, song download, name registration and leaderboard exchange over
 * HTTP. All requests go to GameController2.networkDownloadUrl (the Glu-NetworkDownload-URL JAD
 * property) and run on task threads, never on the game loop. state is the one status word the
 * game loop reads: 0 failed, 1 idle, 2 song chosen, 3 request running, 4 OK, 5 refused by the
 * server.
 */
public final class Account {

    /**
     * Shared status word. It starts at 1 because state 100 treats 0 as a failed download while the
     * loading task is still asleep.
     */
    public static volatile int state = 1;

    /** The state for an answer the server refused (HTTP 400, 403, 404 or 409). */
    public static final int errorState = 5;

    /** Sent as list= and carrier= in every request; set from the JAD by loadConfig. */
    public static byte songListId = 1;
    public static byte leaderboardCarrier = 0;

    /** Failed attempts of the current download step. */
    public static int retries;

    /** Song parts fetched so far: 0 = none, 1 = chart, 2 = chart and audio. */
    public static volatile int partsFetched;

    /** True while a connection is open. */
    public static volatile boolean requestActive;

    /** Attempts of one download step before the download counts as failed. */
    private static final int MAX_RETRIES = 3;

    /** The connection of the request in progress, so reset() can close it. */
    private static volatile HttpConnection connection;

    /** HTTP status of the last exchange, 0 when no answer arrived. */
    private static int lastCode;

    private Account() {
    }

    /**
     * Readies a stage: the status is OK, no part is fetched yet and the download cache is empty.
     */
    public static void prepare() {
        state = 4;
        partsFetched = 0;
        requestActive = false;
        DownloadCache.data = new byte[2][];
    }

    /**
     * One download step for GameController.playerSave: the chart first, then the audio in the
     * configured format. Returns true when the download is over, successful or not; state tells
     * which. A transport error is retried, up to MAX_RETRIES attempts per step.
     */
    public static boolean poll() {
        ProgressEntry entry = GameController.playerSave;
        if (entry == null) {
            state = 0;
            return true;
        }
        try {
            StringBuffer url = new StringBuffer(baseUrl()).append("/song?list=").append(songListId)
                    .append("&code=").append(entry.code);
            if (partsFetched == 0) {
                url.append("&part=chart");
            } else {
                url.append("&part=audio&format=").append(GameController2.downloadFormat);
            }
            byte[] body = exchange(url.toString(), null);
            if (body == null) {
                state = failureState();
                return true;
            }
            if (DownloadCache.data == null) {
                DownloadCache.data = new byte[2][];
            }
            DownloadCache.data[partsFetched] = body;
            partsFetched++;
            state = 4;
            return partsFetched >= 2;
        } catch (Exception e) {
            if (++retries < MAX_RETRIES) {
                // Give a passing network fault a moment before the caller tries again.
                pause(1000L * retries);
                return false;
            }
            state = 0;
            return true;
        }
    }

    /**
     * Cleanup for the result screen: closes a connection still open and clears the download
     * bookkeeping. state is left alone, because state 59 reads it after this call.
     */
    public static void reset() {
        HttpConnection open = connection;
        connection = null;
        if (open != null) {
            try {
                open.close();
            } catch (IOException e) {
            }
        }
        requestActive = false;
        partsFetched = 0;
        retries = 0;
    }

    /**
     * Fetches the server's song table for songListId. The table is read with the updated flag
     * set, which marks it as a server table. Returns null when the fetch fails.
     */
    public static ProgressEntry[] fetchEntries() {
        state = 3;
        try {
            byte[] body = exchange(baseUrl() + "/songs?list=" + songListId, null);
            if (body == null) {
                state = failureState();
                return null;
            }
            ProgressEntry[] table = ProgressStore.readEntries(
                    new DataInputStream(new ByteArrayInputStream(body)), true);
            if (table == null) {
                state = 0;
                return null;
            }
            state = 4;
            return table;
        } catch (Exception e) {
            state = 0;
            return null;
        }
    }

    /**
     * Registers UiState.playerName on the server. On success the new account id is stored in
     * UiState.accountId (the caller then saves it) and true is returned. A refused name gives
     * errorState, a transport error gives 0.
     */
    public static boolean registerName() {
        state = 3;
        try {
            String name = UiState.playerName == null ? "" : UiState.playerName;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeUTF(name);
            out.close();
            byte[] body = exchange(baseUrl() + "/register?list=" + songListId + "&carrier="
                    + leaderboardCarrier, bytes.toByteArray());
            if (body == null) {
                state = failureState();
                return false;
            }
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
            int id = in.readInt();
            in.close();
            if (id < 0) {
                state = 0;
                return false;
            }
            UiState.accountId = id;
            state = 4;
            return true;
        } catch (Exception e) {
            state = 0;
            return false;
        }
    }

    /**
     * The leaderboard exchange: sends the best score of every song in ProgressStore.entries and
     * builds one ItemList page per song from the answer, in the same order. ItemList.position
     * becomes the page of the song last chosen. Returns true on success.
     */
    public static boolean exchangeLeaderboard() {
        ProgressEntry[] rows = ProgressStore.entries;
        if (rows == null) {
            state = 0;
            return false;
        }
        state = 3;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeShort(rows.length);
            for (int i = 0; i < rows.length; i++) {
                out.writeInt(rows[i].code);
                out.writeInt(rows[i].maxLevel());
            }
            out.close();
            byte[] body = exchange(baseUrl() + "/leaderboard?list=" + songListId + "&carrier="
                    + leaderboardCarrier + "&account=" + UiState.accountId, bytes.toByteArray());
            if (body == null) {
                state = failureState();
                return false;
            }
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
            int count = in.readShort();
            RankPage[] pages = new RankPage[count];
            String title = Resources.getString(570360258);
            for (int i = 0; i < count; i++) {
                RankPage page = RankPage.read(in);
                page.label = title;
                page.value = GameStateMachine.mainScreen;
                page.name = songTitle(rows, page.id);
                pages[i] = page;
            }
            in.close();
            int first = 0;
            ProgressEntry chosen = GameController.playerSave;
            if (chosen != null) {
                for (int i = 0; i < pages.length; i++) {
                    if (pages[i].id == chosen.code) {
                        first = i;
                        break;
                    }
                }
            }
            ItemList.items = pages;
            ItemList.position = first;
            HighScoreScreen.pageCount = pages.length;
            state = 4;
            return true;
        } catch (Exception e) {
            state = 0;
            return false;
        }
    }

    /** The title of the local song with this code, or the code as text when none has it. */
    private static String songTitle(ProgressEntry[] rows, int code) {
        for (int i = 0; i < rows.length; i++) {
            if (rows[i].code == code && rows[i].labels[0] != null) {
                return rows[i].labels[0];
            }
        }
        return String.valueOf(code);
    }

    /** The state for a request that got an answer other than 200. */
    private static int failureState() {
        if (lastCode == HttpConnection.HTTP_BAD_REQUEST || lastCode == HttpConnection.HTTP_FORBIDDEN
                || lastCode == HttpConnection.HTTP_NOT_FOUND || lastCode == HttpConnection.HTTP_CONFLICT) {
            return errorState;
        }
        return 0;
    }

    /** The base URL without a trailing slash. */
    private static String baseUrl() throws IOException {
        String url = GameController2.networkDownloadUrl;
        if (url == null || url.length() == 0) {
            throw new IOException("No download URL");
        }
        while (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        return url;
    }

    private static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
        }
    }

    /**
     * One HTTP request: a GET when body is null, otherwise a POST of body. Returns the answer's
     * body for status 200 and null for any other status (lastCode keeps it). The status is read
     * before the body, because the host throws when a body of an error answer is read.
     */
    private static byte[] exchange(String url, byte[] body) throws IOException {
        HttpConnection conn = null;
        OutputStream out = null;
        InputStream in = null;
        lastCode = 0;
        requestActive = true;
        try {
            conn = (HttpConnection) Connector.open(url);
            connection = conn;
            if (body != null) {
                conn.setRequestMethod(HttpConnection.POST);
                conn.setRequestProperty("Content-Type", "application/octet-stream");
                out = conn.openDataOutputStream();
                out.write(body);
                out.close();
                out = null;
            } else {
                conn.setRequestMethod(HttpConnection.GET);
            }
            lastCode = conn.getResponseCode();
            if (lastCode != HttpConnection.HTTP_OK) {
                return null;
            }
            in = conn.openInputStream();
            long length = conn.getLength();
            if (length >= 0) {
                byte[] data = new byte[(int) length];
                int done = 0;
                while (done < data.length) {
                    int n = in.read(data, done, data.length - done);
                    if (n < 0) {
                        throw new IOException("Short answer");
                    }
                    done += n;
                }
                return data;
            }
            ByteArrayOutputStream collected = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            while ((n = in.read(buffer)) > 0) {
                collected.write(buffer, 0, n);
            }
            return collected.toByteArray();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
            if (conn != null) {
                try {
                    conn.close();
                } catch (IOException e) {
                }
            }
            connection = null;
            requestActive = false;
        }
    }
}
