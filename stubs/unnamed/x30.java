/*
 * Stands in for material-dialogs' DialogAction under its shortened name.
 */
package unnamed;

public enum x30 {
    POSITIVE, NEUTRAL, NEGATIVE
}
