/*
 * Holds four private static int mode values, 0 to 3.
 */
package unnamed;

/**
 * Mode code values.
 */
public final class ModeCodes {

    private static int modeZero = 0;

    private static int modeOne = 1;

    private static int modeTwo = 2;

    private static int modeThree = 3;

}
