/*
 * Declares an empty final class with no fields or methods.
 */
package tw.renvofen.cleanroom.app;

public final class MainActivity$$ExternalSyntheticBackport3 {
}
