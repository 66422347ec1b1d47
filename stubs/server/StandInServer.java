/*
 * A plain stand-in for the game's server, NOT the game's server. It speaks the small protocol the
 * game's network client (Account) uses, so that the online parts of the game can be run and tested
 * on one machine: song table, song files, name registration and leaderboards. It binds 127.0.0.1
 * only.
 *
 * Run:   java stubs/server/StandInServer.java <port|0> <dataDir>
 * It prints "StandInServer listening on 127.0.0.1:<port>" once it accepts requests (port 0 picks a
 * free port).
 *
 * Data (dataDir):
 *   catalog.tsv    list, code, locked, priority, title, artist, extra, section (tab-separated;
 *                  lines starting with # are comments; extra "-" = empty, section "n" = none)
 *   songs/<code>.chart | .mp3 | .hq.mp3 | .mid | .wav    the song files
 *   accounts.tsv   id, name, list, carrier (written by the server)
 *   scores.tsv     list, carrier, code, account, score (written by the server)
 *
 * Requests (dispatched on the last path segment, so any base prefix works; all bodies are
 * big-endian java.io.DataOutput):
 *   /songs?list=L                        the song table of list L
 *   /song?list=L&code=C&part=chart       chart bytes
 *   /song?list=L&code=C&part=audio&format=F
 *                                        audio bytes: F 0 = mp3, 7 = HQ mp3 (falls back to mp3),
 *                                        2 = wav, 4 or 6 = midi
 *   POST /register?list=L&carrier=K      body UTF name; answer int account id
 *   POST /leaderboard?list=L&carrier=K&account=A
 *                                        body short n, n x (int code, int score); answer short n,
 *                                        then per code: int code, int rank, int score, byte k,
 *                                        k x (UTF name, int score)
 * Answers: 200 OK; 400 bad request, 403 unknown account, 404 missing, 409 name taken.
 * /songs and /song ignore the method, because the phone's HTTP layer may send any GET as a
 * connection with output enabled.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * Serves the game's song table, song files, registrations and leaderboards from flat files in one
 * data folder, through an HTTP server with four worker threads on the loopback address. The
 * constructor loads accounts.tsv and scores.tsv into insertion-ordered maps once, while
 * catalog.tsv is reread on every request that needs it, so catalog edits take effect without a
 * restart but hand edits to the other two do not. The handle method routes each request to one
 * method: a Refusal thrown anywhere becomes its status code and a text body, and any other
 * exception becomes 500. Every request is then printed as one line to standard output, which is
 * what StandIn.logged searches. The registration and leaderboard methods are synchronized on the
 * instance because they read and change the shared maps and append to or rewrite the files.
 */
public final class StandInServer {

    /** Most names in one leaderboard page. */
    private static final int TOP = 10;

    /** Longest accepted player name. */
    private static final int MAX_NAME = 24;

    /** Largest request body accepted. */
    private static final int MAX_BODY = 64 * 1024;

    private final Path dataDir;

    /** Accounts by id. Guarded by this. */
    private final Map<Integer, Account> accounts = new LinkedHashMap<>();

    /** Best score per "list carrier code account". Guarded by this. */
    private final Map<String, Score> scores = new LinkedHashMap<>();

    private record Account(int id, String name, int list, int carrier) {
    }

    private record Score(int list, int carrier, int code, int account, int score) {
    }

    private record Song(int list, int code, boolean locked, int priority, String title, String artist,
            String extra, String section) {
    }

    /** An answer other than 200, with its status code. */
    private static final class Refusal extends Exception {
        final int status;

        Refusal(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private StandInServer(Path dataDir) throws IOException {
        this.dataDir = dataDir;
        loadAccounts();
        loadScores();
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("usage: java StandInServer.java <port|0> <dataDir>");
            System.exit(2);
        }
        int port = Integer.parseInt(args[0]);
        Path dir = Path.of(args[1]).toAbsolutePath();
        if (!Files.isRegularFile(dir.resolve("catalog.tsv"))) {
            System.err.println("no catalog.tsv in " + dir);
            System.exit(2);
        }
        StandInServer app = new StandInServer(dir);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", app::handle);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
        System.out.println("StandInServer listening on 127.0.0.1:" + server.getAddress().getPort());
        System.out.flush();
    }

    // ---- dispatch ----

    private void handle(HttpExchange ex) throws IOException {
        int status;
        byte[] answer;
        try {
            String path = ex.getRequestURI().getPath();
            String last = path.substring(path.lastIndexOf('/') + 1);
            Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
            boolean post = "POST".equalsIgnoreCase(ex.getRequestMethod());
            byte[] body = readBody(ex.getRequestBody());
            switch (last) {
                case "songs" -> answer = songTable(intParam(query, "list"));
                case "song" -> answer = songFile(intParam(query, "list"), intParam(query, "code"),
                        query.get("part"), query.get("format"));
                case "register" -> {
                    requirePost(post);
                    answer = register(intParam(query, "list"), intParam(query, "carrier"), body);
                }
                case "leaderboard" -> {
                    requirePost(post);
                    answer = leaderboard(intParam(query, "list"), intParam(query, "carrier"),
                            intParam(query, "account"), body);
                }
                default -> throw new Refusal(404, "no such request: " + last);
            }
            status = 200;
        } catch (Refusal r) {
            status = r.status;
            answer = (r.getMessage() + "\n").getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            status = 500;
            answer = ("server error: " + e + "\n").getBytes(StandardCharsets.UTF_8);
            e.printStackTrace();
        }
        System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + status + " ("
                + answer.length + " bytes)");
        ex.getResponseHeaders().set("Content-Type",
                status == 200 ? "application/octet-stream" : "text/plain; charset=utf-8");
        ex.sendResponseHeaders(status, answer.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(answer);
        }
    }

    private static void requirePost(boolean post) throws Refusal {
        if (!post) {
            throw new Refusal(400, "POST expected");
        }
    }

    // ---- /songs and /song ----

    private List<Song> readCatalog() throws IOException, Refusal {
        List<Song> songs = new ArrayList<>();
        int lineNo = 0;
        for (String line : Files.readAllLines(dataDir.resolve("catalog.tsv"), StandardCharsets.UTF_8)) {
            lineNo++;
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            String[] f = line.split("\t", -1);
            if (f.length != 8) {
                throw new IOException("catalog.tsv line " + lineNo + ": 8 columns expected");
            }
            songs.add(new Song(Integer.parseInt(f[0].trim()), Integer.parseInt(f[1].trim()),
                    f[2].trim().equals("1"), Integer.parseInt(f[3].trim()), f[4], f[5],
                    f[6].equals("-") ? "" : f[6], f[7].isEmpty() ? "n" : f[7]));
        }
        return songs;
    }

    private List<Song> songsOf(int list) throws IOException, Refusal {
        List<Song> result = new ArrayList<>();
        for (Song s : readCatalog()) {
            if (s.list() == list) {
                result.add(s);
            }
        }
        if (result.isEmpty()) {
            throw new Refusal(404, "no song list " + list);
        }
        return result;
    }

    /** The table ProgressStore.readEntries reads: fields with tags 0..5 only. */
    private byte[] songTable(int list) throws IOException, Refusal {
        List<Song> songs = songsOf(list);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(songs.size());
        for (Song s : songs) {
            out.writeInt(s.code());
            out.writeByte(6);
            out.writeByte(0);
            tag(out, 0);
            out.writeUTF(s.title());
            tag(out, 1);
            out.writeUTF(s.artist());
            tag(out, 2);
            out.writeUTF(s.extra());
            tag(out, 3);
            out.writeUTF(s.section());
            tag(out, 4);
            out.writeShort(s.locked() ? 1 : 0);
            tag(out, 5);
            out.writeShort(s.priority());
        }
        out.flush();
        return bytes.toByteArray();
    }

    private static void tag(DataOutputStream out, int tag) throws IOException {
        out.writeByte(tag);
        out.writeByte(0);
    }

    private byte[] songFile(int list, int code, String part, String format) throws IOException, Refusal {
        boolean listed = false;
        for (Song s : songsOf(list)) {
            listed |= s.code() == code;
        }
        if (!listed) {
            throw new Refusal(404, "song " + code + " is not in list " + list);
        }
        List<String> names = new ArrayList<>();
        if ("chart".equals(part)) {
            names.add(code + ".chart");
        } else if ("audio".equals(part)) {
            int f;
            try {
                f = Integer.parseInt(format == null ? "" : format);
            } catch (NumberFormatException e) {
                throw new Refusal(400, "bad format");
            }
            switch (f) {
                case 0 -> names.add(code + ".mp3");
                case 7 -> {
                    names.add(code + ".hq.mp3");
                    names.add(code + ".mp3");
                }
                case 2 -> names.add(code + ".wav");
                case 4, 6 -> names.add(code + ".mid");
                default -> throw new Refusal(400, "unknown format " + f);
            }
        } else {
            throw new Refusal(400, "part must be chart or audio");
        }
        for (String name : names) {
            Path file = dataDir.resolve("songs").resolve(name);
            if (Files.isRegularFile(file)) {
                return Files.readAllBytes(file);
            }
        }
        throw new Refusal(404, "no file " + names.get(0));
    }

    // ---- /register ----

    private synchronized byte[] register(int list, int carrier, byte[] body) throws IOException, Refusal {
        String name;
        try {
            name = new DataInputStream(new ByteArrayInputStream(body)).readUTF().trim();
        } catch (EOFException e) {
            throw new Refusal(400, "name expected");
        }
        if (name.isEmpty()) {
            throw new Refusal(400, "blank name");
        }
        if (name.length() > MAX_NAME) {
            throw new Refusal(400, "name too long");
        }
        for (int i = 0; i < name.length(); i++) {
            if (Character.isISOControl(name.charAt(i))) {
                throw new Refusal(400, "bad character in name");
            }
        }
        int id = 1;
        for (Account a : accounts.values()) {
            if (a.name().equalsIgnoreCase(name)) {
                throw new Refusal(409, "name taken");
            }
            id = Math.max(id, a.id() + 1);
        }
        Account account = new Account(id, name, list, carrier);
        accounts.put(id, account);
        Files.writeString(dataDir.resolve("accounts.tsv"),
                id + "\t" + name + "\t" + list + "\t" + carrier + "\n", StandardCharsets.UTF_8,
                java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.APPEND);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new DataOutputStream(bytes).writeInt(id);
        return bytes.toByteArray();
    }

    // ---- /leaderboard ----

    private synchronized byte[] leaderboard(int list, int carrier, int accountId, byte[] body)
            throws IOException, Refusal {
        if (!accounts.containsKey(accountId)) {
            throw new Refusal(403, "unknown account " + accountId);
        }
        List<Integer> known = new ArrayList<>();
        for (Song s : songsOf(list)) {
            known.add(s.code());
        }
        int[] codes;
        boolean changed = false;
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
            int n = in.readShort();
            if (n < 0) {
                throw new Refusal(400, "bad count");
            }
            codes = new int[n];
            for (int i = 0; i < n; i++) {
                int code = in.readInt();
                int score = in.readInt();
                codes[i] = code;
                // Only songs of this list are ranked; each account keeps its best score.
                if (score > 0 && known.contains(code)) {
                    String key = list + " " + carrier + " " + code + " " + accountId;
                    Score old = scores.get(key);
                    if (old == null || old.score() < score) {
                        scores.put(key, new Score(list, carrier, code, accountId, score));
                        changed = true;
                    }
                }
            }
        } catch (EOFException e) {
            throw new Refusal(400, "short body");
        }
        if (changed) {
            saveScores();
        }

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(codes.length);
        for (int code : codes) {
            List<Score> ranking = new ArrayList<>();
            for (Score s : scores.values()) {
                if (s.list() == list && s.carrier() == carrier && s.code() == code) {
                    ranking.add(s);
                }
            }
            ranking.sort(Comparator.comparingInt(Score::score).reversed().thenComparingInt(Score::account));
            int rank = 0;
            int own = 0;
            for (int i = 0; i < ranking.size(); i++) {
                if (ranking.get(i).account() == accountId) {
                    rank = i + 1;
                    own = ranking.get(i).score();
                    break;
                }
            }
            int k = Math.min(TOP, ranking.size());
            out.writeInt(code);
            out.writeInt(rank);
            out.writeInt(own);
            out.writeByte(k);
            for (int i = 0; i < k; i++) {
                Score s = ranking.get(i);
                out.writeUTF(accounts.get(s.account()).name());
                out.writeInt(s.score());
            }
        }
        out.flush();
        return bytes.toByteArray();
    }

    // ---- storage ----

    private void loadAccounts() throws IOException {
        Path file = dataDir.resolve("accounts.tsv");
        if (!Files.exists(file)) {
            return;
        }
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            String[] f = line.split("\t", -1);
            if (f.length == 4) {
                int id = Integer.parseInt(f[0]);
                accounts.put(id, new Account(id, f[1], Integer.parseInt(f[2]), Integer.parseInt(f[3])));
            }
        }
    }

    private void loadScores() throws IOException {
        Path file = dataDir.resolve("scores.tsv");
        if (!Files.exists(file)) {
            return;
        }
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            String[] f = line.split("\t", -1);
            if (f.length == 5) {
                Score s = new Score(Integer.parseInt(f[0]), Integer.parseInt(f[1]), Integer.parseInt(f[2]),
                        Integer.parseInt(f[3]), Integer.parseInt(f[4]));
                scores.put(s.list() + " " + s.carrier() + " " + s.code() + " " + s.account(), s);
            }
        }
    }

    /** Rewrites scores.tsv through a temporary file, so a crash never leaves half a file. */
    private void saveScores() throws IOException {
        StringBuilder text = new StringBuilder();
        for (Score s : scores.values()) {
            text.append(s.list()).append('\t').append(s.carrier()).append('\t').append(s.code()).append('\t')
                    .append(s.account()).append('\t').append(s.score()).append('\n');
        }
        Path tmp = dataDir.resolve("scores.tsv.tmp");
        Files.writeString(tmp, text, StandardCharsets.UTF_8);
        Files.move(tmp, dataDir.resolve("scores.tsv"), StandardCopyOption.REPLACE_EXISTING);
    }

    // ---- request helpers ----

    private static byte[] readBody(InputStream in) throws IOException, Refusal {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            bytes.write(buffer, 0, n);
            if (bytes.size() > MAX_BODY) {
                throw new Refusal(400, "body too large");
            }
        }
        return bytes.toByteArray();
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null || raw.isEmpty()) {
            return map;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return map;
    }

    private static int intParam(Map<String, String> query, String name) throws Refusal {
        String value = query.get(name);
        if (value == null) {
            throw new Refusal(400, "missing " + name);
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            throw new Refusal(400, "bad " + name);
        }
    }
}
