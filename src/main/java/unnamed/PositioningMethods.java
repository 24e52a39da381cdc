/*
 * Maps positioning method codes to display names through a private switch.
 */
package unnamed;

public final class PositioningMethods {
    private static int methodNone = 0;
    private static int methodPhone = 1;
    private static int methodWifi = 2;
    private static int methodReserved3 = 3;
    private static int methodGps = 4;
    private static int methodReserved5 = 5;

    /**
     * Codes 0, 1, 2 and 4 have their own names. Code 3, and any other value such as 5 or -1, falls
     * to "No positioning info".
     */
    private static String describeMethod(int method) {
        String description = null;
        switch (method) {
        case 0:
            description = "None";
            break;
        case 1:
            description = "Phone";
            break;
        case 2:
            description = "WiFi";
            break;
        case 3:
        default:
            description = "No positioning info";
            break;
        case 4:
            description = "GPS";
        }

        return description;
    }
}
