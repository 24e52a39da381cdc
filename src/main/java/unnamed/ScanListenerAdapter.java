/*
 * Subclasses LocationTracker2 with two private no-op text helpers.
 */
package unnamed;

public final class ScanListenerAdapter
        extends LocationTracker2
{
    private void ignoreText(String text)
    {
    }

    private static String emptyText()
    {
        return "";
    }
}
