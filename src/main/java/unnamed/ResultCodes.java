/*
 * Declares two private static integers with the values 0 and 1.
 */
package unnamed;

final class ResultCodes {
    private static int modeIdle = 0;
    private static int modeActive = 1;
}
