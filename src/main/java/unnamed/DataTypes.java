/*
 * Declares four private static integers with the values 0 through 3.
 */
package unnamed;

final class DataTypes {
    private static int dataZero = 0;
    private static int dataOne = 1;
    private static int dataTwo = 2;
    private static int dataThree = 3;
}
