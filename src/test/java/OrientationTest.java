import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.DeviceDisplayImpl;
import org.microemu.device.impl.Rectangle;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * With Glu-Force-Orientation: landscape and Glu-Force-Canvas-Size: 320 240 the 240x320
 * screen shows the rotate message and keys are ignored; turned to 320x240 the game plays; a
 * landscape screen of another size ignores keys again.
 */
public class OrientationTest {
    /** Resizes the emulator's screen as its Resize button does, and tells the canvas. */
    static void screen(int width, int height) throws InterruptedException {
        DeviceDisplayImpl display = (DeviceDisplayImpl) DeviceFactory.getDevice().getDeviceDisplay();
        display.setDisplayRectangle(new Rectangle(0, 0, width, height));
        display.setDisplayPaintable(new Rectangle(0, 0, width, height));
        MIDletBridge.getMIDletAccess().getDisplayAccess().sizeChanged();
        Thread.sleep(200);
    }

    /** Counts the white pixels of the last frame painted, row by row from top to bottom. */
    static int whitePixels(int top, int bottom) {
        J2SEDeviceDisplay display = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
        int[] data = ((J2SEMutableImage) display.getDisplayImage()).getData();
        int count = 0;
        for (int i = top * 240; i < bottom * 240; i++) {
            count += (data[i] & 0xffffff) == 0xffffff ? 1 : 0;
        }
        return count;
    }

    @Test
    public void wrongOrientationShowsRotateMessageAndIgnoresKeys() throws Exception {
        JadSwitches.start("Glu-Force-Orientation: landscape", "Glu-Force-Canvas-Size: 320 240");
        assertTrue("boot runs on to the sound prompt", GameHarness.waitState(33, 20000));
        GameHarness.press(GameHarness.SELECT);
        GameHarness.press(GameHarness.SELECT);
        assertEquals("keys ignored", 33, GameStateMachine.state);
        assertTrue(GameController2.isOrientationMismatched());
        assertEquals("laid out for landscape meanwhile", 320, GameController2.canvasWidth);
        assertTrue("message text in the middle", whitePixels(140, 180) > 50);
        assertEquals("nothing else drawn", 0, whitePixels(0, 100) + whitePixels(220, 320));

        screen(320, 240);
        assertEquals(320, GameController2.canvasWidth);
        GameHarness.toMainMenu();

        screen(320, 200);
        int item = MenuList.getSelectedIndex();
        GameHarness.press(GameHarness.DOWN);
        assertEquals("other size: keys ignored", item, MenuList.getSelectedIndex());
        screen(320, 240);
        GameHarness.press(GameHarness.DOWN);
        assertNotEquals("fits again: keys work", item, MenuList.getSelectedIndex());
    }
}
