/*
 * Extends the location Criteria with a public cost flag that starts true.
 */
package unnamed;

import javax.microedition.location.Criteria;

public final class LocationCriteria extends Criteria {
    public boolean costAllowed = true;
    private boolean altitudeRequired;
}
