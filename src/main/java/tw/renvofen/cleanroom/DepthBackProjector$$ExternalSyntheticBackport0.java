/*
 * Declares an empty final class with no members or behaviour.
 */
package tw.renvofen.cleanroom;

public final class DepthBackProjector$$ExternalSyntheticBackport0 {}
