package unnamed;

/**
 * Receives each answer state: server replies and GPS fixes.
 */
public interface TrackerListener {
    void onResult(UploadStatus status);
}
