/*
 * Declares an empty final class in this package, with no members or behaviour.
 */
package tw.renvofen.cleanroom;

public final class ConnectedCellSpacePlannerBackport1 {
}
