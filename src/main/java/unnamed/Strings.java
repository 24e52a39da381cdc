package unnamed;

/**
 * Shared setting values.
 */
public final class Strings {
    /** The "wifiSettings" value that means Wi-Fi is off. */
    public static int flagDisabled = 0;
}
