/*
 * Receives a TrackerSource's state changes: true when it becomes active, false when it stops.
 */
package unnamed;

public interface ScanCallback {

    public abstract void onScanResult(TrackerSource source, boolean isActive);
    
}
