/*
 * Declares an empty final class with no members in this package.
 */
package tw.renvofen.cleanroom;

public final class ArCoreRawDepthFrameAdapter$$ExternalSyntheticBackport0 {}
