import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

/**
 * Test helper for the online tests: runs stubs/server/StandInServer.java as a `java` subprocess
 * on a free 127.0.0.1 port, over a temp copy of stubs/server/data, and boots the game with its
 * Glu-NetworkDownload-URL pointing there.
 */
final class StandIn {
    /** The server's data folder (a temp copy), its port, and the requests it has logged. */
    static Path data;
    static int port;
    static final List<String> requests = new ArrayList<String>();
    private static Process server;

    private StandIn() {
    }

    /** Copies the server data to a temp folder; each line is "file|text" appended to that file. */
    static Path copyData(String... appends) throws Exception {
        Path from = Path.of("stubs/server/data");
        data = Files.createTempDirectory("standin");
        final Path made = data;
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try (Stream<Path> files = Files.walk(made)) {
                files.sorted(java.util.Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
            } catch (Exception e) {
            }
        }));
        try (Stream<Path> files = Files.walk(from)) {
            for (Path p : (Iterable<Path>) files::iterator) {
                Path to = data.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(to);
                } else {
                    Files.copy(p, to);
                }
            }
        }
        for (String a : appends) {
            int bar = a.indexOf('|');
            Files.writeString(data.resolve(a.substring(0, bar)), a.substring(bar + 1).replace(' ', '\t') + "\n",
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        }
        return data;
    }

    /** Starts the server on port (0 = a free one) and waits for its "listening" line. */
    static void start(int wanted) throws Exception {
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        server = new ProcessBuilder(java, "stubs/server/StandInServer.java", String.valueOf(wanted), data.toString())
                .redirectErrorStream(true).start();
        final BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8));
        String first = out.readLine();
        assertTrue("server started: " + first, first != null && first.startsWith("StandInServer listening"));
        port = Integer.parseInt(first.substring(first.lastIndexOf(':') + 1).trim());
        Thread drain = new Thread(() -> {
            try {
                for (String line; (line = out.readLine()) != null;) {
                    synchronized (requests) {
                        requests.add(line);
                    }
                }
            } catch (Exception e) {
            }
        });
        drain.setDaemon(true);
        drain.start();
        Runtime.getRuntime().addShutdownHook(new Thread(StandIn::stop));
    }

    static void stop() {
        if (server != null) {
            server.destroy();
            try {
                server.waitFor();
            } catch (InterruptedException e) {
            }
        }
    }

    /** True when the server logged a request line starting with this text (e.g. "GET /songs"). */
    static boolean logged(String start) {
        synchronized (requests) {
            for (String r : requests) {
                if (r.startsWith(start)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Boots the online game against the server (sound off, downloads in this format: midi, mp3). */
    static void boot(String format) throws Exception {
        GameHarness.start("Glu-Locale: en", "Glu-NetworkDownload-URL: http://127.0.0.1:" + port + "/",
                "Glu-NetworkDownload-Format: " + format);
        assertTrue("sound prompt", GameHarness.waitState(33, 20000));
        GameHarness.press(GameHarness.DOWN);
        GameHarness.toMainMenu();
    }

    /** Answers the open yes/no dialog. */
    static void answer(boolean yes) throws Exception {
        GameHarness.choose(yes ? "Yes" : "No");
    }

    /** Difficulty menu (49): picks the first difficulty and answers "connect?" (33). */
    static void connect(boolean yes) throws Exception {
        assertTrue("difficulty", GameHarness.waitState(49, 10000));
        GameHarness.press(GameHarness.SELECT);
        assertTrue("connect question", GameHarness.waitState(33, 10000));
        answer(yes);
    }

    /** Waits until the download task (task 5) has ended. */
    static void awaitDownload() throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (GameController2.threads[5] != null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
    }

    /** Main menu → Leaderboards → name entry → optional UP on the first letter → OK → "yes". */
    static void enterName(boolean changeFirstLetter) throws Exception {
        GameHarness.choose("Leaderboards");
        assertTrue("name entry", GameHarness.waitState(51, 10000));
        if (changeFirstLetter) {
            GameHarness.press(GameHarness.UP);
            assertTrue(until(() -> NameEntry.getName().startsWith("O")));
        }
        GameHarness.press(GameHarness.SELECT);
        assertTrue("connect question", GameHarness.waitState(33, 10000));
        StandIn.answer(true);
    }

    /** Plays the highlighted song (SongPlayer hits its notes), then goes through the results back to the song list. */
    static void playSong() throws Exception {
        SongPlayer.startSong();
        SongPlayer.play(false);
        long end = System.currentTimeMillis() + 15000;
        while (GameStateMachine.state != 50 && System.currentTimeMillis() < end) {
            GameHarness.press(GameHarness.SELECT);
        }
        assertTrue("back on the song list", GameHarness.waitState(50, 1000));
    }

    /** Polls the condition for up to 5 s (key presses take a frame or more to show). */
    static boolean until(java.util.function.BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(10);
        }
        return true;
    }
}
