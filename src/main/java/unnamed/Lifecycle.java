/*
 * Declares start, stop, pause and resume callbacks that implementing classes must define.
 */
package unnamed;

public interface Lifecycle {

	public void start();
	public void stop();
	public void pause();
	public void resume();
}
