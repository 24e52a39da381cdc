package unnamed;

/**
 * A persistent store of text values by key.
 */
public interface KeyValueStore {
    String getString(String key);

    boolean putString(String key, String value);

    void clear(String key);
}
