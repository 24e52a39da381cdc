package unnamed;

/**
 * Type without members: nothing in the application calls one.
 */
public interface SessionState {
}
