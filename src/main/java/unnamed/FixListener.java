package unnamed;

/**
 * Receives each completed fix as a ScanEntry through onFix.
 */
public interface FixListener {

    /**
     * Notify the listener of a completed fix.
     *
     * @param fix the new fix
     */
    public void onFix(ScanEntry fix);
}
