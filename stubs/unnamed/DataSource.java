/*
 * Stand-in for the device-control library's media data source (its callers import it as
 * unnamed.DataSource).
 */
package unnamed;

public class DataSource {
}
