/*
 * Stand-in for JSR-179 (javax.microedition.location), which no registry serves: the requirements
 * for choosing a LocationProvider. The application only extends it.
 */
package javax.microedition.location;

public class Criteria {
    public Criteria() {
    }
}
