/**
 * The parts of the downloaded song. [0] is the chart, in the same layout as a bundled chart
 * resource; [1] is the audio, in the format of GameController2.downloadFormat. Account.prepare
 * allocates it and Account.poll fills it; GameController.enterStage clears it on failure or when
 * another song is chosen, so it only ever holds the song of GameController.lastPlayedCode.
 */
public final class DownloadCache {

    public static volatile byte[][] data;

    private DownloadCache() {
    }
}
