/*
 * Declares an empty final class in this package with no members.
 */
package tw.renvofen.cleanroom;

public final /* synthetic */ class InteriorAssetCatalog$$ExternalSyntheticBackport0 {
}
