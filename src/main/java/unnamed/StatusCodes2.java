/*
 * Declares two private static integers with the values 0 and 1.
 */
package unnamed;

final class StatusCodes2 {
    private static int statusIdle = 0;
    private static int statusBusy = 1;
}
