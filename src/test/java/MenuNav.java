import static org.junit.Assert.assertTrue;

import java.awt.Image;
import java.awt.image.BufferedImage;

import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEMutableImage;

/** Key presses shared by the menu tests (SettingsTest, HelpTest, AchievementsTest, ExitTest). */
final class MenuNav {
    private MenuNav() {
    }

    /**
     * Starts the offline game in English (plus further JAD lines), answers the sound prompt "Yes"
     * and waits for the main menu.
     */
    static void bootToMainMenu(String... jad) throws Exception {
        String[] lines = java.util.Arrays.copyOf(jad, jad.length + 2);
        lines[jad.length] = "Glu-Locale: en";
        lines[jad.length + 1] = "Glu-No-Network: true";
        GameHarness.start(lines);
        assertTrue("sound prompt", GameHarness.waitState(33, 20000));
        GameHarness.press(GameHarness.SELECT);
        GameHarness.toMainMenu();
    }

    /** The RGB of a pixel of the last frame the emulator's headless display painted. */
    static int pixel(int x, int y) {
        J2SEDeviceDisplay display = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
        Image image = ((J2SEMutableImage) display.getDisplayImage()).getImage();
        return ((BufferedImage) image).getRGB(x, y) & 0xffffff;
    }

    /** Contrast ratio of white text on this RGB (WCAG relative luminance). */
    static double contrastWithWhite(int rgb) {
        double luminance = 0;
        double[] weights = {0.2126, 0.7152, 0.0722};
        for (int i = 0; i < 3; i++) {
            double c = (rgb >> (16 - 8 * i) & 0xff) / 255.0;
            luminance += weights[i] * (c <= 0.03928 ? c / 12.92 : Math.pow((c + 0.055) / 1.055, 2.4));
        }
        return 1.05 / (luminance + 0.05);
    }

}
