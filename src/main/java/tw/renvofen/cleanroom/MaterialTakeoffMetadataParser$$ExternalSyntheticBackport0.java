/*
 * Declares an empty, final class in this package that has no fields or methods.
 */
package tw.renvofen.cleanroom;

public final class MaterialTakeoffMetadataParser$$ExternalSyntheticBackport0 {
}
