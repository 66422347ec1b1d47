/**
 * Facts about the device that change how memory is used.
 */
public final class DeviceConfig {

    /**
     * True on a heap below 2 MB. The downloaded audio is then dropped once the player holds it,
     * so a replay of the same song downloads again.
     */
    public static final boolean lowMemory = Runtime.getRuntime().totalMemory() < 2 * 1024 * 1024;

    private DeviceConfig() {
    }
}
