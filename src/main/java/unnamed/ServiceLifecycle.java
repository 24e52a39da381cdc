/*
 * Declares start, stop, pause and resume operations plus an isActive query.
 */
package unnamed;

public interface ServiceLifecycle {
    boolean isActive();

    void start();

    void stop();

    void pause();

    void resume();
}
