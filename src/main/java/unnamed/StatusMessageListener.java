/*
 * Declares one callback that receives a status message string.
 */
package unnamed;

public interface StatusMessageListener {
    void SetStatusMessage(String message);
}
