/*
 * Declares an empty final class with no fields or methods.
 */
package tw.renvofen.cleanroom;

public final class ConstrainedSpacePlanner$$ExternalSyntheticBackport0 {
}
