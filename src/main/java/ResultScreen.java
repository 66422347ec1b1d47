/**
 * Fills the static fields that GameRenderer.render reads to draw the level result screen. show
 * clears other screens, stores the title and font, picks the header by difficulty, then loads
 * either three stat labels (phase 1) or a rank label and percentage (phase 2). It then copies the
 * save's first two labels and loads the screen layout.
 */
final class ResultScreen {

	public static void show(String title, Font2 font) {
		GameRenderer.hideAll();
		isActive = true;
		ResultScreen.resultTitle = title;
		ResultScreen.resultFont = font;
		headerText = Resources.getString(0x21FF0101 + GameController.difficulty);

		if (LevelPlayer.phase == 1) {
			labelText1 = Resources.getString(0x21FF01FE);
			labelText2 = Resources.getString(0x21FF01C0);
			labelText3 = Resources.getString(0x21FF0211);
		} else if (LevelPlayer.phase == 2) {
			rankLabel = Resources.getString(0x21FF01B1);
			// Counts good against noteCount. 40 good and 10 missed out of 50 notes gives "80%".
			rankValue = (LevelPlayer.goodCount
					* 100 / LevelPlayer.noteCount) + "%";
		}

		statText1 = GameController.playerSave.labels[0];
		statText2 = GameController.playerSave.labels[1];
		Layout.load(0x3000109);
	}

	public static boolean isActive;
	public static String resultTitle;
	public static Font2 resultFont;
	public static String headerText;
	public static String statText1;
	public static String statText2;
	public static String labelText1;
	public static String labelText2;
	public static String labelText3;
	public static String rankLabel;
	public static String rankValue;
}
