package unnamed;

import java.util.TimerTask;

/**
 * LocationUpdateTask triggers location updates manually by calling
 * <code>locationUpdated</code> on the attached <code>LocationTracker</code>
 * each time the timer runs it.
 */
final class LocationUpdateTask extends TimerTask {
	private final LocationTracker src;
	
	/**
	 * Configure the <code>LocationUpdateTask</code> with a given
	 * <code>LocationTracker</code> instance.
	 * @param source <code>LocationTracker</code> to send periodic location updates to
	 */
	LocationUpdateTask(LocationTracker source) {
		src = source;
	}

	/**
	 * Target of the executing timer. Calls the attached <code>LocationTracker</code>-instance
	 * once.
	 */
	public final void run() {
		// Passes null as the location argument and the tracker's own provider as the source, once
		// per timer run.
		src.locationUpdated(src.provider, null);
	}

}
