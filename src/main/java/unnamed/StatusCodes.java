/*
 * Holds four private static int status values: 0, 1, 2 and 5.
 */
package unnamed;

/**
 * Status code values.
 */
public final class StatusCodes {

    private static int codeNone = 0;

    private static int codeOne = 1;

    private static int codeTwo = 2;

    private static int codeFive = 5;

}
